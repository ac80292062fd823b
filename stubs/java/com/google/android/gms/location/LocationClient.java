// Stand-in for the Google Play services class of this name, used because the real library is not
// served here. There is no fused provider: the fixes handed on are the device's own, from
// LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The app's listeners and the LocationManager listeners that forward to them. */
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();

    private volatile boolean connected = false;

    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        // Kept for the caller's sake: connecting never fails here, so it is never called.
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * Connects at once. As with a real client, onConnected comes later: it is posted to the main
     * looper, and skipped if disconnect() is called before it runs.
     */
    public void connect() {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && connectionCallbacks != null) {
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    /** Drops this client's location updates. onDisconnected is not called (it reports a lost connection). */
    public void disconnect() {
        connected = false;
        synchronized (forwarders) {
            for (LocationListener listener : new ArrayList<LocationListener>(forwarders.keySet())) {
                removeLocationUpdates(listener);
            }
        }
    }

    /**
     * Hands each GPS fix of the device to the listener, no more often than the request's interval
     * (the interval is the LocationManager minTime). Fixes are delivered on the main looper. A
     * listener already registered with this client gets its request replaced.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (forwarders) {
            removeLocationUpdates(listener);
            forwarders.put(listener, forwarder);
        }
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0f, forwarder, Looper.getMainLooper());
    }

    /** Stops the updates for this listener; nothing happens if it has none. */
    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            locationManager().removeUpdates(forwarder);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
