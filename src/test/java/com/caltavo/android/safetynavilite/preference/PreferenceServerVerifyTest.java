package com.caltavo.android.safetynavilite.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapistub.WebApiStubServer;

/** How the termsetting reply is read: force, null and empty values, and replies that write nothing. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceServerVerifyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebApiStubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the given termsetting reply (none when null) and runs the check as the main screen starts it. */
    private void verify(String reply) throws Exception {
        File dir = folder.newFolder();
        if (reply != null) {
            Files.write(new File(dir, "termsetting.json").toPath(), reply.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        server = WebApiStubServer.start(0, dir);
        server.useAsHttpProxy();
        prefs.edit().putBoolean("move_mode_car_enable_ble", true).putBoolean("move_mode_walking_enable_ble", true)
                .putInt("move_mode_car_upload_interval", 7000).putString("pref_fix_ibeacon_uuid_edit1", "OLD")
                .putString("pref_move_ibeacon_uuid_edit1", "OLD").commit();
        new PreferenceServerVerify(context, "uuid", "1.0", "T1").run();
    }

    @Test
    public void onlyForcedValuesAreWrittenAndNullOrEmptyOnesAreSkipped() throws Exception {
        verify("{'password': null,"
                + " 'ble_car': {'force': true, 'value': null},"
                + " 'ble_walking': {'force': false, 'value': false},"
                + " 'ble_bus': {'value': true},"
                + " 'upload_interval_car': {'force': true, 'value': null},"
                + " 'upload_interval_walking': {'force': true, 'value': 3000},"
                + " 'ble_uuid': {'force': true, 'value': ''},"
                + " 'move_ble_uuid': {'force': true, 'value': null},"
                + " 'server_v1_url': {'force': true, 'value': '203.0.113.99'},"
                + " 'server_v2_url': {'force': false, 'value': '203.0.113.98'}}");

        assertEquals("CHANGE_ME", prefs.getString("term_admin_password", null));
        assertFalse(prefs.getBoolean("move_mode_car_enable_ble", true));
        assertTrue(prefs.getBoolean("move_mode_walking_enable_ble", false));
        assertFalse(prefs.contains("move_mode_bus_enable_ble"));
        assertEquals(7000, prefs.getInt("move_mode_car_upload_interval", 0));
        assertEquals(3000, prefs.getInt("move_mode_walking_upload_interval", 0));
        assertEquals("OLD", prefs.getString("pref_fix_ibeacon_uuid_edit1", null));
        assertEquals("OLD", prefs.getString("pref_move_ibeacon_uuid_edit1", null));
        assertEquals("203.0.113.99", prefs.getString("pref_spatiowl_servername_edit", null));
        assertFalse(prefs.contains("pref_spatiowl_server_v2_url_edit"));
        assertTrue(server.getRequests().toString(), server.getRequests().contains(
                "GET termsetting 200 http://203.0.113.10/webapi/termsetting?termid=T1&termtel=&termversion="));
    }

    @Test
    public void failedRequestWritesNothing() throws Exception {
        verify(null);
        assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.startsWith("GET termsetting 500 ")));
        assertFalse(prefs.contains("term_admin_password"));
        assertEquals(7000, prefs.getInt("move_mode_car_upload_interval", 0));
    }
}
