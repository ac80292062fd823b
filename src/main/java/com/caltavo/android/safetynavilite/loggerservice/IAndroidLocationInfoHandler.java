/*
 * Callback that both location handlers use to report their first valid fix.
 */
package com.caltavo.android.safetynavilite.loggerservice;

public interface IAndroidLocationInfoHandler {
  public void onEventGPSReady();
}
