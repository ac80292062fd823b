/*
 * Echoes an edited terminal ID into its preference summary, coloured red across the whole text. It
 * returns true to accept the value, so the preference stores it.
 */
package com.caltavo.android.safetynavilite.preference;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

class TerminalIdChangeListener implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    TerminalIdChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        EditTextPreference terminal_id_pref = (EditTextPreference) preference;
        Log.d("Preference", (String) newValue);
        // The span runs from 0 to the text's length, so an empty ID gives an empty summary with an
        // empty span.
        SpannableString summary = new SpannableString((String) newValue);
        summary.setSpan(new ForegroundColorSpan(Color.RED), 0, summary.length(), 0);
        terminal_id_pref.setSummary(summary);
        return true;
    }
}
