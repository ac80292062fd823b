// Stand-in for the Google Maps (Google Play services) class of this name, used because the real
// library is not served here. A marker is an entry in its map's list of markers; remove() takes it
// out of that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOnMap;
    private final LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes the list of markers on the map. */
    public Marker(MarkerOptions options, List<Marker> markersOnMap) {
        this.position = options.getPosition();
        this.markersOnMap = markersOnMap;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon last set, or null for the default icon. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map; removing it again does nothing. */
    public void remove() {
        markersOnMap.remove(this);
    }
}
