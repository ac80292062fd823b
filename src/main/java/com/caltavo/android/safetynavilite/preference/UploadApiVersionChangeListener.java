/*
 * Keeps the upload API version list's summary showing the display name paired with the chosen
 * value. It writes nothing to any profile.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

class UploadApiVersionChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    UploadApiVersionChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference spatiowl_upload_api_version_pref = (ListPreference) preference;
        Log.d("Preference", (String) newValue);
        // Matching is exact and case-sensitive against the value array, and the name at the same
        // index becomes the summary. With no match the summary is unchanged.
        for (int i = 0; i < AdminPreferenceActivity.spatiowl_data_upload_api_version_val_list_.length; i++) {
            if (AdminPreferenceActivity.spatiowl_data_upload_api_version_val_list_[i].toString().compareTo((String) newValue) == 0) {
                spatiowl_upload_api_version_pref.setSummary(AdminPreferenceActivity.spatiowl_data_upload_api_version_name_list_[i]);
            }
        }
        return true;
    }
}
