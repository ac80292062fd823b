/*
 * Runs as a background Android service. A bound client drives it through a binder stub:
 * idlingLogger opens the text logs, restartLogger configures a session and starts the plain
 * location, fused location and BLE beacon handlers that feed a session controller chosen by API
 * version, and stopLogger ends the session. While a session runs, a notifier thread reads the
 * controller and the BLE handler at a set interval and pushes status to the callback listeners.
 * The exit flag, and the thread clearing its own reference at exit, decide whether a new session
 * may start. The service also speaks alerts through text-to-speech, plays an alarm sound and posts
 * system notifications.
 */
package com.caltavo.android.safetynavilite.loggerservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.caltavo.android.safetynavilite.R;
import com.caltavo.android.safetynavilite.SafetyNaviMainActivity;
import com.caltavo.android.safetynavilite.datacorrection.LocationCorrectionMatching;
import com.caltavo.android.safetynavilite.datacorrection.LocationCorrectionMatchingRoadSegment;
import com.caltavo.android.safetynavilite.datauploader.DataUploadAdapterSessionController;
import com.caltavo.android.safetynavilite.datauploader.ISessionController;
import com.caltavo.android.safetynavilite.datauploader.SpatiowlSessionController;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the location handlers' callback target and as the text-to-speech init listener, so both
 * report back into this one object.
 */
public class SafetyNaviBgLoggerService extends Service implements IAndroidLocationInfoHandler, TextToSpeech.OnInitListener {

	public static final int EVENT_NONE = 0;
	/**
	 * Message codes for the service handler; each one starts one of the two location handlers on
	 * that handler's thread.
	 */
	protected static final int START_LOCATION_INFO_HANDLER = 16;
	protected static final int START_FUSED_LOCATION_INFO_HANDLER = 32;

	// Location Info Handler
	AndroidLocationInfoHandler android_location_info_handler_ = null;
	AndroidFusedLocationInfoHandler android_fused_location_info_handler_ = null;

	/**
	 * When true, only the plain location handler forwards fixes to the controller; when false,
	 * only the fused handler does. restartLogger sets the flags so that exactly one of the two
	 * forwards.
	 */
	boolean gps_only_ = true;

	AndroidBleInfoHandler android_ble_info_handler_ = null;

	/**
	 * Created only in restartLogger and set back to null by the notifier thread's cleanup. The
	 * message handler reads it when it handles a start message, not when the message is posted.
	 */
	ISessionController session_controller_;

	ISafetyNaviBgLoggerServiceCallbackListener view_update_event_listener_ = null;
	ISafetyNaviBgLoggerServiceBLECallbackListener ble_update_event_listener_ = null;

	String terminal_id_ = null;
	String fix_ibeacon_target_uuid_[] = null;
	String move_ibeacon_target_uuid_[] = null;
	/**
	 * Default value; every call to restartLogger replaces it with the argument it is given.
	 */
	private String move_ibeacon_server_url_ = "http://203.0.113.10/webapi/putmtaginfo";
	String spatiowl_server_name_ = null;
	String spatiowl_server_v2_url_ = null;
	String data_upload_adapter_url_ = null;
	int data_upload_interval_ = 1000;
	int area_check_interval_ = 1000;
	/**
	 * Until this turns true, status updates carry -1 for the raw coordinates and 0 for the
	 * corrected ones. Nothing in this class sets it back to false.
	 */
	boolean gps_ready_flag_ = false;
	boolean use_map_matching_ = false;
	boolean matching_is_bleonly_ = false;
	private String metatag_[];

	/**
	 * "0" marks that no session has started yet. stopLogger checks for it so that no stop line is
	 * written before the first session.
	 */
	String trip_id_ = "0";

	PrintWriter com_log_writer_ = null;
	PrintWriter send_log_writer_ = null;

	private TextToSpeech text_to_speech_;
	private boolean is_ready_text_to_speech_ = false;
	private boolean use_text_to_speech_ = false;
	/**
	 * Set only by the utterance listener, and that listener is installed only for the second
	 * engine accepted in onInit.
	 */
	private boolean now_speeching_ = false;

	int alert_sound_id_;
	SoundPool soundpool_warning_;

	public int move_mode_;

	private LocationCorrectionMatching location_correction_matching_;
	private LocationCorrectionMatchingRoadSegment location_correction_matching_road_segment_;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("logger", "tripId:" + trip_id_);

		// Warmed up now but started only later, through a START_LOCATION_INFO_HANDLER message sent
		// from restartLogger.
		android_location_info_handler_ = new AndroidLocationInfoHandler(this, this);
		android_location_info_handler_.heatUpLocationhandler();

		android_fused_location_info_handler_ = new AndroidFusedLocationInfoHandler(this, this);

		// Starts as true so that isLoggingNow reports false until the first successful
		// restartLogger.
		view_update_notifier_thread_exit_flag_ = true;

		// Up to 10 streams at once, all on the alarm stream. SoundPool loads its samples
		// asynchronously, so a play call that comes before loading finishes may make no sound.
		soundpool_warning_ = new SoundPool(10, AudioManager.STREAM_ALARM, 0);
		alert_sound_id_ = soundpool_warning_.load(this, R.raw.se_alert, 1);

		// onInit arrives later and asynchronously. Until then is_ready_text_to_speech_ stays false
		// and speechJapaneseText returns false.
		text_to_speech_ = new TextToSpeech(getApplicationContext(), this);

		Resources res = getResources();

		location_correction_matching_ = new LocationCorrectionMatching();
		// Both matchers are created once and kept for the life of the service; the getters at the
		// end of the file hand them to other classes.
		location_correction_matching_road_segment_ = new LocationCorrectionMatchingRoadSegment(res.openRawResource(R.raw.all_toyota_mm));

		MoveModeProfileManager.getProfileManager().getDefaultMoveProfile(this.getApplicationContext());

		// A single BLE handler serves every session: restartLogger starts it, and stopLogger or
		// the notifier thread's cleanup stops it.
		android_ble_info_handler_ = new AndroidBleInfoHandler(this, res.openRawResource(R.raw.ble_list));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("logger", "onStartCommand Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("logger", "Call onDestroy");

		if (session_controller_ != null) {
			session_controller_.stop();
		}
		// The notifier thread leaves its loop and stops the BLE handler on its way out.
		view_update_notifier_thread_exit_flag_ = true;

		android_location_info_handler_.closeLocationManager();
		android_fused_location_info_handler_.closeLocationManager();

		if (com_log_writer_ != null) {
			com_log_writer_.close();
		}

		if (send_log_writer_ != null) {
			send_log_writer_.close();
		}

		if (text_to_speech_ != null) {
			text_to_speech_.shutdown();
		}
		soundpool_warning_.release();

	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// This engine is accepted without a language check and without a progress listener, so
			// now_speeching_ stays false for it and every call speaks, flushing the queue.
			if ("jp.kddilabs.n2tts".equals(text_to_speech_.getDefaultEngine()) == true) {
				this.is_ready_text_to_speech_ = true;
			} else if ("com.google.android.tts".equals(text_to_speech_.getDefaultEngine()) == true) {
				Locale locale = Locale.JAPANESE;

				// A result of zero or more covers the language, country and variant available
				// cases. Negative results, meaning missing data or not supported, leave speech
				// disabled.
				if (text_to_speech_.isLanguageAvailable(locale) >= 0) {
					Log.d("CheckArea", "TextToSpeech OK!");
					text_to_speech_.setLanguage(locale);
					this.is_ready_text_to_speech_ = true;

					// The utterance id set in speechJapaneseText is what makes these callbacks
					// fire, and they keep now_speeching_ in step with playback.
					text_to_speech_.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onDone(String utteranceId) {
							Log.d("CheckArea", "TextToSpeech Done");
							now_speeching_ = false;
						}

						@Override
						public void onError(String utteranceId) {
							Log.d("CheckArea", "TextToSpeech ERROR");
							now_speeching_ = false;
						}

						@Override
						public void onStart(String utteranceId) {
							Log.d("CheckArea", "TextToSpeech Start");
							now_speeching_ = true;
						}
					});
				}
			}
		}
	}

	/**
	 * Returns false only when the engine is not ready or restartLogger turned speech off. A
	 * message skipped because speech is already playing still returns true.
	 */
	public boolean speechJapaneseText(String msg, boolean is_alerm) {
		if (!(is_ready_text_to_speech_) || !(use_text_to_speech_)) return false; // speech not available

		// An utterance that is still playing is never cut off. Without this check, QUEUE_FLUSH
		// would drop the current speech in favour of the new message.
		if (!(now_speeching_)) {
			if (is_alerm) {
				HashMap<String, String> myHashAlarm = new HashMap<String, String>();
				// Alarm messages go to the alarm stream, the same stream the warning sound pool
				// uses, so they follow alarm volume rather than media volume.
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "areacheck");

				text_to_speech_.speak(msg,
						TextToSpeech.QUEUE_FLUSH,
						myHashAlarm);
			} else {
				HashMap<String, String> myHashNormal = new HashMap<String, String>();
				myHashNormal.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "areacheck");

				text_to_speech_.speak(msg,
						TextToSpeech.QUEUE_FLUSH,
						myHashNormal);
			}
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("logger", "Call onBind");
		// Every bind returns the same stub, so all clients share one session state.
		return (IBinder) safetynavi_bg_logger_service_if_impl_;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("logger", "Call onUnbind");
		// Unbinding stops the notifier thread's status pushes, but the BLE listener and
		// gps_ready_flag_ are kept. Returning true asks the system to call onRebind on later
		// binds.
		this.view_update_event_listener_ = null;
		return true;
	}

	public void sendWarningToView(String warning_message, String warning_audio, String tag)
	{
		try {
			if (view_update_event_listener_ != null) {
				// The coordinates logged here are always the last event seen by the fused handler,
				// whichever handler is currently forwarding.
				writeComLog("Receive into warning area (" + warning_message + ":" + android_fused_location_info_handler_.location_event_last_lat_ + ":" + android_fused_location_info_handler_.location_event_last_lon_ + ")(View to user)");
				view_update_event_listener_.onNewWarning(1, warning_message, warning_audio, tag);
			} else {
				writeComLog("Receive into warning area (" + warning_message + ":" + android_fused_location_info_handler_.location_event_last_lat_ + ":" + android_fused_location_info_handler_.location_event_last_lon_ + ")(not view to user)");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d("logger", "RemoteException on sendWarningToView");
		}
	}

	public void sendToastMessage(String message) {
		try {
			if (view_update_event_listener_ != null) {
				view_update_event_listener_.onNewToast(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only once idlingLogger has opened com_log_writer_. Each line carries a millisecond
	 * timestamp and is flushed at once, so it survives the process being killed.
	 */
	public void writeComLog(String log) {
		Date now = new Date();
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe, and
		// the notifier thread, binder calls and controllers may all log at the same time.
		SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		if (com_log_writer_ == null) {
			return;
		}
		com_log_writer_.println(simple_date_format.format(now) + " " + log);
		com_log_writer_.flush();
	}

	public void notificationSystemWarn(String message) {
		// Id 2 is kept for warnings and id 1 for the logging status, so each new warning replaces
		// the last one rather than adding another.
		notificationSystem(2, R.drawable.ic_drawer_warn, "SafetyNavi warning", message);
	}

	public void notificationSystem(int id, int notifi_icon, String title, String msg) {
		NotificationManager notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification id passed to notify decides replacement: stopLogger reuses ids 1 and 2
		// to overwrite both earlier notifications.
		Notification notification = new Notification(notifi_icon, msg, System.currentTimeMillis());

		Context context = getApplicationContext();
		CharSequence content_title = title; // message title
		CharSequence text = msg;

		Intent notification_intent = new Intent(context, SafetyNaviMainActivity.class);
		// A tap brings back the main screen already open rather than a second one.
		notification_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent content_intent = PendingIntent.getActivity(context, 0, notification_intent, 0);

		notification.setLatestEventInfo(context, content_title, text, content_intent);
		notification_manager.notify(id, notification);
	}

	public void soundPlayWarning() {
		// A loop value of 2 means the sample plays three times in all, at full volume on both
		// channels.
		soundpool_warning_.play(alert_sound_id_, 1.0f, 1.0f, 0, 2, 0.0f);
	}

	/**
	 * True means no session loop should run. It is set true in onCreate, idlingLogger, stopLogger
	 * and onDestroy, and false only in restartLogger just before the thread starts.
	 */
	boolean view_update_notifier_thread_exit_flag_;
	ViewUpdateEventNotifierThread view_update_notifier_thread_;
	public int event_type_to_notify_ = EVENT_NONE;
	/**
	 * The sleep between passes. It also limits how soon a restart can follow a stop, because the
	 * old thread notices the flag only after it wakes.
	 */
	public long view_update_notification_interval_ms_ = 1000;

	class ViewUpdateEventNotifierThread implements Runnable {
		/**
		 * Maps the BLE scan counter onto four glyphs, so the indicator moves one step per scan.
		 * For example, counter 13 gives 13 % 8 = 5, the same glyph as 1. A negative counter
		 * matches no case and gives "".
		 */
		String counterChar(long counter) {
			String r = "";

			switch ((int) (counter % 8)) {
				case 0:
				case 4:
					r = "｜";
					break;
				case 1:
				case 5:
					r = "／";
					break;
				case 2:
				case 6:
					r = "ー";
					break;
				case 3:
				case 7:
					r = "＼";
					break;
			}
			return r;
		}
		@Override
		public void run() {

			int dot_counter = 0;

			while (true) {
				// The flag is checked before the sleep, so after it is set the thread may still
				// sleep once and run one more full pass. An interrupt during sleep clears the
				// interrupted status when InterruptedException is thrown, so the loop carries on
				// unless the flag is set.
				if (Thread.currentThread().isInterrupted() || view_update_notifier_thread_exit_flag_) break;

				try {
					Thread.sleep(view_update_notification_interval_ms_);
				} catch (InterruptedException e) {
					Log.d("SN_SRV", "SLEEP NG?");
				}

				try {
					StringBuffer message1 = new StringBuffer();
					StringBuffer message2 = new StringBuffer();

					MoveModeProfile now_move_mode = null;

					// The profile is looked up again on every pass, so a setMoveMode call shows up
					// in the status within one interval.
					now_move_mode = MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_);

					message1.append("　");

					// The first status line gets the map-match groups only in walking mode with
					// map matching on; otherwise it holds just the leading full-width space.
					if (now_move_mode.title_.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__walking))) {
						if (use_map_matching_) {
							message1.append(location_correction_matching_.getMatcheGroupsStr());
						}
					}

					message2.append("　");

					String fix_ble_list = "";
					String move_ble_list = "";

					// With beacons disabled in the profile, the BLE indicator is left out and both
					// beacon lists are sent as empty strings.
					if (now_move_mode.enable_ble_beacon_) {
						message2.append("BLE:");
						message2.append(counterChar(android_ble_info_handler_.scan_counter_));
						message2.append(" ");

						fix_ble_list = android_ble_info_handler_.last_fix_ble_list_;
						move_ble_list = android_ble_info_handler_.last_moved_ble_list_;
					}

					dot_counter++;
					if (dot_counter > 2) dot_counter = 0;

					// Status is built only while a view listener is bound. A RemoteException from
					// it is caught below for that pass alone, and the loop continues.
					if (view_update_event_listener_ != null) {
						double longt = 0;
						double lat = 0;
						float accuracy = 0;
						float bearing = 0;
						float speed = 0;
						double corrected_lat = 0;
						double corrected_longt = 0;

						lat = session_controller_.getLat();
						longt = session_controller_.getLon();
						accuracy = session_controller_.getAccuracy();
						bearing = session_controller_.getBearing();
						speed = session_controller_.getVelocity();
						corrected_lat = session_controller_.getCorrectLat();
						corrected_longt = session_controller_.getCorrectLon();

						String bearing_str;
						Log.d("logger", "Bearing [" + bearing + "]");
						String[] cardinal_direction;
						cardinal_direction = getResources().getStringArray(R.array.portable_direction_name);
						// Only an exact 0 picks index 0. The rest are 90-degree sectors: 30 or 350
						// gives index 1, 100 gives 2, 200 gives 3 and 300 gives 4.
						if (bearing == 0) {
							bearing_str = cardinal_direction[0];
						} else if ((bearing <= 45) || (bearing >= 315)) {
							bearing_str = cardinal_direction[1];
						} else if (bearing <= 135) {
							bearing_str = cardinal_direction[2];
						} else if (bearing <= 225) {
							bearing_str = cardinal_direction[3];
						} else {
							bearing_str = cardinal_direction[4];
						}

						int net_connect = -1;
						long send_counter = 0;
						boolean gps_flag = true;
						if (session_controller_ != null) {
							net_connect = session_controller_.getConnectStatus();
							send_counter = session_controller_.getSendCounter();
							gps_flag = session_controller_.isFresh();
						}

						// Before the first GPS-ready event, the raw coordinates are sent as -1 and
						// the corrected ones as 0, while the other fields are sent as usual.
						if (gps_ready_flag_) {
							view_update_event_listener_.onNewStatus(terminal_id_, longt, lat, corrected_longt, corrected_lat, gps_flag, net_connect, send_counter, message1.toString(), message2.toString(), Float.toString(accuracy), bearing_str, Float.toString(speed), fix_ble_list, move_ble_list, trip_id_);
						} else {
							view_update_event_listener_.onNewStatus(terminal_id_, -1, -1, 0, 0, gps_flag, net_connect, send_counter, message1.toString(), message2.toString(), Float.toString(accuracy), bearing_str, Float.toString(speed), fix_ble_list, move_ble_list, trip_id_);
						}
					}

					// Any exception from the BLE listener is swallowed, so a failing BLE client
					// cannot end the status loop.
					if (ble_update_event_listener_ != null) {
						try {
							ble_update_event_listener_.onNewStatus(android_ble_info_handler_.last_fix_ble_detail_list, android_ble_info_handler_.last_moved_ble_detail_list);
						} catch (Exception e) {
						}
					}
				} catch (RemoteException e) {
					Log.d("logger", "RemoteException on ViewUpdateEventNotifierThread run()");
				}

			}

			// Cleanup when the loop ends, skipped once a new session has replaced this thread.
			// Clearing the thread reference, last, is what lets the next restartLogger start a new
			// session.
			if (view_update_notifier_thread_ == this) {
				android_ble_info_handler_.stop();

				session_controller_ = null;
				view_update_notifier_thread_ = null;
			}
		}
	}

	/**
	 * The Handler is created with the service instance, on the thread that builds the service, so
	 * both location handlers are started on that thread's looper rather than on the binder thread
	 * that called restartLogger.
	 */
	Handler bglogger_service_thread_msg_handler_ = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START_LOCATION_INFO_HANDLER:
					// data_upload_interval_ is read when the message is handled, after
					// restartLogger has already set it from the profile.
					android_location_info_handler_.start((String) msg.obj, session_controller_, data_upload_interval_);
					break;
				case START_FUSED_LOCATION_INFO_HANDLER:
					android_fused_location_info_handler_.start((String) msg.obj, session_controller_, data_upload_interval_);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The binder interface returned by onBind. Calls from other processes arrive on binder
	 * threads, which is where restartLogger's two-second sleep takes place.
	 */
	ISafetyNaviBgLoggerService safetynavi_bg_logger_service_if_impl_ = new ISafetyNaviBgLoggerService.Stub() {

		String location_log_file_name_;
		String fused_location_log_file_name_;
		String android_ble_log_file_name_;
		String com_log_file_name_;

		@Override
		public int idlingLogger(String location_log_fname, String fused_location_log_fname, String blelog_fname, String comlog_fname) throws RemoteException {
			Log.d("logger", "call idlingLogger");
			location_log_file_name_ = location_log_fname;
			fused_location_log_file_name_ = fused_location_log_fname;
			android_ble_log_file_name_ = blelog_fname;
			com_log_file_name_ = comlog_fname;

			// Dropping the reference lets a following restartLogger start at once. An old thread
			// still running then fails its cleanup check, exits on the flag, and leaves the BLE
			// handler and controller alone.
			view_update_notifier_thread_ = null;
			view_update_notifier_thread_exit_flag_ = true;

			// The writers of an earlier call are closed before new ones replace them.
			if (com_log_writer_ != null) {
				com_log_writer_.close();
			}
			if (send_log_writer_ != null) {
				send_log_writer_.close();
			}

			int return_code = 0;
			try {
				// Opened in append mode, so each idling call and session adds to the same file.
				com_log_writer_ = new PrintWriter(new BufferedWriter(new FileWriter(comlog_fname, true)));

			} catch (IOException e) {
				Log.d("logger", "Cant Open ComLog file");
				e.printStackTrace();
				// Negated resource id, as restartLogger reports its errors.
				return_code = -R.string.bg_logger_service_error_message_cant_open_com_log;
			}

			try {
				// The send log's name is derived from the com log's name, for example "com.txt"
				// becomes "com_send.txt". A failure here does not change the return code.
				send_log_writer_ = new PrintWriter(new BufferedWriter(new FileWriter(comlog_fname.replace(".txt", "_send.txt"), true)));
			} catch (IOException e) {
				Log.d("logger", "Cant Open SendLog file");
				e.printStackTrace();
			}

			return return_code;
		}

		@Override
		public int restartLogger(String[] metatag, String terminal_id, String[] fix_ibeacon_uuid, String[] move_ibeacon_uuid, int ibeacon_scan_interval, String spatiowl_server_name, String spatiowl_server_v2_url, String move_ibeacon_server_url, boolean gps_only, boolean use_map_match, boolean matching_is_bleonly, boolean use_text_to_speach, int api_version) throws RemoteException {
			Log.d("logger", "Call restartLogger use_map_match:" + use_map_match + " api_ver:" + api_version);

			// All settings are stored before the stop and the thread check, so even a refused
			// restart leaves them in the fields.
			matching_is_bleonly_ = matching_is_bleonly;

			metatag_ = metatag;

			terminal_id_ = terminal_id;
			spatiowl_server_name_ = spatiowl_server_name;
			spatiowl_server_v2_url_ = spatiowl_server_v2_url;
			data_upload_adapter_url_ = spatiowl_server_v2_url;
			fix_ibeacon_target_uuid_ = fix_ibeacon_uuid;
			move_ibeacon_target_uuid_ = move_ibeacon_uuid;
			move_ibeacon_server_url_ = move_ibeacon_server_url;
			use_map_matching_ = use_map_match;
			use_text_to_speech_ = use_text_to_speach;

			// Also posts the stop notifications and, if a session ran before, logs the old trip
			// id, because the new one is assigned only further down.
			stopLogger();

			try {
				// Gives the old notifier thread time to see the flag and clear its reference. At
				// the default 1000 ms interval it usually has; if setEventTypeToNotify raised the
				// interval to, say, 5000 ms, the check below probably finds the thread still set
				// and the call returns an error.
				Thread.sleep(2 * 1000);
			} catch (Exception e) {

			}

			// setup mode profile
			MoveModeProfile[] move_mode_profiles = MoveModeProfileManager.getProfileManager().getDefaultMoveProfile(SafetyNaviBgLoggerService.this.getApplicationContext());

			notificationSystem(1, R.drawable.ic_drawer, "SafetyNavi", "Start logging " + MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).title_ + " mode");

			// gps only
			gps_only_ = gps_only;

			// Both location handlers are started below either way; this choice only decides which
			// one forwards to the controller.
			if (gps_only) {
				android_location_info_handler_.setEnableNotifyController(true);
				android_fused_location_info_handler_.setEnableNotifyController(false);
			} else {
				android_location_info_handler_.setEnableNotifyController(false);
				android_fused_location_info_handler_.setEnableNotifyController(true);
			}

			Date now = new Date();
			SimpleDateFormat simple_date_format = new SimpleDateFormat("yyyyMMddHHmmss");

			for (MoveModeProfile profile : move_mode_profiles) {
				if (view_update_event_listener_ != null) {
					profile.setParamArray(view_update_event_listener_.getMoveModeParams(profile.title_));
				}
			}

			// A new 14-digit local timestamp. It is assigned before the thread check, so a refused
			// restart still changes getTripId's result.
			trip_id_ = simple_date_format.format(now);

			writeComLog("start log " + MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).title_ + " mode tripId=" + trip_id_);

			// The intervals are taken from the current profile only here. A later setMoveMode does
			// not change them until the next restart.
			data_upload_interval_ = MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).upload_interval_;
			area_check_interval_ = MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).area_check_interval_;

			// The fused handler is warmed up with the new interval before its start message is
			// posted.
			android_fused_location_info_handler_.heatUpLocationhandler(data_upload_interval_);


			MoveModeProfile now_move_mode = MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_);

			int return_code = 0;

			// A non-null reference means the previous thread has not yet run its cleanup. The call
			// then returns a negated resource id, and the old session stays stopped.
			if (view_update_notifier_thread_ != null) {

				writeComLog("not end pre-logging");
				return_code = -R.string.bg_logger_service_error_message_cant_start_new_session;
			} else {
// Open SPATIOWL Connectiion
				// The session controller is made only here, once the previous notifier thread has
				// cleared its reference, so a refused restart leaves no controller running.
				Log.d("logger", "by Yamada restartLogger");
				// Versions 1 and 2 share the same controller class, which is given api_version.
				// Version 3 uses the adapter controller. Any other value creates no controller.
				switch (api_version) {
					case 1:
					case 2:
						Log.d("logger", "[[[ Connect Spatiowl ]]]");
						session_controller_ = new SpatiowlSessionController(SafetyNaviBgLoggerService.this, MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).id_title_, spatiowl_server_name_, spatiowl_server_v2_url_, terminal_id_, trip_id_, com_log_writer_, data_upload_interval_, area_check_interval_, 2, api_version, send_log_writer_);
						session_controller_.start();
						break;
					case 3:
						Log.d("logger", "[[[ Connect DataUploadAdapter ]]] (" + data_upload_interval_ + ")");

						session_controller_ = new DataUploadAdapterSessionController(SafetyNaviBgLoggerService.this, MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).id_title_, spatiowl_server_name_, data_upload_adapter_url_, terminal_id, com_log_writer_, data_upload_interval_, area_check_interval_, send_log_writer_, metatag_, use_map_matching_, matching_is_bleonly_);
						session_controller_.start();
						break;
				}

				// Posted rather than called directly, so each handler starts on the service
				// handler's thread with the controller just assigned.
				bglogger_service_thread_msg_handler_.sendMessage(bglogger_service_thread_msg_handler_.obtainMessage(START_LOCATION_INFO_HANDLER, location_log_file_name_));
				bglogger_service_thread_msg_handler_.sendMessage(bglogger_service_thread_msg_handler_.obtainMessage(START_FUSED_LOCATION_INFO_HANDLER, fused_location_log_file_name_));

				// Whether the BLE handler starts is decided by the profile as it stands at restart
				// time.
				if (now_move_mode.enable_ble_beacon_) {
					android_ble_info_handler_.start(android_ble_log_file_name_, session_controller_, fix_ibeacon_target_uuid_, move_ibeacon_target_uuid_, ibeacon_scan_interval, data_upload_interval_, move_ibeacon_server_url_);
				}

				// Cleared before the thread starts, so its first check does not exit at once;
				// isLoggingNow turns true from here on.
				view_update_notifier_thread_exit_flag_ = false;
				view_update_notifier_thread_ = new ViewUpdateEventNotifierThread();

				// The stored reference is the Runnable, not the Thread, and it is what the cleanup
				// compares against.
				new Thread(view_update_notifier_thread_).start();

				return_code = 0;

			}

			return return_code;
		}

		@Override
		public int stopLogger() throws RemoteException {

			notificationSystem(1, 0, "SafetyNavi", "Stop logging");
			notificationSystem(2, 0, "SafetyNavi", "Stop logging");

			// The stop line is written only after a session has set a trip id other than the
			// initial "0".
			if (!(trip_id_.equals("0"))) {
				writeComLog("stop log tripId=" + trip_id_);
			}
			// The notifier thread is not waited for here; it leaves its loop after its current
			// sleep and pass.
			view_update_notifier_thread_exit_flag_ = true;

			if (session_controller_ != null) {
				session_controller_.stop();
			}
			if (android_ble_info_handler_ != null) {
				android_ble_info_handler_.stop();
			}

			return 0;
		}

		@Override
		public String getTripId() throws RemoteException {
			return trip_id_;
		}

		@Override
		public boolean isConnectedToCarTomo() throws RemoteException {
			return false;
		}

		@Override
		public String getComLogName() {
			return com_log_file_name_;
		}

		@Override
		public int setEventListener(ISafetyNaviBgLoggerServiceCallbackListener listener) throws RemoteException {
			Log.d("logger", "call setEventListener");
			view_update_event_listener_ = listener;
			return 0;
		}

		@Override
		public void setEventTypeToNotify(int type, long update_interval_ms, String param1, String param2) throws RemoteException {
			// The new interval takes effect at the thread's next sleep; the type is only stored.
			event_type_to_notify_ = type;
			view_update_notification_interval_ms_ = update_interval_ms;
		}

		@Override
		public int setMoveMode(int move_mode) throws RemoteException {
			move_mode_ = move_mode;
			Log.d("SN-SRV", "Set Mode[" + move_mode + "]");

			// The controller is told the new mode's title; upload and area-check intervals stay as
			// they were until the next restartLogger.
			if (session_controller_ != null) {
				session_controller_.setMoveModeStr(MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).title_);
			}

			if (android_ble_info_handler_ != null) {
				try {
					if (MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_) == null) {
						Log.d("SN", "###### is NULL");
					} else {
						Log.d("SN", "###### not NULL");

					}
					// Car mode is decided by comparing the profile title with the car string
					// resource. Any exception along the way falls back to non-car mode.
					if (MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode) != null && MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode).title_ != null) {
						if (MoveModeProfileManager.getProfileManager().getMoveModeProfile(move_mode_).title_.equalsIgnoreCase(getString(R.string.navi_drawer_item__mode_changer__car))) {
							android_ble_info_handler_.is_car_mode_ = true;
							Log.d("SN", "##### is Car Mode");
						} else {
							android_ble_info_handler_.is_car_mode_ = false;
							Log.d("SN", "##### not Car Mode");
						}
					}
				} catch (Exception e) {

					Log.d("SN", "###### Exception");
					android_ble_info_handler_.is_car_mode_ = false;
				}
			}

			return 0;
		}

		@Override
		public int getMoveMode() throws RemoteException {
			return move_mode_;
		}

		@Override
		public boolean isLoggingNow() {
			// True from a successful restartLogger until stopLogger, idlingLogger or onDestroy
			// sets the flag. It does not wait for the thread to actually exit.
			if (!view_update_notifier_thread_exit_flag_) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int setBLEEventListener(ISafetyNaviBgLoggerServiceBLECallbackListener listener) throws RemoteException {
			// Unlike the view listener, this one is not cleared in onUnbind.
			ble_update_event_listener_ = listener;
			return 0;
		}

	};


	/**
	 * Session controllers are built with this service as an argument, which gives them a way to
	 * reach these shared matchers.
	 */
	public LocationCorrectionMatching getLocationCorrectionMatching() {
		return location_correction_matching_;
	}

	public LocationCorrectionMatchingRoadSegment getLocationCorrectionMatchingRoadSegment() {
		return location_correction_matching_road_segment_;
	}

	/**
	 * Reports the flag from the last restartLogger call, not whether the engine is ready.
	 */
	public boolean useTextSpeach() {
		return use_text_to_speech_;
	}

	@Override
	public void onEventGPSReady() {
		if (view_update_event_listener_ != null) {
			// The flag is set only if a view listener is bound when the event arrives; an event
			// with no listener leaves it false.
			gps_ready_flag_ = true;
		}
	}


}
