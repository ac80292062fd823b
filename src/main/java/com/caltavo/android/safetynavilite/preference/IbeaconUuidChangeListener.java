/*
 * Shows a newly entered iBeacon UUID as its preference's summary, coloured red, and accepts every
 * value.
 */
package com.caltavo.android.safetynavilite.preference;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

class IbeaconUuidChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment fragment;

    IbeaconUuidChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object new_value) {
        EditTextPreference ibeacon_uuid_pref = (EditTextPreference) preference;
        // The cast assumes the edit text preference passes its value as a String.
        SpannableString s = new SpannableString((String) new_value);
        // The whole new value is painted red for the summary. This runs before the value is
        // stored, so returning true keeps summary and stored value matching.
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
        // The summary holds the styled span rather than plain text, so the colour shows in the
        // settings list.
        ibeacon_uuid_pref.setSummary(s);

        return true;
    }
}
