/*
 * Keeps the latest location fix handed in by callers and, once started, runs three background
 * loops that share it. One loop posts the position and motion data to the upload URL every
 * data_upload_interval_ ms. A second polls the server for warning messages near the position every
 * area_check_interval_ ms and turns them into notifications, speech and view updates. The third
 * marks the fix stale after 20 s without an update. The volatile exit flag ends all three loops,
 * and BLE beacon sightings from setFixBLE gate some warnings through a synchronized map keyed
 * "major-minor".
 */
package com.caltavo.android.safetynavilite.datauploader;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavo.android.safetynavilite.R;
import com.caltavo.android.safetynavilite.datacorrection.LocationCorrectionMatchingRoadSegment;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * このクラスは本サンプルを利用するアプリでの利用を想定して、サーバとの通信I/Fとなるクラスとなります。<br>
 */
public class DataUploadAdapterSessionController  implements ISessionController  {

	//-------------------------------------------------
	// User Setting Parameters
	//-------------------------------------------------
	/**
	 * SafetyNavi本体のインスタンス
	 */
	SafetyNaviBgLoggerService parent_service_ = null;

	//------------------------------------------------------
	// Configuration
	//------------------------------------------------------
	/**
	 * 移動手段
	 */
	public String move_mode_str_;
	/**
	 * サーバー名
	 */
	String server_name_ = null;
	/**
	 * データ送信先URL
	 */
	String data_upload_adapter_url_ = null;
	/**
	 * Sent as the "id" field of each upload and as the id parameter of the warning query.
	 */
	String terminal_id_ = null;
	/**
	 * ユーザー定義
	 */
	String metatag_[];
	/**
	 * サーバー送信間隔
	 */
	int data_upload_interval_ = 1000;
	/**
	 * エリアチェック間隔
	 */
	int area_check_interval_ = 1000;

	//------------------------------------------------------
	// Session Data / Status
	//------------------------------------------------------
	public int connect_status_ = -1;

	/**
	 * Counts uploads that got HTTP 200; read through getSendCounter and used in the ratio stop()
	 * logs.
	 */
	public long send_counter_ = 0;

	/**
	 * Consecutive failed uploads; reset to 0 by the next success. The total below is never reset.
	 */
	public long send_fault_counter_ = 0;
	public long send_fault_total_counter_ = 0;

	//------------------------------------------------------
	// Log File
	//------------------------------------------------------
	/**
	 * com log / send log
	 */
	boolean first_data_ = true;
	/**
	 * Either writer may be null; writeComLog and writeSendLog then write nothing.
	 */
	PrintWriter com_log_writer_ = null;
	PrintWriter send_log_writer_ = null;

	//------------------------------------------------------
	// Thread Controller
	//------------------------------------------------------
	private volatile boolean spatiowl_session_thread_exit_flag_ = false;
	/**
	 * データ送信スレッド
	 */
	private IntervalSendingThread worker_thread;

	//------------------------------------------------------
	// Interface Parameter
	//------------------------------------------------------
	/**
	 * 最後に場所情報がセットされた時刻
	 */
	private long last_lonlat_timestamp_ = 0;

	/**
	 * Bearing defaults to 0, which getLastBearing reports as "O" rather than a compass letter.
	 */
	public void setLonLat( long timestamp, double longitude, double latitude, float accuracy ) {
		setLonLat(timestamp, longitude, latitude, accuracy, 0.0f);
	}

	@Override
	public void setLonLat( long timestamp, double longitude, double latitude, float accuracy, float bearing ) {
		Log.d("LOCATION", "Call setLonLat");
		// Speed defaults to 0, so the upload's velocity field reads "0.0" for callers without
		// speed.
		setLonLat(timestamp, longitude, latitude, accuracy, bearing, 0.0f);
	}

	/**
	 * Stores the raw fix and marks it fresh at once, without waiting for the freshness loop.
	 * Clearing freshness_log_write_ re-arms the "can't get location" alert for the next stale
	 * period. The corrected position always ends up set: the map-matching result when matching is
	 * on and finds a point, otherwise a copy of the raw fix.
	 */
	@Override
	public void setLonLat( long timestamp, double longitude, double latitude, float accuracy, float bearing, float speed ) {
		Log.d("LOCATION", "Call setLonLat");
		// ◆ 座標
		last_lonlat_timestamp_ = timestamp;
		last_lon_ = longitude;
		last_lat_ = latitude;
		last_accuracy_ = accuracy;
		lonlat_freshness_ = true;
		last_bearing_ = bearing;
		freshness_log_write_ = false;
		last_speed_ = speed;

		// ◆ 補正座標
		if ( use_map_matching_ ) {
			LatLng correct_loc = parent_service_.getLocationCorrectionMatching().correctionMapMatching(longitude, latitude, matching_is_bleonly_);
			if ( correct_loc != null ) {
				correct_lat_ = correct_loc.latitude;
				correct_lon_ = correct_loc.longitude;
			}
			else {
				correct_lat_ = 	last_lat_;
				correct_lon_ = 	last_lon_;
			}
		}
		else {
			correct_lat_ = 	last_lat_;
			correct_lon_ = 	last_lon_;
		}
	}

	@Override
	public void setLonLat( long timestamp, double longitude, double latitude ) {
		// Accuracy 0; the chained overloads then fill bearing 0 and speed 0.
		setLonLat( timestamp, longitude, latitude, 0 );
	}


	/**
	 * All stay 0 until the first fix. The freshness loop uses last_lon_ != 0 to tell that no fix
	 * has arrived yet.
	 */
	private double last_lon_ = 0;
	private double last_lat_ = 0;
	private float last_accuracy_ = 0;
	private float last_bearing_ = 0;
	private float last_speed_ = 0;
	/**
	 * The upload and warning loops skip work while this is false. It is set true by setLonLat and
	 * by the freshness loop while the fix is under 20 s old.
	 */
	private boolean lonlat_freshness_ = false;
	/**
	 * Equal to the raw fix when map matching is off or finds no match.
	 */
	private double correct_lon_ = 0;
	private double correct_lat_ = 0;

	@Override
	public double getLon() { 
		return last_lon_;
	}

	@Override
	public double getLat() { 
		return last_lat_;
	}

	@Override
	public float getAccuracy() { 
		return last_accuracy_;
	}

	@Override
	public float getVelocity() { 
		return last_speed_;
	}

	@Override
	public float getBearing() { 
		return last_bearing_;
	}

	@Override
	public double getCorrectLon() { 	
		return correct_lon_;
	}

	@Override
	public double getCorrectLat() { 
		return correct_lat_;
	}

	@Override
	public boolean isFresh() {
		return lonlat_freshness_;
	}

	@Override
	public String getTerminalID() {
		return terminal_id_;
	}

	//------------------------------------------------------
	// Spacial Parameter
	//------------------------------------------------------
	/**
	 * エリアチェックを行うかどうか
	 */
	private boolean area_check_flag = false;
	/**
	 * Chooses corrected over raw coordinates both in uploads and in the warning query.
	 */
	private boolean use_map_matching_ = false;
	/**
	 * Passed unchanged to the location corrector on each fix.
	 */
	private boolean matching_is_bleonly_ = false;


	//------------------------------------------------------
	// Safety Navi Method
	//------------------------------------------------------
	/**
	 * コンストラクタ<br>
	 */
	public DataUploadAdapterSessionController (
			SafetyNaviBgLoggerService parent, 
			String move_mode,
			String spatiowl_server_name,
			String data_upload_adapter_url,
			String terminal_id,				
			PrintWriter com_log_writer,
			int data_upload_interval,
			int area_check_interval,
			PrintWriter send_log_writer,
			String[] metatag,
			boolean use_map_matching,
			boolean matching_is_bleonly)
	{
		parent_service_ = parent;
		move_mode_str_ = move_mode;
		server_name_ = spatiowl_server_name;
		data_upload_adapter_url_ = data_upload_adapter_url;
		terminal_id_ = terminal_id;
		com_log_writer_ = com_log_writer;
		send_log_writer_ = send_log_writer;
		data_upload_interval_ = data_upload_interval;
		area_check_interval_ = area_check_interval;
		metatag_ = metatag;
		this.use_map_matching_ = use_map_matching;
		this.matching_is_bleonly_ = matching_is_bleonly;
	
		// Decides once, at construction, whether the warning loop queries the server. Walking mode
		// turns it on only if some metatag starts with "__". For example, {"a","__x"} gives true
		// and {"a"} gives false. Car mode always turns it on, and any other mode turns it off. In
		// walking mode metatag must be non-null, or the for-each throws. setMoveModeStr does not
		// redo this choice.
		if (move_mode_str_.equalsIgnoreCase(parent.getString(R.string.move_mode_inner_title__walking))) {
			area_check_flag = false;
			for (String metatag_elm : metatag_) {
				if ( metatag_elm.startsWith("__") ) {
					area_check_flag = true;
				}
			}
		} else if (move_mode_str_.equalsIgnoreCase(parent.getString(R.string.move_mode_inner_title__car))) {
			area_check_flag = true;
		} else {
			area_check_flag = false;
		}

		// Map from "major-minor" text to the last sighting of that beacon; filled by setFixBLE and
		// read by checkFixBLE.
		fix_ble_hash_ = new HashMap<String, AndroidBleInfoHandler.BLEListItem>();

	}

	@Override
	public void start() {
		Log.d("SN_Datauploader", "DataUploadAdapterSessionController Start");

		// ▼　スレッド開始
		worker_thread = new IntervalSendingThread();
		new Thread(worker_thread).start();

		CheckTelematicsThread area_check_thread = new CheckTelematicsThread();
		new Thread(area_check_thread).start();

		CheckLocationFreshness freshness_check_thread = new CheckLocationFreshness();
		new Thread(freshness_check_thread).start();

	}

	//------------------------------------------------------
	// Stop Thread
	//------------------------------------------------------
	@Override
	public void stop() {
		// The loops test the flag only at the top of each iteration, so each one finishes its
		// current sleep and pass before ending. For example, 3 failures and 97 successes log
		// "3/100".
		spatiowl_session_thread_exit_flag_ = true;
		writeComLog("send error ratio (error/total) = " + send_fault_total_counter_ + "/" + (send_fault_total_counter_+send_counter_) );
	}

	/**
	 * 20000msより古い場所情報をfreshでないものとして扱うスレッド
	 */
	class CheckLocationFreshness implements Runnable {

		@Override
		public void run() {
			while(  ! spatiowl_session_thread_exit_flag_ ) {
				long now_time = System.currentTimeMillis();
				if ( now_time < last_lonlat_timestamp_+20000 ) {
					lonlat_freshness_ = true;		
					freshness_log_write_ = false;
				}
				else {					
					lonlat_freshness_ = false;
					if ( ! freshness_log_write_ ) {				
						if ( last_lon_ != 0 ) {
							Log.d("LOCATION", "Can't get location");
							Log.e("LOCATION", "Can't get Location");	
							writeComLog(parent_service_.getString(R.string.alert_msg_cant_get_location));
							parent_service_.sendToastMessage(parent_service_.getString(R.string.alert_msg_cant_get_location));
							parent_service_.notificationSystemWarn(parent_service_.getString(R.string.alert_msg_cant_get_location));
							freshness_log_write_ = true;
						}
					}
				}

				try {
					Thread.sleep(5000);
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * True after the stale-location alert has been shown; cleared by a new fix or a fresh check.
	 */
	private boolean freshness_log_write_ = false;

	/**
	 * 前回警告を出した時刻
	 */
	Date last_warn_time_ = null;
	/**
	 * Minimum gap between warnings in ms. It is checked against last_warn_time_, where null means
	 * no warning yet.
	 */
	private int last_warning_interval_ = 10000;


	/**
	 *ADAS を チェックしてアラートが出るか調べるクラス
	 */
	class CheckTelematicsThread implements Runnable {
		@Override
		public void run() {
			Log.d("CheckArea", "CheckTelematicsThread start");
			while( ! spatiowl_session_thread_exit_flag_ ) {
				try {
					Thread.sleep(area_check_interval_);
				}
				catch ( Exception e ) {
				}


				// No query while the fix is stale or area checking is off for this mode.
				if ( ! isFresh() || ! area_check_flag ) continue;

				// The query is built by plain concatenation, with the mode upper-cased into
				// categoryList. Mode "Car" and id "T1" give
				// "?method=getDeliveryInfo&id=T1&lat=..&lon=..&categoryList=[CAR]".
				String url_str = server_name_ + "?method=getDeliveryInfo&id=" + terminal_id_;
				if ( use_map_matching_ ) {
					url_str += "&lat=" + Double.toString(correct_lat_) + "&lon=" + Double.toString(correct_lon_) + "&categoryList=[" + move_mode_str_.toUpperCase() + "]";
				}
				else {
					url_str += "&lat=" + Double.toString(last_lat_) + "&lon=" + Double.toString(last_lon_) + "&categoryList=[" + move_mode_str_.toUpperCase() + "]";
				}

				URL url;
				try {
					url = new URL(url_str);
					HttpURLConnection http_url_connection = (HttpURLConnection)url.openConnection();
					// Any status other than 200 skips parsing; the connection is still
					// disconnected.
					int response_code = http_url_connection.getResponseCode();
		
					if ( response_code == HttpURLConnection.HTTP_OK ) {
						InputStreamReader input_stream_reader = new InputStreamReader(http_url_connection.getInputStream(), "UTF-8");
						BufferedReader buffered_reader = new BufferedReader( input_stream_reader );
			
						String line;
						// Each response line must be one complete JSON object. A count of 0 means
						// no messages for this position.
						while ((line = buffered_reader.readLine()) != null) { 
							JSONObject result = new JSONObject(line);
							JSONObject result_info = result.getJSONObject("resultInfo");
							int result_count = result_info.getInt("count");
							if (result_count != 0) {
								Date now_time = new Date();
								JSONObject result_data = result.getJSONObject("resultData");
								JSONArray message_list = result_data.getJSONArray("messageList");
								for ( int i=0; i < message_list.length(); i++ ) {
									// The 10 s gap is checked per message with one now_time per
									// line. Once a message sets last_warn_time_, later messages in
									// the same line are skipped, because their difference is 0.
									if ( last_warn_time_ == null || now_time.getTime()-last_warn_time_.getTime() > last_warning_interval_ ) {
										if (move_mode_str_.toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase())) {

											String bearing = null;
											String flag_ble_major_minor = null;
											String msg = "";
											String msg_speak = null;
											// The text between <div> and </div> must follow at
											// least one character. Its form is
											// "Msg,Bearing:SpeakMsg:MAJOR-MINOR".
											// "<p><div>WARNING,NE:Slow down:1-2</div>" gives msg
											// WARNING, bearing NE, speech "Slow down" and BLE key
											// "1-2". If the text does not match, msg stays "" and
											// falls to the final else branch.
											Pattern string_of_html_pat = Pattern.compile("(.+<div>)(.*)(</div>.*)");
											Matcher string_of_html_mat = string_of_html_pat.matcher(message_list.getJSONObject(i).getString("message"));
											if ( string_of_html_mat.matches() ) {
												// 文字列 Msg,Bearing:SpeakMsg:MAJOR-MINOR
												String str = string_of_html_mat.group(2);
												// Splitting on ':' means the spoken text cannot
												// contain a colon. Three or more parts carry a BLE
												// key, and two parts carry speech only.
												String[] datas = str.split(":");
												if ( datas.length > 2 ) {
													String[] message_majorminor = datas[2].split("-");
													try {
														flag_ble_major_minor = datas[2];
													}
													catch ( Exception e ) {
													}
													msg_speak = datas[1];
												}
												else if ( datas.length > 1 ) { 
													msg_speak = datas[1];
												}
												String[] message_bear = datas[0].split(","); 
												if ( message_bear.length > 1 ) { 
													msg = message_bear[0];
													bearing = message_bear[1];
												}
												else {
													msg = message_bear[0];
												}
											}

											Log.d("CheckArea", "### Bearing[" + bearing + "] BLE[" + flag_ble_major_minor + "] Msg[" + msg_speak + "]");

											String warn_msg = "BLE not received";
											String alert_id = message_list.getJSONObject(i).getString("id");
											boolean speak_flag = true;
											// With a BLE key, the beacon must have been seen
											// within the last 5 s, or this message is not spoken.
											if ( flag_ble_major_minor != null ) {
												if ( ! checkFixBLE(flag_ble_major_minor) ) {
													Log.d("CheckArea", "### FlagBLE is not detect (" + flag_ble_major_minor + ")");
													speak_flag = false;
													warn_msg = "Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") but ble not detected.";   
													writeComLog(warn_msg);
												}
												else {
													Log.d("CheckArea", "### FlagBLE(" + flag_ble_major_minor + ") is detect" );
												}
											}
											// The server bearing must contain the current compass
											// letter. With "NE" as the server bearing, a heading
											// of 90° gives "E" and agrees, while 200° gives "S"
											// and blocks speech.
											if ( bearing != null && ! bearing.contains(getLastBearing()) ) {
												speak_flag = false;
												warn_msg = "Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") but bearing not agree";
												writeComLog(warn_msg);
											}
											// WARNING and WINGLET act only when the category
											// equals the car mode title and both gates passed.
											// They notify, speak the server text or play the
											// warning sound if speech is unavailable or returns
											// false, update the view, restart the 10 s gap, log
											// and toast.
											if (msg.equalsIgnoreCase("WARNING")) {
												if ( parent_service_.getString(R.string.move_mode_inner_title__car).toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase()) && speak_flag ) {
													parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
													if ( parent_service_.useTextSpeach() ) {
														if ( msg_speak != null ) {
															if (! parent_service_.speechJapaneseText(msg_speak, false) ) {
																parent_service_.soundPlayWarning();
															}
														}
														else {
															parent_service_.soundPlayWarning();
														}
													}
													parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
													last_warn_time_ = now_time;
													writeComLog("Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
													parent_service_.sendToastMessage("Warning (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
												}
											}
											else if (msg.equalsIgnoreCase("WINGLET")) {
												if ( parent_service_.getString(R.string.move_mode_inner_title__car).toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase()) && speak_flag ) {
													parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
													if ( parent_service_.useTextSpeach() ) {
														if ( msg_speak != null ) {
															if (! parent_service_.speechJapaneseText(msg_speak, false) ) {
																parent_service_.soundPlayWarning();
															}
														}
														else {
															parent_service_.soundPlayWarning();
														}
													}
													parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
													last_warn_time_ = now_time;
													writeComLog("Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
													parent_service_.sendToastMessage("Warning (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
												}
											}
											else if (msg.equalsIgnoreCase("WARNING1")) {
												if ( parent_service_.getString(R.string.move_mode_inner_title__car).toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase()) && speak_flag ) {
													parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
													if ( parent_service_.useTextSpeach() ) {
														String act_speak_str = "制限速度３０キロメートルです";
														if (! parent_service_.speechJapaneseText(act_speak_str, false) ) {
															parent_service_.soundPlayWarning();
														}
													}
													parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
													last_warn_time_ = now_time;
													writeComLog("Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
													parent_service_.sendToastMessage("Warning (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
												}
											}
											else if (msg.equalsIgnoreCase("WARNING2")) {
												if ( parent_service_.getString(R.string.move_mode_inner_title__car).toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase()) && speak_flag ) {
													parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
													if ( parent_service_.useTextSpeach() ) {
														String act_speak_str = "この先の交差点に、歩行者がいます";
														if (! parent_service_.speechJapaneseText(act_speak_str, false) ) {
															parent_service_.soundPlayWarning();
														}
													}
													parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
													last_warn_time_ = now_time;
													writeComLog("Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
													parent_service_.sendToastMessage("Warning (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
												}
											}
											else if (msg.equalsIgnoreCase("WARNING3")) {
												if ( parent_service_.getString(R.string.move_mode_inner_title__car).toUpperCase().equals(message_list.getJSONObject(i).getString("category").toUpperCase()) && speak_flag ) {
													parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
													if ( parent_service_.useTextSpeach() ) {
														String act_speak_str = "この先の交差点、歩行者があらわれます";
														if (! parent_service_.speechJapaneseText(act_speak_str, false) ) {
															parent_service_.soundPlayWarning();
														}
													}
													parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
													last_warn_time_ = now_time;
													writeComLog("Receive into warning area (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
													parent_service_.sendToastMessage("Warning (" + alert_id + ":" + last_lat_ + ":" + last_lon_ + ") and notify");
												}
											} 
											else if (msg.equalsIgnoreCase("DRIVESAFELY") || msg.equalsIgnoreCase("ENJOY") ) {
											} 
											else {
												// Any other text is shown and spoken without
												// checking the car category or the BLE and bearing
												// gates, with true as the second argument to
												// speechJapaneseText.
												parent_service_.notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Receive warning");
												if ( parent_service_.useTextSpeach() ) {
													if (! parent_service_.speechJapaneseText(msg, true) ) {
														parent_service_.soundPlayWarning();
													}
												}
												parent_service_.sendWarningToView(alert_id, move_mode_str_, msg);
												last_warn_time_ = now_time;
											}
										} 
										else {		
											// A category that differs from the current mode still
											// sends a fixed alert to the view and restarts the 10
											// s gap.
											parent_service_.sendWarningToView("警告", "不明な", "危険です。");
											last_warn_time_ = now_time;
										}
									}
								}
							}
						}
						buffered_reader.close();
					}
					http_url_connection.disconnect();
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					writeComLog("MalformedURLException on CheckTelematicsThread");
				}
				catch (IOException e) {
					e.printStackTrace();
					writeComLog("IOException on CheckTelematicsThread");
				} 
				catch ( JSONException e ) {
					e.printStackTrace();
					writeComLog("JSONException on CheckTelematicsThread");
				}
			}
			Log.d("CheckArea", "CHeckTelematicsThread stop");
		}
	}

	/**
	 * Pairs a beacon major and minor value; checkEqual matches a BLE item whose two values are
	 * both equal.
	 */
	class MajorMinor {
		int major = 0;
		int minor = 0;
		MajorMinor(int _major, int _minor) {
			major = _major;
			minor = _minor;
		}
		int getMajor() {
			return major;
		}
		int getMinor() {
			return minor;
		}
		boolean checkEqual(AndroidBleInfoHandler.BLEListItem _ble) {
			if ( _ble.getMajorInt() == major && _ble.getMinorInt() == minor) {
				return true;
			}
			return false;
		}
	}


	/**
	 * 方位を取得します。<br>
	 */
	public String getLastBearing() {
		if ( last_bearing_ == 0 ) {
			return "O";
		}
		else if ( last_bearing_ <= 45 || last_bearing_ >= 315 ) {
			return "N";
		}
		else if ( last_bearing_ <= 135 ) {
			return "E";
		}
		else if ( last_bearing_ <= 225 ) {
			return "S";
		}
		else {
			return "W";
		}
	}


	/**
	 * ログファイルに時刻を挿入してログ書き出しを行います。<br>
	 */
	public void writeComLog( String line ) {
		final Date now = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		// A null com_log_writer_ (the service could not open the log) writes nothing. Each line is
		// flushed at once so it is kept even if the process stops.
		if (com_log_writer_ == null) {
			return;
		}
		com_log_writer_.println(fmt.format(now) +" " + line);
		com_log_writer_.flush();
	}


	/**
	 * The lines passed in start with ',', so each send log line reads "timestamp ,time,lat,lon".
	 */
	public void writeSendLog( String line ) {
		final Date now = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		if (send_log_writer_ == null) {
			return; // the service could not open this log
		}
		send_log_writer_.println(fmt.format(now) +" " + line);
		send_log_writer_.flush();
	}


	@Override
	public void setMoveModeStr( String move_mode_str ) {
		move_mode_str_ = move_mode_str;
	}


	@Override
	public int getConnectStatus() {
		return connect_status_;
	}

	@Override
	public long getSendCounter() {
		return send_counter_;	
	}


	/**
	 * 位置情報を一定間隔でサーバーに送るスレッド
	 */
	class IntervalSendingThread implements Runnable {

		@Override
		public void run() {
			String base_url = data_upload_adapter_url_;

			SendURLEncodedData send_data = new SendURLEncodedData(base_url);

			while( ! spatiowl_session_thread_exit_flag_ ) {
				if (lonlat_freshness_) {

					SimpleDateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
					Date now = new Date();

					send_data.addText("id", terminal_id_);
					send_data.addText("mode", move_mode_str_);
					
					send_data.addText("time", fmt.format(now));

					if ( use_map_matching_ ) {
						send_data.addText("lat", Double.toString(correct_lat_));
						send_data.addText("lon", Double.toString(correct_lon_));
						writeSendLog("," +fmt.format(now) + "," + Double.toString(correct_lat_) + "," + Double.toString(correct_lon_) );
					}
					else {
						send_data.addText("lat", Double.toString(last_lat_));
						send_data.addText("lon", Double.toString(last_lon_));
						writeSendLog("," +fmt.format(now) + "," + Double.toString(last_lat_) + "," + Double.toString(last_lon_) );
					}

					send_data.addText("accuracy", Float.toString(last_accuracy_));
					send_data.addText("velocity", Float.toString(last_speed_));
					// The bearing is truncated, not rounded: 123.9 is sent as "123".
					send_data.addText("bearing", Integer.toString((int)last_bearing_));
					Log.d("ROADSEG", "MoveMode:" + move_mode_str_ );
					// Compares against the literal "Car", ignoring case, unlike the warning loop,
					// which compares against the resource title. Road-segment matching uses the
					// raw fix even when map matching is on. Any error there is logged and the
					// upload still goes out, without leid and pratio.
					if ( move_mode_str_.equalsIgnoreCase("Car") ) {
						try {
							LocationCorrectionMatchingRoadSegment.MapMatchingReferencePointAndDistance mm_rp = parent_service_.getLocationCorrectionMatchingRoadSegment().correctionMapMatching(last_lon_, last_lat_);
							if ( mm_rp != null ) {
								send_data.addText("leid", mm_rp.segment_id_);
								send_data.addText("pratio", Double.toString(mm_rp.per_from_start_));
								Log.d("ROADSEG", "leid:" + mm_rp.segment_id_ + " ratio:" + mm_rp.per_from_start_);
							}
							else {			
								Log.d("ROADSEG", "Not Find Matching Element");
							}
						}
						catch ( Exception e ) {
							Log.d("ROADSEG", "DRM Matching Error:", e);
						}
					}
					// A status of 200 sets connect_status_ to 0 and clears the run of failures.
					// Any other value sets it to 1 and adds to both failure counters.
					int status = send_data.send();
					send_data.removeData();

					if ( status == HttpURLConnection.HTTP_OK ) {
						connect_status_ = 0; // connect
						send_counter_++;
						send_fault_counter_ = 0;
					}
					else {
						connect_status_ = 1; // connect retry
						send_fault_counter_++;
						send_fault_total_counter_++;
					}

				}
				Log.d("WT", "Send Server end");				

				try {
					Thread.sleep(data_upload_interval_);
				} catch ( Exception e ) {
				}
			}
		}
	}
	
	/**
	 * Stamps every item with the same time and stores it under "major-minor" decimal text, such as
	 * "100-7". A repeat sighting replaces the older entry, and the passed items themselves are
	 * modified. Both this and checkFixBLE are synchronized on this object, so the map is never
	 * read while being filled.
	 */
	@Override
	public synchronized void setFixBLE(ArrayList<AndroidBleInfoHandler.BLEListItem> ble_data) {
		Date now = new Date();
		for(int i = 0; i < ble_data.size(); i++) {
			ble_data.get(i).setUpdateTime(now);
			String key = Integer.toString(ble_data.get(i).getMajorInt()) + "-" + Integer.toString(ble_data.get(i).getMinorInt());
			fix_ble_hash_.put(key, ble_data.get(i));
		}
	}

	/**
	 * The key must match setFixBLE's format exactly. It is true only if that beacon's last stamp
	 * is under 5000 ms old, and entries are never removed from the map.
	 */
	private synchronized boolean checkFixBLE(String flag_ble_major_minor) {
		Date now = new Date();
		Iterator<String> key_iterator = fix_ble_hash_.keySet().iterator();
		while ( key_iterator.hasNext() ) {
			String key = key_iterator.next();
		}
		// 5000ms以内に検出されたBLEのみ有効とする
		if ( fix_ble_hash_.containsKey(flag_ble_major_minor) ) {
			AndroidBleInfoHandler.BLEListItem blelist_item = fix_ble_hash_.get(flag_ble_major_minor);
			if ( now.getTime() < blelist_item.getUpdateTime().getTime()+5000 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Touched only inside the two synchronized methods and the constructor.
	 */
	HashMap<String, AndroidBleInfoHandler.BLEListItem> fix_ble_hash_;
}
