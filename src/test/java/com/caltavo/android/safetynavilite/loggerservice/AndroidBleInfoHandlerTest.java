/*
 * Drives the BLE handler inside the logger service. In Car mode, built advertisement records are
 * fed to the shadowed scan callback. The test then checks the fixed and moved beacon lists, the
 * sighting posted to the stub server, the BLE log written on stop, the fixed-beacon list from the
 * server and the warning in the com log. Two further tests check that a mode with BLE switched off
 * never starts the handler, and how one advertisement is parsed and given a range letter from its
 * RSSI and transmit power.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.caltavo.android.safetynavilite.SafetyNaviHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidBleInfoHandlerTest {
    private static final String FIX_UUID = "5AFE7A11F1C0400A8B1D000000000001";
    private static final String MOVE_UUID = "5AFE7A11F1C0400A8B1D000000000002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebApiStubServer server;
    private Application app;
    private SafetyNaviBgLoggerService service;
    private ISafetyNaviBgLoggerService binder;
    private File bleLog;
    private File comLog;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        app = SafetyNaviHost.prepareDevice();
        service = SafetyNaviHost.bindLoggerService(app);
        binder = ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(null));
        File logs = tmp.newFolder();
        bleLog = new File(logs, "ble.csv");
        comLog = new File(logs, "com.txt");
        // The BLE and com logs are kept as files so their contents can be read after the logger
        // stops.
        binder.idlingLogger(logs + "/l.csv", logs + "/f.csv", bleLog.getPath(), comLog.getPath());
    }

    @After
    public void tearDown() throws Exception {
        binder.stopLogger();
        server.stop();
    }

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Polls every 100 ms while advancing the main looper by the same step, and fails after 15
        // s naming what was awaited.
        for (long end = System.currentTimeMillis() + 15000; !cond.call(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static byte[] ibeacon(String uuid, int major, int minor, int txPower) {
        // Builds a 62-byte record: the fixed nine-byte prefix, the 16 UUID bytes parsed from hex
        // pairs at offsets 9 to 24, major and minor big-endian at 25–26 and 27–28, and the
        // transmit power as a signed byte at 29; the rest stays zero. For example, major 0xABCD is
        // written as 0xAB then 0xCD.
        byte[] rec = Arrays.copyOf(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 62);
        for (int i = 0; i < 16; i++) rec[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        rec[25] = (byte) (major >> 8);
        rec[26] = (byte) major;
        rec[27] = (byte) (minor >> 8);
        rec[28] = (byte) minor;
        rec[29] = (byte) txPower;
        return rec;
    }

    /** Car mode, API 3, through the service's binder. */
    private void startCarMode() throws Exception {
        binder.setMoveMode(0);
        // The fixed and moved UUIDs each take the first of four slots, and the other slots are
        // left empty.
        assertEquals(0, binder.restartLogger(new String[0], "T13", new String[] {FIX_UUID, "", "", ""},
                new String[] {MOVE_UUID, "", "", ""}, 500, "http://203.0.113.57/webapi/request",
                "http://203.0.113.57/webapi/putpoint", "http://203.0.113.57/webapi/putmtaginfo", true, false, false, false, 3));
    }

    // J13: advertisements of the configured UUIDs while Car mode (BLE on by its preference) runs at the crossing
    @Test
    public void j13_bleScanListsLogsPostsMovedBeaconsAndWarnsInCar() throws Exception {
        startCarMode();
        waitFor("fresh fix", () -> {
            SafetyNaviHost.deliverFix(app, 35.0824, 137.1562);
            Thread.sleep(300);
            // Waits for a fresh fix, whose position the sightings and log rows carry, as the
            // asserts below show.
            return service.session_controller_.isFresh();
        });
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the scan starts 5 s after start
        // Polls until the handler has registered a scan callback with the shadow adapter.
        waitFor("scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        final BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        final AndroidBleInfoHandler ble = service.android_ble_info_handler_;
        waitFor("lists, log and sighting", () -> {
            // RSSI −65 is 6 below the transmit power −59, so the fixed beacon is near and appears
            // as "n" in the fixed list.
            scan.onLeScan(device, -65, ibeacon(FIX_UUID, 1, 1, -59));
            scan.onLeScan(device, -65, ibeacon(MOVE_UUID, 10, 11, -59)); // immediate by the moved-beacon levels
            // This UUID is not configured, so it reaches no list, log row or sighting.
            scan.onLeScan(device, -40, ibeacon("00000000000000000000000000000009", 3, 3, -59));
            // The moved list writes major 10 and minor 11 in hex as a and b, inside parentheses
            // rather than brackets.
            return "[1:1:n,]".equals(ble.last_fix_ble_list_) && "(a:b:i,)".equals(ble.last_moved_ble_list_)
                    && !server.getSightings().isEmpty();
        });

        List<Map<String, Object>> posted = server.getSightings();
        Map<String, Object> s = posted.get(0);
        // Exactly one sighting is posted; it carries major and minor as four hex digits, the range
        // letter, the reporting id and the fix latitude.
        assertEquals(1, posted.size());
        assertEquals(MOVE_UUID + " 000a 000b i T13 35.0824",
                s.get("uuid") + " " + s.get("major") + " " + s.get("minor") + " " + s.get("range") + " " + s.get("reporter") + " " + s.get("lat"));
        binder.stopLogger(); // the BLE log is flushed when the handler stops
        String csv = new String(Files.readAllBytes(bleLog.toPath()), StandardCharsets.UTF_8);
        // Each row holds the kind, the fix lat and lon, the UUID, then major, minor, RSSI and
        // transmit power in decimal.
        assertTrue(csv, csv.contains(",FixBLE,35.0824,137.1562," + FIX_UUID + ",1,1,-65,-59"));
        assertTrue(csv, csv.contains(",MoveBLE,35.0824,137.1562," + MOVE_UUID + ",10,11,-65,-59"));
        assertFalse(csv, csv.contains("00000000000000000000000000000009"));
        // the fixed beacon list from ftaglist: beacon 1-1 pairs with 1-2 on road G1, and 3 more
        List<AndroidBleInfoHandler.FixBLEInfoListItem> fixed = ReflectionHelpers.getField(ble, "fix_ble_information_list_");
        AndroidBleInfoHandler.FixBLEInfoListItem f = fixed.get(0);
        assertEquals("4 1 1 1 2 G1", fixed.size() + " " + f.getMajor1() + " " + f.getMinor1() + " " + f.getMajor2() + " " + f.getMinor2() + " " + f.getGroupId());
        // car mode: a moved beacon nearby is a direct warning
        String com = new String(Files.readAllBytes(comLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(com, com.contains("Receive into warning area (\u8fd1\u304f\u306b:"));
    }

    @Test
    public void modeWithBleOffDoesNotScan() throws Exception {
        // commit() writes the preference synchronously, so the service already sees BLE off for
        // Car mode when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("move_mode_car_enable_ble", false).commit();
        startCarMode();
        assertTrue(binder.isLoggingNow());
        assertFalse("BLE handler not started (it opens its log at start)", bleLog.exists());
    }

    @Test
    public void advertisementParsingAndRangeLetters() {
        AndroidBleInfoHandler h = service.android_ble_info_handler_;
        AndroidBleInfoHandler.AdvertiseData adv = h.new AdvertiseData(ibeacon(FIX_UUID, 0xABCD, 0x0102, -59), -58, "b", "00:11");
        AndroidBleInfoHandler.BLEListItem item = h.new BLEListItem(adv);
        // 0xABCD is 43981 and 0x0102 is 258; the four-digit forms are lowercase hex; the RSSI
        // difference is −58 − (−59) = 1.
        assertEquals(FIX_UUID + " 43981 258 -59 abcd 0102 1", adv.getUUIDHexString() + " " + adv.getMajor() + " " + adv.getMinor()
                + " " + adv.getRssiAt1m() + " " + item.getMajorLen4() + " " + item.getMinorLen4() + " " + item.getDiffRssi());
        // rssi above txpower: immediate; within 15 below: near; further: far; txpower 0: unknown
        int[] rssi = {-58, -59, -73, -74, -30};
        // Each case picks its letter from "innfu": −58 is above −59, so immediate; −59 (equal) and
        // −73 (14 below) are near; −74 (15 below) is far; transmit power 0 gives unknown whatever
        // the RSSI.
        for (int i = 0; i < rssi.length; i++) {
            adv = h.new AdvertiseData(ibeacon(FIX_UUID, 1, 1, i < 4 ? -59 : 0), rssi[i], null, null);
            assertEquals("rssi " + rssi[i], "innfu".substring(i, i + 1), adv.predict_dist_range_str_);
            // The list item takes over the range letter the advertisement computed.
            assertEquals("innfu".substring(i, i + 1), h.new BLEListItem(adv).getRangeStr());
        }
        // a record shorter than 30 bytes is not parsed
        adv = h.new AdvertiseData(new byte[29], -50, null, null);
        // The record must reach offset 29 and so be at least 30 bytes long; at 29 bytes the UUID
        // stays unread and no range letter is set.
        assertEquals("00000000000000000000000000000000", adv.getUUIDHexString());
        assertNull(adv.predict_dist_range_str_);
    }
}
