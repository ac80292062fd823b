package com.caltavo.android.safetynavilite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import webapistub.WebApiStubServer;

/**
 * The phone's part that Robolectric leaves out, for the launcher and the tests: the device
 * (permissions, ANDROID_ID, GPS provider, BLE, external storage, GPS fixes), the system's
 * service binding, and the web server stand-in reached through the JVM's HTTP proxy setting.
 */
public class SafetyNaviHost {

    /** Starts the server stand-in on 127.0.0.1 and sends the app's plain-HTTP requests to it. */
    public static WebApiStubServer startServer() throws IOException {
        // The data folder is a relative path, so it resolves against the JVM's working directory.
        // Port 0 is passed to WebApiStubServer.start unchanged.
        WebApiStubServer server = WebApiStubServer.start(0, new File("stubs/data"));
        // From here on, the app's plain-HTTP requests go to this server whatever host they name,
        // which is why the tests can pass made-up server addresses.
        server.useAsHttpProxy();
        return server;
    }

    /** Grants the manifest's permissions and turns on what a phone has: GPS, BLE, external storage. */
    public static Application prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission checks in the app depend on these grants under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fixed ANDROID_ID gives every run the same device identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Creates the logger service as the system would and hands its binder to whoever binds it. */
    public static SafetyNaviBgLoggerService bindLoggerService(Application app) {
        Intent intent = new Intent(app, SafetyNaviBgLoggerService.class);
        ServiceController<SafetyNaviBgLoggerService> controller =
                Robolectric.buildService(SafetyNaviBgLoggerService.class, intent).create();
        // Registers the binder under the service's component name, so a later bindService from an
        // activity gets this same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SafetyNaviBgLoggerService.class), controller.get().onBind(intent));
        return controller.get();
    }

    /** Plays one GPS fix of the device's GPS provider. */
    public static void deliverFix(Application app, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy is fixed at 5 m for every fix.
        location.setAccuracy(5.0f);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp come from the current clocks.
        // SystemClock here is Robolectric's clock, which idleFor advances, so a fix delivered
        // right after an idle still looks current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }
}
