package com.caltavo.android.safetynavilite.preference;

import android.text.InputFilter;
import android.text.Spanned;

class AdminPreferenceActivity$PrefsFragment$11
    implements InputFilter {

    final AdminPreferenceActivity.PrefsFragment fragment;

    AdminPreferenceActivity$PrefsFragment$11(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart,
                               int dend) {
        // Only hex digits pass; one other character rejects the whole inserted chunk. Deletions
        // arrive empty and still go through.
        if (!source.toString().matches("^[0-9a-fA-F]+$")) {
            return "";
        }
        return source;
    }
}
