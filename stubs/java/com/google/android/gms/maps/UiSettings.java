// Stand-in for the Google Maps (Google Play services) class of this name, used because the real
// library is not served here. It only keeps the setting.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
