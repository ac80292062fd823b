/*
 * Handles a change of the area check interval list. It shows the display name paired with the
 * chosen value as the summary, and writes the value as an integer into the move mode profile whose
 * title the fragment currently has selected.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

class AreaCheckIntervalChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    AreaCheckIntervalChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference spatiowl_area_check_interval_time_list_pref = (ListPreference) preference;
        Log.d("Preference", (String) newValue);
        // Matching is exact and case-sensitive. With no match the summary stays as it was, and
        // with duplicate values the last match wins.
        for (int i = 0; i < AdminPreferenceActivity.spatiowl_area_check_interval_time_val_list_.length; i++) {
            if (AdminPreferenceActivity.spatiowl_area_check_interval_time_val_list_[i].toString().compareTo((String) newValue) == 0) {
                spatiowl_area_check_interval_time_list_pref.setSummary(AdminPreferenceActivity.spatiowl_area_check_interval_time_name_list_[i]);
            }
        }
        // parseInt throws on a non-numeric value, so the list values must be integer strings.
        AdminPreferenceActivity.move_mode_profile_mgr_.getMoveModeProfileByTitle(
                prefs_fragment.selected_move_mode_title_).area_check_interval_ = Integer.parseInt((String) newValue);
        return true;
    }
}
