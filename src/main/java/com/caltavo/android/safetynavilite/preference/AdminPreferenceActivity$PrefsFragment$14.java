package com.caltavo.android.safetynavilite.preference;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

class AdminPreferenceActivity$PrefsFragment$14 implements Preference.OnPreferenceChangeListener {
    final AdminPreferenceActivity.PrefsFragment fragment;

    AdminPreferenceActivity$PrefsFragment$14(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference preference, Object new_value) {
        EditTextPreference fix_ibeacon_uuid_3_pref = (EditTextPreference) preference;
        SpannableString s = new SpannableString((String) new_value);
        // The whole new value is painted red for the summary. This runs before the value is
        // stored, so returning true keeps summary and stored value matching.
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
        fix_ibeacon_uuid_3_pref.setSummary(s);

        return true;
    }
}
