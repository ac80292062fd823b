/*
 * Sets the summary of the iBeacon scan interval list preference to the display name matching the
 * chosen value. It looks the value up in the two static lists of AdminPreferenceActivity, and
 * since it always returns true it never blocks the change.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

class IbeaconScanIntervalChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment fragment;

    IbeaconScanIntervalChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object new_value) {
        ListPreference ibeacon_scan_interval_pref = (ListPreference) preference;
        // The new value is cast to String for logging and comparison, so a value of any other type
        // throws here.
        Log.d("Preference", (String) new_value);
        // Value and name lists are read as parallel arrays, so the name list must be at least as
        // long. No match leaves the summary unchanged; a duplicate value uses the last name.
        for (int i = 0; i < AdminPreferenceActivity.ibeacon_scan_interval_time_val_list_.length; i++) {
            // Each entry is turned into text with toString and must equal the new value exactly,
            // character for character, to count as a match.
            if (AdminPreferenceActivity.ibeacon_scan_interval_time_val_list_[i].toString()
                    .compareTo((String) new_value) == 0) {
                ibeacon_scan_interval_pref
                    .setSummary(AdminPreferenceActivity.ibeacon_scan_interval_time_name_list_[i]);
            }
        }
        return true;
    }
}
