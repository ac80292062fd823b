/*
 * Tests of the others' map markers, the metatag screens, the metatag download at start and the
 * auto-start thread, all against the stub web API server. Each test first seeds the server through
 * plain HTTP POSTs to its putpoint and putmetadatainfo routes, then builds the main activity and
 * polls the Google map's markers, the spinners and the server's request log. The logger service is
 * bound in setUp before the activity is built. tearDown takes the activity down, stops the logger
 * through a fresh binder and stops the server. waitUntil idles the main looper and polls for up to
 * 15 s because downloads and uploads run off the main thread.
 */
package com.caltavo.android.safetynavilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.preference.MetaTagPreferenceActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

/** J15 map of the others, J18 metatags, J20 metatag download, J21 auto start; marker icon rules. */
@RunWith(RobolectricTestRunner.class)
public class MapAndMetatagTest {
    /**
     * The app's own requests use this id as myid, as the points URL assertion shows, so seeds
     * meant for the device itself use it too.
     */
    static final String MY_ID = "9774d56d682e549c";

    WebApiStubServer server;
    Application app;
    SafetyNaviBgLoggerService service;
    /**
     * Kept so tearDown can pause, stop and destroy the activity that startMain built.
     */
    ActivityController<SafetyNaviMainActivity> controller;
    SafetyNaviMainActivity main;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        app = SafetyNaviHost.prepareDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_acceptance", true).commit();
        service = SafetyNaviHost.bindLoggerService(app);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs even when no mode was started, through a new binder from logger().
        logger().stopLogger();
        server.stop();
    }

    // ---- J15: points downloaded from the server become markers; metatag filter; map view spinner
    @Test
    public void j15_othersOnMapFilteredByMetatagAndMapViewSpinner() throws Exception {
        // The device's own point at 10.0 draws no marker in the count; carA shares school1 with
        // the device and bikeB has no tag.
        seedTags(MY_ID, "school1");
        seedPoint(MY_ID, "Car", 90, "App", 0, 10.0);
        seedPoint("carA", "Car", 90, "App", 0, 10.001);
        seedTags("carA", "school1");
        seedPoint("bikeB", "Bicycle", 0, "App", 0, 10.002);
        startMain();

        // Two markers: carA and bikeB.
        waitUntil("two markers", () -> icons().size() == 2);
        // Car with bearing 90 and the App sensor gets the east icon.
        assertEquals(Integer.valueOf(R.drawable.icon_car_east), icons().get(10.001));
        assertEquals(Integer.valueOf(R.drawable.icon_bicycle), icons().get(10.002));

        // metatag spinner: the next download asks for mtags[0] and only carA carries it
        Spinner metatags = (Spinner) main.findViewById(R.id.metatag_spinner);
        // Two entries: the all entry plus school1 from the device's tags.
        waitUntil("metatag entry", () -> metatags.getCount() == 2);
        metatags.setSelection(1);
        waitUntil("filtered markers", () -> icons().size() == 1);
        assertEquals(Integer.valueOf(R.drawable.icon_car_east), icons().get(10.001));
        // The filtered download sends the chosen tag as mtags[0] with the device's myid.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.endsWith("/webapi/points?myid=" + MY_ID + "&mtags[0]=school1")));

        Spinner view = (Spinner) main.findViewById(R.id.map_view_spinner);
        // self only: the next download tick fetches nothing and the others' markers leave the map
        int points = settledPoints();
        view.setSelection(1);
        idle();
        // all_object_json going back to null shows that the tick fetched nothing.
        waitUntil("download skipped", () -> ReflectionHelpers.getField(main, "all_object_json") == null);
        assertEquals(points, pointsRequests());
        waitUntil("others' markers removed", () -> icons().isEmpty());

        // event info: the announce page is shown and the spinner goes back to normal; close returns
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.main_flipper);
        // Entry 2 flips to the announce page and sets the spinner back to entry 0.
        view.setSelection(2);
        idle();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("http://203.0.113.57/term_announce/",
                shadowOf((WebView) main.findViewById(R.id.announce_web)).getLastLoadedUrl());
        assertEquals(0, view.getSelectedItemPosition());
        main.findViewById(R.id.announce_close_button).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        // the fourth entry hides the map fragment, normal shows it again
        Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.map);
        // Entry 3 hides the map fragment and entry 0 shows it again.
        view.setSelection(3);
        idle();
        assertTrue(map.isHidden());
        view.setSelection(0);
        idle();
        assertFalse(map.isHidden());

        // back to normal: downloads at the next tick, then again after more than ten status ticks
        int settled = settledPoints();
        // A larger count shows that going back to normal triggered a download on the next tick.
        assertTrue(settled > points);
        // Five ticks bring no download; six more, eleven in all, bring exactly one.
        ticks(5);
        Thread.sleep(300);
        assertEquals(settled, pointsRequests());
        ticks(6);
        final int before = settled;
        waitUntil("download after ten ticks", () -> pointsRequests() == before + 1);
    }

    /** Lets a pending download run (one status tick) and waits until no more points requests come. */
    int settledPoints() throws InterruptedException {
        // Starts at −1 so the loop samples at least twice; counts of 3, 4, 4 every half second
        // return 4.
        ticks(1);
        int settled = -1;
        while (settled != pointsRequests()) {
            settled = pointsRequests();
            Thread.sleep(500);
            idle();
        }
        return settled;
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // All n messages are queued first, and the single idle then delivers them in order.
            main.safetynavi_activity_thread_msg_handler_.sendEmptyMessage(SafetyNaviMainActivity.INVALIDATE_STATUS_VIEW);
        }
        idle();
    }

    // ---- marker icon rules: car/bus bearing sectors, Web vs other sensor, guardian tag, Mtag accuracy
    @Test
    public void markerIconFollowsModeBearingSensorTagAndAccuracy() throws Exception {
        // Each row is mode, bearing, sensor, accuracy and the expected icon, with null for no
        // marker; Car bearings switch at 45, 135, 225 and 315, and bearing 0 gives the stop icon.
        Object[][] cases = {
                {"Car", 0, "App", 0, R.drawable.icon_car_stop},
                {"Car", 44, "App", 0, R.drawable.icon_car_north},
                {"Car", 45, "App", 0, R.drawable.icon_car_east},
                {"Car", 135, "App", 0, R.drawable.icon_car_south},
                {"Car", 225, "App", 0, R.drawable.icon_car_west},
                {"Car", 315, "App", 0, R.drawable.icon_car_north},
                {"Bus", 0, "Web", 0, R.drawable.icon_bus_stop},
                {"Bus", 100, "Web", 0, R.drawable.icon_bus_east},
                {"Bus", 300, "Web", 0, R.drawable.icon_bus_west},
                {"Bus", 100, "App", 0, R.drawable.icon_human_in_bus},
                {"Train", 0, "Web", 0, R.drawable.icon_train},
                {"Train", 0, "App", 0, R.drawable.icon_human_in_train},
                {"Walking", 0, "App", 0, R.drawable.icon_guardian},
                {"Walking", 0, "App", 0, R.drawable.icon_walking},
                {"Bicycle", 0, "App", 0, R.drawable.icon_bicycle},
                {"Unknown", 0, "Mtag", -20, R.drawable.icon_walkingbus_bright},
                {"Unknown", 0, "Mtag", -10, R.drawable.icon_walkingbus},
                {"Unknown", 0, "App", 0, null},
                {"Dummy", 0, "App", 0, null},
        };
        Map<Double, Integer> expected = new HashMap<>();
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            // i = 0 gives 10.001 and i = 18 gives 10.019, distinct keys below 11 that icons()
            // keeps.
            double lat = 10.0 + (i + 1) / 1000.0;
            seedPoint("t" + i, (String) c[0], (Integer) c[1], (String) c[2], (Integer) c[3], lat);
            // Rows without an icon are left out, so the whole-map equality also proves no marker
            // is drawn for them.
            if (c[4] != null) {
                expected.put(lat, (Integer) c[4]);
            }
        }
        // Rows 12 and 13 are both Walking: the guardian tag alone gives icon_guardian, while with
        // school1 added the icon is icon_walking.
        seedTags("t12", "__trafficGuardian");
        seedTags("t13", "school1", "__trafficGuardian");
        startMain();

        waitUntil("markers", () -> !icons().isEmpty());
        assertEquals(expected, icons());
    }

    // ---- J20: the terminal's metatags kept by the server become metatag spinner entries at start
    @Test
    public void j20_metadataDownloadedAtStartFillsMetatagSpinner() throws Exception {
        seedTags(MY_ID, "school1", "class2");
        startMain();

        Spinner spinner = (Spinner) main.findViewById(R.id.metatag_spinner);
        // Three entries: the all entry plus the two seeded tags.
        waitUntil("spinner entries", () -> spinner.getCount() == 3);
        assertEquals(Arrays.asList("すべて", "school1", "class2"), spinnerItems(spinner));
        // The metadata POST at start is what fills the spinner.
        assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.startsWith("POST metadata 200")));
    }

    // ---- J18: drawer item opens the ten fields; cancel keeps the tags, OK uploads them and refreshes the spinner
    @Test
    public void j18_metatagScreenOkUploadsTagsAndRefreshesSpinner() throws Exception {
        seedTags(MY_ID, "school1", "__trafficGuardian");
        startMain();
        Spinner spinner = (Spinner) main.findViewById(R.id.metatag_spinner);
        waitUntil("downloaded tags", () -> spinner.getCount() == 3);

        // cancel: nothing uploaded
        Intent open = clickDrawerForScreen("メタタグ設定");
        // The screen is built from the very intent the drawer click started, so it gets the same
        // extras.
        MetaTagPreferenceActivity screen = Robolectric.buildActivity(MetaTagPreferenceActivity.class, open).setup().get();
        screen.findViewById(R.id.ng_button).performClick();
        // The result goes back to the activity as if the screen had returned, and the server keeps
        // the seeded tags.
        returnResult(open, screen);
        assertEquals(Arrays.asList("school1", "__trafficGuardian"), server.getMetatags(MY_ID));

        open = clickDrawerForScreen("メタタグ設定");
        screen = Robolectric.buildActivity(MetaTagPreferenceActivity.class, open).setup().get();
        int[] ids = {R.id.metatag1_edit, R.id.metatag2_edit, R.id.metatag3_edit, R.id.metatag4_edit, R.id.metatag5_edit,
                R.id.metatag6_edit, R.id.metatag7_edit, R.id.metatag8_edit, R.id.metatag9_edit, R.id.metatag10_edit};
        for (int i = 0; i < ids.length; i++) {
            // the hidden "__" tag is not shown
            assertEquals(i == 0 ? "school1" : "", ((EditText) screen.findViewById(ids[i])).getText().toString());
        }
        ((EditText) screen.findViewById(ids[0])).setText("school9");
        ((EditText) screen.findViewById(ids[9])).setText("team3");
        screen.findViewById(R.id.ok_button).performClick();
        returnResult(open, screen);

        waitUntil("uploaded tags", () -> server.getMetatags(MY_ID).size() == 3);
        // The hidden tag is kept first, followed by the fields' non-empty values in order.
        assertEquals(Arrays.asList("__trafficGuardian", "school9", "team3"), server.getMetatags(MY_ID));
        // The spinner is rebuilt from the new list, hidden tag included.
        assertEquals(Arrays.asList("すべて", "__trafficGuardian", "school9", "team3"), spinnerItems(spinner));
        // the seed and the OK; cancel uploaded nothing
        assertEquals(2, server.getRequests().stream().filter(r -> r.startsWith("POST putmetadatainfo")).count());
    }

    // ---- metatag screen rules: back dialog (stay / leave without saving / save), alphanumeric filter
    @Test
    public void metatagScreenBackDialogAndInputFilter() {
        // The hidden __walkingBus is not shown, so abc lands in the first field and the second
        // starts empty.
        Intent open = new Intent(app, MetaTagPreferenceActivity.class).putExtra("METATAGS", new String[]{"__walkingBus", "abc"});
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int button : buttons) {
            MetaTagPreferenceActivity screen = Robolectric.buildActivity(MetaTagPreferenceActivity.class, open).setup().get();
            EditText second = (EditText) screen.findViewById(R.id.metatag2_edit);
            second.setText("a-b");
            // Text with a non-alphanumeric character is rejected as a whole, not just the bad
            // character.
            assertEquals("", second.getText().toString());
            second.setText("x1");
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(screen.isFinishing());
            // Negative keeps the screen open; neutral cancels with no list; positive returns OK
            // with abc and x1, without the hidden tag.
            dialog.getButton(button).performClick();
            idle();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertFalse(screen.isFinishing());
                continue;
            }
            assertTrue(screen.isFinishing());
            Intent result = shadowOf(screen).getResultIntent();
            if (button == DialogInterface.BUTTON_NEUTRAL) {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
                assertNull(result.getStringArrayExtra("metatag_list"));
            } else {
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                assertEquals(Arrays.asList("abc", "x1"), Arrays.asList(result.getStringArrayExtra("metatag_list")));
            }
        }
    }

    // ---- J21: the auto start thread, its minute cut short, starts the stored last mode by its drawer title
    @Test
    public void j21_autoStartThreadStartsLastSelectedMode() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_select_mode", "Bicycle").commit();
        startMain();
        waitUntil("service bound", () -> ReflectionHelpers.<Boolean>getField(main, "is_bound_safetynavi_bg_logger_srv_"));
        assertFalse(logger().isLoggingNow());

        // Built on the activity, which it reads the stored last mode from.
        Thread auto = new Thread(main.new InitialAutoStartThread());
        auto.start();
        auto.interrupt(); // ends the one-minute sleep at once
        // isLoggingNow throws a checked binder exception, which a BooleanSupplier cannot throw, so
        // a failed call counts as not yet logging.
        waitUntil("logging", () -> {
            try {
                return logger().isLoggingNow();
            } catch (Exception e) {
                return false;
            }
        });
        // 2 is Bicycle's move mode, and the status line shows its drawer title.
        assertEquals(2, service.move_mode_);
        assertEquals("Bicycle", ((String[]) ReflectionHelpers.getField(main.status_view_layer_, "msgs_"))[0]);
        assertEquals("Bicycle", PreferenceManager.getDefaultSharedPreferences(app).getString("last_select_mode", null));
    }

    // ---------------------------------------------------------------- helpers of this class

    void startMain() {
        controller = Robolectric.buildActivity(SafetyNaviMainActivity.class).setup();
        main = controller.get();
        idle();
    }

    ISafetyNaviBgLoggerService logger() {
        // asInterface on a local binder returns the service's own stub, so calls stay in process;
        // each call binds anew.
        return ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(new Intent(app, SafetyNaviBgLoggerService.class)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // Idles before every check so results posted to the main looper are seen; fail ends the
        // loop by throwing.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    Intent clickDrawerForScreen(String title) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        // Returns the intent the click started, or null when the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    void returnResult(Intent open, Activity screen) {
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and intent to the activity as onActivityResult would
        // receive them.
        shadowOf(main).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Icons of the markers at the seeded latitudes (10.x; left-over loggers of other tests may post positions). */
    Map<Double, Integer> icons() {
        GoogleMap map = ReflectionHelpers.getField(main, "google_map_");
        Map<Double, Integer> out = new HashMap<>();
        for (Marker m : map.getMarkers()) {
            // Only the seeded latitudes near 10 are kept, leaving out positions posted by other
            // tests.
            if (m.getPosition().latitude < 11) {
                // 0 stands for a marker without an icon, so such a marker still fails the
                // comparison.
                out.put(m.getPosition().latitude, m.getIcon() == null ? 0 : m.getIcon().getResourceId());
            }
        }
        return out;
    }

    static List<String> spinnerItems(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            out.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return out;
    }

    /** This screen's points downloads once it filters by school1 (left-over screens of other tests ask unfiltered). */
    int pointsRequests() {
        // Counts only GET points requests ending in the school1 filter.
        return (int) server.getRequests().stream().filter(r -> r.startsWith("GET points") && r.endsWith("=school1")).count();
    }

    /** Another phone's position, posted to the server's putpoint route. */
    static void seedPoint(String id, String mode, int bearing, String sensor, int accuracy, double lat) throws Exception {
        // Fixed time, lon 20.0 and velocity 0; only id, mode, bearing, sensor, accuracy and lat
        // vary.
        post("putpoint", "application/x-www-form-urlencoded", "id=" + id + "&mode=" + mode + "&time=20260101000000&lat=" + lat
                + "&lon=20.0&accuracy=" + accuracy + "&velocity=0&bearing=" + bearing + "&sensor=" + sensor);
    }

    /** A terminal's metatags, posted to the server's putmetadatainfo route. */
    static void seedTags(String id, String... tags) throws Exception {
        // The JSON is built by concatenation with no escaping, so ids and tags must not contain
        // quotes.
        StringBuilder json = new StringBuilder("{\"id\":\"" + id + "\",\"metatags\":[");
        for (int i = 0; i < tags.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(tags[i]).append("\"}");
        }
        post("putmetadatainfo", "application/json", json.append("]}").toString());
    }

    static void post(String route, String type, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://203.0.113.57/webapi/" + route).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", type);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Any status other than 200 fails the seeding step at once.
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }
}
