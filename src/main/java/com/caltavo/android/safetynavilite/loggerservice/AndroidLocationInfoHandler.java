/*
 * Receives fixes from the platform GPS provider through LocationManager and, while recording,
 * appends each accepted fix as a comma-separated row to a log file and forwards it to an
 * ISessionController. The constructor registers an NMEA listener and heatUpLocationhandler
 * requests updates and clears the held fix. start opens the log, pushes any held fix and begins
 * recording, and stop closes the log and removes location updates. The last-fix fields are shared
 * by all these calls. onLocationChanged uses them to spot the first valid fix, which it reports
 * through onEventGPSReady, and to drop fixes that arrive less than 300 ms after the held one.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.caltavo.android.safetynavilite.datauploader.ISessionController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidLocationInfoHandler implements LocationListener, GpsStatus.NmeaListener {

	LocationManager location_manager_;
	ISessionController server_session_controller_;
	java.io.PrintWriter location_data_writer_;
	boolean notify_location_to_controller_ = true;
	/**
	 * heatUpLocationhandler requests updates from this provider.
	 */
	String provider_type_ = LocationManager.GPS_PROVIDER;
	int data_upload_interval_ = 1000;
	IAndroidLocationInfoHandler event_handler_if_ = null;
	/**
	 * Zero means no fix is held; start and heatUpLocationhandler reset it so that the next fix
	 * with non-zero coordinates counts as the first.
	 */
	long location_event_last_timestamp_;
	double location_event_last_lon_;
	double location_event_last_lat_;
	float location_event_accuracy_;
	float location_event_bearing_;
	float location_event_speed_;
	boolean recording_flag_ = false;

	public AndroidLocationInfoHandler(Context context, IAndroidLocationInfoHandler event_handler_if) {
		// まずLocationManagerを取得する。
		// setting up location manager
		location_manager_ = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Registered for the object's lifetime: stop() removes only location updates, and
		// closeLocationManager, called when the service is destroyed, removes this listener too.
		location_manager_.addNmeaListener(this);
		event_handler_if_ = event_handler_if;
	}

	public int heatUpLocationhandler() {
		// A minTime of 0 and a minDistance of 0 ask for every fix the provider produces, which
		// leaves the thinning to the 300 ms check in onLocationChanged. start requests no updates
		// itself, so this must run before recording can see fixes.
		location_manager_.requestLocationUpdates(provider_type_, 0, 0f, this);
		location_event_last_timestamp_ = 0;
		location_event_last_lat_ = 0;
		location_event_last_lon_ = 0;
		return 0;
	}

	/**
	 * Returns -2 if the log file cannot be opened for appending, with nothing else changed;
	 * otherwise it returns 0.
	 */
	public int start(String log_file_name, ISessionController controller, int data_upload_interval) {
		server_session_controller_ = controller;
		data_upload_interval_ = data_upload_interval;

		File location_log_file = new File(log_file_name);
		try {
			location_data_writer_ = new PrintWriter(new BufferedWriter(new FileWriter(location_log_file, true)));
		} catch (IOException e) {
			return -2;
		}
		location_data_writer_.println("DateTime,TimeStamp,Lat,Lon,Accuracy,Bearing,Speed");
		location_data_writer_.flush();
		{
			// try to synchronize location information
			if (location_event_last_timestamp_ != 0 && notify_location_to_controller_) {
				// Forwards the fix held from before recording, as time, longitude and latitude, so
				// the controller has a position when recording begins.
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
	 * After this, heatUpLocationhandler has to run again before a later start will see fixes,
	 * because start requests none itself.
	 */
	public int stop() {
		recording_flag_ = false; // stop recoding
		location_data_writer_.flush();
		location_data_writer_.close();

		Log.d("LOCATION", "AndroidLocationInfoHandler.stop()");

		location_manager_.removeUpdates(this);
		return 0;
	}

	/**
	 * Leaves the log writer as it is; only stop closes it.
	 */
	public void closeLocationManager() {
		location_manager_.removeUpdates(this);
		location_manager_.removeNmeaListener(this);
	}

	public void setEnableNotifyController(boolean notify_controller) {
		notify_location_to_controller_ = notify_controller;
	}

	/*
	 * android.location.GpsStatus.NmeaListener methods
	 */
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
	}

	/**
	 * A fix is logged only when it is at least 300 ms after the held one and recording is on. The
	 * first valid fix after a reset is stored and reported through onEventGPSReady but is not
	 * logged.
	 */
	@Override
	/*
	 * android.location.LocationListener methods
	 */
	public void onLocationChanged(Location location) {
		if (location_event_last_timestamp_ == 0) {
			// A latitude or longitude of exactly zero stops a fix from being taken as the first.
			if (location.getLatitude() != 0 && location.getLongitude() != 0) {
				location_event_last_timestamp_ = location.getTime();
				location_event_last_lat_ = location.getLatitude();
				location_event_last_lon_ = location.getLongitude();
				location_event_accuracy_ = location.getAccuracy();
				location_event_bearing_ = location.getBearing();
				location_event_speed_ = location.getSpeed();

				// When first location event occurred
				// save it and notify the handler
				event_handler_if_.onEventGPSReady();
			}
		} else {
			// For example, with 5000 held, a fix at 5200 gives 200 and is dropped without updating
			// the held fix, while a fix at 5300 is accepted.
			if (location.getTime() - location_event_last_timestamp_ < 300) {
				return; // throwing location event
			}
			Date now = new Date();
			SimpleDateFormat datetime_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

			location_event_last_timestamp_ = location.getTime();
			location_event_last_lat_ = location.getLatitude();
			location_event_last_lon_ = location.getLongitude();
			location_event_accuracy_ = location.getAccuracy();
			location_event_bearing_ = location.getBearing();
			location_event_speed_ = location.getSpeed();

			// Fixes that arrive outside recording still update the held fields, which start later
			// forwards.
			if (recording_flag_) {
				Log.d("LOCATION", datetime_format.format(now) + " , " + Long.toString(location_event_last_timestamp_) + "," + Double.toString(location_event_last_lat_) + "," + Double.toString(location_event_last_lon_) + "," + Float.toString(location_event_accuracy_) + "," + Float.toString(location_event_bearing_) + "," + Float.toString(location_event_speed_));
				location_data_writer_.println(datetime_format.format(now) + " , " + Long.toString(location_event_last_timestamp_) + "," + Double.toString(location_event_last_lat_) + "," + Double.toString(location_event_last_lon_) + "," + Float.toString(location_event_accuracy_) + "," + Float.toString(location_event_bearing_) + "," + Float.toString(location_event_speed_));
				location_data_writer_.flush();

				if (notify_location_to_controller_) {
					// Unlike the fused handler, this call does not pass speed; longitude comes
					// before latitude.
					server_session_controller_.setLonLat(
							location_event_last_timestamp_,
							location_event_last_lon_,
							location_event_last_lat_,
							location_event_accuracy_,
							location_event_bearing_
					);
				}
			}
		}
	}

	/**
	 * The provider and status callbacks only log; they do not change the recording state.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Log.d("LOCATION", "Call onProviderDisabled (" + provider + ")");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("LOCATION", "Call onProviderEnabled (" + provider + ")");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("LOCATION", "Call onStatusChanged (" + provider + ":" + status + ")");
	}

}
