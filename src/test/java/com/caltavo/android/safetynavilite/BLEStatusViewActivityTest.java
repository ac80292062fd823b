/*
 * Runs the BLE status screen against the real logger service, with GPS fixes and beacons played in
 * by waitUntil. setUp stores the preferences the app reads, including the fixed and moved UUIDs
 * that ibeacon advertises, and binds the service. The test then starts car mode from the main
 * screen, opens the BLE screen through the drawer, and checks its drawn text, its stop and start
 * button and its binding. Legacy graphics mode is used because in it ShadowCanvas keeps the
 * history of drawn text that the test reads.
 */
package com.caltavo.android.safetynavilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

/** J14: the BLE status screen draws the service's fixed/moved beacon lists; its button pauses and resumes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BLEStatusViewActivityTest {
    /**
     * Each UUID is 32 hex digits, which ibeacon turns into 16 bytes; the two differ only in their
     * last digit.
     */
    static final String FIX_UUID = "5AFE7A11F1C0400A8B1D000000000001";
    static final String MOVE_UUID = "5AFE7A11F1C0400A8B1D000000000002";

    WebApiStubServer server;
    Application app;
    SafetyNaviBgLoggerService service;
    ActivityController<SafetyNaviMainActivity> main_controller;
    ActivityController<BLEStatusViewActivity> ble_controller;
    /**
     * The test clears this to stop the advertising in waitUntil; the scan callbacks then receive
     * nothing more.
     */
    boolean advertise = true;

    @Before
    public void setUp() throws Exception {
        server = SafetyNaviHost.startServer();
        app = SafetyNaviHost.prepareDevice();
        // GPS as location method and the two UUIDs are committed before the service or any
        // activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_acceptance", true)
                .putString("pref_location_method_list", "GPS")
                .putString("pref_fix_ibeacon_uuid_edit1", FIX_UUID)
                .putString("pref_move_ibeacon_uuid_edit1", MOVE_UUID).commit();
        service = SafetyNaviHost.bindLoggerService(app);
    }

    @After
    public void tearDown() throws Exception {
        if (ble_controller != null) {
            ble_controller.pause().stop().destroy();
        }
        if (main_controller != null) {
            main_controller.pause().stop().destroy();
        }
        // The logger is stopped through a fresh binder taken from the service itself, after both
        // activities are destroyed, the BLE screen first.
        logger().stopLogger();
        server.stop();
    }

    @Test
    public void j14_bleStatusScreenDrawsListsAndStopButtonPausesAndResumes() throws Exception {
        main_controller = Robolectric.buildActivity(SafetyNaviMainActivity.class).setup();
        SafetyNaviMainActivity main = main_controller.get();
        // Lets the main screen finish its setup before the drawer is clicked.
        idle();
        clickDrawer(main, "Car");
        waitUntil("Car logging", () -> isLogging());

        // The drawer item starts the BLE screen by intent, which Robolectric only records, so the
        // test builds the activity from that intent itself.
        Intent open = clickDrawer(main, "BLE状態");
        assertEquals(BLEStatusViewActivity.class.getName(), open.getComponent().getClassName());
        ble_controller = Robolectric.buildActivity(BLEStatusViewActivity.class, open).setup();
        BLEStatusViewActivity screen = ble_controller.get();
        BLEStatusView view = ReflectionHelpers.getField(screen, "status_view_layer_");

        // Waits until the view holds exactly one line in each list.
        waitUntil("beacon lists", () -> fixList(view) != null && fixList(view).length == 1 && movedList(view) != null && movedList(view).length == 1);
        String[] fixed = fixList(view);
        String[] moved = movedList(view);
        // Each line shows the advertised major and minor, the power at 1 m from the
        // advertisement's last byte, and the RSSI of -50 passed to onLeScan.
        assertEquals("Major[1] Minor[2] at1m[-59] RSSI[-50]", fixed[0]);
        assertEquals("Major[5] Minor[7] at1m[-59] RSSI[-50]", moved[0]);
        // A plain Canvas is enough here, since its shadow records each drawText; the order is
        // header, fixed lines, header, moved lines.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<String> texts = new ArrayList<>();
        ShadowCanvas shadow = shadowOf(canvas);
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        assertEquals(List.of("固定BLE", fixed[0], "移動BLE", moved[0]), texts);

        // stop: the beacons go away, the service sends empty lists, the screen keeps the last ones
        Button button = (Button) screen.findViewById(R.id.ble_stop_button);
        assertEquals("停止", button.getText().toString());
        button.performClick();
        assertEquals("開始", button.getText().toString());
        // With advertising off, the service's lists empty out, but the paused screen must keep
        // showing the arrays it already has.
        advertise = false;
        Object handler = ReflectionHelpers.getField(service, "android_ble_info_handler_");
        waitUntil("service lists empty", () -> ReflectionHelpers.<String[]>getField(handler, "last_fix_ble_detail_list").length == 0
                && ReflectionHelpers.<String[]>getField(handler, "last_moved_ble_detail_list").length == 0);
        long until = System.currentTimeMillis() + 1500; // more than one status interval (1 s)
        waitUntil("status interval", () -> System.currentTimeMillis() > until);
        // assertSame checks identity: the view still holds the very arrays read before the pause,
        // not merely equal ones.
        assertSame(fixed, fixList(view));
        assertSame(moved, movedList(view));

        // start: the next status replaces the lists
        button.performClick();
        assertEquals("停止", button.getText().toString());
        // After resuming, the service's empty lists reach the view, and getNowDraw reports that it
        // is drawing again.
        waitUntil("empty lists drawn", () -> fixList(view).length == 0 && movedList(view).length == 0);
        assertTrue(view.getNowDraw());

        // each pause releases the binding its resume made
        Object connection = ReflectionHelpers.getField(screen, "service_connection");
        // Two pauses with a resume between them; if any bind outlived its pause, the connection
        // would still be listed.
        ble_controller.pause().resume().pause();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    static String[] fixList(BLEStatusView view) {
        return ReflectionHelpers.getField(view, "fix_ble_strings");
    }

    static String[] movedList(BLEStatusView view) {
        return ReflectionHelpers.getField(view, "moved_ble_strings");
    }

    /**
     * Calls onBind on the service object directly, bypassing the shadow's binding, and wraps the
     * binder so logging can be queried and stopped.
     */
    ISafetyNaviBgLoggerService logger() {
        return ISafetyNaviBgLoggerService.Stub.asInterface(service.onBind(new Intent(app, SafetyNaviBgLoggerService.class)));
    }

    /**
     * Any exception from the binder counts as not logging, so waitUntil keeps polling.
     */
    boolean isLogging() {
        try {
            return logger().isLoggingNow();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clicks every drawer item with that title, runs the main looper, then takes the next started
     * activity off Robolectric's queue, so a second call will not see it again; returns null when
     * none was started.
     */
    Intent clickDrawer(SafetyNaviMainActivity main, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the device while waiting: a GPS fix and a clock second per round (the BLE scan starts 5 s
     * after the mode once the position is fresh) and, while advertise is on, one fixed and one moved
     * beacon to the scan callbacks registered at the time.
     */
    void waitUntil(String what, BooleanSupplier cond) throws Exception {
        // Each round plays one fix, advertises to the registered callbacks, moves the main clock 1
        // s and sleeps 350 ms of real time; the 20 s deadline is wall-clock time.
        long deadline = System.currentTimeMillis() + 20000;
        // One remote device stands for both beacons, which differ only in their advertisement
        // bytes.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            SafetyNaviHost.deliverFix(app, 35.0824, 137.1562);
            // The callbacks are read anew each round, so a scan that starts or stops between
            // rounds is picked up.
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                if (advertise) {
                    callback.onLeScan(device, -50, ibeacon(FIX_UUID, 1, 2));
                    callback.onLeScan(device, -50, ibeacon(MOVE_UUID, 5, 7));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(350);
        }
    }

    /** An iBeacon advertisement: flags, manufacturer data, 16-byte UUID, major, minor, power at 1 m (-59). */
    static byte[] ibeacon(String uuid, int major, int minor) {
        // The first nine bytes are a fixed header copied unchanged. After them come the UUID at
        // bytes 9 to 24, major at 25 and 26, minor at 27 and 28 and the power at 29, for 30 bytes
        // in all.
        byte[] r = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        byte[] out = new byte[30];
        System.arraycopy(r, 0, out, 0, r.length);
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so "1F" gives 31; a UUID shorter than 32
            // digits throws.
            out[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are each written big-endian in two bytes: major 5 gives 0 then 5, and
        // 300 gives 1 then 44.
        out[25] = (byte) (major >> 8);
        out[26] = (byte) major;
        out[27] = (byte) (minor >> 8);
        out[28] = (byte) minor;
        // -59 fits in a signed byte unchanged.
        out[29] = (byte) -59;
        return out;
    }
}
