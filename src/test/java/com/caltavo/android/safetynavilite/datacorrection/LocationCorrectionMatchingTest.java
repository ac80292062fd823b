/*
 * Runs the map matcher owned by the logger service against the stub server. setUp binds the
 * service, sets the logger idling and polls until the reference lines and the fixed-beacon list
 * have been downloaded. The tests then either call correctionMapMatching(lon, lat, bleOnly)
 * directly or start Car mode and deliver fixes to check what the service uploads. Beacons seen
 * nearby are passed in through setFixBLEList, which changes where BLE-only matching snaps and
 * which road group GPS matching tries first.
 */
package com.caltavo.android.safetynavilite.datacorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.caltavo.android.safetynavilite.SafetyNaviHost;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationCorrectionMatchingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebApiStubServer server;
    private Application app;
    private SafetyNaviBgLoggerService service;
    private ISafetyNaviBgLoggerService binder;
    private LocationCorrectionMatching matching;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        app = SafetyNaviHost.prepareDevice();
        service = SafetyNaviHost.bindLoggerService(app);
        // asInterface on the service's own binder gives the in-process implementation, so binder
        // calls reach the service directly on the test thread.
        binder = ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(null));
        String logs = tmp.newFolder().getPath();
        // Idling points the four logs into a temporary folder before any mode is started.
        binder.idlingLogger(logs + "/l.csv", logs + "/f.csv", logs + "/b.csv", logs + "/com.txt");
        matching = service.getLocationCorrectionMatching();
        // the reference lines (mmreflist) and fixed beacons (ftaglist) come from the server when the service is created
        waitFor("mmreflist", () -> matching.correctionMapMatching(137.1585, 35.0843, false) != null);
        // The fixed-beacon list does not change plain matching, so its arrival is detected by
        // reading the private field until it is set.
        waitFor("ftaglist", () -> ReflectionHelpers.getField(matching, "fix_ble_information_list_") != null);
    }

    @After
    public void tearDown() throws Exception {
        binder.stopLogger();
        server.stop();
    }

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Polls the condition every 100 ms and advances the main looper by the same step, so work
        // posted to it runs; after 15 s it fails and names what it was waiting for.
        for (long end = System.currentTimeMillis() + 15000; !cond.call(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void startCarMode(String id, boolean mapMatching) throws Exception {
        binder.setMoveMode(0);
        // The test requires 0 from restartLogger; mapMatching chooses whether uploaded fixes are
        // snapped to the reference lines.
        assertEquals(0, binder.restartLogger(new String[0], id, new String[] {""}, new String[] {""}, 1000, "http://203.0.113.57/webapi/request",
                "http://203.0.113.57/webapi/putpoint", "http://203.0.113.57/webapi/putmtaginfo", true, mapMatching, false, false, 3));
    }

    /** A fixed beacon seen at range 0 (immediate), 1 (near) or 2 (far). */
    private AndroidBleInfoHandler.BLEListItem beacon(int major, int minor, int range) {
        AndroidBleInfoHandler handler = ReflectionHelpers.getField(service, "android_ble_info_handler_");
        // BLEListItem is an inner class, so it is built on the service's own handler; the
        // constructor used here takes no major or minor, so those fields are written by
        // reflection.
        AndroidBleInfoHandler.BLEListItem item = handler.new BLEListItem("", "", "", range);
        ReflectionHelpers.setField(item, "major_int", major);
        ReflectionHelpers.setField(item, "minor_int", minor);
        return item;
    }

    /**
     * LatLng holds latitude first, while correctionMapMatching takes longitude first.
     */
    private static void assertAt(double lat, double lon, LatLng p) {
        assertNotNull(p);
        assertEquals(lat, p.latitude, 1e-7);
        assertEquals(lon, p.longitude, 1e-7);
    }

    // J11: map matching on, API 3: the fix 14 m north of road G1 is uploaded and area-checked on the road
    @Test
    public void j11_mapMatchedPositionIsUploadedAndAreaChecked() throws Exception {
        startCarMode("T11", true);
        waitFor("corrected upload and area check", () -> {
            // Delivers the fix again on each poll until both the upload and the area-check request
            // show up.
            SafetyNaviHost.deliverFix(app, 35.0825, 137.1550);
            Thread.sleep(300);
            // The area-check request must carry the snapped latitude 35.082372, which is 0.000128
            // degrees (about 14 m) south of the raw 35.0825; the longitude is kept.
            return server.getPosition("T11") != null && server.getRequests().toString().contains("id=T11&lat=35.082372&lon=137.155");
        });
        Map<String, Object> uploaded = server.getPosition("T11");
        assertEquals(35.082372, (Double) uploaded.get("lat"), 1e-9);
        assertEquals(137.1550, (Double) uploaded.get("lon"), 1e-9);
    }

    // J12: Car mode, API 3: a fix on segment 1001 of raw/all_toyota_mm (grid from lat 35.00, lon 132.12) gets leid and pratio
    @Test
    public void j12_carUploadCarriesRoadSegmentAndRatio() throws Exception {
        startCarMode("T12", false);
        waitFor("upload", () -> {
            SafetyNaviHost.deliverFix(app, 35.0851, 132.1525);
            Thread.sleep(300);
            return server.getPosition("T12") != null;
        });
        Map<String, Object> uploaded = server.getPosition("T12");
        // With map matching off the raw fix is uploaded, yet the segment id and the position along
        // the segment are still attached.
        assertEquals("1001", uploaded.get("leid"));
        assertEquals(0.25, (Double) uploaded.get("pratio"), 1e-6);
    }

    @Test
    public void projectionBeforeStartOnLineAndPastEnd() {
        // G2's first line runs from (137.157, 35.0835) to (137.160, 35.085), its second on to (137.162, 35.087)
        assertAt(35.0835, 137.157, matching.correctionMapMatching(137.1569, 35.0835, false));
        // The offset from the start (0.0015, 0.0008) is dotted with the line direction (0.003,
        // 0.0015) and divided by its squared length: 0.0000057 / 0.00001125 ≈ 0.5067, which gives
        // about (137.15852, 35.08426).
        double t = (0.0015 * 0.003 + 0.0008 * 0.0015) / (0.003 * 0.003 + 0.0015 * 0.0015);
        assertAt(35.0835 + 0.0015 * t, 137.157 + 0.003 * t, matching.correctionMapMatching(137.1585, 35.0843, false));
        // Past the end of the second line, the point snaps to that line's end vertex.
        assertAt(35.087, 137.162, matching.correctionMapMatching(137.1621, 35.0871, false));
        assertNull("no line near", matching.correctionMapMatching(137.1700, 35.0843, false));
    }

    @Test
    public void fixedBeaconsSteerMatching() {
        // BLE only: the average of the near in-room beacons (raw/ble_list), not the fix, is matched
        assertAt(35.0, 137.0, matching.correctionMapMatching(137.0, 35.0, true));
        ArrayList<AndroidBleInfoHandler.BLEListItem> seen = new ArrayList<AndroidBleInfoHandler.BLEListItem>();
        seen.add(beacon(1, 1, 2));
        seen.add(beacon(1, 2, 1));
        seen.add(beacon(1, 3, 0));
        matching.setFixBLEList(seen, true);
        // Only near (1) and immediate (0) beacons are kept, so 1-1 at far is dropped and groups 2
        // and 3 remain.
        assertEquals("[2][3]", matching.getMatcheGroupsStr());
        assertAt(35.082372, 137.156208, matching.correctionMapMatching(137.0, 35.0, true));
        seen.clear();
        seen.add(beacon(1, 2, 2));
        matching.setFixBLEList(seen, true);
        // Its only beacon is far, so the list is empty and the input comes back unchanged.
        assertAt(35.0, 137.0, matching.correctionMapMatching(137.0, 35.0, true));

        // GPS+BLE: a fixed beacon of ftaglist (2-1 on road G2) makes its group the first tried
        seen.clear();
        seen.add(beacon(2, 1, 1));
        matching.setFixBLEList(seen, false);
        matching.correctionMapMatching(137.1585, 35.0843, false);
        // The extra brackets mark the group chosen from the seen fixed beacon; after the list is
        // emptied, the same match shows the plain [G2].
        assertEquals("[[G2]]", matching.getMatcheGroupsStr());
        matching.setFixBLEList(new ArrayList<AndroidBleInfoHandler.BLEListItem>(), false);
        matching.correctionMapMatching(137.1585, 35.0843, false);
        assertEquals("[G2]", matching.getMatcheGroupsStr());
        // a matcher whose ftaglist has not arrived (or failed to download) takes the beacons all the same
        new LocationCorrectionMatching().setFixBLEList(seen, false);
    }
}
