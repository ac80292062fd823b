/*
 * Keeps the location method list's summary in step with its value by looking up the chosen value's
 * display name. It changes no profile or other state, and returning true lets the new value be
 * stored.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

class LocationMethodChangeListener implements Preference.OnPreferenceChangeListener {

    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    LocationMethodChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    /**
     * Preferenceの値が変更されたときに呼ばれる。
     * パラメータのpreferenceはリスナを設定したインスタンスが渡される。
     * 変更された値は第２パラメータのnewValueにセットされる。
     */

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference location_method_list_pref = (ListPreference) preference;
        Log.d("Preference", (String) newValue);
        // Values are matched, ignoring case, against parallel value and name arrays, so index i in
        // one pairs with index i in the other. With no match the summary is left unchanged.
        for (int i = 0; i < AdminPreferenceActivity.location_method_val_list_.length; i++) {
            if (AdminPreferenceActivity.location_method_val_list_[i].toString().compareToIgnoreCase((String) newValue) == 0) {
                location_method_list_pref.setSummary(AdminPreferenceActivity.location_method_name_list_[i]);
            }
        }
        return true;
    }
}
