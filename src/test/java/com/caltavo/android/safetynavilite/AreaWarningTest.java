/*
 * Tests how the area check of the two session controllers decides whether to warn, and how a
 * warning reaches the user. Each rule test writes AREAS into a temporary folder as areas.csv,
 * serves it from a WebApiStubServer set as the HTTP proxy, and drives a controller with positions
 * through at. The service's listener collects warnings and toasts into synchronized lists. Replies
 * come back asynchronously, so tests wait on server request counts and on those lists through
 * waitFor, which also advances the main looper. The J9 test instead runs the whole app from the
 * drawer against the default stub data.
 */
package com.caltavo.android.safetynavilite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.caltavo.android.safetynavilite.datauploader.DataUploadAdapterSessionController;
import com.caltavo.android.safetynavilite.datauploader.ISessionController;
import com.caltavo.android.safetynavilite.datauploader.SpatiowlSessionController;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler.BLEListItem;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerServiceCallbackListener;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class AreaWarningTest {
    /** Areas of the rule tests: R1 car WARNING2 (bearings N, S; fixed beacon 2-1), R2 walking WARNING, R3 walking text. */
    private static final String AREAS = "id,category,lat,lon,radius_m,message\n"
            + "R1,CAR,35.10,137.10,50,x<div>WARNING2,NS:slow down:2-1</div>\n"
            + "R2,WALKING,35.20,137.10,50,x<div>WARNING,NESWO:look</div>\n"
            + "R3,WALKING,35.30,137.10,50,x<div>Car coming,NESWO:car coming</div>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebApiStubServer server;
    private ISafetyNaviBgLoggerService binder;
    private ISessionController controller;
    private ActivityController<SafetyNaviMainActivity> activity;
    /**
     * Synchronized because the listener adds to these lists from threads other than the test's,
     * while the test thread reads them.
     */
    private final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> toasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The controllers in the rule tests write both their logs into this one buffer, which the
     * assertions search for refusal reasons.
     */
    private final StringWriter log = new StringWriter();

    /**
     * Each piece is null-checked because a test can fail, or not use it, before it is set; the
     * server is stopped last.
     */
    @After
    public void tearDown() throws Exception {
        if (activity != null) activity.pause().stop().destroy(); // else its auto start fires a minute later
        if (controller != null) controller.stop();
        if (binder != null) binder.stopLogger();
        if (server != null) server.stop();
    }

    /**
     * Polls cond every 100 ms for up to 15 s. Each round sleeps real time so background threads
     * run, and moves the main looper's clock by the same 100 ms so main-thread work runs too. The
     * condition is evaluated before the deadline check, so it always runs at least once, and a
     * condition with side effects, as in J9, repeats them every round.
     */
    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !cond.call(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The logger service with its logs open and a listener that keeps warnings and toasts; the server serves AREAS. */
    private SafetyNaviBgLoggerService startService() throws Exception {
        // Each call gets fresh folders, so one test's data file and logs never reach another test.
        File data = tmp.newFolder();
        Files.write(new File(data, "areas.csv").toPath(), AREAS.getBytes(StandardCharsets.UTF_8));
        server = WebApiStubServer.start(0, data);
        server.useAsHttpProxy();
        SafetyNaviBgLoggerService service = SafetyNaviHost.bindLoggerService(SafetyNaviHost.prepareDevice());
        // onBind(null) returns the service's binder, and asInterface wraps it so the test calls
        // the service's AIDL methods directly, without the system binding.
        binder = ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(null));
        String logs = tmp.newFolder().getPath();
        // The four log files go into a second temporary folder of their own.
        binder.idlingLogger(logs + "/l.csv", logs + "/f.csv", logs + "/b.csv", logs + "/com.txt");
        binder.setEventListener(new ISafetyNaviBgLoggerServiceCallbackListener.Stub() {
            public void onConnected() {}
            public void onDisconnected() {}
            public void onNewStatus(String id, double lon, double lat, double clon, double clat, boolean gps, int connect,
                    long counter, String m1, String m2, String m3, String m4, String m5, String fix, String moved, String trip) {}
            // Stores msg1/msg2/msg3, which in these tests are the area id, the move mode and the
            // message text, e.g. "R1/Car/WARNING2".
            public void onNewWarning(int level, String msg1, String msg2, String msg3) {
                warnings.add(msg1 + "/" + msg2 + "/" + msg3);
            }
            public void onNewToast(String msg) {
                toasts.add(msg);
            }
            // Null is returned for every mode.
            public String[] getMoveModeParams(String mode) {
                return null;
            }
        });
        return service;
    }

    /**
     * Every position sits at longitude 137.10 with 5 m accuracy and the current time; only
     * latitude and bearing vary, and latitude is what tells the AREAS rows apart.
     */
    private static void at(ISessionController c, double lat, float bearing) {
        c.setLonLat(System.currentTimeMillis(), 137.10, lat, 5f, bearing);
    }

    /**
     * Counts area requests for one id at one latitude by matching the query text. The double is
     * formatted by string concatenation, so 35.20 is matched as "lat=35.2&", and the trailing &
     * keeps 35.2 from matching 35.25.
     */
    private int areaChecks(String id, double lat) {
        int n = 0;
        for (String r : server.getRequests()) {
            if (r.contains("getDeliveryInfo&id=" + id + "&lat=" + lat + "&")) n++;
        }
        return n;
    }

    /** Waits for two more area checks at lat: the reply to the first is then handled. */
    private void checkedTwice(final String id, final double lat) throws Exception {
        // Counting starts from the current total, so earlier requests at the same latitude do not
        // count towards the two.
        final int before = areaChecks(id, lat);
        waitFor("area checks at " + lat, () -> areaChecks(id, lat) >= before + 2);
    }

    // J9: Car mode started from the drawer (API 1), heading south inside area A3 (WARNING2, bearings NS)
    @Test
    public void j9_areaWarningShowsBandNotificationSoundToastAndComLog() throws Exception {
        // This test uses the default stub data in stubs/data rather than AREAS, and area A3 comes
        // from there.
        server = SafetyNaviHost.startServer();
        final Application app = SafetyNaviHost.prepareDevice();
        // Committed before the activity is built, so the value is in place when the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_acceptance", true).commit();
        SafetyNaviBgLoggerService service = SafetyNaviHost.bindLoggerService(app);
        activity = Robolectric.buildActivity(SafetyNaviMainActivity.class).setup();
        final SafetyNaviMainActivity main = activity.get();
        binder = ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(null));
        // A non-null com log name shows the idling logger is set up; the drawer is clicked only
        // after that.
        waitFor("idling logger", () -> binder.getComLogName() != null);
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Car".equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) drawer.performItemClick(null, i, i);
        }
        waitFor("logging", () -> binder.isLoggingNow());
        // Each poll plays a fresh fix heading south (bearing 180) and idles a second, so fixes
        // keep coming until the band shows and the latest toast names A3. The toast prints the
        // coordinates in short form: 35.0850 as 35.085 and 137.1600 as 137.16.
        waitFor("warning band and toast", () -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.0850);
            fix.setLongitude(137.1600);
            fix.setBearing(180f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String toast = ShadowToast.getTextOfLatestToast();
            return main.notification_message_view_.getVisibility() == View.VISIBLE && toast != null && toast.startsWith("Warning (A3:35.085:137.16) ");
        });

        // The band's msgs_ holds the area id, the mode and the level, in that order.
        assertArrayEquals(new String[] {"A3", "Car", "WARNING2"},
                (String[]) ReflectionHelpers.getField(main.notification_message_view_, "msgs_"));
        // While the band is visible, the status layer is hidden.
        assertEquals(View.INVISIBLE, main.status_view_layer_.getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the warning's content text.
        assertEquals("Receive warning", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
        SoundPool sound = ReflectionHelpers.getField(service, "soundpool_warning_");
        // soundpool_warning_ is read from the service by reflection to check that the alert sound
        // was played.
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.se_alert));
        String comLog = new String(Files.readAllBytes(new File(binder.getComLogName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(comLog, comLog.contains("Receive into warning area (A3:35.085:137.16)(View to user)"));

        // the band centres its block of lines: one line sits where the middle one of three does
        float middle_of_three = baselines(main.notification_message_view_).get(1);
        // The three lines are replaced with one and the view is drawn again; the single baseline
        // must equal the earlier middle one within 0.01 px.
        main.notification_message_view_.setMsgs(new String[] {"A3"});
        assertEquals(middle_of_three, baselines(main.notification_message_view_).get(0), 0.01f);
    }

    /**
     * Collects the y of every drawText call, in drawing order, by drawing the view into a Canvas
     * backed by a bitmap of the view's size. The view must already be laid out, since a zero width
     * or height makes createBitmap throw.
     */
    private static List<Float> baselines(View view) {
        List<Float> ys = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                ys.add(y);
            }
        });
        return ys;
    }

    /**
     * Both controllers turn a bearing into one letter the same way. The expected letters are read
     * from "ONEESWN" by index: 0 gives O, 45 gives N but 45.5 gives E, 135 gives E, 225 gives S,
     * 300 gives W and 315 gives N.
     */
    @Test
    public void bearingLetterOfBothControllers() throws Exception {
        SafetyNaviBgLoggerService service = startService();
        // Neither controller is started here; setLonLat alone updates the last bearing the test
        // reads.
        SpatiowlSessionController spatiowl = new SpatiowlSessionController(service, "Car", "", "", "TS", "1", null, 0, 0, 1, 1, null);
        DataUploadAdapterSessionController adapter =
                new DataUploadAdapterSessionController(service, "Car", "", "", "TD", null, 0, 0, null, null, false, false);
        float[] bearings = {0f, 45f, 45.5f, 135f, 225f, 300f, 315f};
        for (int i = 0; i < bearings.length; i++) {
            at(spatiowl, 35.0, bearings[i]);
            at(adapter, 35.0, bearings[i]);
            assertEquals("bearing " + bearings[i], "ONEESWN".substring(i, i + 1), spatiowl.getLastBearing());
            assertEquals("bearing " + bearings[i], "ONEESWN".substring(i, i + 1), adapter.getLastBearing());
        }
    }

    // API 1 and 2: bearing and category rules; no beacon rule and no gap between warnings
    @Test
    public void spatiowlAreaCheckFollowsBearingAndCategory() throws Exception {
        // Started and kept in controller so that tearDown stops it; both log writers share the one
        // buffer.
        SpatiowlSessionController c = new SpatiowlSessionController(startService(), "Car", "203.0.113.227", null, "TS", "1",
                new PrintWriter(log), 60000, 100, 1, 1, new PrintWriter(log));
        (controller = c).start();
        // Bearing 90 gives E, which is not among R1's letters NS, so the check is refused. The
        // toast names the rule and the letter, the log records the reason, and no warning is
        // passed on.
        at(c, 35.10, 90f);
        waitFor("bearing refused", () -> toasts.contains("Warning (R1:35.1:137.1) but NS:slow down:2-1 != E"));
        assertTrue(log.toString(), log.toString().contains("(R1:35.1:137.1) but bearing not agree"));
        assertEquals(0, warnings.size());

        // Bearing 180 gives S, which R1 allows. Waiting for two warnings shows the warning repeats
        // on the next check, since this controller keeps no gap between warnings, and the second
        // carries the id, mode and level.
        at(c, 35.10, 180f);
        waitFor("two warnings", () -> warnings.size() >= 2);
        assertEquals("R1/Car/WARNING2", warnings.get(1));

        // In walking mode R2's WARNING level is outside the car category and must not warn.
        c.setMoveModeStr("Walking");
        at(c, 35.20, 0f);
        // The first pair of checks lets any reply already in flight land; the count after it must
        // then stay the same through another pair.
        checkedTwice("TS", 35.20);
        int n = warnings.size();
        checkedTwice("TS", 35.20);
        assertEquals("WARNING outside the car category", n, warnings.size());
        // R3's text message warns in the walking category, so it becomes the last warning once it
        // arrives.
        at(c, 35.30, 0f);
        waitFor("text warning", () -> warnings.get(warnings.size() - 1).equals("R3/Walking/Car coming"));
    }

    // API 3: fixed beacon seen within 5 s, bearing, 10 s between warnings, WARNING only in the car category
    @Test
    public void dataUploadAreaCheckGates() throws Exception {
        SafetyNaviBgLoggerService service = startService();
        DataUploadAdapterSessionController c = new DataUploadAdapterSessionController(service, "Car",
                "http://203.0.113.57/webapi/request", "http://203.0.113.57/webapi/putpoint", "TD", new PrintWriter(log), 60000, 100,
                new PrintWriter(log), new String[0], false, false);
        (controller = c).start();
        // The fixed beacon is built through the service's BLE handler, because BLEListItem is an
        // inner class and needs that outer instance.
        AndroidBleInfoHandler ble = ReflectionHelpers.getField(service, "android_ble_info_handler_");
        BLEListItem beacon = ble.new BLEListItem("", "2", "1", 1);
        // The numeric major and minor are set directly by reflection; the controller later holds
        // the beacon under the key "2-1" in fix_ble_hash_.
        ReflectionHelpers.setField(beacon, "major_int", 2);
        ReflectionHelpers.setField(beacon, "minor_int", 1);
        ArrayList<BLEListItem> beacons = new ArrayList<BLEListItem>(Collections.singletonList(beacon)); // fixed beacon 2-1

        // No beacon has been given yet, so the check at R1 is refused for the beacon even though
        // bearing 180 agrees.
        at(c, 35.10, 180f);
        checkedTwice("TD", 35.10);
        assertTrue(log.toString(), log.toString().contains("(R1:35.1:137.1) but ble not detected."));
        // With the beacon given, bearing 90 is the only remaining reason to refuse.
        c.setFixBLE(beacons);
        at(c, 35.10, 90f);
        checkedTwice("TD", 35.10);
        assertTrue(log.toString(), log.toString().contains("(R1:35.1:137.1) but bearing not agree"));
        assertEquals(0, warnings.size());

        // The beacon list is given again before each check that should pass the beacon gate.
        c.setFixBLE(beacons);
        at(c, 35.10, 180f);
        // Beacon, bearing S and category now all agree, so this is the first warning.
        waitFor("warning", () -> toasts.contains("Warning (R1:35.1:137.1) and notify"));
        assertEquals("[R1/Car/WARNING2]", warnings.toString());
        // Another pair of checks within 10 s of last_warn_time_ adds no warning.
        checkedTwice("TD", 35.10);
        assertEquals("within 10 s", 1, warnings.size());
        // Moving last_warn_time_ 10.5 s back opens the gap again, so the next check warns a second
        // time.
        ReflectionHelpers.setField(c, "last_warn_time_", new Date(System.currentTimeMillis() - 10500));
        c.setFixBLE(beacons);
        waitFor("warning after 10 s", () -> warnings.size() == 2);

        Map<String, BLEListItem> seen = ReflectionHelpers.getField(c, "fix_ble_hash_");
        // The gap is open again, but the beacon was last seen 5.5 s ago, past the 5 s limit, so no
        // third warning comes.
        seen.get("2-1").setUpdateTime(new Date(System.currentTimeMillis() - 5500));
        ReflectionHelpers.setField(c, "last_warn_time_", new Date(System.currentTimeMillis() - 10500));
        checkedTwice("TD", 35.10);
        assertEquals("beacon seen over 5 s ago", 2, warnings.size());

        // As with the other controller, R2's WARNING must not reach the user in walking mode.
        c.setMoveModeStr("Walking");
        at(c, 35.20, 0f);
        checkedTwice("TD", 35.20); // a reply still in flight for the car category may warn once here
        int n = warnings.size();
        checkedTwice("TD", 35.20);
        assertEquals("WARNING outside the car category", n, warnings.size());
        at(c, 35.30, 0f);
        waitFor("text warning", () -> warnings.get(warnings.size() - 1).equals("R3/Walking/Car coming"));
        // The request for R3 names the walking category in categoryList.
        assertTrue(server.getRequests().toString().contains("id=TD&lat=35.3&lon=137.1&categoryList=[WALKING]"));
    }
}
