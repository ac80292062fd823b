// Stand-in for the Google Play services class of this name, used because the real library is not
// served here. It only carries the interval to LocationClient.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long intervalMillis = 0;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every fix comes from the GPS provider, so the priority changes nothing. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Wished time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public long getInterval() {
        return intervalMillis;
    }
}
