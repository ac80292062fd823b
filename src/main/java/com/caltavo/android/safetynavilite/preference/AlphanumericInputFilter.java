/*
 * Accepts an inserted or pasted chunk only when every character is an ASCII letter or digit, and
 * otherwise drops the whole chunk by returning an empty replacement.
 */
package com.caltavo.android.safetynavilite.preference;

import android.text.InputFilter;
import android.text.Spanned;

class AlphanumericInputFilter implements InputFilter {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    AlphanumericInputFilter(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!source.toString().matches("^[0-9a-zA-Z]+$")) {
            return "";
        }
        return source;
    }
}
