/*
 * Declares a session contract with start and stop, setters for a move mode, a fixed BLE beacon
 * list and timestamped positions. The positions come in three overloads that add accuracy and
 * bearing, then velocity. Getters return plain and "Correct" coordinates, accuracy, bearing,
 * velocity, terminal ID, a send counter and a connect status.
 */
package com.caltavo.android.safetynavilite.datauploader;

import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler;

import java.util.ArrayList;

public interface ISessionController {

    //////////////// METHODS ///////////
    public boolean isFresh();

    public void start() ;
    public void stop() ;
    public void setMoveModeStr(String move_mode) ;
    public void setFixBLE(ArrayList<AndroidBleInfoHandler.BLEListItem> fix_ble_list);
    public void setLonLat(long time_stamp,
                          double current_lon, double current_lat);
    public void setLonLat(long time_stamp,
                          double current_lon, double current_lat,
                          float lon_lat_accuracy, float lon_lat_bearing);

    public void setLonLat(long time_stamp,
                          double current_lon, double current_lat,
                          float lon_lat_accuracy, float lon_lat_bearing, float velocity);



    public double getCorrectLon() ;
    public double getCorrectLat() ;

    public double getLon() ;
    public double getLat() ;
    public float  getAccuracy() ;
    public float  getBearing() ;
    public float  getVelocity() ;

    public String getTerminalID() ;

    public long getSendCounter() ;

    public int getConnectStatus();
}
