// Stand-in for the Google Maps (Google Play services) class of this name, used because the real
// library is not served here. It holds the camera position that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    CameraPosition position() {
        return position;
    }
}
