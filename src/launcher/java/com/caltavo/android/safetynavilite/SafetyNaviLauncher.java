package com.caltavo.android.safetynavilite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import webapistub.WebApiStubServer;

/**
 * Starts the app in its host: the server stand-in, the device, the launcher intent's activity and
 * the bound logger service; plays the GPS fixes given in -Dfixes=lat,lon;lat,lon one a second for
 * -Dseconds=N seconds (after tapping the drawer item -Dmode=Car etc., if given), then prints what the main screen shows and writes target/launcher/main.png
 * (a 1080x1920 px phone, xxhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SafetyNaviLauncher {

    @Test
    public void launch() throws Exception {
        int seconds = Integer.getInteger("seconds", 10);
        String fixes = System.getProperty("fixes", "").trim();
        // An empty or unset -Dfixes gives no fixes, rather than one empty entry that would fail to
        // parse.
        String[] fix_list = fixes.isEmpty() ? new String[0] : fixes.split(";");

        WebApiStubServer server = SafetyNaviHost.startServer();
        Application app = SafetyNaviHost.prepareDevice();
        SafetyNaviHost.bindLoggerService(app);

        // The activity class comes from the package's launcher intent, so the run starts whatever
        // screen the manifest marks as the launcher; asSubclass throws if that class is not an
        // Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main_class =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main_class, launch).setup().get();

        // Lets main-thread work posted during setup finish before the drawer is read.
        shadowOf(Looper.getMainLooper()).idle();
        String mode = System.getProperty("mode", "");
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer_list_view);
        // With no -Dmode the loop does not run at all; otherwise every item whose title equals the
        // mode is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount() && !mode.isEmpty(); i++) {
            if (mode.equals(((NaviDrawerItem) drawer.getAdapter().getItem(i)).title_)) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Second i plays fix i. With -Dfixes=35.1,137.2;35.2,137.2 and -Dseconds=10, two fixes are
        // played in the first two seconds and the other eight seconds pass without one. Fixes
        // beyond the number of seconds are never played, and a malformed entry throws and ends the
        // run.
        for (int i = 0; i < seconds; i++) {
            if (i < fix_list.length) {
                String[] lat_lon = fix_list[i].split(",");
                SafetyNaviHost.deliverFix(app, Double.parseDouble(lat_lon[0]), Double.parseDouble(lat_lon[1]));
            }
            // A real second of sleep lets the app's background threads run, while idleFor moves
            // the main looper's clock by the same second, so both sides see about the same time
            // pass.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        if (activity instanceof SafetyNaviMainActivity) {
            SafetyNaviMainActivity main = (SafetyNaviMainActivity) activity;
            System.out.println("-- status view");
            // msgs_ is read by reflection; a null array prints no lines.
            String[] msgs = ReflectionHelpers.getField(main.status_view_layer_, "msgs_");
            for (String line : msgs == null ? new String[0] : msgs) {
                System.out.println("   " + line);
            }
            System.out.println("-- drawer");
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                NaviDrawerItem item = (NaviDrawerItem) drawer.getAdapter().getItem(i);
                // Headers are printed in brackets, and other items are indented beneath them.
                System.out.println((item.is_header_ ? "   [" : "     ") + item.title_ + (item.is_header_ ? "]" : ""));
            }
            System.out.println("-- spinners: metatag=" + ((Spinner) main.findViewById(R.id.metatag_spinner)).getSelectedItem()
                    + " map view=" + ((Spinner) main.findViewById(R.id.map_view_spinner)).getSelectedItem());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog: " + shadowOf(dialog).getTitle());
        }
        // peek leaves the started intent queued, so reading it here changes nothing.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("-- screen opened: " + started.getComponent().getClassName());
        }
        System.out.println("-- server: " + server.getRequests().size() + " requests");

        // Any failure while drawing or writing is caught and printed, so the report above stays
        // complete when no PNG can be made.
        try {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/launcher/main.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-- PNG: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("-- no PNG: " + e);
        }
        server.stop();
    }
}
