// Stand-in for the Google Play services interface of this name, used because the real library is
// not served here. Only the two nested callback interfaces the app implements are defined.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    /** Told when a client has connected or has lost its connection. */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /** Told when a client could not connect. */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
