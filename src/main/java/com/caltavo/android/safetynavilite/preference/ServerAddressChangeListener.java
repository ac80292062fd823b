/*
 * Copies a newly entered server address into its preference's summary as plain text and accepts
 * every value; the address itself is not checked here.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.EditTextPreference;
import android.preference.Preference;

class ServerAddressChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment fragment;

    ServerAddressChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object new_value) {
        EditTextPreference server_address_pref = (EditTextPreference) preference;
        // The summary shows the new text unstyled before it is stored; returning true is what lets
        // it be saved.
        server_address_pref.setSummary((String) new_value);

        return true;
    }
}
