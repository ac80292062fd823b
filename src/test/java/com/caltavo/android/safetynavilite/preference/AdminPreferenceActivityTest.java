package com.caltavo.android.safetynavilite.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.caltavo.android.safetynavilite.SafetyNaviHost;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17 rules: the admin screen edits the mode it shows, also when re-created, and "discard" restores the snapshot taken on entry. */
@RunWith(RobolectricTestRunner.class)
public class AdminPreferenceActivityTest {

    private static void choose(PreferenceFragment screen, String key, Object value) {
        Preference pref = screen.findPreference(key);
        assertTrue(key, pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
    }

    @Test
    public void j17_discardRestoresSnapshotOfSettingsAndOfTheRunningModesProfile() {
        Application app = SafetyNaviHost.prepareDevice();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_spatiowl_servername_edit", "203.0.113.227")
                .putString("pref_location_method_list", "Fused").commit();

        // opened while Walking runs, as the main screen passes it
        Intent intent = new Intent(app, AdminPreferenceActivity.class).putExtra("MOVE_MODE_STRING", "Walking");
        ActivityController<AdminPreferenceActivity> controller =
                Robolectric.buildActivity(AdminPreferenceActivity.class, intent).setup();
        AdminPreferenceActivity admin = controller.get();
        PreferenceFragment screen = (PreferenceFragment) admin.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(screen.findPreference("pref_cat_sensor_setting").getTitle().toString().contains("Walking"));

        // the per-mode controls shown edit the running mode's profile, and edits are stored at once
        MoveModeProfile walking = MoveModeProfileManager.getProfileManager().getMoveModeProfileByTitle("Walking");
        MoveModeProfile car = MoveModeProfileManager.getProfileManager().getMoveModeProfileByTitle("Car");
        choose(screen, "pref_move_mode__enable_ble", false);
        choose(screen, "pref_spatiowl_data_upload_interval_time_list", "1000");
        choose(screen, "pref_spatiowl_area_check_interval_time_list", "2000");
        assertFalse(walking.enable_ble_beacon_);
        assertEquals(1000, walking.upload_interval_);
        assertEquals(2000, walking.area_check_interval_);
        assertTrue(car.enable_ble_beacon_);
        assertFalse(prefs.getBoolean("move_mode_walking_enable_ble", true));
        choose(screen, "pref_admin_walking_switch", true);
        choose(screen, "pref_spatiowl_servername_edit", "10.0.0.1");
        choose(screen, "pref_location_method_list", "GPS");
        choose(screen, "pref_fix_ibeacon_uuid_edit1", "ABC");
        assertEquals("GPS", prefs.getString("pref_location_method_list", null));
        assertEquals("10.0.0.1", prefs.getString("pref_spatiowl_servername_edit", null));

        // a rotation re-creates the screen: it still shows the running mode, and keeps the entry snapshot
        controller.recreate();
        admin = controller.get();
        screen = (PreferenceFragment) admin.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(screen.findPreference("pref_cat_sensor_setting").getTitle().toString().contains("Walking"));
        walking = MoveModeProfileManager.getProfileManager().getMoveModeProfileByTitle("Walking");

        // the URL fields take a whole URL
        for (String key : new String[] {"pref_spatiowl_server_v2_url_edit", "pref_moved_ibeacon_upload_url_edit",
                "pref_metadata_upload_url_edit"}) {
            EditText edit = ((EditTextPreference) screen.findPreference(key)).getEditText();
            edit.setText("http://203.0.113.10/loc_predict/request");
            assertEquals(key, "http://203.0.113.10/loc_predict/request", edit.getText().toString());
        }

        // back -> "return without saving"
        admin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(admin.isFinishing());
        controller.pause().stop(); // onStop saves the profiles: they must hold the snapshot too

        assertEquals("203.0.113.227", prefs.getString("pref_spatiowl_servername_edit", null));
        assertEquals("Fused", prefs.getString("pref_location_method_list", null));
        assertEquals("", prefs.getString("pref_fix_ibeacon_uuid_edit1", null));
        assertFalse(prefs.getBoolean("pref_admin_walking_switch", true));
        assertTrue(prefs.getBoolean("move_mode_walking_enable_ble", false));
        assertEquals(5000, prefs.getInt("move_mode_walking_upload_interval", 0));
        assertEquals(5000, prefs.getInt("move_mode_walking_area_check_interval", 0));
        assertTrue(walking.enable_ble_beacon_);
        assertEquals(5000, walking.upload_interval_);
    }
}
