// Stand-in for the Google Maps (Google Play services) class of this name, used because the real
// library is not served here. The stand-in map draws no button, so the setting has no effect.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
