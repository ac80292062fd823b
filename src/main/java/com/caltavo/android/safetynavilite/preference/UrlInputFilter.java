/*
 * Limits what can be typed into a URL field to a fixed set of characters, judging each inserted
 * chunk as a whole.
 */
package com.caltavo.android.safetynavilite.preference;

import android.text.InputFilter;
import android.text.Spanned;

class UrlInputFilter
    implements InputFilter {

    final AdminPreferenceActivity.PrefsFragment fragment;

    UrlInputFilter(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart,
                               int dend) {
        // Letters, digits and : / _ . - * ~ ! pass; a space or other character rejects the whole
        // chunk, deletions still go through.
        if (!source.toString().matches("^[0-9a-zA-Z:/_\\.\\-\\*\\~\\!]+$")) {
            return "";
        }
        return source;
    }
}
