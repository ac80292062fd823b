/*
 * Keeps the latest position, bearing and speed pushed in by the parent logger service, and once
 * start() is called runs three background loops that read that shared state. An upload loop sends
 * a multipart putTripLog request with a one-row CSV on each pass and updates the connection status
 * and send/error counters from the JSON reply. An area-check loop polls getDeliveryInfo with the
 * current position and mode, and turns the returned message into notifications, speech, sounds or
 * view warnings. A freshness loop clears the fresh flag when no fix has arrived for 20 seconds.
 * All loops run until stop() sets the volatile exit flag, and each log writer is skipped when it
 * is null.
 */
package com.caltavo.android.safetynavilite.datauploader;

import android.util.Log;

import com.caltavo.android.safetynavilite.R;
import com.caltavo.android.safetynavilite.loggerservice.AndroidBleInfoHandler;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Spatiowl送信コントローラークラス.
 *
 *
 */

public class SpatiowlSessionController implements ISessionController
{
	/** ケータイ止モード用文字列. */
	private String move_mode_str_;

	/** 同期用オブジェクト. */
	Object first_check_lock_ = new Object();

	/* 自身の親サービス. */
	SafetyNaviBgLoggerService parent_service_ = null;
	
	/** 最新の位置情報更新時のローカル時刻. */
	private long last_lonlat_timestamp_ = 0;
	
	/** 最新の経度. */
	private double last_lon_ = 0;
	
	/** 最新の緯度. */
	private double last_lat_ = 0;
	
	/** 最新の精度. */
	private float last_accuracy_ = 0;
	/** 向き. */
	private float last_bearing_ = 0;	
	/** 最後に通知された速度 [m/s]. */
	private float last_speed_ = 0;
	
	/** 位置取得状態フラグ. */
	private boolean lonlat_freshness_ = false;
	
	/** 補正経度. */
	private double correct_lon_ = 0;
	
	/** 補正緯度. */
	private double correct_lat_ = 0;
	
	/* 1番目のBLE情報. */
	private AndroidBleInfoHandler.AdvertiseData first_ble_ = null;
	
	/* 2番目のBLE情報. */
	private AndroidBleInfoHandler.AdvertiseData second_ble_ = null;
	
	/** スレッド終了フラグ. */
	private volatile boolean spatiowl_session_thread_exit_flag_ = false;
	
	/** サーバ名. */
	String spatiowl_server_name_ = null;
	
	/** 新サーバURL. */
	String spatiowl_server_v2_url_ = null;
	
	/** Spatiowl API Version. */
	int spatiowl_api_version_ = 1;
	
	/** 端末ID. */
	String terminal_id_ = null;
	
	/** トリップID. */
	String trip_id_ = null;
	
	/** データ送信間隔 [msec]. */
	int data_upload_interval_ = 1000;

	/** エリアチェック間隔 [msec]. */
	int area_check_interval_ = 1000;
	
	/** 送信先とのコネクションステータス. */
	public int connect_status_ = -1;
	
	/** 送信数カウンタ. */
	public long send_counter_ = 0;
	
	/** 送信エラーカウンタ(連続エラー回数). */
	public long send_fault_counter_ = 0;
	
	/** 送信エラーカウンタ. */
	public long send_fault_total_counter_ = 0;

	/**
	 * Cleared only inside the upload loop, under first_check_lock_, and only when that pass's
	 * proc_first_data flag is set.
	 */
	boolean first_data_ = true;

	/** COM Logger. */
	PrintWriter com_log_writer_ = null;
	
	/** 送信ログ Logger. */
	PrintWriter send_log_writer_ = null;
	
	/** 位置取得不可のログ出力済みフラグ. */
	private boolean freshness_log_write_ = false;
	
	/** 補足データ送信スレッド. */
	private SendToTelematicsThread[] worker_threads;

	/**
	 * コンストラクタ.
	 *
	 * @param parent 親サービス
	 * @param move_mode ケータイ止モード
	 * @param spatiowl_server_name
	 * @param spatiowl_server_v2_url
	 * @param terminal_id
	 * @param trip_id
	 * @param com_log_writer
	 * @param data_upload_interval
	 * @param area_check_interval
	 * @param worker_thread_num
	 * @param api_version
	 * @param send_log_writer
	 */
	public SpatiowlSessionController (SafetyNaviBgLoggerService parent, String move_mode, String spatiowl_server_name, String spatiowl_server_v2_url, String terminal_id, String trip_id, PrintWriter com_log_writer, int data_upload_interval, int area_check_interval, int worker_thread_num, int api_version, PrintWriter send_log_writer) {
		// Stores settings only; no thread runs until start(). The two interval arguments are the
		// sleep times in milliseconds of the upload loop and the area-check loop.
		parent_service_ = parent;
		move_mode_str_ = move_mode;
		spatiowl_server_name_ = spatiowl_server_name;
		spatiowl_server_v2_url_ = spatiowl_server_v2_url;
		terminal_id_ = terminal_id;
		trip_id_ = trip_id;
		com_log_writer_ = com_log_writer;
		send_log_writer_ = send_log_writer;
		data_upload_interval_ = data_upload_interval;
		area_check_interval_ = area_check_interval;
		// start() launches one SendToTelematicsThread per slot of this array, so its length sets
		// how many upload loops run.
		worker_threads = new SendToTelematicsThread[1];
		// Version 2 sends the upload to the v2 URL, adds the velocity, accuracy and bearing
		// fields, and for car or walking mode also repeats the upload to the restrequest URL; any
		// other value uses only the restrequest URL.
		spatiowl_api_version_ = api_version;
	}

	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#start()
	 */
	@Override
	public void start()
	{
		// Threads are started without keeping handles, so they end only by seeing the exit flag. A
		// second call would start another set of loops that share the same flag, counters and
		// status.
		Log.d("SN_Datauploader","SpatiowlController Start");
		
		/* 直接通信するためのスレッドを作成. */
		for (SendToTelematicsThread th : worker_threads) {
			th = new SendToTelematicsThread();
			Thread tlh = new Thread(th);
			tlh.start();
		}
		
		/* エリア判定スレッドを作成. */
		CheckTelematicsThread ctt = new CheckTelematicsThread();
		Thread cttt = new Thread(ctt);
		cttt.start();
		
		/* 位置データの新鮮さをチェックするスレッドを作成. */
		CheckLocationFreshness clf = new CheckLocationFreshness();
		Thread clft = new Thread(clf);
		clft.start();
	}

	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#stop()
	 */
	@Override
	public void stop()
	{
		// Only raises the flag, so each loop exits at its next check, which can be up to one
		// upload interval, one area-check interval or 5 s away; an HTTP request already under way
		// finishes first. The ratio logged is failures over all attempts: 3 failures and 97
		// successes log "3/100".
		spatiowl_session_thread_exit_flag_ = true;
		
		/* 送信エラー数をログ出力. */
		writeComLog("send error ratio (error/total) = " + send_fault_total_counter_ + "/" + (send_fault_total_counter_ + send_counter_));
	}

	/**
	 * BLE情報をセットする.
	 * @param first
	 * @param second
	 */
	public void setBLE(AndroidBleInfoHandler.AdvertiseData first, AndroidBleInfoHandler.AdvertiseData second)
	{
		first_ble_ = first;
		second_ble_ = second;
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#setFixBLE(java.util.ArrayList)
	 */
	@Override
	public void setFixBLE(ArrayList<AndroidBleInfoHandler.BLEListItem> ble_list) {
	}
	
	/**
	 * 位置情報をセットする(向きは0).
	 */
	public void setLonLat(long timestamp, double lon, double lat, float accuracy)
	{
		// Bearing 0 maps to "O" in getLastBearing, so fixes set through this overload match a
		// bearing-restricted warning only when the target bearing list contains "O".
		setLonLat(timestamp, lon, lat, accuracy, 0);
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#setLonLat(long, double, double, float, float)
	 */
	@Override
	public void setLonLat(long timestamp, double lon, double lat, float accuracy, float bearing)
	{
		Log.d("LOCATION", "Call setLonLat");
		// Speed is passed as 0, so getVelocity and the v2 velocity field report 0 for fixes set
		// this way.
		setLonLat(timestamp, lon, lat, accuracy, bearing, 0);
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#setLonLat(long, double, double, float, float, float)
	 */
	@Override
	public void setLonLat(long timestamp, double lon, double lat, float accuracy, float bearing, float speed) {
		Log.d("LOCATION", "Call setLonLat");
		// The timestamp must be in System.currentTimeMillis() milliseconds, because
		// CheckLocationFreshness compares it with now minus 20000.
		last_lonlat_timestamp_ = timestamp;
		last_lon_ = lon;
		last_lat_ = lat;
		last_accuracy_ = accuracy;
		// Marks the fix fresh at once. Clearing freshness_log_write_ rearms the "can't get
		// location" alert for the next stale period.
		lonlat_freshness_ = true;
		last_bearing_ = bearing;
		freshness_log_write_ = false;
		last_speed_ = speed;
	}
	
	/* 
	 * (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#setLonLat(long, double, double)
	 */
	@Override
	public void setLonLat(long timestamp, double lon, double lat)
	{
		// Accuracy is passed as 0, and the next overload then passes bearing 0 and speed 0.
		setLonLat(timestamp, lon, lat, 0);
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getLon()
	 */
	@Override
	public double getLon()
	{
		return last_lon_;
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getLat()
	 */
	@Override
	public double getLat()
	{
		return last_lat_;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getAccuracy()
	 */
	@Override
	public float getAccuracy() {
		return last_accuracy_;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getVelocity() {
		return last_speed_;
	}

	/* (non-Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getBearing()
	 */
	@Override
	public float getBearing()
	{
		return last_bearing_;
	}

	/* (non-Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getCorrectLon()
	 */
	@Override
	public double getCorrectLon()
	{
		return correct_lon_;
	}
	
	/* (non-Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getCorrectLat()
	 */
	@Override
	public double getCorrectLat()
	{
		return correct_lat_;
	}

	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#isFresh()
	 */
	@Override
	public boolean isFresh()
	{
		// Set by setLonLat and recomputed every 5 s by CheckLocationFreshness; the area-check loop
		// skips its server query while this is false.
		return lonlat_freshness_;
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getTerminalID()
	 */
	@Override
	public String getTerminalID()
	{
		return terminal_id_;
	}
	
	/**
	 * 送信データにCSVフォーマットのヘッダを付加する.
	 * @param data
	 */
	private void addCSVHeader(SendData data)
	{
		// Prepends the 13-column header with CRLF, once for each SendData, so every upload is a
		// header plus one row. The row "T,35.1,139.2,,,,\"ACC\"," fills time, latitude and
		// longitude, leaves RPM, speed and pedal empty, sets Type to ACC and leaves SN_Data1
		// empty.
		StringBuffer sb = new StringBuffer();
		sb.append("TLM_DataGetTime,TLM_VehicleLatitude,TLM_VehicleLongitude,TLM_EngineRPM,TLM_VehicleSpeed,TLM_AcceleratorPedalPosition,Type,SN_Data1,SN_Data2,SN_Data3,SN_Data4,SN_Data5,SN_Data6\r\n");
		sb.append(data.contents_);
		data.contents_ = sb.toString();
	}
	
	/**
	 * 最新の向きを東西南北形式で返す.
	 * @return
	 */
	public String getLastBearing() {
		// Exactly 0 gives "O"; otherwise the result is a 90-degree sector, with the boundaries 45
		// and 315 going to N, 135 to E and 225 to S. For example 100 gives E, 300 gives W and 315
		// gives N. A value below 0 or above 360 falls into N.
		if (last_bearing_ == 0) {
			return "O";
		} else if (last_bearing_ <= 45 || last_bearing_ >= 315) {
			return "N";
		} else if (last_bearing_ <= 135) {
			return "E";
		} else if (last_bearing_ <= 225) {
			return "S";
		} else {
			return "W";
		}
	}
	
	
	/**
	 * COMログを書く
	 * @param str 書き込むメッセージ
	 */
	public void writeComLog(String str) {
		
		// 日付を出力
		Date date = new Date();
		// A fresh formatter on each call keeps SimpleDateFormat from being shared by the three
		// loops that call this; PrintWriter locks each println, so lines from different threads
		// are not mixed within a line.
		SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// A null writer makes every call a no-op, so logging is optional.
		if (com_log_writer_ == null) {
			return; // the service could not open this log
		}
		com_log_writer_.println(simple_date_format.format(date) + " " + str);
		com_log_writer_.flush();
	}
	
	/**
	 * 送信ログを書く
	 * @param str 書き込むメッセージ
	 */
	public void writeSendLog(String str)
	{
		Date date = new Date();
		// The upload loop writes one line per pass here: a timestamp prefix, then a leading comma,
		// the header time, latitude and longitude.
		SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		if (send_log_writer_ == null) {
			return; // the service could not open this log
		}
		send_log_writer_.println(simple_date_format.format(date) + " "+ str);
		send_log_writer_.flush();
	}
	/**
	 * ケータイ止モードをセットする.
	 * @param move_mode_str モード文字列
	 */
	@Override
	public void setMoveModeStr(String move_mode_str)
	{
		// Each loop reads the mode on every pass, so a change takes effect on the next pass: it is
		// part of the tripId and CSV file name, it selects the extra restrequest upload in v2, and
		// it forms categoryList. It must not be null, because the area-check loop calls
		// toUpperCase on it.
		move_mode_str_ = move_mode_str;
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getConnectStatus()
	 */
	@Override
	public int getConnectStatus()
	{
		// -1 until the first reply; after that it is the server's resultInfo.returnCode, or 1
		// after a null reply or a JSON error.
		return connect_status_;
	}
	
	/* (非 Javadoc)
	 * @see com.caltavo.android.safetynavilite.datauploader.ISessionController#getSendCounter()
	 */
	@Override
	public long getSendCounter()
	{
		// Counts only replies that parsed with a returnCode, whatever that code's value.
		return send_counter_;
	}
	
	/**
	 * 位置情報の新鮮さをチェックするためのスレッド.
	 * 指定時間内に位置情報の更新がない場合には、その旨を通知する.
	 *
	 */
	class CheckLocationFreshness implements Runnable
	{
		/**
		 * Rechecks every 5 s: a fix is fresh while now is below its timestamp plus 20000, so a fix
		 * at t is fresh at t+19999 and stale at t+20000. Because of the 5 s period, staleness is
		 * noticed 20 to 25 s after the last fix.
		 */
		@Override
		public void run()
		{
			while (!spatiowl_session_thread_exit_flag_) {
				long now = System.currentTimeMillis();
				// 20秒以内に更新があれば新鮮とみなす
				if (now < last_lonlat_timestamp_ + 20000L) {
					lonlat_freshness_ = true;
					freshness_log_write_ = false;
				} else {
					lonlat_freshness_ = false;
					// The alert goes to the COM log, a toast and a system warning once per stale
					// period. It is skipped while last_lon_ is still 0, which is the case before
					// any fix with a nonzero longitude has arrived.
					if (!freshness_log_write_ && last_lon_ != 0)
					{
						Log.d("LOCATION","Can't get location");
						writeComLog(parent_service_.getString(R.string.alert_msg_cant_get_location));
						parent_service_.sendToastMessage(parent_service_.getString(R.string.alert_msg_cant_get_location));
						parent_service_.notificationSystemWarn(parent_service_.getString(R.string.alert_msg_cant_get_location));
						freshness_log_write_=true;				
					}
				}
				try {
					// Interrupts and other sleep errors are swallowed, so only the exit flag ends
					// the loop.
					Thread.sleep(5000);
				} catch(Exception e) {
					// returnは使わない
				}
			}
		}
	}
	
	/**
	 * 補足データを送信するスレッド
	 *
	 */
	class SendToTelematicsThread implements Runnable
	{

		@Override
		public void run()
		{
			Log.d("SN_Datauploader","SendToTelematicsThread start");
			String url = "http://" + spatiowl_server_name_ + "/telema/webapi/restrequest";
			String url_ver1 = "http://" + spatiowl_server_name_ + "/telema/webapi/restrequest";
			if (spatiowl_api_version_ == 2) {
				url = "http://" + spatiowl_server_v2_url_;
			}
			SendMultiPartData send_multi_part_data = new SendMultiPartData(url);
			SendMultiPartData send_multi_part_data_for_car_ver2 = new SendMultiPartData(url_ver1);
			
			/*
			 * メインループ(スレッド終了フラグで処理を抜ける.).
			 */
			while (!spatiowl_session_thread_exit_flag_) {
				try 
				{
					StringBuffer dummy_list_ = new StringBuffer();
					Date date = new Date();
					SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					String date_string = simple_date_format.format(date); // 日時
		
					String lat_string =  Double.toString(getLat());
					String lon_string =  Double.toString(getLon());
		
					if (date_string.length() > 0 && lat_string.length() > 0 && lon_string.length() > 0) {
						// Builds the CSV row: date with milliseconds, latitude, longitude, three
						// empty columns, the quoted type ACC, and a trailing empty field.
						dummy_list_.append(date_string);
						dummy_list_.append(",");
						dummy_list_.append(lat_string);
						dummy_list_.append(",");
						dummy_list_.append(lon_string);
						dummy_list_.append(",,,,\"ACC\",");
					}	
		
					// Only contents_ and toStringWithoutData() of this SendData are used further
					// down.
					SendData send_data = new SendData(System.currentTimeMillis(),SendData.TYPE_SENSOR_ACC, dummy_list_.toString());
					
					/* 送信準備(既存データをクリアして日時、場所の付加). */
					SimpleDateFormat header_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date_for_header = new Date();
					
					boolean proc_first_data = false;
					Log.d("WT",send_data.toStringWithoutData());
					
					// The same SendData sender is reused on every pass, so the previous pass's
					// fields are cleared before the new fields are added.
					send_multi_part_data.removeData();
					send_multi_part_data.addText("method", "putTripLog");
					send_multi_part_data.addText("id", terminal_id_);
					send_multi_part_data.addText("timeStamp", header_date_format.format(date_for_header));
					send_multi_part_data.addText("lat", Double.toString(last_lat_));
					send_multi_part_data.addText("lon", Double.toString(last_lon_));
					// The tripId joins terminal, trip and mode in that order, but the CSV file
					// name below joins terminal, mode and trip. With terminal T1, trip A and mode
					// car, the tripId is "T1Acar" and the file is "T1carA.csv".
					send_multi_part_data.addText("tripId", (terminal_id_ + trip_id_ + move_mode_str_));
					writeSendLog("," + header_date_format.format(date_for_header)+","+ Double.toString(last_lat_) + "," + Double.toString(last_lon_));

					// API Ver2 では速度、精度、向きも送信する
					if(spatiowl_api_version_ == 2){
						send_multi_part_data.addText("velocity", Float.toString(last_speed_));//velocity (m/s)
						send_multi_part_data.addText("accuracy", Float.toString(last_accuracy_));//accuracy (m)	
						send_multi_part_data.addText("bearing", Float.toString(last_bearing_));//bearing
					}

					byte[] result = null;
					// The lock covers adding the header, building the file part and sending, so
					// upload threads sharing this controller never send at the same time.
					synchronized( first_check_lock_ ) {
						// 毎回CSVヘッダを付加する
						addCSVHeader(send_data);
						send_multi_part_data.addCSVFile(terminal_id_+move_mode_str_+trip_id_+".csv", send_data.contents_);
						result = send_multi_part_data.send();
						if (proc_first_data) {
							first_data_ = false;
						}
					}
					
					// Ver2 の車・徒歩モードでは旧URLにも送信する
					if((spatiowl_api_version_ == 2) &&(parent_service_.getString(R.string.navi_drawer_item__mode_changer__car).equalsIgnoreCase(move_mode_str_)||
							parent_service_.getString(R.string.navi_drawer_item__mode_changer__walking).equalsIgnoreCase(move_mode_str_) )){
						if (result != null) {
							String result_string = new String(result);
							JSONObject result_obj = new JSONObject(result_string);
							connect_status_ = result_obj.getJSONObject("resultInfo").getInt("returnCode");
							Log.d("SN_Datauploader",Integer.toString(connect_status_)+" "+result_string);
							
						} else {
							Log.d("SN_Datauploader",Integer.toString(connect_status_)+" Result == null!!");
						}
						
						Log.d("SN_Datauploader","<<<<<< Too Telematics Send >>>>>>>>");
						send_multi_part_data_for_car_ver2.removeData();
						send_multi_part_data_for_car_ver2.addText("method", "putTripLog");
						send_multi_part_data_for_car_ver2.addText("id", terminal_id_);
						send_multi_part_data_for_car_ver2.addText("timeStamp", header_date_format.format(date_for_header));
						send_multi_part_data_for_car_ver2.addText("lat", Double.toString(last_lat_));
						send_multi_part_data_for_car_ver2.addText("lon", Double.toString(last_lon_));
						send_multi_part_data_for_car_ver2.addText("tripId", (terminal_id_ + trip_id_ + move_mode_str_));
						send_multi_part_data_for_car_ver2.addCSVFile(terminal_id_+move_mode_str_+trip_id_+".csv", send_data.contents_);
						result = send_multi_part_data_for_car_ver2.send();
					}
					
					/* 送信結果のチェック. */
					if (result != null) {
						String result_string = new String(result);
						JSONObject result_obj = new JSONObject(result_string);
						Log.d("WT", result_string);
						
						connect_status_ = result_obj.getJSONObject("resultInfo").getInt("returnCode");
						Log.d("WT",Integer.toString(connect_status_)+" "+result_string);
						
						send_counter_++;
						
						send_fault_counter_ = 0;
					} else {
						/* 送信失敗時の処理. */
						Log.d("WT",Integer.toString(connect_status_)+" Result == null!!");
						// A null reply is counted in both the consecutive and the total failure
						// counters.
						connect_status_ = 1;
						send_fault_counter_++;
						send_fault_total_counter_++;
					}
				} catch (JSONException e) {
					connect_status_ = 1;
					Log.d("WT","JSONException");
					writeComLog("JSONException on Send Server");
				}
				
				// Logs only when the consecutive count is exactly 10. Higher counts do not log
				// again until a success resets the count to 0 and it climbs back to 10.
				if (send_fault_counter_ == 10) {
					writeComLog("send server error");
				}
				
				if (!spatiowl_session_thread_exit_flag_) {
					// Warns on every tenth total failure, but only on a pass whose latest send
					// failed. For example, 10 failures and 47 successes show "Send error/total
					// (10/57)".
					if (send_fault_total_counter_ % 10 ==0 && send_fault_total_counter_ > 0 && send_fault_counter_ > 0) {
						parent_service_.sendToastMessage("Send error/total ("+send_fault_total_counter_+"/"+(send_fault_total_counter_+send_counter_)+")");
						parent_service_.notificationSystemWarn("Send error/total ("+send_fault_total_counter_+"/"+(send_fault_total_counter_+send_counter_)+")");
					}
				}
				
				try {
					// The sleep starts after the send completes, so one pass takes the request
					// time plus data_upload_interval_.
					Thread.sleep(data_upload_interval_);
				} catch(Exception e) {
					// returnは使わない
				}
			}
			// Reached only after stop() has set the exit flag.
			Log.d("SN_Datauploader","SendToTelematicsThread stop");	
		}
	}
	
	/**
	 * エリア判定を行うスレッド。
	 * 現在位置の警告情報をサーバーから取得し、該当する場合に警告を通知する。
	 *
	 */
	class CheckTelematicsThread implements Runnable
	{
		@Override
		public void run() 
		{
			// The loop sleeps before its first check, so the first query comes one area-check
			// interval after start().
			Log.d("CheckArea","CheckTelematicsThread start");
			
			while (!spatiowl_session_thread_exit_flag_) {
				try {
					Thread.sleep(area_check_interval_);
				} catch(Exception e) {
					// returnは使わない
				}
				
				if (!isFresh())
					continue; // 位置情報の取得に成功していない場合は何もしない

				
				// Position and mode go into the GET query; mode "car" gives categoryList=[CAR].
				String get_info="http://" + spatiowl_server_name_ + "/telema/webapi/restrequest?method=getDeliveryInfo&id=" + terminal_id_
						+ "&lat="+ Double.toString(last_lat_)
						+ "&lon="+ Double.toString(last_lon_)
						+ "&categoryList=["+ move_mode_str_.toUpperCase() + "]";

			
				try {
					URL url = new URL(get_info);
					HttpURLConnection http_url_connection = (HttpURLConnection)url.openConnection();
					// A non-200 response is dropped without logging, and the loop waits for the
					// next interval.
					if (http_url_connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader input_stream_reader = new InputStreamReader(http_url_connection.getInputStream(), "UTF-8");
						BufferedReader buffered_reader = new BufferedReader(input_stream_reader);
						String line = null;
						// Each response line is parsed as its own JSON object, and only the first
						// entry of messageList is used.
						while ((line = buffered_reader.readLine()) != null) {
							Log.d("CheckArea",line);
							JSONObject result = new JSONObject(line);
							JSONArray messages;
							// A count of 0 skips the line. Category "test" sends a fixed view
							// warning and skips the rest. A category other than the current mode
							// (ignoring case) sends another fixed warning. Only a category equal
							// to the mode goes on.
							if( result.getJSONObject("resultInfo").getInt("count") != 0){
								messages = result.getJSONObject("resultData").getJSONArray("messageList");
								if("test".equals(messages.getJSONObject(0).getString("category"))){
									parent_service_.sendWarningToView("\u8b66\u544a", "\u4ea4\u5dee\u70b9\u306b\u6b69\u884c\u8005", "\u304c\u3044\u307e\u3059");
									continue;
								}
								else{
									if( !move_mode_str_.toUpperCase().equals(messages.getJSONObject(0).getString("category").toUpperCase()) ){
										parent_service_.sendWarningToView("\u8b66\u544a", "\u4e0d\u660e\u306a", "\u5371\u967a\u3067\u3059\u3002");
										continue;
									}
								}
							}else{
								continue;
							}
							
							// The greedy first group needs at least one character before the last
							// "<div>" that still has a "</div>" after it; the text between them is
							// group 2. If the message does not match, the text stays empty and
							// reaches the final else branch.
							Pattern msg_from_html = Pattern.compile("(.+<div>)(.*)(</div>.*)");
							Matcher msg_matcher = msg_from_html.matcher(messages.getJSONObject(0).getString("message"));
							String ness_msg_str = "";
							String target_bearing = null;
							if (msg_matcher.matches()) {
								String msg_and_bearing = msg_matcher.group(2);
								// The first comma-separated part is the keyword and the second is
								// the list of bearing letters; further parts are ignored.
								// "<p><div>WARNING1,NE</div>" gives WARNING1 and NE, and a bearing
								// of 100 gives "E", which NE contains, so the warning fires.
								String [] msg_and_bear = msg_and_bearing.split(",");
								if (msg_and_bear.length > 1) {
									ness_msg_str = msg_and_bear[0];
									target_bearing = msg_and_bear[1];
								} else {
									ness_msg_str = msg_and_bearing;
								}
							}
							
							Log.d("CheckArea","Target Bearing:" + target_bearing);
							String areaId = messages.getJSONObject(0).getString("id"); // areaId string
									
							// Each WARNING branch also requires the category to equal the car
							// label; since the category already equals the mode, these warnings
							// fire only in car mode, and other modes get no alert for them.
							if(ness_msg_str.equalsIgnoreCase("WARNING")){
								if(parent_service_.getString(R.string.navi_drawer_item__mode_changer__car).toUpperCase().equals(messages.getJSONObject(0).getString("category").toUpperCase())){
									if (target_bearing == null) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										parent_service_.soundPlayWarning();
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
									} else if (target_bearing.contains(getLastBearing())) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										parent_service_.soundPlayWarning();
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
									} else {
										//警告通知をしない
										writeComLog("Receive into warning area (" + areaId +":" +last_lat_+":" + last_lon_ + ") but bearing not agree");
									}
								}
							}
							else if(ness_msg_str.equalsIgnoreCase("WARNING1")){
								if(parent_service_.getString(R.string.navi_drawer_item__mode_changer__car).toUpperCase().equals(messages.getJSONObject(0).getString("category").toUpperCase())){
									// bearing で分ける
									if (target_bearing == null) {	
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										// When speechJapaneseText returns false, the warning sound
										// plays instead.
										if(!parent_service_.speechJapaneseText("\u5236\u9650\u901f\u5ea6\uff13\uff10\u30ad\u30ed\u30e1\u30fc\u30c8\u30eb\u3067\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" +last_lat_+":" + last_lon_ + ") bearing not set");
										parent_service_.sendToastMessage("Warning (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing not set");
									} else if (target_bearing.contains(getLastBearing())) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										if(!parent_service_.speechJapaneseText("\u5236\u9650\u901f\u5ea6\uff13\uff10\u30ad\u30ed\u30e1\u30fc\u30c8\u30eb\u3067\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing " + target_bearing + " = "+getLastBearing());
										parent_service_.sendToastMessage("Warning (" + areaId + ":"+ last_lat_ + ":" + last_lon_ + ") " + target_bearing + " = " + getLastBearing());
									} else {
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") but " + target_bearing + " != " + getLastBearing());
										parent_service_.sendToastMessage("Warning (" + areaId + ":" + last_lat_ + ":" +  last_lon_ + ") but " + target_bearing + " != " + getLastBearing());
									}
								}
							}
							else if(ness_msg_str.equalsIgnoreCase("WARNING2")){
								if(parent_service_.getString(R.string.navi_drawer_item__mode_changer__car).toUpperCase().equals(messages.getJSONObject(0).getString("category").toUpperCase())){
									// bearing で分ける
									if (target_bearing == null) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										if(!parent_service_.speechJapaneseText("\u3053\u306e\u5148\u306e\u4ea4\u5dee\u70b9\u306b\u3001\u6b69\u884c\u8005\u304c\u3044\u307e\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing not set");
										parent_service_.sendToastMessage("Warning (" + areaId + ":"+ last_lat_ + ":" + last_lon_ + ") bearing not set");
									} else if (target_bearing.contains(getLastBearing())) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										if(!parent_service_.speechJapaneseText("\u3053\u306e\u5148\u306e\u4ea4\u5dee\u70b9\u306b\u3001\u6b69\u884c\u8005\u304c\u3044\u307e\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing " + target_bearing + " = "+getLastBearing());
										parent_service_.sendToastMessage("Warning (" + areaId + ":"+ last_lat_ + ":" + last_lon_ + ") " + target_bearing + " = " + getLastBearing());
									} else {
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") but bearing not agree");
										parent_service_.sendToastMessage("Warning (" + areaId + ":" + last_lat_ + ":" +  last_lon_ + ") but " + target_bearing + " != " + getLastBearing());
									}
								}
							}
							else if(ness_msg_str.equalsIgnoreCase("WARNING3")){
								if(parent_service_.getString(R.string.navi_drawer_item__mode_changer__car).toUpperCase().equals(messages.getJSONObject(0).getString("category").toUpperCase())){
									// bearing で分ける
									if (target_bearing == null) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										if(!parent_service_.speechJapaneseText("\u3053\u306e\u5148\u306e\u4ea4\u5dee\u70b9\u3001\u6b69\u884c\u8005\u304c\u3042\u3089\u308f\u308c\u307e\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing not set");
										parent_service_.sendToastMessage("Warning (" + areaId + ":"+ last_lat_ + ":" + last_lon_ + ") bearing not set");
									} else if (target_bearing.contains(getLastBearing())) {
										parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
										if(!parent_service_.speechJapaneseText("\u3053\u306e\u5148\u306e\u4ea4\u5dee\u70b9\u3001\u6b69\u884c\u8005\u304c\u3042\u3089\u308f\u308c\u307e\u3059", false)){
											parent_service_.soundPlayWarning();
										}
										parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") bearing " + target_bearing + " = "+getLastBearing());
										parent_service_.sendToastMessage("Warning (" + areaId + ":"+ last_lat_ + ":" + last_lon_ + ") " + target_bearing + " = " + getLastBearing());
									} else {
										writeComLog("Receive into warning area (" + areaId + ":" + last_lat_ + ":" + last_lon_ + ") but bearing not agree");
										parent_service_.sendToastMessage("Warning (" + areaId + ":" + last_lat_ + ":" +  last_lon_ + ") but " + target_bearing + " != " + getLastBearing());
									}
								}
							}
							else if(ness_msg_str.equalsIgnoreCase("DRIVESAFELY")||ness_msg_str.equalsIgnoreCase("ENJOY")){
								// 通知しない
							}else{
								// Any other text, including the empty text left by a failed regex
								// match, is spoken with the flag set to true, with the warning
								// sound as the fallback, and is shown in the view.
								parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
								if(!parent_service_.speechJapaneseText(ness_msg_str, true)){
									parent_service_.soundPlayWarning();
								}
								parent_service_.sendWarningToView(areaId,move_mode_str_,ness_msg_str);
							}
						}
						// The reader is closed only on the 200 path, after all lines have been
						// handled.
						buffered_reader.close();
					}
					http_url_connection.disconnect();

				} catch (MalformedURLException e) {
					e.printStackTrace();
					writeComLog("MalformedURLException on CheckTelematicsThread");
				} catch (IOException e) {
					e.printStackTrace();
					writeComLog("IOException on CheckTelematicsThread");
				} catch (JSONException e) {
					e.printStackTrace();
					writeComLog("JSONException on CheckTelematicsThread");
				}
			}
			// Reached only after stop() has set the exit flag.
			Log.d("CheckArea","CHeckTelematicsThread stop");
		}
	}

}
