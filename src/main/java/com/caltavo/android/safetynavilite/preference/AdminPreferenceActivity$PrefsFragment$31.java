package com.caltavo.android.safetynavilite.preference;

import android.preference.EditTextPreference;
import android.preference.Preference;

class AdminPreferenceActivity$PrefsFragment$31 implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment fragment;

    AdminPreferenceActivity$PrefsFragment$31(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object new_value) {
        EditTextPreference moved_ibeacon_upload_url_pref = (EditTextPreference) preference;
        // The summary shows the new text unstyled before it is stored; returning true is what lets
        // it be saved.
        moved_ibeacon_upload_url_pref.setSummary((String) new_value);

        return true;
    }
}
