package com.caltavo.android.safetynavilite.modeprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The move-mode profiles: order, default parameters and saved preferences. */
@RunWith(RobolectricTestRunner.class)
public class MoveModeProfileManagerTest {

    private Context context;
    private MoveModeProfileManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MoveModeProfileManager.class, "profile_manager_", null);
        context = RuntimeEnvironment.getApplication();
        manager = MoveModeProfileManager.getProfileManager();
    }

    private static String params(MoveModeProfile p) {
        return p.title_ + "/" + p.id_title_ + " ble=" + p.enable_ble_beacon_ + " " + p.upload_interval_ + "/" + p.area_check_interval_;
    }

    @Test
    public void defaultProfilesKeepTheirOrderAndParameters() {
        MoveModeProfile[] p = manager.getDefaultMoveProfile(context);
        String[] expected = {"Car/Car ble=true 1000/1000", "Walking/Walking ble=true 5000/5000",
                "Bicycle/Bicycle ble=false 2000/2000", "Bus/Bus ble=false 10000/10000",
                "Train/Train ble=false 10000/10000", "Dummy/Dummy ble=false 1000/1000"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], params(p[i]));
        }
        assertEquals(5, manager.getSelectedProfileIndex());
    }

    @Test
    public void savedProfilesAreReadBackOnTheNextLoad() {
        MoveModeProfile[] p = manager.getDefaultMoveProfile(context);
        p[0].enable_ble_beacon_ = false;
        p[1].upload_interval_ = 3000;
        p[4].area_check_interval_ = 4000;
        p[5].upload_interval_ = 9;
        manager.savePreferenceMoveProfiles(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(3000, prefs.getInt("move_mode_walking_upload_interval", 0));
        assertEquals(15, prefs.getAll().size());
        MoveModeProfile[] again = manager.getDefaultMoveProfile(context);
        assertNotSame(p[0], again[0]);
        assertEquals("Car/Car ble=false 1000/1000", params(again[0]));
        assertEquals("Walking/Walking ble=true 3000/5000", params(again[1]));
        assertEquals("Train/Train ble=false 10000/4000", params(again[4]));
        assertEquals("Dummy/Dummy ble=false 1000/1000", params(again[5]));
    }
}
