// Stand-in for the Google Play services interface of this name, used because the real library is
// not served here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
