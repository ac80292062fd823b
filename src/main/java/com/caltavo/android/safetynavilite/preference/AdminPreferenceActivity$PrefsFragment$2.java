package com.caltavo.android.safetynavilite.preference;

import android.preference.Preference;
import android.preference.SwitchPreference;

class AdminPreferenceActivity$PrefsFragment$2
    implements Preference.OnPreferenceChangeListener {

    final AdminPreferenceActivity.PrefsFragment fragment;

    AdminPreferenceActivity$PrefsFragment$2(AdminPreferenceActivity.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onPreferenceChange(Preference pref, Object newValue) {
        SwitchPreference switchPref = (SwitchPreference) pref;
        // Returning true lets the switch store its new state; this listener adds no other effect
        // on change.
        return true;
    }
}
