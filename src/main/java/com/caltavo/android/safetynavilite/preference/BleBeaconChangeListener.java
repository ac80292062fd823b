/*
 * Applies a toggle of the BLE beacon switch to the move mode profile selected in the fragment. It
 * sets the profile's flag and also passes the same title and value to setMoveModeEnableBle on the
 * static myself instance.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.Preference;
import android.preference.SwitchPreference;

class BleBeaconChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    BleBeaconChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SwitchPreference switch_pref = (SwitchPreference) preference;
        AdminPreferenceActivity.move_mode_profile_mgr_.getMoveModeProfileByTitle(
                prefs_fragment.selected_move_mode_title_).enable_ble_beacon_ = (Boolean) newValue;
        AdminPreferenceActivity.myself.setMoveModeEnableBle(
                prefs_fragment.selected_move_mode_title_,
                (Boolean) newValue);
        return true;
    }
}
