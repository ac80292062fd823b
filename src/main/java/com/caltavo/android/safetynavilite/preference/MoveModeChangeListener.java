package com.caltavo.android.safetynavilite.preference;

import android.preference.ListPreference;
import android.preference.Preference;

class MoveModeChangeListener implements Preference.OnPreferenceChangeListener {

    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    MoveModeChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    /**
     * Preferenceの値が変更されたときに呼ばれる。
     * パラメータのpreferenceはリスナを設定したインスタンスが渡される。
     * 変更された値は第２パラメータのnewValueにセットされる。
     */

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The summary shows the raw title with no name lookup.
        ListPreference move_mode_list_pref = (ListPreference) preference;
        move_mode_list_pref.setSummary((String) newValue);
        // This is set before setMoveModeSwitch. The BLE and interval listeners read this title to
        // find the profile they edit.
        prefs_fragment.selected_move_mode_title_ = (String)newValue;
        prefs_fragment.setMoveModeSwitch((String)newValue);
        return true;
    }
}
