/*
 * Robolectric tests that run the main activity and the background logger service together against
 * a stub web API server, covering move modes, position logging, uploads, the stale-position alarm,
 * server settings and speech. setUp starts the stub server, prepares the device and stores a fresh
 * user id, so every test has its own records on the server. Most tests then call startApp, tap a
 * drawer mode, play GPS fixes through the shadow LocationManager, and check the server's request
 * log, log files, status lines and private fields read with ReflectionHelpers. Other tests build
 * session controllers directly on a service that only has its com and send logs open. Uploads run
 * on other threads, so the tests idle the main looper and poll with real sleeps instead of
 * asserting at once.
 */
package com.caltavo.android.safetynavilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.caltavo.android.safetynavilite.datauploader.DataUploadAdapterSessionController;
import com.caltavo.android.safetynavilite.datauploader.ISessionController;
import com.caltavo.android.safetynavilite.datauploader.SpatiowlSessionController;
import com.caltavo.android.safetynavilite.loggerservice.AndroidFusedLocationInfoHandler;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

/** Move modes, position logging, the uploads (API 1/2 and 3), the stale alarm, server settings, speech. */
@RunWith(RobolectricTestRunner.class)
public class LoggingAndUploadTest {

    /**
     * Started fresh for each test and stopped in tearDown; its request log holds entries shaped as
     * method, route, status and URL, which the assertions match word for word.
     */
    private WebApiStubServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Built from System.nanoTime so that positions and metatags the server keeps under this id
     * cannot match records posted by earlier tests.
     */
    private String id;
    private SafetyNaviBgLoggerService service;
    /**
     * Set only by tests that start the app or bind the logger themselves, and tearDown stops the
     * logger only when it is set; tests that build controllers directly stop them on their own.
     */
    private ISafetyNaviBgLoggerService logger;
    private SafetyNaviMainActivity main;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        app = SafetyNaviHost.prepareDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        id = "tC" + System.nanoTime();
        // Written before any activity or service reads them, so startApp's restart picks up this
        // id as the terminal id.
        prefs.edit().putString("pref_user_id_edit", id).putBoolean("user_acceptance", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (logger != null) {
            logger.stopLogger();
        }
        server.stop();
    }

    /**
     * Runs everything queued on the main looper without moving the clock; messages posted by
     * upload or notifier threads reach the activity only when this runs.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls check for up to 10 s of wall time, idling the looper and sleeping 50 ms between tries
     * so background threads can progress; the last idle delivers any messages posted by the work
     * that made check true. A timeout throws an AssertionError naming what.
     */
    private void await(String what, Callable<Boolean> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** Starts the app as the launcher does and waits until idlingLogger opened the log files. */
    private void startApp() throws Exception {
        service = SafetyNaviHost.bindLoggerService(app);
        // The binder from onBind is cast straight to the interface, which a local AIDL Stub
        // implements, so logger calls run on the test thread with no IPC.
        logger = (ISafetyNaviBgLoggerService) service.onBind(null);
        main = Robolectric.buildActivity(SafetyNaviMainActivity.class).setup().get();
        // send_log_writer_ becomes non-null once idlingLogger has opened the log files, which is
        // the sign used for the app being ready.
        await("idlingLogger", () -> ReflectionHelpers.getField(service, "send_log_writer_") != null);
    }

    /** Taps a drawer item; for a mode, waits until the logger runs it. */
    private void tap(String title, boolean mode) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        // Items are found by title_ rather than position; a title not in the drawer clicks
        // nothing, and the failure then shows up later in an await or assertion.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        // Pass false for Walking, whose dialog must be answered before logging starts, and where
        // the test waits for something else instead.
        if (mode) {
            await("logging", () -> logger.isLoggingNow());
        }
    }

    /** Plays a GPS fix of the device with the given fix time; the clock moves on by a second first. */
    private void fix(double lat, double lon, long time) {
        // Advancing the Robolectric clock by 1.1 s keeps the elapsed-realtime stamps of successive
        // fixes more than a second apart; the fix's own wall time comes only from the time
        // argument.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5.0f);
        location.setBearing(90.0f);
        location.setSpeed(2.5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the location to the listeners registered for the GPS provider; the
        // idle that follows runs their handlers.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Two fixes a second apart, the second at lat/lon (the first only marks GPS ready). */
    private void fixes(double lat, double lon, long t0) {
        // For lat/lon 35.0825, 137.1563 the first fix lands at 35.0824, 137.1562 at t0 and the
        // second at the exact point at t0 + 1000; the assertions only ever check the second.
        fix(lat - 0.0001, lon - 0.0001, t0);
        fix(lat, lon, t0 + 1000);
    }

    private ISessionController controller() {
        // The service swaps this field at each restart, so read it after a mode has started to get
        // the current session's controller.
        return ReflectionHelpers.getField(service, "session_controller_");
    }

    private String[] statusLines() {
        // Index 0 holds the mode name and index 2 the centre connection line, as the assertions
        // below read them.
        return ReflectionHelpers.getField(main.status_view_layer_, "msgs_");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String logFile(String prefix, String suffix) throws Exception {
        // Uses the activity's log directory and timestamp, so it opens the files of the current
        // run and not those of earlier ones.
        return read(new File(main.log_dir_, prefix + main.new_log_file_name_timestamp_ + suffix));
    }

    /** The text of the warning notification (id 2). */
    private String warning() {
        // getNotification returns null when nothing with id 2 was posted, and the helper passes
        // that on; the failed-send test relies on it after cancelAll.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        return n == null ? null : n.tickerText.toString();
    }

    /** For controllers built directly: a logger service with its com and send logs open. */
    private PrintWriter[] idleService() throws Exception {
        service = SafetyNaviHost.bindLoggerService(app);
        String dir = app.getFilesDir() + "/";
        ((ISafetyNaviBgLoggerService) service.onBind(null)).idlingLogger(dir + "l.csv", dir + "f.csv", dir + "b.csv", dir + "com.txt");
        return new PrintWriter[] {ReflectionHelpers.getField(service, "com_log_writer_"), ReflectionHelpers.getField(service, "send_log_writer_")};
    }

    // J4
    @Test
    public void j4_drawerModeRestartsLoggerWithSettingsAndShowsMode() throws Exception {
        // Stored before startApp so the restart hands this server name to the service and its
        // Spatiowl controller, whose puttriplog POST must then go to that host's restrequest URL.
        prefs.edit().putString("pref_spatiowl_servername_edit", "203.0.113.228").commit();
        startApp();
        tap("Bicycle", true);

        assertEquals("Bicycle", prefs.getString("last_select_mode", null));
        // 2 is the move mode for Bicycle; Walking gives 1 in the walking tests.
        assertEquals(2, service.move_mode_);
        assertEquals(id, ReflectionHelpers.getField(service, "terminal_id_"));
        assertEquals("203.0.113.228", ReflectionHelpers.getField(service, "spatiowl_server_name_"));
        assertTrue(controller() instanceof SpatiowlSessionController);
        await("putTripLog", () -> server.getRequests().contains(
                "POST puttriplog 200 http://203.0.113.228/telema/webapi/restrequest"));
        // Awaiting the POST first also lets the status update posted by the mode start be
        // delivered before index 0 is read.
        assertEquals("Bicycle", statusLines()[0]);
    }

    // J4: a restart while the previous notifier thread is still in its 5 s sleep is refused and makes no controller
    @Test
    public void j4_refusedRestartStartsNoSessionController() throws Exception {
        idleService();
        logger = (ISafetyNaviBgLoggerService) service.onBind(null);
        // Registered before the first restart so that session has a notifier thread in its sleep
        // when the second restart comes.
        logger.setEventTypeToNotify(0, 5000, null, null);
        String[] uuids = {""};
        // restartLogger returns 0 when a session starts and the negated string resource id of the
        // reason when it refuses, as the second call shows.
        assertEquals(0, logger.restartLogger(new String[0], id, uuids, uuids, 1000, "203.0.113.227", "", "", true, false, false, false, 1));
        ISessionController first = controller();
        Thread.sleep(1000); // the first session runs a second; its notifier thread is asleep
        assertEquals(-R.string.bg_logger_service_error_message_cant_start_new_session,
                logger.restartLogger(new String[0], id, uuids, uuids, 1000, "203.0.113.227", "", "", true, false, false, false, 1));
        // Same instance means the refused restart never replaced session_controller_.
        assertSame(first, controller());
    }

    // J6: the fused provider's connection drops (onDisconnected clears the client), then the fused handler stops
    @Test
    public void j6_fusedHandlerStopsAfterConnectionDrop() throws Exception {
        idleService();
        AndroidFusedLocationInfoHandler fused = ReflectionHelpers.getField(service, "android_fused_location_info_handler_");
        // heatUpLocationhandler must come before start; start returns 0 when it accepts the log
        // path and the 1000 ms interval.
        fused.heatUpLocationhandler();
        assertEquals(0, fused.start(app.getFilesDir() + "/f.csv", null, 1000));
        Object client = ReflectionHelpers.getField(fused, "_locationClient");
        ((GooglePlayServicesClient.ConnectionCallbacks) ReflectionHelpers.getField(client, "connectionCallbacks")).onDisconnected();
        // stop must still return 0 after onDisconnected has cleared the client.
        assertEquals(0, fused.stop());
    }

    // J6
    @Test
    public void j6_gpsFixesAreLoggedAndReachControllerAndStatus() throws Exception {
        // The GPS method makes the service use the LocationManager fixes played by fix() instead
        // of the fused provider.
        prefs.edit().putString("pref_location_method_list", "GPS").commit();
        startApp();
        tap("Bicycle", true);
        // The flag stays false until fixes arrive after the mode starts; the two fixes below turn
        // it true.
        assertFalse((boolean) ReflectionHelpers.getField(service, "gps_ready_flag_"));
        long t0 = System.currentTimeMillis();
        fixes(35.0825, 137.1563, t0);
        assertTrue((boolean) ReflectionHelpers.getField(service, "gps_ready_flag_"));

        assertEquals(35.0825, controller().getLat(), 1e-9);
        assertEquals(137.1563, controller().getLon(), 1e-9);
        String csv = logFile("location_log", ".csv");
        assertTrue(csv, csv.startsWith("DateTime,TimeStamp,Lat,Lon,Accuracy,Bearing,Speed"));
        // A row starts with a blank DateTime, then the second fix's time t0 + 1000, lat, lon,
        // accuracy 5.0 and bearing 90.0 as set in fix().
        assertTrue(csv, csv.contains(" , " + (t0 + 1000) + ",35.0825,137.1563,5.0,90.0,"));
        // Header plus one row splits into 2 lines, so the first fix that only marks GPS ready is
        // not logged.
        assertEquals(csv, 2, csv.split("\n").length);
        // Status lines are refreshed through the main handler, so they are polled rather than read
        // at once.
        await("status lines", () -> Arrays.asList(statusLines()).contains("緯度: 35.0825"));
        assertTrue(Arrays.asList(statusLines()).contains("経度: 137.1563"));
    }

    // J1/J6 at a phone's size: the status band shows every line above the map; a warning's band covers it
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j6_statusBandShowsEveryLineAboveTheMapAtPhoneSize() throws Exception {
        prefs.edit().putString("pref_location_method_list", "GPS").commit();
        startApp();
        tap("Bicycle", true);
        fixes(35.0825, 137.1563, System.currentTimeMillis());
        await("status lines", () -> Arrays.asList(statusLines()).contains("経度: 137.1563"));
        StatusView status = main.status_view_layer_;
        View band = (View) status.getParent();
        // 360 dp at xxhdpi (3 px per dp) is 1080 px, so the status view spans the whole width.
        assertEquals(1080, status.getWidth());
        List<String> drawn = new ArrayList<>();
        // A Canvas subclass records every non-blank string drawn and asserts that its box lies
        // inside the view: from x to x plus its measured width, and from the baseline y plus the
        // ascent, which is negative, down to y plus the descent.
        status.draw(new Canvas(Bitmap.createBitmap(status.getWidth(), status.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                Paint.FontMetrics metrics = paint.getFontMetrics();
                if (!text.isBlank()) {
                    drawn.add(text);
                    assertTrue(text + " at x " + x, x >= 0 && x + paint.measureText(text) <= status.getWidth());
                    assertTrue(text + " at y " + y, y + metrics.ascent >= 0 && y + metrics.descent <= status.getHeight());
                }
            }
        });
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Bicycle", "緯度: 35.0825", "経度: 137.1563")));

        View map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        // Band and map share a parent; the map must start below the band and be taller than it.
        assertEquals(band.getParent(), map.getParent());
        assertTrue(map.getTop() >= band.getBottom() && map.getHeight() > band.getHeight());
        // The warning message view sits in the band at the band's full height, so a warning covers
        // the status lines.
        assertEquals(band, main.notification_message_view_.getParent());
        assertEquals(band.getHeight(), main.notification_message_view_.getHeight());
    }

    // J5
    @Test
    public void j5_walkingDialogUploadsAlertTagThenStartsWalking() throws Exception {
        startApp();
        tap("Walking", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        // Child 0 is the alert box the test ticks and child 1 is the start button; the later leg
        // clicks only child 1 to leave the box unticked.
        assertEquals(2, layout.getChildCount());
        layout.getChildAt(0).performClick();
        Button start = (Button) layout.getChildAt(1);
        assertEquals("歩行を開始", start.getText().toString());
        start.performClick();
        await("logging", () -> logger.isLoggingNow());

        // getMetatags returns the tag names the server keeps for this id; here only the walking
        // alert tag.
        await("metatag upload", () -> server.getMetatags(id).equals(Arrays.asList("__walkingAlert")));
        assertEquals("Walking", prefs.getString("last_select_mode", null));
        assertEquals(1, service.move_mode_);
        assertEquals("Walking", statusLines()[0]);

        // Bus is tapped without waiting for logging because the test only needs the metatag upload
        // that drops the alert tag.
        tap("Bus", false); // another mode drops the alert tag
        await("alert tag dropped", () -> server.getMetatags(id).isEmpty());
        tap("Walking", false); // walking with the box left unticked uploads no alert tag
        ((ViewGroup) shadowOf(main.walking_type_select_dlg_).getView()).getChildAt(1).performClick();
        // Three putmetadatainfo POSTs: walking with the alert, Bus, and walking without it; only
        // after the third is the empty tag list final.
        await("third metatag upload", () -> server.getRequests().stream().filter(r -> r.startsWith("POST putmetadatainfo")).count() == 3);
        assertTrue(server.getMetatags(id).isEmpty());
    }

    // J5, admin walking: one button a walking type, the chosen type's tag is uploaded
    @Test
    public void j5_adminWalkingOffersOneButtonPerTypeAndUploadsItsTag() throws Exception {
        // The admin switch replaces the two-child layout with one button for each walking type
        // name.
        prefs.edit().putBoolean("pref_admin_walking_switch", true).commit();
        startApp();
        tap("Walking", false);
        ViewGroup layout = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String[] names = app.getResources().getStringArray(R.array.list_walking_type_name);
        assertEquals(names.length, layout.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Button) layout.getChildAt(i)).getText().toString());
        }
        // The second button's type uploads the __trafficGuardian tag, as awaited below.
        layout.getChildAt(1).performClick();
        await("logging", () -> logger.isLoggingNow());

        await("metatag upload", () -> server.getMetatags(id).equals(Arrays.asList("__trafficGuardian")));
        assertEquals(1, service.move_mode_);

        tap("Car", false); // leaving Walking drops its type's tag
        await("walking tag dropped", () -> server.getMetatags(id).isEmpty());
    }

    // J7
    @Test
    public void j7_apiVersion2PostsTripLogToBothUrlsAndCountsConnection() throws Exception {
        // Version 2 sends to the v2 URL, stored here without a scheme, as well as to the
        // restrequest URL; the requests below show both with http.
        prefs.edit().putString("pref_spatiowl_data_upload_api_version_list", "2")
                .putString("pref_spatiowl_server_v2_url_edit", "203.0.113.10/loc_predict/request")
                .putString("pref_location_method_list", "GPS").commit();
        startApp();
        tap("Car", true);
        fixes(35.0825, 137.1563, System.currentTimeMillis());
        SpatiowlSessionController c = (SpatiowlSessionController) controller();
        // Waits for at least two sends on the controller's counter and for the server to have a
        // position under this id.
        await("uploads", () -> c.send_counter_ >= 2 && server.getPosition(id) != null);

        List<String> requests = server.getRequests();
        assertTrue(requests.contains("POST puttriplog 200 http://203.0.113.10/loc_predict/request"));
        assertTrue(requests.contains("POST puttriplog 200 http://203.0.113.227/telema/webapi/restrequest"));
        Map<String, Object> kept = server.getPosition(id);
        assertEquals(35.0825, (Double) kept.get("lat"), 1e-9);
        // The trip id is the terminal id, the logger's trip id and the mode name joined with no
        // separator.
        assertEquals(id + logger.getTripId() + "Car", kept.get("tripId"));
        // One CSV row per upload, the row of the second fix.
        assertEquals(1, kept.get("csvRows"));
        // 0 is the OK connection status; the failure tests expect 1 after errors.
        assertEquals(0, c.connect_status_);
        await("status line", () -> statusLines()[2].startsWith("センター: OK"));
        // The send log records each uploaded position with its lat and lon.
        assertTrue(logFile("com_log", "_send.txt").contains(",35.0825,137.1563"));
    }

    // J8
    @Test
    public void j8_apiVersion3PostsPositionWithRoadSegmentInCarMode() throws Exception {
        // With version 3 the full restrequest URL is stored as the server name, yet the position
        // goes to the putpoint route asserted below.
        prefs.edit().putString("pref_spatiowl_data_upload_api_version_list", "3")
                .putString("pref_spatiowl_servername_edit", "http://203.0.113.227/telema/webapi/restrequest").commit();
        startApp();
        tap("Car", true);
        fixes(35.0851, 132.1525, System.currentTimeMillis());
        DataUploadAdapterSessionController c = (DataUploadAdapterSessionController) controller();
        // Both conditions together show that the send succeeded and that the server kept it.
        await("upload", () -> server.getPosition(id) != null && c.send_counter_ > 0);

        Map<String, Object> kept = server.getPosition(id);
        assertEquals("putpoint", kept.get("api"));
        assertEquals("Car", kept.get("mode"));
        assertEquals(35.0851, (Double) kept.get("lat"), 1e-9);
        assertEquals(132.1525, (Double) kept.get("lon"), 1e-9);
        // Accuracy and bearing come back as integers and velocity as a double, which is why the
        // types differ in these assertions.
        assertEquals(5, kept.get("accuracy"));
        assertEquals(2.5, (Double) kept.get("velocity"), 1e-9);
        assertEquals(90, kept.get("bearing"));
        // leid and pratio are kept only in Car mode; the direct-controller test shows a Bicycle
        // send without them.
        assertEquals("1001", kept.get("leid"));
        assertEquals(0.25, (Double) kept.get("pratio"), 1e-6);
        assertTrue(server.getRequests().contains("POST putpoint 200 http://203.0.113.57/webapi/putpoint"));
        assertEquals(0, c.connect_status_);
        await("status line", () -> statusLines()[2].startsWith("センター: OK"));
    }

    // J10
    @Test
    public void j10_noFixFor20SecondsRaisesCantGetLocation() throws Exception {
        prefs.edit().putString("pref_location_method_list", "GPS").commit();
        startApp();
        tap("Bicycle", true);
        // The controllers compare System.currentTimeMillis() with the last fix's time every 5 s:
        // a fix taken 25 s ago is one after which no fix came for 20 s.
        fixes(35.0825, 137.1563, System.currentTimeMillis() - 26000);
        String msg = app.getString(R.string.alert_msg_cant_get_location);
        await("notification", () -> msg.equals(warning()));

        // isFresh turns false together with the warning, toast and com log entry checked below.
        assertFalse(controller().isFresh());
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
        assertTrue(logFile("com_log", ".txt").contains(msg));
    }

    // J19
    @Test
    public void j19_serverSettingsWriteAdminPasswordAndForcedSettings() throws Exception {
        // Values the termsetting reply must change or keep: car interval 7000 becomes 1000, car
        // BLE false becomes true, walking 3000 stays, and the log send switch true becomes false.
        prefs.edit().putInt("move_mode_car_upload_interval", 7000).putBoolean("move_mode_car_enable_ble", false)
                .putInt("move_mode_walking_upload_interval", 3000).putBoolean("pref_log_send_server_switch", true).commit();
        startApp();
        // The log send switch turning false is the sign that the settings reply has been applied.
        await("settings", () -> !prefs.getBoolean("pref_log_send_server_switch", true));

        assertEquals("snadmin", prefs.getString("term_admin_password", null));
        assertEquals(1000, prefs.getInt("move_mode_car_upload_interval", 0));
        assertTrue(prefs.getBoolean("move_mode_car_enable_ble", false));
        assertEquals("5AFE7A11F1C0400A8B1D000000000001", prefs.getString("pref_fix_ibeacon_uuid_edit1", null));
        assertEquals("5AFE7A11F1C0400A8B1D000000000002", prefs.getString("pref_move_ibeacon_uuid_edit1", null));
        assertEquals(3000, prefs.getInt("move_mode_walking_upload_interval", 0));
        // The forced settings remove the stored API version key instead of overwriting it.
        assertFalse(prefs.contains("pref_spatiowl_data_upload_api_version_list"));
        // The settings GET carries the terminal id with empty tel and version parameters.
        assertTrue(server.getRequests().contains("GET termsetting 200 http://203.0.113.10/webapi/termsetting?termid="
                + id + "&termtel=&termversion="));
    }

    /** Gives the device the Google speech engine as its default (with Japanese or not). */
    private void speechEngine(boolean japanese) {
        // The secure default-synth setting plus a service with the TTS intent filter let
        // TextToSpeech find and bind this engine; Japanese is made available only when asked.
        Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", "com.google.android.tts");
        ComponentName engine = new ComponentName("com.google.android.tts", "com.google.android.tts.TtsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
        if (japanese) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        }
        // Speech on, API version 3 and GPS are set so a Car session can raise the warning these
        // tests check.
        prefs.edit().putBoolean("pref_textspeech_switch", true)
                .putString("pref_spatiowl_data_upload_api_version_list", "3")
                .putString("pref_spatiowl_servername_edit", "http://203.0.113.227/telema/webapi/restrequest")
                .putString("pref_location_method_list", "GPS").commit();
    }

    /** The speech engine's initialisation ends as the system would end it: onInit(SUCCESS). */
    private TextToSpeech initSpeech(Object owner) {
        TextToSpeech tts = ReflectionHelpers.getField(owner, "text_to_speech_");
        // The stored listener is called by hand with SUCCESS; until then the engine counts as not
        // initialised and speaks nothing.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    // J25
    @Test
    public void j25_speechOnSpeaksModeStartAndWarnings() throws Exception {
        speechEngine(true);
        startApp();
        // The activity and the service each own an engine, so both must be initialised.
        TextToSpeech main_tts = initSpeech(main);
        TextToSpeech service_tts = initSpeech(service);
        tap("Car", true);
        // The activity's engine speaks the mode start with the mode name inserted.
        assertEquals("Carモードで測定を開始します", shadowOf(main_tts).getLastSpokenText());

        fixes(35.082372, 137.156208, System.currentTimeMillis());
        // The service's engine speaks the warning that comes for this position once the fixes
        // reach the server.
        await("warning spoken", () -> shadowOf(service_tts).getSpokenTextList().contains("この先の交差点に歩行者がいます"));
        SoundPool pool = ReflectionHelpers.getField(service, "soundpool_warning_");
        // When the warning is spoken the alert sound is not played.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.se_alert));
    }

    // J25: speech on but the engine has no Japanese: nothing is spoken, the warning sound plays
    @Test
    public void j25_speechWithoutJapanesePlaysWarningSound() throws Exception {
        speechEngine(false);
        startApp();
        TextToSpeech main_tts = initSpeech(main);
        TextToSpeech service_tts = initSpeech(service);
        tap("Car", true);
        fixes(35.082372, 137.156208, System.currentTimeMillis());
        SoundPool pool = ReflectionHelpers.getField(service, "soundpool_warning_");
        // Without Japanese the service plays the alert sound instead, and neither engine speaks.
        await("warning sound", () -> shadowOf(pool).wasResourcePlayed(R.raw.se_alert));

        assertTrue(shadowOf(main_tts).getSpokenTextList().isEmpty());
        assertTrue(shadowOf(service_tts).getSpokenTextList().isEmpty());
    }

    // J7: a failed send sets the connection NG, and every tenth failure is reported
    @Test
    public void j7_failedSendsSetConnectionNgAndReportTheTenth() throws Exception {
        PrintWriter[] logs = idleService();
        // Stopped before the controller starts, so every send fails.
        server.stop();
        SpatiowlSessionController c = new SpatiowlSessionController(service, "Bus", "203.0.113.227", "", id, "1",
                logs[0], 10, 60000, 2, 1, logs[1]);
        c.start();
        // The warning shows failures against total sends; the tenth failure reads 10/10.
        await("tenth failure", () -> "Send error/total (10/10)".equals(warning()));
        c.stop();

        assertEquals(1, c.connect_status_);
        // send_counter_ counts only successful sends, so it stays 0 here.
        assertEquals(0, c.send_counter_);
        assertTrue(read(new File(app.getFilesDir(), "com.txt")).contains("send server error"));

        // after ten failures, the sends that succeed report nothing
        server = SafetyNaviHost.startServer();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A new server is started and notifications cleared so any warning now could only come
        // from this controller.
        SpatiowlSessionController later = new SpatiowlSessionController(service, "Bus", "203.0.113.227", "", id, "1",
                logs[0], 10, 60000, 2, 1, logs[1]);
        // Presetting the failure total to 10 checks that successful sends after ten failures post
        // no report.
        later.send_fault_total_counter_ = 10;
        later.start();
        await("sends", () -> later.send_counter_ >= 3);
        later.stop();
        assertNull(warning());
    }

    // J8: leid/pratio only in Car mode; an HTTP error sets the connection NG
    @Test
    public void j8_noRoadSegmentOutsideCarModeAndHttpErrorSetsConnectionNg() throws Exception {
        PrintWriter[] logs = idleService();
        // Two controllers: Bicycle sends to the putpoint route, and Car sends to a route the
        // server does not have, which gives an HTTP error.
        DataUploadAdapterSessionController[] c = new DataUploadAdapterSessionController[2];
        String[][] modes = {{"Bicycle", "putpoint"}, {"Car", "nosuch"}};
        for (int i = 0; i < 2; i++) {
            c[i] = new DataUploadAdapterSessionController(service, modes[i][0], "", "http://203.0.113.57/webapi/" + modes[i][1],
                    id, logs[0], 60000, 60000, logs[1], new String[0], false, false);
            // A position is set before start so the first send has a point to post.
            c[i].setLonLat(System.currentTimeMillis(), 132.1525, 35.0851, 5f, 0f, 0f);
            c[i].start();
        }
        // Waits until the Bicycle controller has one success and the Car controller one failure.
        await("sends", () -> c[0].send_counter_ == 1 && c[1].send_fault_counter_ == 1);
        c[0].stop();
        c[1].stop();

        assertEquals("Bicycle", server.getPosition(id).get("mode"));
        // A Bicycle position carries no road segment.
        assertFalse(server.getPosition(id).containsKey("leid"));
        assertEquals(0, c[0].connect_status_);
        // An HTTP error sets status 1 just as a failed connection does, and counts no success.
        assertEquals(1, c[1].connect_status_);
        assertEquals(0, c[1].send_counter_);
    }
}
