/*
 * Drives the app's main screen and the screens it opens through Robolectric, against a local web
 * API stub server and a logger service running in the same process. setUp starts the stub server,
 * prepares the device and binds the logger service, keeping both the service object and its binder
 * interface so tests can steer it and read its state. tearDown unbinds every main screen a test
 * started, stops the logger, and stops the server unless a test already did. Helpers start the
 * main screen and wait for its idle logger, click drawer and options-menu items, turn the intent a
 * screen fired into a built activity, and press dialog buttons, running the main looper after each
 * step. Work on background threads is awaited by polling rather than by a fixed sleep.
 */
package com.caltavo.android.safetynavilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavo.android.safetynavilite.lib.TestLib;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.preference.AdminPreferenceActivity;
import com.caltavo.android.safetynavilite.preference.PreferenceActivity;
import com.caltavo.android.safetynavilite.preference.UserAcceptanceActivity;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

/** J1-J3, J16, J17, J22-J24, J26, J27: the main screen, its start, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String DEVICE_ID = "9774d56d682e549c"; // ANDROID_ID set by prepareDevice
    private WebApiStubServer server;
    /**
     * Cleared by a test that stops the server itself, so tearDown does not stop it a second time.
     */
    private boolean server_up;
    private Application app;
    /**
     * service is the concrete object, used for reading private fields and calling methods outside
     * the interface; logger is the same service reached through its binder interface, the way the
     * main screen talks to it.
     */
    private SafetyNaviBgLoggerService service;
    private ISafetyNaviBgLoggerService logger;
    private SharedPreferences prefs;
    /**
     * Every main screen started by startMain, kept so tearDown can unbind each one.
     */
    private final List<SafetyNaviMainActivity> mains = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        server_up = true;
        app = SafetyNaviHost.prepareDevice();
        service = SafetyNaviHost.bindLoggerService(app);
        // Wraps the binder that onBind returns in the generated interface, so tests make the same
        // calls the main screen makes.
        logger = ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(new Intent()));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        // The main screen's own threads loop until it is destroyed; unbinding them makes them idle harmlessly.
        for (SafetyNaviMainActivity main : mains) {
            // These names must match the activity's private fields; after a rename,
            // ReflectionHelpers fails here at teardown instead of unbinding.
            ReflectionHelpers.setField(main, "is_bound_safetynavi_bg_logger_srv_", false);
            ReflectionHelpers.setField(main, "safetynavi_bg_logger_srv_", null);
        }
        try {
            logger.stopLogger();
        } catch (RuntimeException e) {
            // no com log opened in this test
        }
        // Stopping an already stopped server is avoided by checking the flag.
        if (server_up) {
            server.stop();
        }
    }

    private static void idle() {
        // Robolectric keeps the main looper paused, so posted UI work, dialog callbacks and
        // results from background threads run only when idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds, running due main-looper tasks and sleeping 20 ms between checks,
     * so background threads can post their results and the main thread can handle them; on timeout
     * the test fails with the given name.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
        // A last idle runs tasks posted just before the condition turned true, so callers see a
        // settled screen.
        idle();
    }

    /** Starts the main screen by the launcher intent and waits for its idling logger. */
    private SafetyNaviMainActivity startMain(boolean accepted) throws Exception {
        // commit writes synchronously, so the flag is in place before the activity reads it during
        // setup; false makes the main screen open the user acceptance form.
        prefs.edit().putBoolean("user_acceptance", accepted).commit();
        // The launcher intent starts the screen the way the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SafetyNaviMainActivity main =
                (SafetyNaviMainActivity) Robolectric.buildActivity(SafetyNaviMainActivity.class, launch).setup().get();
        mains.add(main);
        // Ready means the com log file exists on disk and the progress dialog has been dismissed,
        // which both happen once the logger has gone idle.
        waitFor("idlingLogger", () -> main.com_log_file_name_ != null && new File(main.com_log_file_name_).exists()
                && main.progress_dlg_ != null && !main.progress_dlg_.isShowing());
        return main;
    }

    /**
     * Matches the drawer row by its title_ text and clicks it with the position passed as both
     * position and id; fails the test if no row matches.
     */
    private static void clickDrawer(SafetyNaviMainActivity main, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) {
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no drawer item " + title);
    }

    /**
     * Builds a fresh RoboMenu each call, fills it through onCreateOptionsMenu, and selects the
     * item whose title equals the given string resource, as the options panel would.
     */
    private static void clickMenu(SafetyNaviMainActivity main, int title_id) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (main.getString(title_id).equals(item.getTitle().toString())) {
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return;
            }
        }
        fail("no menu item " + main.getString(title_id));
    }

    private void startCarMode(SafetyNaviMainActivity main) throws Exception {
        clickDrawer(main, "Car");
        // Car mode counts as running once the logger is logging and its trip id is no longer "0";
        // an exception from the service counts as not yet.
        waitFor("Car mode", () -> {
            try {
                return logger.isLoggingNow() && !logger.getTripId().equals("0");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
     * next screen; the activity is built with that same intent so its extras reach it.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    private static PreferenceFragment prefScreen(Activity activity) {
        // Preference screens put their PreferenceFragment in the content view, so it is looked up
        // by that id.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static AlertDialog pressBack(Activity activity) {
        // Only the key-down event is sent; the latest alert dialog is returned, which is an older
        // one if the back press showed none.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What a user's choice in a preference's dialog or switch does: ask its change listener. */
    static void choose(Preference pref, Object value) {
        // Calls the listener directly instead of going through the dialog or switch, so what gets
        // stored depends only on the listener and the screen; the listener must accept the value.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the button's handler posted to the main thread.
        dialog.getButton(button).performClick();
        idle();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null" instead of throwing, so a comparison
        // just fails.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void j1_j26_startShowsMainScreenBindsLoggerAndCreatesLogFiles() throws Exception {
        SafetyNaviMainActivity main = startMain(true);

        // map fragment with its camera, status view on it, drawer, action bar
        SupportMapFragment map = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is expected to open at zoom level 16.
        assertEquals(16.0f, map.getMap().getCameraPosition().zoom, 0.0f);
        assertEquals(main.findViewById(R.id.map_title), main.status_view_layer_.getParent());
        assertEquals(5, (int) ReflectionHelpers.getField(main.status_view_layer_, "selected_move_mode_profile_index_"));
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        // The drawer holds 12 rows, with Car in the second row.
        assertEquals(12, drawer.getAdapter().getCount());
        assertEquals("Car", ((NaviDrawerItem) drawer.getAdapter().getItem(1)).title_);
        assertTrue((main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // logger service started and bound, the main screen listening to it
        assertEquals(SafetyNaviBgLoggerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue((Boolean) ReflectionHelpers.getField(main, "is_bound_safetynavi_bg_logger_srv_"));
        assertNotNull(ReflectionHelpers.getField(service, "view_update_event_listener_"));

        // idlingLogger: log folder under SafetyNavi/log with the com log and its send log
        File log_root = new File(Environment.getExternalStorageDirectory(), "SafetyNavi/log");
        assertEquals(log_root, main.log_dir_.getParentFile());
        assertTrue(main.log_dir_.isDirectory());
        assertEquals(main.com_log_file_name_, logger.getComLogName());
        // The send log's name comes from the com log's, for example "x.txt" becomes "x_send.txt";
        // replace changes every ".txt" in the path.
        assertTrue(new File(main.com_log_file_name_.replace(".txt", "_send.txt")).exists());
        // Idling means the log files are open but nothing is logged until a mode is chosen.
        assertFalse(logger.isLoggingNow());

        // J26: the stand-in answers available, so no error dialog fragment
        assertNull(main.getSupportFragmentManager().findFragmentByTag("error_dialog_fragment"));
    }

    @Test
    public void j1_redrawThreadEndsWithTheScreen() throws Exception {
        // Threads alive before the screen is built are remembered so only new ones are considered.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SafetyNaviMainActivity> screen = Robolectric.buildActivity(SafetyNaviMainActivity.class).setup();
        Thread[] redraw = new Thread[1];
        waitFor("redraw thread", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> one : Thread.getAllStackTraces().entrySet()) {
                // The redraw thread is found by the class name in its stack trace.
                if (!before.contains(one.getKey()) && Arrays.toString(one.getValue()).contains("DummyIconRedrawThread")) {
                    redraw[0] = one.getKey();
                }
            }
            return redraw[0] != null;
        });
        // Running the lifecycle down to destroy must end the thread's loop; join waits at most 3
        // seconds.
        screen.pause().stop().destroy();
        redraw[0].join(3000);
        assertFalse(redraw[0].isAlive());
    }

    @Test
    public void j1_comLogThatCannotBeOpenedIsReported() throws Exception {
        // The folders do not exist, so opening the com log there fails.
        String missing = app.getFilesDir() + "/no/such/folder/";
        // Failure is returned as the negated string resource id of the error message.
        assertEquals(-R.string.bg_logger_service_error_message_cant_open_com_log,
                logger.idlingLogger(missing + "l.csv", missing + "f.csv", missing + "b.csv", missing + "com.txt"));
        // Writing with no open com log must return without throwing.
        service.writeComLog("no com log to write to");
    }

    @Test
    public void j2_bootCompletedStartsMainActivityAsNewTask() {
        // Robolectric delivers the broadcast to receivers declared in the manifest; idling lets
        // the receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SafetyNaviMainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private UserAcceptanceActivity openUserAcceptance(SafetyNaviMainActivity main, Intent[] started) {
        // The intent is peeked before open consumes it, because receiveResult needs the intent the
        // result answers.
        started[0] = shadowOf(main).peekNextStartedActivity();
        return open(main, UserAcceptanceActivity.class).get();
    }

    @Test
    public void j3_userAcceptanceOkUploadsAnswersAndStoresAcceptance() throws Exception {
        SafetyNaviMainActivity main = startMain(false);
        Intent[] started = new Intent[1];
        UserAcceptanceActivity form = openUserAcceptance(main, started);
        ((Spinner) form.findViewById(R.id.spinner_gender)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_age)).setSelection(3);
        ((Spinner) form.findViewById(R.id.spinner_occupation)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_area)).setSelection(2);
        // OK must finish the form with a result for the main screen.
        form.findViewById(R.id.ok_button).performClick();
        assertTrue(form.isFinishing());
        // Robolectric does not pass results back by itself, so the form's code and data are handed
        // to the main screen here.
        shadowOf(main).receiveResult(started[0], shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // The server keeps the answers under the main screen's android_id_.
        String id = ReflectionHelpers.getField(main, "android_id_");
        // The upload runs in the background; acceptance is stored only after the server takes the
        // answers.
        waitFor("user acceptance stored", () -> prefs.getBoolean("user_acceptance", false));
        Map<String, String> kept = server.getUserInfo(id);
        // Each answer is the spinner's selected position as text, for example selection 1 gives
        // "1".
        assertEquals("1", kept.get("gender"));
        assertEquals("3", kept.get("age"));
        assertEquals("2", kept.get("occupation"));
        assertEquals("2", kept.get("area"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void j3_cancelOrRefusedUploadQuits() throws Exception {
        // Cancel on the form quits the app
        SafetyNaviMainActivity main = startMain(false);
        Intent[] started = new Intent[1];
        UserAcceptanceActivity form = openUserAcceptance(main, started);
        // The ng button cancels the form.
        form.findViewById(R.id.ng_button).performClick();
        shadowOf(main).receiveResult(started[0], shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(main.isFinishing());

        // OK, but the server refuses (is down): force-quit dialog, its button quits
        SafetyNaviMainActivity main2 = startMain(false);
        form = openUserAcceptance(main2, started);
        form.findViewById(R.id.ok_button).performClick();
        // The server goes down after OK but before the main screen gets the result, so the upload
        // fails.
        server.stop();
        server_up = false;
        shadowOf(main2).receiveResult(started[0], shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        String quit_title = main2.getString(R.string.alert_msg_user_accept_cant_upload);
        waitFor("force-quit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && quit_title.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        // A failed upload leaves acceptance unstored, and the screen stays open until the dialog
        // is answered.
        assertFalse(prefs.getBoolean("user_acceptance", true));
        assertFalse(main2.isFinishing());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main2.isFinishing());
    }

    @Test
    public void j16_settingsShowsIdSpeechVersionAndReturnRestartsRunningMode() throws Exception {
        SafetyNaviMainActivity main = startMain(true);
        startCarMode(main);
        String first_trip = logger.getTripId();

        clickDrawer(main, main.getString(R.string.navi_drawer_item__open_prefernce_activity));
        Intent started = shadowOf(main).peekNextStartedActivity();
        // The settings screen receives the running mode's name as an extra.
        assertEquals("Car", started.getStringExtra("MOVE_MODE_STRING"));
        ActivityController<PreferenceActivity> settings_screen = open(main, PreferenceActivity.class);
        // Re-creating the screen checks that the preference fragment and its values survive.
        settings_screen.recreate(); // a rotation re-creates the screen and its fragment
        PreferenceActivity settings = settings_screen.get();
        PreferenceFragment screen = prefScreen(settings);
        EditTextPreference id_pref = (EditTextPreference) screen.findPreference("pref_user_id_edit");
        SwitchPreference speech = (SwitchPreference) screen.findPreference("pref_textspeech_switch");
        // The id preference shows the device id from setup as its summary.
        assertEquals(DEVICE_ID, id_pref.getSummary().toString());
        assertFalse(speech.isChecked());
        assertEquals("1.0", screen.findPreference("version").getSummary().toString());

        id_pref.setText("T16");
        speech.setChecked(true);
        // Back asks whether to keep the edits; the positive button keeps them and closes the
        // screen.
        press(pressBack(settings), DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        // The main screen reloads settings on return even for RESULT_CANCELED with no data.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);

        assertEquals("T16", main.terminal_id_);
        // A new trip id while logging shows the logger was restarted with the new settings.
        waitFor("logger restarted with the new settings", () -> {
            try {
                return !logger.getTripId().equals(first_trip) && logger.isLoggingNow();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("T16", ReflectionHelpers.getField(service, "terminal_id_"));
        assertTrue(service.useTextSpeach());
    }

    @Test
    public void j16_blankTerminalIdBecomesUuidOnReturn() throws Exception {
        SafetyNaviMainActivity main = startMain(true);
        clickDrawer(main, main.getString(R.string.navi_drawer_item__open_prefernce_activity));
        Intent started = shadowOf(main).peekNextStartedActivity();
        PreferenceActivity settings = open(main, PreferenceActivity.class).get();
        ((EditTextPreference) prefScreen(settings).findPreference("pref_user_id_edit")).setText("");
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);

        // On return the blank id is replaced by the main screen's android_id_ value and written
        // back to the preferences.
        String uuid = ReflectionHelpers.getField(main, "android_id_");
        assertEquals(uuid, main.terminal_id_);
        assertEquals(uuid, prefs.getString("pref_user_id_edit", null));
    }

    @Test
    public void j17_adminSettingsNeedPasswordShowEverySettingAndKeepOrCancel() throws Exception {
        // the server hands out the same password on start (termsetting.json), whichever comes first
        prefs.edit().putString("term_admin_password", "snadmin").commit();
        SafetyNaviMainActivity main = startMain(true);
        String admin_item = main.getString(R.string.navi_drawer_item__open_admin_prefernce_activity);

        clickDrawer(main, admin_item);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("SNADMIN"); // the password's case counts
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // A wrong password shows the NG dialog and opens no screen.
        assertEquals(main.getString(R.string.admin_setting_password_ng), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(main).peekNextStartedActivity());

        clickDrawer(main, admin_item);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("snadmin");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        ActivityController<AdminPreferenceActivity> admin_screen = open(main, AdminPreferenceActivity.class);
        AdminPreferenceActivity admin = admin_screen.get();
        PreferenceFragment screen = prefScreen(admin);
        // Every listed setting must be present on the admin screen.
        for (String key : new String[] {"pref_user_id_edit", "version", "pref_move_mode_list", "pref_move_mode__enable_ble",
                "pref_spatiowl_data_upload_interval_time_list", "pref_spatiowl_area_check_interval_time_list",
                "pref_location_method_list", "pref_matching_method_list", "pref_use_map_matching_switch",
                "pref_admin_walking_switch", "pref_fix_ibeacon_uuid_edit1", "pref_fix_ibeacon_uuid_edit4",
                "pref_move_ibeacon_uuid_edit1", "pref_move_ibeacon_uuid_edit4", "pref_ibeacon_scan_interval_list",
                "pref_spatiowl_data_upload_api_version_list", "pref_spatiowl_servername_edit",
                "pref_spatiowl_server_v2_url_edit", "pref_moved_ibeacon_upload_url_edit",
                "pref_metadata_upload_url_edit", "pref_log_send_server_switch"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        assertEquals(DEVICE_ID, screen.findPreference("pref_user_id_edit").getSummary().toString());
        assertEquals("1.0", screen.findPreference("version").getSummary().toString());
        // List summaries show the chosen entry's label.
        assertEquals("Fused", screen.findPreference("pref_location_method_list").getSummary().toString());
        assertEquals("API 1", screen.findPreference("pref_spatiowl_data_upload_api_version_list").getSummary().toString());

        // per-mode: no mode running, so the first mode (Car) is shown; then Walking is chosen
        ListPreference modes = (ListPreference) screen.findPreference("pref_move_mode_list");
        // Five move modes exist; with no mode running, the first, Car, is selected.
        assertEquals(5, modes.getEntries().length);
        assertEquals("Car", modes.getValue());
        // Choosing Walking switches the per-mode section to Walking's stored values, and its
        // category title names the mode.
        choose(modes, "Walking");
        assertTrue(screen.findPreference("pref_cat_sensor_setting").getTitle().toString().contains("Walking"));
        SwitchPreference ble = (SwitchPreference) screen.findPreference("pref_move_mode__enable_ble");
        ListPreference upload = (ListPreference)
                screen.findPreference("pref_spatiowl_data_upload_interval_time_list");
        assertTrue(ble.isChecked());
        assertEquals("5000", upload.getValue());
        // The summary shows the entry label for the value 5000, not the raw value.
        assertEquals("5秒", upload.getSummary().toString());
        choose(ble, false);
        choose(upload, "10000");

        // back -> cancel stays, back -> keep leaves with the edits stored
        press(pressBack(admin), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(admin.isFinishing());
        press(pressBack(admin), DialogInterface.BUTTON_POSITIVE);
        assertTrue(admin.isFinishing());
        // Pausing and stopping the finished screen completes its lifecycle before the stored
        // values are read.
        admin_screen.pause().stop();
        // Per-mode values are stored under keys that include the mode name; the upload interval is
        // stored as an int, so "10000" becomes 10000.
        assertFalse(prefs.getBoolean("move_mode_walking_enable_ble", true));
        assertEquals(10000, prefs.getInt("move_mode_walking_upload_interval", 0));
    }

    @Test
    public void j22_comLogScreenShowsComLogText() throws Exception {
        SafetyNaviMainActivity main = startMain(true);
        // Written through the service directly, so the line is in the com log before the view
        // opens.
        service.writeComLog("J22 line");
        clickDrawer(main, main.getString(R.string.navi_drawer_item__view_changer__com_log));
        ComLogViewActivity view = open(main, ComLogViewActivity.class).get();
        String text = ((TextView) view.findViewById(R.id.textview)).getText().toString();
        // The view shows the whole com log with each "\n" turned into "\r\n".
        assertEquals(new String(Files.readAllBytes(new File(main.com_log_file_name_).toPath()), "UTF-8")
                .replace("\n", "\r\n"), text);
        // The written text follows a prefix that ends in a space, and the line ends with "\r\n".
        assertTrue(text.endsWith(" J22 line\r\n"));
    }

    @Test
    public void j23_helpMenuOpensHelpView() throws Exception {
        SafetyNaviMainActivity main = startMain(true);
        clickMenu(main, R.string.menu_title_help_safetynavi);
        HelpViewActivity help = open(main, HelpViewActivity.class).get();
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.textview)).getText().toString());
    }

    @Test
    public void j24_quitStopsLoggerAndServiceAndFinishes() throws Exception {
        SafetyNaviMainActivity main = startMain(true);
        startCarMode(main);
        // The trip id is kept to find its stop line in the com log after quitting.
        String trip = logger.getTripId();

        clickMenu(main, R.string.menu_title_quit_safetynavi);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.pref_quit_dialog__title), title(confirm));
        assertFalse(main.isFinishing());
        // Confirming quits; before that the screen must stay open.
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(main.isFinishing());
        assertFalse(logger.isLoggingNow());
        assertTrue(new String(Files.readAllBytes(new File(main.com_log_file_name_).toPath()), "UTF-8")
                .contains("stop log tripId=" + trip));
        assertEquals(SafetyNaviBgLoggerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void j27_testLibGreetingAndAnnounceViewDrawsItsNumber() {
        assertEquals("Hello I'm TestLib", TestLib.hello());

        SafetyNaviAnnounceView view = new SafetyNaviAnnounceView(app);
        // Laying out at 1080 by 1920 gives the view a shorter side of 1080, so the text size is
        // 1080 × 0.2 = 216.
        view.layout(0, 0, 1080, 1920);
        view.setVal(1234);
        List<String> texts = new ArrayList<>();
        List<Float> sizes = new ArrayList<>();
        // The canvas records each drawText call's text and paint size instead of drawing, so the
        // first call must be the number and the second the label.
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                sizes.add(paint.getTextSize());
            }
        });
        assertEquals("1234", texts.get(0));
        assertEquals(216.0f, sizes.get(0), 0.01f); // 20% of the shorter side
        assertEquals("step count", texts.get(1));
    }
}
