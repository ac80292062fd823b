/*
 * Accepts an inserted chunk only when every character is a hexadecimal digit in either case. A
 * chunk with any other character, such as a paste of "12G4", is dropped whole.
 */
package com.caltavo.android.safetynavilite.preference;

import android.text.InputFilter;
import android.text.Spanned;

class HexInputFilter implements InputFilter {
    final AdminPreferenceActivity.PrefsFragment prefs_fragment;

    HexInputFilter(AdminPreferenceActivity.PrefsFragment fragment) {
        prefs_fragment = fragment;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!source.toString().matches("^[0-9a-fA-F]+$")) {
            return "";
        }
        return source;
    }
}
