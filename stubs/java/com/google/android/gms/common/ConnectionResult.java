// Stand-in for the Google Play services class of this name, used because the real library is not
// served here. Only the result code the app compares against is defined.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services is available / the connection succeeded. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
