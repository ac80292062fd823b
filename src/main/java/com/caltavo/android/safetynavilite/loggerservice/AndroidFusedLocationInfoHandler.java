/*
 * Receives fused location fixes from Google Play services and, while recording, appends each
 * accepted fix as a comma-separated row to a log file and forwards it to an ISessionController.
 * heatUpLocationhandler must run first: it connects a LocationClient, and the connection callback
 * then requests high-accuracy updates at the stored interval. start opens the log, pushes any fix
 * already held to the controller, clears that fix and sets the recording flag. stop clears the
 * flag, closes the log and ends updates. The last-fix fields are shared by all these calls, and
 * onLocationChanged uses them both to detect the first valid fix and to drop fixes that arrive too
 * soon.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.caltavo.android.safetynavilite.datauploader.ISessionController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the Play services LocationListener, so the connected client delivers fixes straight
 * to onLocationChanged.
 */
public class AndroidFusedLocationInfoHandler implements LocationListener{

    /**
     * Created anew by each heatUpLocationhandler call and set to null by onDisconnected, so stop
     * and closeLocationManager must allow for it being null.
     */
    private LocationClient _locationClient;

    /**
     * Receives fixes through setLonLat; it is set by start and used only when
     * notify_location_to_controller_ is true.
     */
    ISessionController server_session_controller_;
    /**
     * Opened in append mode by start and closed by stop; onLocationChanged writes to it only while
     * recording_flag_ is set.
     */
    java.io.PrintWriter location_data_writer_;
    /**
     * Toggled by setEnableNotifyController; when false, fixes are still logged but are not sent to
     * the controller.
     */
    boolean notify_location_to_controller_ = true;
    int data_upload_interval_ = 1000;
    /**
     * Told through onEventGPSReady when a first valid fix arrives.
     */
    IAndroidLocationInfoHandler event_handler_if_ = null;

    /**
     * Zero means no fix is held; onLocationChanged then treats the next fix with non-zero latitude
     * and longitude as the first one.
     */
    long location_event_last_timestamp_;
    double location_event_last_lon_;
    double location_event_last_lat_;
    float location_event_accuracy_;
    float location_event_bearing_;
    float location_event_speed_;
    boolean recording_flag_ = false;

    // Application Context
    private Context application_context_;
    /**
     * Kept in a field because the update request is made later, inside onConnected, which reads it
     * once the connection is established.
     */
    int interval_;

    public AndroidFusedLocationInfoHandler(Context context,IAndroidLocationInfoHandler event_handler_if){
        event_handler_if_ = event_handler_if;
        this.application_context_ = context;
    }

    /**
     * Uses a 1000 ms update interval.
     */
    public int heatUpLocationhandler(){
        return heatUpLocationhandler(1000);
    }
    public int heatUpLocationhandler(int interval){
        interval_ = interval;
        _locationClient = new LocationClient(application_context_,
                new GooglePlayServicesClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Start location notification
                        LocationRequest locationRequest = LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setInterval(interval_);
                        // Updates are requested only once the client reports it is connected; the
                        // interval used is the one from the most recent heatUpLocationhandler
                        // call.
                        _locationClient.requestLocationUpdates(locationRequest, AndroidFusedLocationInfoHandler.this); // 位置情報通知のリクエストを投げる
                    }

                    @Override
                    public void onDisconnected() {
                        _locationClient = null; // 接続が切れたのでClientを破棄する
                    }
                },
                new GooglePlayServicesClient.OnConnectionFailedListener() {
                    // Nothing is done on failure, so no updates are requested and onEventGPSReady
                    // never fires through this client.
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                });

        _locationClient.connect(); // 接続する
        // Drops any held fix so that the next valid fix is treated as the first and triggers
        // onEventGPSReady again.
        location_event_last_timestamp_ = 0;
        location_event_last_lat_ = 0;
        location_event_last_lon_ = 0;
        return 0;
    }

    /**
     * Returns -2 when the log file cannot be opened for appending, leaving the recording flag and
     * any held fix unchanged; otherwise it returns 0.
     */
    public int start(String log_file_name, ISessionController controller,int data_upload_interval)
    {
        server_session_controller_ = controller;
        data_upload_interval_ = data_upload_interval;


        File location_log_file = new File(log_file_name);
        try {
            location_data_writer_ = new PrintWriter(new BufferedWriter(new FileWriter(location_log_file,true)));
        } catch (IOException e) {
            return -2;
        }
        // A header row is written on each call, so a file reused across sessions gets one header
        // per session.
        location_data_writer_.println("DateTime,TimeStamp,Lat,Lon,Accuracy,Bearing,Speed");
        location_data_writer_.flush();
        {
            // try to synchronize location information
            if(location_event_last_timestamp_ != 0 && notify_location_to_controller_) {
                // This three-argument form sends only the time, longitude and latitude of the fix
                // held since heatUpLocationhandler, so the controller has a position as recording
                // begins.
                server_session_controller_.setLonLat(location_event_last_timestamp_, location_event_last_lon_, location_event_last_lat_);
            }
        }
        // Cleared only after the held fix is synchronized; the next valid fix counts as the first.
        location_event_last_timestamp_ = 0;
        location_event_last_lat_ = 0;
        location_event_last_lon_ = 0;

        recording_flag_ = true; // start  recording
        return 0;
    }

    /**
     * The flag is cleared before closing the writer so that later events skip the write path.
     * Location updates are removed and the client is disconnected, unless the connection has
     * already dropped (onDisconnected cleared the client).
     */
    public int stop(){
        recording_flag_ = false; // stop recoding
        location_data_writer_.flush();
        location_data_writer_.close();

        Log.d("LOCATION", "AndroidLocationInfoHandler.stop()");

        if (_locationClient != null) {
            _locationClient.removeLocationUpdates(this);
            _locationClient.disconnect();
        }
        return 0;
    }

    /**
     * Only removes updates and leaves the client connected. The exception is swallowed, which also
     * covers the client having been set to null by onDisconnected.
     */
    public void closeLocationManager(){
        try {
            _locationClient.removeLocationUpdates(this);
        }catch(Exception e) {
        }
    }

    public void setEnableNotifyController(boolean notify_controller){
        notify_location_to_controller_ = notify_controller;
    }

    /**
     * There are two paths. With no fix held, the first fix with both coordinates non-zero is
     * stored without being logged, and onEventGPSReady is called. Otherwise the fix replaces the
     * held one and, while recording, is logged and forwarded.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location_event_last_timestamp_ == 0) {
            // A fix with latitude or longitude exactly zero is ignored here, so it cannot count as
            // the first fix.
            if(location.getLatitude() !=0 && location.getLongitude() != 0){
                location_event_last_timestamp_ = location.getTime();
                location_event_last_lat_ = location.getLatitude();
                location_event_last_lon_=  location.getLongitude();
                location_event_accuracy_ = location.getAccuracy();
                location_event_bearing_ = location.getBearing();
                location_event_speed_ =  location.getSpeed();

                // When first location event occurred
                // save it and notify the handler
                event_handler_if_.onEventGPSReady();
            }
        } else{
            // Fixes timed under 300 ms after the held one are dropped without updating it. For
            // example, with 10000 held, a fix at 10250 gives 250 and is dropped, while one at
            // 10300 gives 300 and is kept and becomes the new reference.
            if(location.getTime() - location_event_last_timestamp_ < 300 ){
                return; // throwing location event
            }
            // The first column is the device clock at the time of the callback, while the second
            // is the fix time from Location.getTime().
            Date now = new Date();
            SimpleDateFormat datetime_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            location_event_last_timestamp_ = location.getTime();
            location_event_last_lat_ = location.getLatitude();
            location_event_last_lon_=  location.getLongitude();
            location_event_accuracy_ = location.getAccuracy();
            location_event_bearing_ = location.getBearing();
            location_event_speed_ =  location.getSpeed();

            // With the flag cleared, fixes still refresh the held fields, so start can later push
            // the latest one to the controller.
            if(recording_flag_) {
                Log.d("LOCATION", "Fused, "+datetime_format.format(now)+" , "+Long.toString(location_event_last_timestamp_) + "," + Double.toString(location_event_last_lat_) + "," + Double.toString(location_event_last_lon_) + "," + Float.toString(location_event_accuracy_) + "," + Float.toString(location_event_bearing_) + "," + Float.toString(location_event_speed_));
                location_data_writer_.println(datetime_format.format(now)+" , " + Long.toString(location_event_last_timestamp_) + "," + Double.toString(location_event_last_lat_) + "," + Double.toString(location_event_last_lon_) + "," + Float.toString(location_event_accuracy_) + "," + Float.toString(location_event_bearing_) + "," + Float.toString(location_event_speed_));
                location_data_writer_.flush();

                if (notify_location_to_controller_) {
                    // This overload also passes accuracy, bearing and speed, with longitude before
                    // latitude.
                    server_session_controller_.setLonLat(
                            location_event_last_timestamp_,
                            location_event_last_lon_,
                            location_event_last_lat_,
                            location_event_accuracy_,
                            location_event_bearing_,
                            location_event_speed_
                    );
                }
            }
        }
    }

}
