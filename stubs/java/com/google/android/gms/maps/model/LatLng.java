// Stand-in for the Google Maps (Google Play services) class of this name, used because the real
// library is not served here. A plain pair of degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
