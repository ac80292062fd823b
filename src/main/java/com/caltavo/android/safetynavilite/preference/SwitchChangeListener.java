/*
 * Accepts every change of a switch preference with no side effect, so the switch behaves just as
 * it would with no listener attached.
 */
package com.caltavo.android.safetynavilite.preference;

import android.preference.Preference;

class SwitchChangeListener
    implements Preference.OnPreferenceChangeListener {

    final AdminPreferenceActivity.PrefsFragment fragment;

    SwitchChangeListener(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Returning true lets the switch store its new state; this listener adds no other effect
        // on change.
        return true;
    }
}
