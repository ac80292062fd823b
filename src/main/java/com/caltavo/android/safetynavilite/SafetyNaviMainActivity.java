/*
 * Runs the main screen of a location-logging app: a map, a status overlay and a navigation drawer,
 * driving a background logger service through a bound AIDL interface. onCreate loads preferences,
 * builds the views, starts the service and launches two watcher threads, and every onResume binds
 * the service again. When the binding arrives, the connection callback either opens a fresh idle
 * logging session or adopts the mode and log name of a session that is already running. Worker
 * threads, AsyncTasks and service callbacks never touch views; they post what-codes to the
 * handler, which runs dialogs, redraws and map-marker refreshes on the main thread. Metadata tags
 * are kept in one shared list that is downloaded on resume and uploaded whenever it changes.
 */
package com.caltavo.android.safetynavilite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caltavo.android.safetynavilite.datauploader.SendAndRecvURLEncodedData;
import com.caltavo.android.safetynavilite.datauploader.SendURLEncodedData;
import com.caltavo.android.safetynavilite.datauploader.SendURLEncodedJsonData;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerServiceCallbackListener;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfile;
import com.caltavo.android.safetynavilite.modeprofile.MoveModeProfileManager;
import com.caltavo.android.safetynavilite.preference.AdminPreferenceActivity;
import com.caltavo.android.safetynavilite.preference.MetaTagPreferenceActivity;
import com.caltavo.android.safetynavilite.preference.PreferenceActivity;
import com.caltavo.android.safetynavilite.preference.PreferenceServerVerify;
import com.caltavo.android.safetynavilite.preference.UserAcceptanceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNaviMainActivity extends FragmentActivity
		implements TextToSpeech.OnInitListener, View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each must
	 * stay distinct, including GOOGLE_PLAY_UPDATE_REQUEST_.
	 */
	private static final int    SETTINGS_INTENT_REQUEST_CODE_         = 10;
	private static final int    COM_LOG_VIEW_INTENT_REQUEST_CODE_     = 5;
	private static final int    ADMIN_SETTINGS_INTENT_REQUEST_CODE_   = 20;
	private static final int 	USER_ACCEPTANCE_INTENT_REQUEST_CODE_  = 30;
	private static final int    METATAG_PREFERENCE_INTENT_REQUEST_CODE_ = 40;
	private static final int    HELP_INTENT_REQUEST_CODE_             = 50;
	private static final int    BLE_STATUS_VIEW_INTENT_REQUEST_CODE_  = 60;

	// Options Menu 関連 ID 番号
	private static final int   MENU_ID_HELP_SAFETYNAVI               = 1;
	private static final int   MENU_ID_QUIT_SAFETYNAVI               = 2;
	private static final int   MENU_ID_FLIP_SAFETYNAVI               = 3;	

	// Google Services Update 要求 ID 番号
	private static final int   GOOGLE_PLAY_UPDATE_REQUEST_ = 9000;

	// interval of StatusView update
	public int param_view_update_period_msec_ = DEFAULT_VIEW_UPDATE_PERIOD_MSEC_;
	/**
	 * What-codes for safetynavi_activity_thread_msg_handler_. Threads and binder callbacks send
	 * these instead of touching views, and handleMessage performs the matching UI work; the values
	 * only need to be distinct.
	 */
	protected static final int SHOW_PROGRESS_DLG = 1;
	protected static final int DISMISS_PROGRESS_DLG = 2;
	protected static final int SHOW_ALERT_DLG_WITH_OK_BUTTON = 3;
	protected static final int INVALIDATE_STATUS_VIEW = 32;
	protected static final int INVALIDATE_NOTIFICATION_MESSAGE_VIEW = 64;
	protected static final int INVALIDATE_TOAST_MESSAGE = 80;
	protected static final int INVALIDATE_GOOGLE_MAP = 112;
    protected static final int SHOW_FORCE_QUIT_DIALOG = 96;
	/**
	 * Sent at most once, by InitialAutoStartThread, to restart the mode title stored under
	 * last_select_mode.
	 */
	protected static final int FORCE_START_LAST_MODE = 128;
	/**
	 * Period in milliseconds handed to the service by setEventTypeToNotifyToBgLoggerService
	 * through param_view_update_period_msec_.
	 */
	public static final int DEFAULT_VIEW_UPDATE_PERIOD_MSEC_ = 1000;
	
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onDestroy; drawer
	 * mode changes, the status-view button and InitialAutoStartThread check it before talking to
	 * the service.
	 */
	private boolean is_bound_safetynavi_bg_logger_srv_;
	/**
	 * Set by the open*Activity helpers as a child screen is launched; onResume reads it to skip
	 * server verification and metadata download when coming back from a settings-type screen, then
	 * clears it.
	 */
	private boolean is_return_from_setting_or_comlog_;
	/**
	 * Proxy to the logger service; null until onServiceConnected and again after
	 * onServiceDisconnected, so the callers that may run before binding wrap their calls in catch
	 * blocks.
	 */
	private ISafetyNaviBgLoggerService safetynavi_bg_logger_srv_;
	/**
	 * Singleton shared with StatusView; it holds the move-mode profiles and the selected index
	 * that the status text, the drawer and the service callbacks all read.
	 */
	private MoveModeProfileManager move_mode_profile_mgr_;

	/**
	 * The announcement page sits in the other child of view_flipper_; its close button and the
	 * event-info spinner entry both call showNext to swap between it and the map.
	 */
	private WebView safetynavi_announce_view_ = null;
	private Button  safetynavi_announce_close_button_ = null;
	private ViewFlipper view_flipper_ = null;

	/**
	 * Fetched once in setupView; invalidateGoogleMap dereferences it on every status redraw.
	 */
	private GoogleMap    google_map_;
	StatusView           status_view_layer_;
	NotificationMessageView notification_message_view_;
	/**
	 * Per-session directory chosen by LoggerIdlingThread; AsyncLogUpload zips everything inside
	 * it.
	 */
	File                 log_dir_;
	/**
	 * Session timestamp built as year-month-day-hour-minute-second with no zero padding; it names
	 * the session directory, the log files and the upload zip.
	 */
	String               new_log_file_name_timestamp_;
	String               trip_id_;
	/**
	 * Holds the most recently shown progress dialog; DISMISS_PROGRESS_DLG and stopLogger dismiss
	 * it but leave the reference in place.
	 */
	ProgressDialog       progress_dlg_ = null;
	/**
	 * Built by the drawer click handler for walking mode; walking_type_button_listener hides it
	 * and clears the reference so the next walking selection builds a new one.
	 */
	AlertDialog          walking_type_select_dlg_ = null;
	/**
	 * Remembered because the walking dialog is asynchronous: its button listener starts this
	 * item's mode after the drawer handler has already returned.
	 */
	NaviDrawerItem       clicked_item = null;
	
    /**
     * Marker icons, loaded in onResume; invalidateGoogleMap chooses among them by each object's
     * mode, bearing, sensor and tags.
     */
    BitmapDescriptor walking_icon;
    BitmapDescriptor car_stop_icon;
    BitmapDescriptor car_north_icon;
    BitmapDescriptor car_south_icon;
    BitmapDescriptor car_east_icon;
    BitmapDescriptor car_west_icon;
    BitmapDescriptor bus_stop_icon;
    BitmapDescriptor bus_north_icon;
    BitmapDescriptor bus_south_icon;
    BitmapDescriptor bus_east_icon;
    BitmapDescriptor bus_west_icon;
    BitmapDescriptor train_icon;
    BitmapDescriptor bicycle_icon;
    BitmapDescriptor walkingbus_icon;
    BitmapDescriptor walkingbus_bright_icon;
    BitmapDescriptor human_in_bus_icon;
    BitmapDescriptor human_in_train_icon;
    BitmapDescriptor guardian_icon;
	
	private DrawerLayout       navi_drawer_layout_;
	private ActionBarDrawerToggle navi_drawer_toggle_;

	/**
	 * Only written when the service is already logging on bind, from the service's own mode index.
	 */
	int                  selected_move_mode_index_;
    
	/**
	 * A new random UUID on every onCreate, not the platform ANDROID_ID; it replaces an empty saved
	 * terminal id and is sent as both ids in the user-acceptance upload.
	 */
	private String       android_id_;
	private String       ver_number_;
	/**
	 * Read from pref_user_id_edit, falling back to the secure ANDROID_ID setting; sent with
	 * metadata, status and point requests.
	 */
	String    terminal_id_;
	String selected_location_method_ = null;
	/**
	 * Passed to the service as a flag that is true only when this equals "BLE".
	 */
	String selected_matching_method_ = "GPS+BLE";    // default: GPS と BLE を利用
	/**
	 * Four UUID slots each, filled from the edit1 to edit4 preference keys with "" for unset
	 * slots, and handed to the service as whole arrays.
	 */
	String[]    fix_ibeacon_target_uuid_ = new String[4];
	String[]    move_ibeacon_target_uuid_ = new String[4];
	/**
	 * Scan interval in milliseconds, parsed from a string list preference.
	 */
	int         ibeacon_scan_interval_ = 1000;
	private String  moved_ibeacon_upload_url_ = "http://203.0.113.57/webapi/putmtaginfo";
	String             spatiowl_server_name_ = null;
	String 		       spatiowl_v2_url_ = "http://203.0.113.57/webapi/putpoint";
	String    selected_spatiowl_data_upload_api_version_ = null;
	/**
	 * Parsed from selected_spatiowl_data_upload_api_version_; if parsing fails the previous value,
	 * initially 1, is kept.
	 */
	int    selected_spatiowl_data_upload_api_version_num_ = 1;
	int        spatiowl_area_check_interval_ = 1000;
	/**
	 * Path of the communication log for the current session, set by LoggerIdlingThread or adopted
	 * from a running service, and passed to ComLogViewActivity.
	 */
	String     com_log_file_name_ = null;
	
	/**
	 * Latest raw and corrected coordinates, written by onNewStatus on a binder thread.
	 */
	public double  last_lon_ = 0.0D;
	public double  last_lat_ = 0.0D;
	public double  correct_lon_ = 0.0D;
	public double  correct_lat_ = 0.0D;
	private String term_admin_password_;
	private TextToSpeech text_to_speech_;
	private boolean is_ready_text_to_speech_ = false;
	private boolean use_text_to_speech_ = false;

    /**
     * Cleared by the self-position-only map option; AsyncObjectPointsDownload then publishes a
     * null object set so all other markers disappear.
     */
    private boolean flag_all_object_download_ = true;
    /**
     * Markers currently drawn for other objects; every reload removes them all and rebuilds the
     * list.
     */
    private ArrayList<Marker> all_objects_marker_ = new ArrayList<Marker>();
    /**
     * Volatile because AsyncObjectPointsDownload writes these on a background thread while
     * invalidateGoogleMap reads them on the main thread; the JSON is written before the flag, so a
     * reader that sees the flag also sees the new JSON.
     */
    private volatile JSONObject all_object_json = null;
	private volatile boolean all_object_json_reload_flag = false;
	/**
	 * Status redraw ticks since the last point download; setting it to 100 or 1000 forces a
	 * download on the very next tick, because the threshold is at most 15.
	 */
	private int count_from_last_get_all_objects_ = 0;
	/**
	 * Walking type names from resources; list_walking_type_tags maps each name, plus the plain
	 * start label, to its metadata tag, and its value set is what addWalkingMetadata strips.
	 */
	String[] list_walking_type_names = null;
	HashMap<String,String> list_walking_type_tags = new HashMap<String,String>();	

	/**
	 * Metadata tags for this terminal. A download replaces it wholesale, the metatag editor
	 * replaces only entries without a leading "__", and each change is uploaded in full.
	 */
	private ArrayList<String> metadata_array = new ArrayList<String>();
    private String  metadata_upload_url_ = "http://203.0.113.57/webapi/putmetadatainfo";

	/**
	 * When true the walking dialog offers one button per walking type; otherwise it offers a
	 * checkbox and a single start button.
	 */
	private boolean use_admin_walking_ = false;
	private boolean log_send_server_ = false;
	
    /**
     * Reset to false each time the walking dialog is built, so an earlier tick never carries over.
     */
    private boolean alert_checkbox_checked_ = false;
    
	boolean use_map_matching_ = false;	
	/**
	 * Map filter; when it equals the "all" spinner title, points are requested without a metatag
	 * parameter.
	 */
	private String select_metatag_for_map_ = null;
	
	/**
	 * Handles every button in the walking dialog. The plain start label adds the alert tag only if
	 * the checkbox was ticked; any other label is looked up in list_walking_type_tags. Both paths
	 * then start the drawer item that opened the dialog.
	 */
	View.OnClickListener walking_type_button_listener = new View.OnClickListener() {		
		public void onClick(View v) {
			Button one = (Button)v;
			Log.d("Drawer", "Select Walking " + one.getText());
			// Hidden and dropped before the mode change so the dialog does not stay on screen
			// while the service restarts.
			walking_type_select_dlg_.hide();
			walking_type_select_dlg_ = null;
			if (one.getText().equals(getString(R.string.walking_normal_start_title))) {
				if (alert_checkbox_checked_) {
					addWalkingMetadata(getString(R.string.walking_normal_with_alert_tag));
				} else {
				    addWalkingMetadata(null);
				}
				startMoveMode(clicked_item);
			} else {
				// Labels and tags were paired by index in onCreate, so the button for name i
				// yields tag i; a label missing from the map yields null, and then no walking tag
				// is added.
				addWalkingMetadata(list_walking_type_tags.get(one.getText()));		
				startMoveMode(clicked_item);
			}			
		}
	};
	
	View.OnClickListener walking_alert_checkbox_listener = new View.OnClickListener() {		
		public void onClick(View v) {
			CheckBox one = (CheckBox)v;
			// Only the latest checked state is kept; it is read when the plain start button is
			// pressed.
			alert_checkbox_checked_ = one.isChecked();
		}
	};

	/*
	 *  バックグラウンドのロガーサービスとの接続
	 */
	ServiceConnection service_connection = new ServiceConnection() {
		// Called on the main thread some time after bindService in onResume. The callback listener
		// is registered first, so status events reach this activity. An idle service receives the
		// current mode and a new session through LoggerIdlingThread; a service that is already
		// logging instead supplies its mode and com-log name, so the screen follows a session that
		// outlived an earlier activity.
		@Override
		public void onServiceConnected(ComponentName class_name, IBinder i_service) {
			Log.d("SN", "Call onServiceConnected");
			safetynavi_bg_logger_srv_ = ISafetyNaviBgLoggerService.Stub.asInterface(i_service);
			is_bound_safetynavi_bg_logger_srv_ = true;
			try {
				boolean is_resume = safetynavi_bg_logger_srv_.isLoggingNow();
				Log.d("SN", "Logger is Running? " + safetynavi_bg_logger_srv_.isLoggingNow());
				safetynavi_bg_logger_srv_.setEventListener(safetynavi_bg_logger_srv_callback_);
				if (!is_resume) {
					// The mode is set before the idling thread runs, so the new session opens in
					// the selected profile.
					safetynavi_bg_logger_srv_.setMoveMode(move_mode_profile_mgr_.getSelectedProfileIndex());
					Log.d("SN", "start IdlingThread");
					(new Thread(new LoggerIdlingThread())).start();
				} else {
					// 動作中のロガーからモードとログ名を引き継ぐ
					selected_move_mode_index_ = safetynavi_bg_logger_srv_.getMoveMode();
					// Adopted so that openComLogActivity shows the running session's file and not
					// a stale path.
					com_log_file_name_ = safetynavi_bg_logger_srv_.getComLogName();
					move_mode_profile_mgr_.setSelectedProfileIndex(selected_move_mode_index_);
					Log.d("SN", "Pre resume mode is " + move_mode_profile_mgr_.getSelectedProfile().title_);
					// The status view is aligned with the resumed mode without restarting logging.
					status_view_layer_.setMoveMode(selected_move_mode_index_);
				}
			} catch (RemoteException e) {
			}
		}

		// Clearing both fields makes later bound checks fail, so the drawer and the auto-start
		// thread stop issuing service calls.
		@Override
		public void onServiceDisconnected(ComponentName class_name) {
			safetynavi_bg_logger_srv_ = null;
			is_bound_safetynavi_bg_logger_srv_ = false;
		}
	};

	/**
	 * Log directories are created before anything else. Profiles and preferences load before
	 * setupView and before the threads that send them to the service. The service is started
	 * explicitly, so it can keep running after this activity unbinds.
	 */
	@Override
	public void onCreate(Bundle saved_instance_state) {
		// check and init RootPath of log file
		checkLogRootDir();

		// A fresh value each creation; it only lasts as the terminal id if the saved id is empty,
		// and in that case it is written back.
		android_id_ = UUID.randomUUID().toString();
		Log.d("SN", "ANDROID ID (UUID):" + android_id_);
		
		try {
			// 自分のバージョン番号を得る
			PackageInfo pkg_info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			ver_number_ = pkg_info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Binding state starts clean; onResume binds and onServiceConnected sets both fields.
		safetynavi_bg_logger_srv_ = null;
		is_bound_safetynavi_bg_logger_srv_ = false;
		
		super.onCreate(saved_instance_state);

		// May show the Play services error dialog; its result returns as
		// GOOGLE_PLAY_UPDATE_REQUEST_, which stops the service and finishes.
		checkServiceAvailable();

		// ＠＠＠＠＠ 画面の準備 ＠＠＠＠＠
		move_mode_profile_mgr_ = MoveModeProfileManager.getProfileManager();
		move_mode_profile_mgr_.getDefaultMoveProfile(this);
		// Selecting the placeholder profile by title starts the app in that placeholder mode until
		// a real mode is chosen, or until FORCE_START_LAST_MODE restores the saved one.
		move_mode_profile_mgr_.setSelectedProfileIndex(getString(R.string.navi_drawer_item__mode_changer__dummy));

		// Preferences are read before the views are built, so terminal_id_ and the switches are
		// ready for the first changeMoveMode.
		restoreFromPreference(this);
		Log.d("SN", "Start mode:"+Integer.toString(move_mode_profile_mgr_.getSelectedProfileIndex()));
		
		// 画面の設定と作成
		setupView();
		setupNaviDrawer();
	    setupActionBar();
		
	    // Text To Spech
		text_to_speech_ = new TextToSpeech(getApplicationContext(), this);

		// StartService
		startService(new Intent(this, SafetyNaviBgLoggerService.class));

		// WalkingType関連セット
		list_walking_type_names = getResources().getStringArray(R.array.list_walking_type_name);
		// Names and tags are paired by position; the tag array must be at least as long as the
		// name array for this loop.
		String[] tags = getResources().getStringArray(R.array.list_walking_type_tag);
		for(int i=0;i<list_walking_type_names.length;i++){
			list_walking_type_tags.put(list_walking_type_names[i], tags[i]);
		}		
		// The plain start label maps to the alert tag, so addWalkingMetadata also strips that tag
		// when another walking choice is made.
		list_walking_type_tags.put(getString(R.string.walking_normal_start_title), getString(R.string.walking_normal_with_alert_tag));

		(new Thread(new DummyIconRedrawThread())).start();
		(new Thread(new InitialAutoStartThread())).start();
	}

	/**
	 * Once a second, for as long as the activity lives, requests a status and map redraw while the
	 * service is not logging; while logging, onNewStatus posts the redraw itself. Before binding
	 * the proxy is null, the exception is swallowed, and nothing is posted.
	 */
	public class DummyIconRedrawThread implements Runnable {
		@Override
		public void run() {
			while(!isDestroyed()) {
			    try {
					if(!safetynavi_bg_logger_srv_.isLoggingNow()) {
					    safetynavi_activity_thread_msg_handler_.sendMessage(safetynavi_activity_thread_msg_handler_.obtainMessage(INVALIDATE_STATUS_VIEW));
					}
				} catch (Exception e) {
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Waits one minute after creation, then polls every two seconds. When the service is bound and
	 * idle it posts FORCE_START_LAST_MODE once and exits; while unbound or logging it keeps
	 * polling. Any exception ends the loop without an auto-start.
	 */
	class InitialAutoStartThread implements Runnable {
		@Override
		public void run() {
			boolean loop = true;
			try {
				// 1000 * 60 * 1 = 60000 ms.
				Thread.sleep(1000*60*1);    // 1min sleep
			} catch (Exception e) {
			}

			while(loop && !isDestroyed()) {
				try {
					if(is_bound_safetynavi_bg_logger_srv_ && (!safetynavi_bg_logger_srv_.isLoggingNow()) ) {
						Log.d("SN", "1 minute After start. Force start last mode");
						safetynavi_activity_thread_msg_handler_.sendMessage(safetynavi_activity_thread_msg_handler_.obtainMessage(FORCE_START_LAST_MODE,null));
						loop = false;
					} else {
						Log.d("SN", "1 minute After start. selected move mode");
					}
				} catch (Exception e) {
					loop = false;
				}
			    try {
					Thread.sleep(1000*2);    // 2sec sleep
				} catch (Exception e) {
				}
			}
			Log.d("SN", "1 minute loop exit!!");
		}
	}

	/**
	 * Only the announcement close button registers this activity as its listener, so a click
	 * always flips back to the other view.
	 */
	public void onClick(View v) {
		view_flipper_.showNext();
	}
	
	/**
	 * Speech is marked ready only for two engine packages. The first is accepted as it is; the
	 * second is accepted only if Japanese is available, because isLanguageAvailable returns a
	 * negative code when the language is missing or unsupported. Any other default engine leaves
	 * speech off.
	 */
	public void onInit(int status) {
		if( status == TextToSpeech.SUCCESS ) {
			if( "jp.kddilabs.n2tts".equals(text_to_speech_.getDefaultEngine()) ) {
				is_ready_text_to_speech_ = true;	
			} else if( "com.google.android.tts".equals(text_to_speech_.getDefaultEngine()) ) {
				Locale locale = Locale.JAPANESE;
				int can_speek = text_to_speech_.isLanguageAvailable(locale);
				if( can_speek >= 0 ) {
					text_to_speech_.setLanguage(locale);
					is_ready_text_to_speech_ = true;
				}
			}
		}
	}
	
	/**
	 * Speaks only when the engine is ready and the user switch is on, and returns whether it
	 * spoke. QUEUE_FLUSH drops anything still queued, and alarm messages go to the alarm audio
	 * stream so they follow that volume. Both flags are still false during onCreate, so calls made
	 * there return false.
	 */
	private boolean speechJapaneseText(String msg, boolean is_alerm) {
		if (is_ready_text_to_speech_ && use_text_to_speech_ == true) {
			if( is_alerm ) {
				HashMap<String, String> myHashAlarm = new HashMap();
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
				text_to_speech_.speak(msg, TextToSpeech.QUEUE_FLUSH,  myHashAlarm);		
			} else {
				text_to_speech_.speak(msg, TextToSpeech.QUEUE_FLUSH, null);		
			}
		    return true;
		} else {
			return false;
		}
	};

	/**
	 * A failed Play services check logs the failure, tries to speak, and shows the platform's
	 * resolution dialog when one exists for the result code.
	 */
	private void checkServiceAvailable() {
		// Google Services 可用性チェック
		int    resultCode;
		String msg;
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			msg = "Google Play Services is available.";
			Log.d("SN", msg);
		} else {
			msg = "Google Play Services is not available.";
			Log.d("SN", msg);
			speechJapaneseText("Google Play 開発者サービスをアップデートしてください", false);
			// アップデートを誘うダイアログを表示
			Dialog         dialog;
			// getErrorDialog returns null for codes it cannot resolve, and then nothing is shown.
			dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, GOOGLE_PLAY_UPDATE_REQUEST_);
			if (dialog != null) {
				// The dialog is wrapped in a DialogFragment so the support fragment manager
				// controls its display.
				ErrorDialogFragment frag = new ErrorDialogFragment();
				frag.setDialog(dialog);
				frag.show(getSupportFragmentManager(), "error_dialog_fragment");
			}
		}
	}
	
	/**
	 * Resets the status overlay to the selected profile with unknown location lines until the next
	 * onNewStatus. It then tells the service the new mode and restarts logging on another thread.
	 * The two null checks only log; they do not stop the calls that follow.
	 */
	public void changeMoveMode(){
		// ＠＠＠＠＠画面更新＠＠＠＠＠
		status_view_layer_.setMoveMode(move_mode_profile_mgr_.getSelectedProfileIndex());
		// Five placeholder lines; onNewStatus later replaces them with eleven.
		String[] msgs = {move_mode_profile_mgr_.getSelectedProfile().title_,
				"ID:"+terminal_id_, "Center: unknown",  "Lat: unknown", "Lon: unknown"};
		status_view_layer_.setMsgs(msgs);

		status_view_layer_.invalidate();

		// ＠＠＠＠＠ロガー側にも回避タイプ変更通知＠＠＠＠＠
		try {
		    if(move_mode_profile_mgr_ == null) {
		    	Log.d("SN", "move_mode_profile_mgr_ is null");
		    }
		    if(safetynavi_bg_logger_srv_ == null) {
		    	Log.d("SN", "safetynavi_bg_logger_srv_ is null");
		    }
		    safetynavi_bg_logger_srv_.setMoveMode(move_mode_profile_mgr_.getSelectedProfileIndex());
			// Returns at once; restart progress and errors come back through the handler from
			// LoggerRestartThread.
			restartLoggingAtBackgroundService();
		} catch (RemoteException e) {
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration new_config) {
		super.onConfigurationChanged(new_config);

		// The drawer toggle must see configuration changes to keep its icon state in step with the
		// drawer.
		navi_drawer_toggle_.onConfigurationChanged(new_config);

		if (new_config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (new_config.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved here; on recreation the state comes back from preferences and the bound
		// service.
		super.onSaveInstanceState(outState);

		Log.d("SN", "Call onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("SN", "Call onRestoreInstanceState");
	}

	/*
	 * TODO : 画面作成・初期化 
	 */
	private void setupView() {
		// Window flags and requestFeature must come before setContentView, because requestFeature
		// throws once content has been set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		// Portrait is fixed, so the orientation branches in onConfigurationChanged do no work.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.navigation_drawer_layout);

		FrameLayout frame_layout = (FrameLayout) findViewById(R.id.map_title);
		LinearLayout content_layout = (LinearLayout) findViewById(R.id.content_frame);
		this.view_flipper_ = ((ViewFlipper) findViewById(R.id.main_flipper));

		// Alpha 224 of 255 leaves the content panel slightly see-through.
		content_layout.setBackgroundColor(Color.argb(224, 245, 255, 181));
		
		this.safetynavi_announce_view_ = ((WebView) findViewById(R.id.announce_web));
		this.safetynavi_announce_close_button_ = ((Button) findViewById(R.id.announce_close_button));
		this.safetynavi_announce_close_button_.setOnClickListener(this);

		// The cache is cleared so the announcement page is fetched again instead of shown from
		// cache.
		this.safetynavi_announce_view_.clearCache(true);
		this.safetynavi_announce_view_.loadUrl("http://203.0.113.57/term_announce/");

		LocationManager location_mgr       = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria        criteria           = new Criteria();
		
		// Empty criteria with enabledOnly true pick any enabled provider; the result is null when
		// none is enabled, hence the guard on the next line.
		final String    enable_provider    = location_mgr.getBestProvider(criteria, true);
		Location        location           = enable_provider != null ? location_mgr.getLastKnownLocation(enable_provider) : null;
		// Fixed start point, used only when no last known fix is available.
		LatLng          now_point          = new LatLng(35.082372, 137.156208);
		if(location != null) {
		    now_point    = new LatLng(location.getLatitude(), location.getLongitude());
		}

		
		if (google_map_ == null) {
			// getMap can return null, for example when Play services are unusable, and in that
			// case the camera is not set up.
			google_map_ = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			if (google_map_ != null) {
				// Zoom 16, no tilt, north up.
				float zoom_level = 16.0F;
				float tilt_level = 0.0F;
				float bearing_level = 0.0F;
				CameraPosition pos = new CameraPosition(now_point, zoom_level, tilt_level, bearing_level);
				CameraUpdate camera = CameraUpdateFactory.newCameraPosition(pos);

				google_map_.moveCamera(camera);
				google_map_.setMyLocationEnabled(true);
				google_map_.getUiSettings().setMyLocationButtonEnabled(true);
			}
		}


		
		// The mode button opens the drawer only after binding, because mode changes need the
		// service proxy.
		status_view_layer_ = new StatusView(this, move_mode_profile_mgr_, new StatusView.StatusViewEventListener() {
			public void onClickedMoveModeButton() {
				if (is_bound_safetynavi_bg_logger_srv_) {
					navi_drawer_layout_.openDrawer(Gravity.LEFT);
				}else{
					Log.d("SN", "##### Please wait ####");
				}

			}
		});
		FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		frame_layout.addView(status_view_layer_, layout_params);

		// The notification view is layered over the status view in the same frame and stays hidden
		// until a warning arrives.
		notification_message_view_ = new NotificationMessageView(this);
		FrameLayout.LayoutParams notification_layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		frame_layout.addView(notification_message_view_, notification_layout_params);
		notification_message_view_.setVisibility(View.INVISIBLE);
		
		// A selection sets the map filter and raises the counter to 100, so the next redraw tick
		// downloads points with the new filter at once.
		Spinner spinner = (Spinner) findViewById(R.id.metatag_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				String item = (String) parent.getSelectedItem();

				select_metatag_for_map_ = item;
				Log.d("SN", item);

	    		count_from_last_get_all_objects_ = 100;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}				
		});
		// Fills the spinner and resets the filter to the "all" title before any redraw reads it.
		reflectionMetatagSpinner();
		
		// MAP 表示切替 Spinner 
		Spinner map_view_spinner = (Spinner) findViewById(R.id.map_view_spinner);
		map_view_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				final String item = (String) parent.getSelectedItem();
				Log.d("SN", item);
				FragmentManager manager = getSupportFragmentManager();
				SupportMapFragment map_fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);				
				FragmentTransaction transaction = manager.beginTransaction();
				if (item.equalsIgnoreCase("通常表示")) {
					transaction.show(map_fragment);
					transaction.commit();
					flag_all_object_download_= true;
					// With 1000 the next tick downloads at once; after self-position-only that
					// download clears all other markers.
					count_from_last_get_all_objects_ = 1000;
			    } else if (item.equalsIgnoreCase("自己位置のみ表示")) {
					transaction.show(map_fragment);
					transaction.commit();
				    flag_all_object_download_ = false;				    	
				    count_from_last_get_all_objects_ = 1000;
				} else if (item.equalsIgnoreCase("イベント情報")) {
					safetynavi_announce_view_.clearCache(true);
					safetynavi_announce_view_.loadUrl("http://203.0.113.57/term_announce/");							
					view_flipper_.showNext();
					// Returns the spinner to its first entry, so choosing event info again
					// produces a new selection event.
					parent.setSelection(0);
				} else {
				    transaction.hide(map_fragment);
				    transaction.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}				
		});
	}
	
	/**
	 * Rebuilds the metatag spinner with the "all" title in slot 0 and then each tag in order; for
	 * tags [a, b] the entries are [all, a, b]. The map filter is reset to "all" every time, even
	 * if the previous choice still exists.
	 */
	void reflectionMetatagSpinner(){
		LinearLayout layout = (LinearLayout) findViewById(R.id.metatag_select_layout);
		Spinner spinner = (Spinner) findViewById(R.id.metatag_spinner);
				
		String[] mymetadata = new String[metadata_array.size() + 1];
		mymetadata[0] = getString(R.string.metatag_spinner_all_title);
		select_metatag_for_map_ = getString(R.string.metatag_spinner_all_title);
		if (metadata_array != null && metadata_array.size() != 0) {
            for (int i = 0; i < metadata_array.size(); i++) {
            	mymetadata[i + 1] = metadata_array.get(i);
            }
		} else {
			Log.d("SN", "metatag none");
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, mymetadata);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spinner.setAdapter(adapter);
	}

	/*
	 * TODO : Help 表示
	 */
	private void openHelpActivity() {
		// Help leaves the return flag false, so coming back runs the full onResume path, including
		// verification and metadata download.
		Intent intent = new Intent(this, HelpViewActivity.class);
		startActivityForResult(intent, HELP_INTENT_REQUEST_CODE_);
		this.is_return_from_setting_or_comlog_ = false;
	}


	/*
	 * TODO : Preference 設定
	 */
	private void openPreferenceActivity() {
		Intent intent = new Intent(this, PreferenceActivity.class);
		// Sends the current mode title for the settings screen to show.
		intent.putExtra("MOVE_MODE_STRING", this.move_mode_profile_mgr_.getSelectedProfile().title_);
		startActivityForResult(intent, SETTINGS_INTENT_REQUEST_CODE_);
		// Set so the next onResume skips verification; the changed settings are read in
		// onActivityResult instead.
		this.is_return_from_setting_or_comlog_ = true;
	}

	private void openAdminPreferenceActivity() {
		Intent intent = new Intent(this, AdminPreferenceActivity.class);
		intent.putExtra("MOVE_MODE_STRING", this.move_mode_profile_mgr_.getSelectedProfile().title_);
		startActivityForResult(intent, ADMIN_SETTINGS_INTENT_REQUEST_CODE_);
		this.is_return_from_setting_or_comlog_ = true;
	}
	
    private void openUserAcceptanceActivity() {
        Intent intent = new Intent(this, UserAcceptanceActivity.class);
        startActivityForResult(intent, USER_ACCEPTANCE_INTENT_REQUEST_CODE_);
        // Left false so that returning from acceptance runs the full onResume path.
        this.is_return_from_setting_or_comlog_ = false;	
    }	
    
    private void openMetatagPreferenceActivity() {
        Intent intent = new Intent(this, MetaTagPreferenceActivity.class);
        // Current tags are copied into an array for the intent; the editor returns its list as
        // "metatag_list".
        String[] metadata_list = new String[metadata_array.size()];
        metadata_array.toArray(metadata_list);
        intent.putExtra("METATAGS", metadata_list);
        startActivityForResult(intent, METATAG_PREFERENCE_INTENT_REQUEST_CODE_);
		this.is_return_from_setting_or_comlog_ = true;    	
    }

	private void openComLogActivity() {
		Intent intent = new Intent(this, ComLogViewActivity.class);
		// Passes the current session's com log path; it is null if no session has been created
		// yet.
		intent.putExtra("COM_LOG_FILE", this.com_log_file_name_);
		startActivityForResult(intent, COM_LOG_VIEW_INTENT_REQUEST_CODE_);
		this.is_return_from_setting_or_comlog_ = true;
	}
		
	private void openBLEStatusViewActivity() {
		Intent intent = new Intent(this, BLEStatusViewActivity.class);
		startActivityForResult(intent, BLE_STATUS_VIEW_INTENT_REQUEST_CODE_);
		this.is_return_from_setting_or_comlog_ = true;
	}
	
	@Override
	protected void  onActivityResult(int request_code, int result_code, Intent data) {
		// Both settings screens share preference keys, so both re-read everything. The
		// user-acceptance and metatag results act only on RESULT_OK, and the Play services update
		// result always stops the service and closes the activity.
		switch (request_code) {
		case BLE_STATUS_VIEW_INTENT_REQUEST_CODE_:
			Log.d("SN", "Return BLEStatus");
			break;
		case HELP_INTENT_REQUEST_CODE_:
			break;
		// Mirrors restoreFromPreference, then also pushes the view period to the service and, only
		// while it is logging, restarts logging with the new values through changeMoveMode.
		case SETTINGS_INTENT_REQUEST_CODE_:
		case ADMIN_SETTINGS_INTENT_REQUEST_CODE_:
			SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);

			terminal_id_                  =
					shared_pref.getString("pref_user_id_edit",
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

			// もし IDが空文字だった場合は、 UUID で埋めておく
			if (terminal_id_.equalsIgnoreCase("")) {
				terminal_id_ = android_id_;
				shared_pref.edit().putString("pref_user_id_edit", terminal_id_).commit();
			}
			selected_location_method_     = shared_pref.getString("pref_location_method_list", "Fused");
			selected_matching_method_     = shared_pref.getString("pref_matching_method_list", "GPS+BLE");
			fix_ibeacon_target_uuid_[0]   = shared_pref.getString("pref_fix_ibeacon_uuid_edit1", "");
			fix_ibeacon_target_uuid_[1]   = shared_pref.getString("pref_fix_ibeacon_uuid_edit2", "");
			fix_ibeacon_target_uuid_[2]   = shared_pref.getString("pref_fix_ibeacon_uuid_edit3", "");
			fix_ibeacon_target_uuid_[3]   = shared_pref.getString("pref_fix_ibeacon_uuid_edit4", "");
			move_ibeacon_target_uuid_[0]  = shared_pref.getString("pref_move_ibeacon_uuid_edit1", "");
			move_ibeacon_target_uuid_[1]  = shared_pref.getString("pref_move_ibeacon_uuid_edit2", "");
			move_ibeacon_target_uuid_[2]  = shared_pref.getString("pref_move_ibeacon_uuid_edit3", "");
			move_ibeacon_target_uuid_[3]  = shared_pref.getString("pref_move_ibeacon_uuid_edit4", "");
			// Stored as a string list value in milliseconds and converted here.
			ibeacon_scan_interval_        = Integer.parseInt(shared_pref.getString("pref_ibeacon_scan_interval_list", "1000"));
			use_admin_walking_            = shared_pref.getBoolean("pref_admin_walking_switch", false);
			use_map_matching_             = shared_pref.getBoolean("pref_use_map_matching_switch", false);
			log_send_server_              = shared_pref.getBoolean("pref_log_send_server_switch", false);
			spatiowl_server_name_         = shared_pref.getString("pref_spatiowl_servername_edit", "203.0.113.227");
			spatiowl_v2_url_              = shared_pref.getString("pref_spatiowl_server_v2_url_edit",	
					"http://203.0.113.57/webapi/putpoint");
			moved_ibeacon_upload_url_     = shared_pref.getString("pref_moved_ibeacon_upload_url_edit", "http://203.0.113.57/webapi/putmtaginfo");
		    metadata_upload_url_          = shared_pref.getString("pref_metadata_upload_url_edit", "http://203.0.113.57/webapi/putmetadatainfo");
			selected_spatiowl_data_upload_api_version_ = shared_pref.getString("pref_spatiowl_data_upload_api_version_list", "1");
			// If parsing fails, the previous version number stays in effect.
			try {
			    selected_spatiowl_data_upload_api_version_num_ = Integer.parseInt(selected_spatiowl_data_upload_api_version_);
	   		} catch (Exception e) {
	   		}
			term_admin_password_          = shared_pref.getString("term_admin_password", "ADMIN_PASSWORD_PLACEHOLDER");
			// Only logged; this value is not kept in a field.
			Log.d("Preference", "Train update interval(" + shared_pref.getInt("pref_data_upload_interval__car", 1000) + ")");
			use_text_to_speech_      = shared_pref.getBoolean("pref_textspeech_switch", false);

			// Wrapped because the service may not be bound yet, which leaves the proxy null.
			try {
				setEventTypeToNotifyToBgLoggerService();
			} catch (Exception e) {
			}
			try {
				// An idle service is left alone; the new settings reach it at the next mode change
				// or restart.
				if ((is_bound_safetynavi_bg_logger_srv_) && (safetynavi_bg_logger_srv_.isLoggingNow())) {
					changeMoveMode();
				}
			} catch (Exception e) {
			}
			break;
		case USER_ACCEPTANCE_INTENT_REQUEST_CODE_:
			// Acceptance uploads the answers in the background; declining closes the app through
			// trueFinish.
			if (result_code == Activity.RESULT_OK) {
				Log.d("SN", "User Accept OK");

				Bundle bundle = data.getExtras();
				Log.d("SN", "id(" + android_id_ + ") GENDER(" + bundle.getString("user_gender") + ") AGE(" + bundle.getString("user_age") + ") OCCU("
						+ bundle.getString("user_occupation") + ") AREA(" + bundle.getString("user_area"));

				// ＠＠＠ User acceptance data を ＭＩS 本体に upload
				String urlStr = "http://203.0.113.57/webapi/putuserinfo?m2m=no";
				String gender = bundle.getString("user_gender");
				String age = bundle.getString("user_age");
				String occupation = bundle.getString("user_occupation");
				String area = bundle.getString("user_area");

				AsyncUserAcceptUpload async_user_accept_upload = new AsyncUserAcceptUpload();
				// Array order must match the indices read in AsyncUserAcceptUpload.doInBackground:
				// url, id, term id, gender, age, occupation, area.
				async_user_accept_upload.execute(new String[] { urlStr, android_id_, android_id_, gender, age, occupation, area });

			} else {
				Log.d("SN", "User Accept NG");
			    this.trueFinish();
			}
			break;
		case COM_LOG_VIEW_INTENT_REQUEST_CODE_:
			Log.d("ComLog", "Return ComLog");
			break;
		case METATAG_PREFERENCE_INTENT_REQUEST_CODE_:
			// Entries starting with "__" are kept and the rest are replaced by the editor's list;
			// [__x, a] with the returned [b] becomes [__x, b]. The result is uploaded and the
			// spinner rebuilt.
			if (result_code == Activity.RESULT_OK) {
				Log.d("SN", "Metatag OK");
				
				Bundle bundle = data.getExtras();
				String[] metatag_str = bundle.getStringArray("metatag_list");
				
				// Entries are collected first and removed afterwards, so the list is never changed
				// while it is being iterated.
				Iterator<String> metadata_array_ite = metadata_array.iterator();
				ArrayList<String> remove_list = new ArrayList<String>();
				while(metadata_array_ite.hasNext()) {
					String one = metadata_array_ite.next();
					if(!one.startsWith("__")) {
					    remove_list.add(one);
					}
				}
				Iterator<String> remove_list_ite = remove_list.iterator();
				while(remove_list_ite.hasNext()) {
					String one = remove_list_ite.next();
					metadata_array.remove(one);
				}
				// Returned tags are appended as they are, with no duplicate check against the kept
				// "__" entries.
				for (int i=0; i<metatag_str.length; i++) {
				    metadata_array.add(metatag_str[i]);	
				}
				AsyncMetatagDataUpload async_metatag_upload = new AsyncMetatagDataUpload();
				async_metatag_upload.execute();
				// Rebuilding the spinner also resets the map filter to "all".
				reflectionMetatagSpinner();
			} else {
				Log.d("SN", "Metatag Canceled");
			}
			break;
		case GOOGLE_PLAY_UPDATE_REQUEST_:
			Log.d("ComLog", "Application destroy (request google play service update)");
	    	// service 終了
    		stopService(new Intent(this, SafetyNaviBgLoggerService.class));
		    finish();
			break;
		}
	}

	private void setupActionBar() {
		ActionBar action_bar = getActionBar();
		action_bar.setDisplayShowTitleEnabled(true);
		action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Home-as-up shows the drawer icon; taps on it are handled in onMenuItemSelected.
		action_bar.setDisplayHomeAsUpEnabled(true);
		action_bar.setHomeButtonEnabled(true);
	}

	/**
	 * Builds the drawer as a header, one item per real profile, a second header, then five
	 * settings and viewer items. Click handling matches items by title, so each title must equal
	 * the string it is compared with.
	 */
	private void setupNaviDrawerItems(ListView navi_drawer_list_view) {
		ArrayList<NaviDrawerItem> drawer_item__array_list    = new ArrayList<NaviDrawerItem>();

		// Header rows are flagged true and have no icon, shown as -1.
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__mode_changer_header_title),true,-1) );
		
		
		// モード選択系
		MoveModeProfile[] move_mode_profiles = move_mode_profile_mgr_.getDefaultMoveProfile(this);
		for (MoveModeProfile one_profile : move_mode_profiles) {
			// The placeholder profile is left out, so it can never be picked by hand.
			if( ! one_profile.title_.equals(getString(R.string.navi_drawer_item__mode_changer__dummy)) ) {
				drawer_item__array_list.add(new NaviDrawerItem(one_profile.title_,false,one_profile.icon_rsid_));
			}
		}

		// 管理者専用系設定系
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__settings_for_manager_header_title),true,-1) );
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__open_prefernce_activity),false,R.drawable.ic_navi_drawer_item__open_prefernce_activity) );		
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__open_admin_prefernce_activity),false,R.drawable.ic_navi_drawer_item__open_prefernce_activity) );				
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__open_metatag_preference_activity),false,R.drawable.ic_navi_drawer_item__view_changer__com_log) );				
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__view_changer__com_log),false,R.drawable.ic_navi_drawer_item__view_changer__com_log) );				
		drawer_item__array_list.add( new NaviDrawerItem(getString(R.string.navi_drawer_item__view_changer__ble_status),false,R.drawable.ic_navi_drawer_item__view_changer__ble_status) );				

	    int item_index_to_focus = 0;
	    navi_drawer_list_view.setItemChecked(item_index_to_focus,true);
		navi_drawer_list_view.setSelection(item_index_to_focus);

		NaviDrawerItemAdapter item_adapter = new NaviDrawerItemAdapter(SafetyNaviMainActivity.this, 0, drawer_item__array_list);
		navi_drawer_list_view.setAdapter(item_adapter);
	}

	/**
	 * Selects the profile by title, announces it, and saves it as last_select_mode for the
	 * auto-start handler. changeMoveMode then pushes it to the service; commit writes
	 * synchronously.
	 */
	private void startMoveMode(NaviDrawerItem item){
		move_mode_profile_mgr_.setSelectedProfileIndex(item.title_);

		speechJapaneseText(item.title_ + "モードで測定を開始します",false);
		
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
		shared_pref.edit().putString("last_select_mode", item.title_).commit();

		changeMoveMode();		
	}
	
	/**
	 * Removes every tag equal, ignoring case, to any walking tag, adds the new one if it is
	 * non-null, and uploads the whole list in the background. So this path leaves at most one
	 * walking tag: [x, walk] with alert becomes [x, alert], and with null it becomes [x].
	 */
	private void addWalkingMetadata(String metadata){
		if(metadata_array != null) {
			// ＠＠ 歩行タイプの metadata ももし含まれていれば除去
			Collection<String> walking_tag_set = list_walking_type_tags.values();
			Iterator<String> metadata_ite = metadata_array.iterator();

			ArrayList<String> remove_list = new ArrayList<String>();
			while(metadata_ite.hasNext()) {
				String one_metadata = metadata_ite.next();
				// A fresh iterator over the value set is needed for each metadata entry.
				Iterator<String> walking_tag_ite = walking_tag_set.iterator();
				while(walking_tag_ite.hasNext()) {
					String one_tag = walking_tag_ite.next();
					if( one_metadata.equalsIgnoreCase(one_tag) ) {
						remove_list.add(one_metadata);
					}
				}
			}
			// Removal is a second pass, so the list is not changed while being iterated.
			Iterator<String> remove_list_ite =  remove_list.iterator();
			while(remove_list_ite.hasNext()) {
				String one = remove_list_ite.next();
				metadata_array.remove(one);							
			}

			// 歩行 Type の metadata をセット
			if( metadata != null) {
			    metadata_array.add(metadata);
			}
			// ＠＠ 新しい metadata を MIS にアップロード
			AsyncMetatagDataUpload async_metatag_upload = new AsyncMetatagDataUpload();
			// The upload iterates metadata_array on its own thread while the logging loop below
			// also reads it.
			async_metatag_upload.execute();
			
			metadata_ite = metadata_array.iterator();
			while(metadata_ite.hasNext()) {
				Log.d("Drawer", "Now META[" + metadata_ite.next() + "]");
			}

		} else {
			Log.d("Drawer", "metadata is null!!");
		}
		
	}
	
	private void setupNaviDrawer() {
		navi_drawer_layout_ = (DrawerLayout)findViewById(R.id.drawer_layout);
		ListView list_view  = (ListView)findViewById(R.id.navigation_drawer_list_view);
		
		setupNaviDrawerItems(list_view);

		list_view.setOnItemClickListener( new ListView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field because the walking dialog starts this item later, from its
				// button listener.
				clicked_item = (NaviDrawerItem)parent.getItemAtPosition(position);
				Log.d("Drawer","item:" + clicked_item.title_);
					
				boolean move_mode_change_flag = false;
				// A profile matches only if the service is bound, the clicked title differs from
				// the current mode and equals this profile's title. Re-picking the current mode,
				// or clicking before binding, therefore falls through to the title checks below
				// and ends in the unknown-item log.
				for( MoveModeProfile profile : move_mode_profile_mgr_.getDefaultMoveProfile(SafetyNaviMainActivity.this) ) {
					
					if( is_bound_safetynavi_bg_logger_srv_ ==false ) { continue; }

					if(move_mode_profile_mgr_.getSelectedProfile().title_.equals(clicked_item.title_)) { continue; }
					if( ! profile.title_.equals(clicked_item.title_) ) {
						continue;
					}
					
					// クリックしたモードでロガー再起動
					Log.d("Drawer", "Your select " + clicked_item.title_ + " Mode");

					// Walking mode starts only from a dialog button, so dismissing the dialog
					// leaves the current mode running.
					if(clicked_item.title_.equals(getString(R.string.navi_drawer_item__mode_changer__walking))) {
						Log.d("Drawer", "Select on Dialog");						
						// Dialog 表示
						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						
						LinearLayout layout = (LinearLayout) inflater.inflate(
								R.layout.walking_select_dialog, (ViewGroup)findViewById(R.id.walking_select_layout));
						AlertDialog.Builder builder = new AlertDialog.Builder(SafetyNaviMainActivity.this);
						builder.setTitle(getString(R.string.select_walking_type_title));
						builder.setView(layout);
                        
						alert_checkbox_checked_ = false;
						
						// Admin mode offers one button per walking type; otherwise a checkbox
						// decides whether the plain start adds the alert tag.
						if(use_admin_walking_) {							
						    for(int i=0;i<list_walking_type_names.length;i++) {
						    	Button one_button = new Button(SafetyNaviMainActivity.this);
						    	one_button.setText(list_walking_type_names[i]);
						    	one_button.setOnClickListener(walking_type_button_listener);		 
						    	layout.addView(one_button);
						    }
						} else {
							// Checkbox を実装
							CheckBox alert_chk = new CheckBox(SafetyNaviMainActivity.this);
						    alert_chk.setText("あなたの位置を車に通知しますか");
						    alert_chk.setOnClickListener(walking_alert_checkbox_listener);
							layout.addView(alert_chk);
							
						    Button go_button = new Button(SafetyNaviMainActivity.this);
						    go_button.setText(getString(R.string.walking_normal_start_title));
						    go_button.setOnClickListener(walking_type_button_listener);
						    layout.addView(go_button);
						}
						walking_type_select_dlg_ = builder.create();					    			
						Log.d("SN", "Walking type select dialog show");
						walking_type_select_dlg_.show();						
					} else {			
					    // Non-walking modes drop any walking tag before starting.
					    addWalkingMetadata(null);
						startMoveMode(clicked_item);
					}
					// Set even for walking, whose start is deferred, so the settings branch below
					// is skipped.
					move_mode_change_flag = true;
				}
				// Non-mode items are matched by title to open their screens; the admin screen asks
				// for a password first.
				if ( move_mode_change_flag == false ) {
				    if(getString(R.string.navi_drawer_item__open_prefernce_activity).equals(clicked_item.title_) ) {
					    Log.d("Drawer", "Your select Setting View");
					    openPreferenceActivity();
				    } else if(getString(R.string.navi_drawer_item__open_admin_prefernce_activity).equals(clicked_item.title_) ) {
				    	// Password要求
				    	Log.d("Drawer", "Your select Admin Setting View");
				    	final EditText   editView   = new EditText(SafetyNaviMainActivity.this);
				    	// Password variation masks the typed text.
				    	editView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				    	new AlertDialog.Builder(SafetyNaviMainActivity.this)
				    	.setIcon(android.R.drawable.ic_partial_secure)
				    	.setTitle(getString(R.string.admin_setting_password_view_title))
				    	.setView(editView)
				    	.setPositiveButton(getString(R.string.admin_setting_password_view_ok_label), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
						        Log.d("SN", "[PASSWORD] check");
						        // A mismatch posts an OK-only alert through the handler, and the
						        // admin screen stays closed.
						        if(term_admin_password_.equals(editView.getText().toString())){
					                openAdminPreferenceActivity();							
						        } else {
						            safetynavi_activity_thread_msg_handler_.sendMessage(
						            		safetynavi_activity_thread_msg_handler_.obtainMessage(
						            				SHOW_ALERT_DLG_WITH_OK_BUTTON, 
						            				android.R.drawable.ic_dialog_alert, 0,
						            				getString(R.string.admin_setting_password_ng)));
						        }
					        }
				    	})
				    	.setNegativeButton(getString(R.string.admin_setting_password_view_cancel_label), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton) {
				    		}
				    	})
				    	.show();
				    } else if(getString(R.string.navi_drawer_item__view_changer__com_log).equals(clicked_item.title_)) {
					    Log.d("Drawer", "Your select ComLog View");
					    openComLogActivity();
				    } else if(getString(R.string.navi_drawer_item__open_metatag_preference_activity).equals(clicked_item.title_)) {
					    openMetatagPreferenceActivity();
				    } else if(getString(R.string.navi_drawer_item__view_changer__ble_status).equals(clicked_item.title_)) {
				    	openBLEStatusViewActivity();
				    }else {
					    Log.d("Drawer", "モードが不明");
				    }
			    }
			    // The drawer closes after every click, including ignored ones.
			    navi_drawer_layout_.closeDrawers();
			}
		});

		navi_drawer_toggle_ = new ActionBarDrawerToggle(this, /* host Activity */
				navi_drawer_layout_, /* Drawer Layout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close /* "close drawer" description for accessibility */
				) {
					public void onDrawerClosed(View drawer_view) {
						// Rebuilds the options menu once the drawer has closed.
						invalidateOptionsMenu();
					}

					public void onDrawerOpened(View drawer_view) {

					}
				};

		navi_drawer_layout_.setDrawerListener(navi_drawer_toggle_);
	}

	public void restoreFromPreference(Context context){
		// Reads every setting into fields using the same keys and defaults as onActivityResult.
		// Any exception, such as a non-numeric scan interval, skips the remaining reads, leaves
		// those fields unchanged, and is only printed.
		SharedPreferences shared_pref = null;
		try {
			shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
			terminal_id_      =
					shared_pref.getString("pref_user_id_edit",
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

			// もし IDが空文字だった場合は、 UUID で埋めておく
			if (terminal_id_.equalsIgnoreCase("")) {
				terminal_id_ = android_id_;
				shared_pref.edit().putString("pref_user_id_edit", terminal_id_).commit();
			}
			selected_location_method_         = shared_pref.getString("pref_location_method_list", "Fused");
			selected_matching_method_         = shared_pref.getString("pref_matching_method_list", "GPS+BLE");
			fix_ibeacon_target_uuid_[0]       = shared_pref.getString("pref_fix_ibeacon_uuid_edit1", "");
			fix_ibeacon_target_uuid_[1]       = shared_pref.getString("pref_fix_ibeacon_uuid_edit2", "");
			fix_ibeacon_target_uuid_[2]       = shared_pref.getString("pref_fix_ibeacon_uuid_edit3", "");
			fix_ibeacon_target_uuid_[3]       = shared_pref.getString("pref_fix_ibeacon_uuid_edit4", "");
			move_ibeacon_target_uuid_[0]      = shared_pref.getString("pref_move_ibeacon_uuid_edit1", "");
			move_ibeacon_target_uuid_[1]      = shared_pref.getString("pref_move_ibeacon_uuid_edit2", "");
			move_ibeacon_target_uuid_[2]      = shared_pref.getString("pref_move_ibeacon_uuid_edit3", "");
			move_ibeacon_target_uuid_[3]      = shared_pref.getString("pref_move_ibeacon_uuid_edit4", "");
			ibeacon_scan_interval_            = Integer.parseInt(shared_pref.getString("pref_ibeacon_scan_interval_list", "1000"));
			use_admin_walking_                = shared_pref.getBoolean("pref_admin_walking_switch", false);
			use_map_matching_                 = shared_pref.getBoolean("pref_use_map_matching_switch", false);
			log_send_server_                  = shared_pref.getBoolean("pref_log_send_server_switch",false);
			spatiowl_server_name_             = shared_pref.getString("pref_spatiowl_servername_edit", "203.0.113.227");
			spatiowl_v2_url_                  = shared_pref.getString("pref_spatiowl_server_v2_url_edit",	
					"http://203.0.113.57/webapi/putpoint");
			moved_ibeacon_upload_url_         = shared_pref.getString("pref_moved_ibeacon_upload_url_edit",	
					"http://203.0.113.57/webapi/putmtaginfo");
		    metadata_upload_url_              = shared_pref.getString("pref_metadata_upload_url_edit",	
			        "http://203.0.113.57/webapi/putmetadatainfo");
			selected_spatiowl_data_upload_api_version_ = shared_pref.getString("pref_spatiowl_data_upload_api_version_list", "1");
			try {
			    selected_spatiowl_data_upload_api_version_num_ = Integer.parseInt(selected_spatiowl_data_upload_api_version_);
	   		} catch (Exception e) {
	   		}
			term_admin_password_              = shared_pref.getString("term_admin_password", "ADMIN_PASSWORD_PLACEHOLDER");
            use_text_to_speech_               = shared_pref.getBoolean("pref_textspeech_switch", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// Only help and quit are added to the menu.
		menu.add(0, MENU_ID_HELP_SAFETYNAVI, Menu.NONE,
				getString(R.string.menu_title_help_safetynavi))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_ID_QUIT_SAFETYNAVI, Menu.NONE,
				getString(R.string.menu_title_quit_safetynavi))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true always shows the menu as built.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) { 
		case MENU_ID_FLIP_SAFETYNAVI:
			view_flipper_.showNext();
			break;
		case MENU_ID_HELP_SAFETYNAVI:
			openHelpActivity();
			break;
		case MENU_ID_QUIT_SAFETYNAVI:
			// 確認ダイアログ表示
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.pref_quit_dialog__title));
			alertDialogBuilder.setMessage(getString(R.string.pref_quit_dialog__message));
			alertDialogBuilder.setPositiveButton(getString(R.string.pref_quit_dialog__ok_with_save_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trueFinish();
				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.pref_quit_dialog__cancel_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			// Gravity is set on the window attributes before show so the dialog appears at the
			// top.
			alertDialog.getWindow().getAttributes().gravity = Gravity.TOP;
			alertDialog.show();
			speechJapaneseText("終了してもよろしいですか？", false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemSelected(int feature_id, MenuItem item) {
		// The home icon toggles the drawer here instead of through navi_drawer_toggle_.
		if ((android.R.id.home == item.getItemId()) ) { 
			if ( navi_drawer_layout_.isDrawerOpen(Gravity.LEFT) == false) {
				navi_drawer_layout_.openDrawer(Gravity.LEFT);
			} else {
				navi_drawer_layout_.closeDrawers();
			}
		}
		return super.onMenuItemSelected(feature_id, item);
	}

	/**
	 * 
	 * "True Finish" operation.
	 */
	// 終了時
	private void trueFinish() {
		// With log_send_server_ set false, the upload branch is skipped. The method stops logging,
		// speaks, and waits one second on the calling thread so the announcement can begin. It
		// then stops the service and finishes.
		this.log_send_server_ = false;
		if(this.log_send_server_) {
			
			AsyncLogUpload async_log_upload = new AsyncLogUpload();
			async_log_upload.execute(new String[]{"URL"});
			
		}
		
		stopLogger();
		
		speechJapaneseText("終了します", false);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		};
		
		// ログ送信しない場合は、ここで background service を終了
		if(!this.log_send_server_) {
			Log.d("SN", "finish in main Activity");
		    stopService(new Intent(this, SafetyNaviBgLoggerService.class));
		    finish();
		}
	}

	class AsyncLogUpload extends AsyncTask<String, Void, Void> {
		/**
		 * Zips every file in log_dir_ into terminal_timestamp.zip in the same directory and posts
		 * it as multipart part "filename". onPostExecute then stops the service and finishes,
		 * whether or not the upload succeeded.
		 */
		protected Void doInBackground(String... params) {
			String url = params[0];
			
			Log.d("SN", "Logfile send to server");
			// ログディレクトリのファイルを ZIP にまとめる
			try {
				if( log_dir_.exists() && log_dir_.isDirectory() ) {
					// The listing is taken before the zip is created, so the archive never
					// contains itself.
					File[] files = log_dir_.listFiles();
	
					ZipOutputStream zos 	= null;
					InputStream is 			= null;
					// Files are copied through a 1024-byte buffer.
					byte[] buf 				= new byte[1024];
	
					try {
						// ZIP ファイル名生成
						zos = new ZipOutputStream(new FileOutputStream(
								log_dir_.getAbsolutePath() + "/" + terminal_id_ + "_" + new_log_file_name_timestamp_ + ".zip"));

					} catch( FileNotFoundException e ) {
						e.printStackTrace();
					}
					try {
						for(int i=0;i<files.length;i++){
							is = new FileInputStream(files[i].getAbsolutePath());

							String filename = String.format(files[i].getName(),i);
							// Entries use bare file names, so the archive is flat.
							ZipEntry ze = new ZipEntry(filename);

							zos.putNextEntry(ze);
							while(true){
								int len = is.read(buf);
								if (len == -1) {
									break;
								}
								zos.write(buf, 0, len);
							}
							is.close();
							zos.closeEntry();
						}
						zos.close();
					} catch (FileNotFoundException e){
						Log.d("SN", "FileNotFoundException at ZIP Create");
					} catch (IOException e) {
						Log.d("SN", "IOException at ZIP Create");
					}
				}
			} catch(Exception ex) {
			}
			
			// HttpでZip ファイルをlog server に送信			
			try {	    	    

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("http://203.0.113.35/cgi-bin/log_upload.cgi");
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// Rebuilds the same path used for the zip above; a zip that failed to build makes
				// the upload fail and only log.
				File file = new File(log_dir_.getAbsolutePath() + "/" + terminal_id_ + "_" + new_log_file_name_timestamp_ + ".zip");
				MultipartEntity multi_entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				FileBody fileBody = new FileBody(file);
				multi_entity.addPart("filename", fileBody);

				httpPost.setEntity(multi_entity);
								
				// BasicResponseHandler throws for statuses of 300 and above; that is caught below
				// and only logged.
				httpClient.execute(httpPost, responseHandler);
			} catch (ClientProtocolException e) {
				Log.d("SN", "ClientProtocolException on log upload");
			} catch (IOException e) {
				Log.d("SN", "IOException on log upload");
			} catch (Exception e) {
				Log.d("SN", "Exception on log upload");
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			
			Log.d("SN", "finish in AsyncLogUpload");
			// Runs on the main thread after every upload attempt, successful or not.
			stopService(new Intent(SafetyNaviMainActivity.this, SafetyNaviBgLoggerService.class));
		    finish();
			
		}
		
	}

	class AsyncMetatagDataDownload extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

            // Posts the terminal id and expects {"id":..,"metatags":[{"name":..},..]}. Names are
            // de-duplicated in first-seen order and replace metadata_array wholesale. A null reply
            // or bad JSON leaves the list unchanged.
            SendAndRecvURLEncodedData send_data = new SendAndRecvURLEncodedData("http://203.0.113.57/webapi/metadata");
            send_data.addText("id", terminal_id_);
            byte[] result = send_data.send();
            if(result!=null){ 
                // Uses the platform default charset to decode the reply.
                String result_string = new String(result);
                Log.d("SN", "[[[ Get metadata ]]]");
                Log.d("SN", result_string);
                try {
                	JSONObject metadata = new JSONObject(result_string);
                	String id = metadata.getString("id");
                	Log.d("SN", "id:" + id);
                	JSONArray metadatas = metadata.getJSONArray("metatags");
                	Log.d("SN","metadatas["+metadatas.length()+"]");
                	
    				ArrayList<String> downloaded_array = new ArrayList<String>();
				    // Keeps the first occurrence of each name; names [a, b, a] give [a, b].
				    for(int i=0;i<metadatas.length();i++){
					    Iterator<String> ite = downloaded_array.iterator();
					    boolean same_exist = false;
					    while(ite.hasNext()) {
					    	String one = ite.next();
					    	if(one.equals(metadatas.getJSONObject(i).getString("name"))) {
					    		same_exist = true;
					    	} 
					    }
					    if(same_exist == false) {
		    				downloaded_array.add(metadatas.getJSONObject(i).getString("name"));
					    }
				    }
				    // The list is swapped by reference, so code iterating the old list is not
				    // affected.
				    metadata_array = downloaded_array;
                } catch (JSONException e) {
        		}
        	}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Runs on the main thread, and the spinner rebuild resets the filter to "all".
			reflectionMetatagSpinner();
		}
	}    
    
	class AsyncMetatagDataUpload extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... params) {       	

        	try {
				// Builds {"id":terminal,"metatags":[{"name":tag},..]} from the current list and
				// sends it; any status other than 200 posts an alert through the handler.
				JSONObject metatag_obj = new JSONObject();
				metatag_obj.put("id", terminal_id_);
				JSONArray metatag_array = new JSONArray();
				// The array is attached before it is filled; the object keeps the same array, so
				// later puts appear in the output.
				metatag_obj.put("metatags", metatag_array);
				
				Iterator<String> metadata_ite = metadata_array.iterator();
				
				while(metadata_ite.hasNext()){
					String one_meta = metadata_ite.next();
					Log.d("SN", "META[" + one_meta + "]");
					JSONObject one_metatag_json = new JSONObject();
					one_metatag_json.put("name", one_meta);
					metatag_array.put(one_metatag_json);
				}	        	
				
				Log.d("SN", "UPLOAD META <<" + metatag_obj.toString() + ">>");
				SendURLEncodedJsonData send_json_data = new SendURLEncodedJsonData(metadata_upload_url_);
				send_json_data.addJSON(metatag_obj);
				int result = send_json_data.send();
				if( result != HttpURLConnection.HTTP_OK ) {
					Log.d("SN", "Metatag Upload NG");
					safetynavi_activity_thread_msg_handler_.sendMessage(
							safetynavi_activity_thread_msg_handler_.obtainMessage(
									SHOW_ALERT_DLG_WITH_OK_BUTTON, 
									android.R.drawable.ic_dialog_alert, 0,
									getString(R.string.alert_msg_metatag_cant_upload)));
				} else {
					Log.d("SN", "Metatag Upload OK");
				}

			} catch (JSONException e1) {

			}			
	        return null;
	    }
	 
	    protected void onPostExecute(Void result) {
		    Log.d("SN", "Metatag Upload execute end");
	    }
	 
	}
	
	class AsyncObjectPointsDownload extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// GETs the whole body with a 5 s connect and 15 s read timeout, then publishes the
			// parsed object and raises the reload flag. With downloads disabled it publishes null,
			// which clears markers. On IO or JSON failure nothing is published, so the old markers
			// stay.
			String url_str = params[0];
		    HttpURLConnection connection = null;
		    byte[] buf 				= new byte[10240];
		    String point_json_str = null;
		    try {
		    	if(flag_all_object_download_) {
					URL url = new URL(url_str);
					connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(15000);
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Cache-Control", "no-cache");
					connection.setRequestMethod("GET");
				    connection.connect();
				    int response_code = connection.getResponseCode();
					// getInputStream throws IOException for error statuses, which the catch below
					// absorbs.
					InputStream is = connection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					int size;  
					while((size=is.read(buf))!=-1){  
						baos.write(buf, 0, size);  
					}
					point_json_str = baos.toString();
					all_object_json = new JSONObject(point_json_str);
					// The JSON is assigned before the flag, so the main thread never sees the flag
					// with stale data.
					all_object_json_reload_flag = true;
                } else {
                	all_object_json = null;
                	all_object_json_reload_flag = true;
                }
			} catch (IOException e) {
				Log.d("SN", "IOException");
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}
		protected void onPostExecute(Void result) {
		}
	}

	class AsyncUserAcceptUpload extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Parameters arrive in the order built in onActivityResult.
			String uri        = params[0];
			String id         = params[1];
			String term_id    = params[2];
			String gender     = params[3];
			String age        = params[4];
			String occupation = params[5];
			String area       = params[6];

			uploadUserAcceptance(uri, id, term_id, gender,age, occupation, area);

			return null;
		}

		protected void onPostExecute(Bitmap result) {
		}

		private void uploadUserAcceptance(String uri, String id, String term_id, String gender, String age, String occupation, String area) {
			Log.d("SN", "upload User Accept (" + uri + ")");
		    SendURLEncodedData send_user_data = new SendURLEncodedData(uri);
		    send_user_data.addText("id", id);
			send_user_data.addText("termid", term_id);
			send_user_data.addText("gender", gender);
			send_user_data.addText("age", age);
			send_user_data.addText("occupation", occupation);
			send_user_data.addText("area", area);
			
			int ret = send_user_data.send();
			
			// 200 and 400 both count as accepted. Any other result clears user_acceptance, so the
			// next resume asks again, and posts the force-quit dialog.
			if( ret != HttpURLConnection.HTTP_OK &&  ret != HttpURLConnection.HTTP_BAD_REQUEST) {
				Log.d("SN", "(" + ret + ")--NG-- User Acceptance Data Upload");
				SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(SafetyNaviMainActivity.this);
				shared_pref.edit().putBoolean("user_acceptance", false).commit();
		        safetynavi_activity_thread_msg_handler_.sendMessage(safetynavi_activity_thread_msg_handler_.obtainMessage(SHOW_FORCE_QUIT_DIALOG));				
			} else {
				Log.d("SN", "--OK-- User Acceptance Data Upload");
				SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(SafetyNaviMainActivity.this);
				shared_pref.edit().putBoolean("user_acceptance", true).commit();				
			}
		}
	}
	
	@Override
	public void onResume() {
		// Reloads marker icons on every resume. If bound, idle and not returning from a
		// settings-type screen, it verifies and downloads metadata; on the first resume, while not
		// yet bound, it does the same and opens the acceptance screen until acceptance is stored.
		// Preferences are then re-read and the service bound again.
		super.onResume();

		Log.d("SN", "call onResume()");
		Log.d("SN", "service flag=" + Boolean.toString(is_bound_safetynavi_bg_logger_srv_));

		// ＠＠＠＠＠マーカーのイメージ読み込み＠＠＠＠＠
		walking_icon =     BitmapDescriptorFactory.fromResource(R.drawable.icon_walking);
		car_stop_icon =  BitmapDescriptorFactory.fromResource(R.drawable.icon_car_stop);    
		car_north_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_north);    
		car_south_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_south);   
		car_east_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_east);   
		car_west_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_car_west);   
        bicycle_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bicycle);
        bus_stop_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_stop);
        bus_north_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_north);
        bus_south_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_south);
        bus_east_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_east);
        bus_west_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_west);       
        train_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_train);
        walkingbus_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_walkingbus);
        walkingbus_bright_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_walkingbus_bright);   
        human_in_bus_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_human_in_bus);
        human_in_train_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_human_in_train);   
        guardian_icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_guardian);   
                    
        
        if (is_bound_safetynavi_bg_logger_srv_) {
            try {
				Log.d("SN", Boolean.toString(safetynavi_bg_logger_srv_.isLoggingNow()));
				Log.d("SN", Boolean.toString(is_return_from_setting_or_comlog_));

                // Returning from settings, or joining a live session, skips the server round
                // trips.
                if (safetynavi_bg_logger_srv_.isLoggingNow()||is_return_from_setting_or_comlog_) {
                	// ＠＠＠＠ logging 中、または設定画面等から戻った場合は何もしない
                } else {
        			Log.d("SN", "PreferenceServerVerify 1("+android_id_+")");
      		        // Verification runs on its own thread with the random id, the version name and
      		        // the current terminal id.
      		        PreferenceServerVerify verify = new PreferenceServerVerify(this, android_id_, ver_number_, terminal_id_);
  				    new Thread(verify).start();
                    
            		// ＠＠＠＠＠＠ metatag download ＠＠＠＠＠
            		AsyncMetatagDataDownload async_metatag_download = new AsyncMetatagDataDownload();
            		async_metatag_download.execute();
                }
            } catch (RemoteException e) {
				Log.d("SN", "bg logger error");
			}
        } else {
        	Log.d("SN", "PreferenceServerVerify 2("+android_id_+")");
      		PreferenceServerVerify verify = new PreferenceServerVerify(this, android_id_, ver_number_, terminal_id_);
  		    new Thread(verify).start();
  		    
    		// ＠＠＠＠＠＠ metatag download ＠＠＠＠＠
    		AsyncMetatagDataDownload async_metatag_download = new AsyncMetatagDataDownload();
    		async_metatag_download.execute();

          	// ＠＠＠＠＠＠アクセス確認のダイアログ＠＠＠＠＠
    		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
    		boolean user_acceptance = shared_pref.getBoolean("user_acceptance", false); 
            if ( user_acceptance == false ) {
  			    openUserAcceptanceActivity();
            }	  			    
        }

        // Settings are re-read after the verify thread and download have already been started with
        // the previous terminal_id_.
        restoreFromPreference(this);
        is_return_from_setting_or_comlog_ = false;

		Intent intent = new Intent(this, SafetyNaviBgLoggerService.class);
		// onServiceConnected runs asynchronously after this returns, so the bound checks earlier
		// in this method reflect the previous binding.
		bindService(intent, this.service_connection, Context.BIND_AUTO_CREATE);            	
        
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("SN", "call onStart()");
	}

	@Override
	public void onPause() {
		Log.d("SN", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("SN", "onStop");
	}

	@Override
	public void onDestroy() {
		// The service is stopped only if bound and idle; an active session keeps running in the
		// service after unbinding. The method then waits 2 s on the main thread before shutting
		// down speech.
		Log.d("SN", "onDestroy");
		super.onDestroy();
		try {
		    if (is_bound_safetynavi_bg_logger_srv_) {
		    	if (safetynavi_bg_logger_srv_.isLoggingNow() == false) {
				    stopService(new Intent(this, SafetyNaviBgLoggerService.class));
				}
		        is_bound_safetynavi_bg_logger_srv_ = false;
		        unbindService(service_connection);
		    }
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		
		if(text_to_speech_ != null) {
			text_to_speech_.shutdown();
		}
	}

	public void setEventTypeToNotifyToBgLoggerService() throws RemoteException {
		// Event type 0 with the view period; the proxy must be bound, and callers wrap this call
		// in catch blocks.
		safetynavi_bg_logger_srv_.setEventTypeToNotify(0, param_view_update_period_msec_,null,null);
	}

	/*
	 * TODO : LOG サービス 再起動処理
	 */
	class LoggerRestartThread implements Runnable {
		/**
		 * Shows a progress dialog, snapshots the tags into an array and restarts the service
		 * logger with all current settings. The location and matching flags are true only for
		 * "GPS" and "BLE" exactly. A nonzero return is negated and used as a string resource id
		 * for an alert title, so a return of -N shows string N.
		 */
		public void run() {
			safetynavi_activity_thread_msg_handler_.sendMessage(
					safetynavi_activity_thread_msg_handler_.obtainMessage(
							SHOW_PROGRESS_DLG, getString(R.string.progress_dlg_msg_connecting)));
			try {
				if(safetynavi_bg_logger_srv_==null){
					Log.d("SN", "safetynavi_bg_logger_srv_ is null ");
				} else {
					Log.d("SN", "safetynavi_bg_logger_srv_ is not null");
				}
				String[] metadata_list = new String[metadata_array.size()];
        		metadata_array.toArray(metadata_list);
				
				int r = safetynavi_bg_logger_srv_.restartLogger(
						metadata_list,
						terminal_id_,
						fix_ibeacon_target_uuid_, move_ibeacon_target_uuid_, ibeacon_scan_interval_, 
						spatiowl_server_name_, spatiowl_v2_url_, moved_ibeacon_upload_url_,
						selected_location_method_.equals("GPS"), use_map_matching_, selected_matching_method_.equals("BLE"), use_text_to_speech_,
						selected_spatiowl_data_upload_api_version_num_ );
				// Dismissed before the result check so the error alert is not covered by the
				// progress dialog.
				safetynavi_activity_thread_msg_handler_.sendMessage(safetynavi_activity_thread_msg_handler_.obtainMessage(DISMISS_PROGRESS_DLG, null));
				if (r != 0) {
					safetynavi_activity_thread_msg_handler_.sendMessage(
							safetynavi_activity_thread_msg_handler_.obtainMessage
							(SHOW_ALERT_DLG_WITH_OK_BUTTON, android.R.drawable.ic_dialog_alert, 0, getString(-r)));
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private int restartLoggingAtBackgroundService() {
		Thread tr = new Thread(new LoggerRestartThread());
		tr.start();

		// Always 0; the real outcome comes back through the handler.
		return 0;
	}

	/*
	 * TODO : ログファイル 初期作成時 (無指示でのアプリ起動時）の処理
	 */
	class LoggerIdlingThread implements Runnable {
		/**
		 * Builds a per-session directory and four file paths from one timestamp, asks the service
		 * to start idle logging into them, then sends the view period.
		 */
		public void run() {
			// ＠＠＠＠＠＠ログファイル名決定＠＠＠＠＠
			checkLogRootDir();

			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence +1. No field is padded, so minute 5 second 7
			// appear as 5-7.
			new_log_file_name_timestamp_ =
					Integer.toString(calendar.get(Calendar.YEAR))+"-"+Integer.toString(calendar.get(Calendar.MONTH)+1)+"-"+
							Integer.toString(calendar.get(Calendar.DATE))+"-"+
							Integer.toString(calendar.get(Calendar.HOUR_OF_DAY))+"-"+Integer.toString(calendar.get(Calendar.MINUTE))+"-"+
							Integer.toString(calendar.get(Calendar.SECOND));

			File sd_card_root_dir = Environment.getExternalStorageDirectory();
			log_dir_              =
					new File(sd_card_root_dir.getAbsolutePath() +
							"/" + getString(R.string.log_file_dir_path) + "/" + new_log_file_name_timestamp_);
			// mkdir creates only the last level; its parents come from checkLogRootDir, and its
			// result is not checked.
			log_dir_.mkdir();

			String new_location_logfile_name =
					log_dir_.getAbsolutePath() +
							"/" + getString(R.string.location_log_file_name_prefix) + new_log_file_name_timestamp_ + ".csv";
			// The fused location log differs from the plain one only by "_fused_" before the
			// timestamp.
			String new_fused_location_logfile_name =
					log_dir_.getAbsolutePath() +
							"/" + getString(R.string.location_log_file_name_prefix) + "_fused_"+ new_log_file_name_timestamp_ + ".csv";
			String new_ble_logfile_name =
					log_dir_.getAbsolutePath() +
							"/" + getString(R.string.ble_log_file_name_prefix) + new_log_file_name_timestamp_ + ".csv";
			com_log_file_name_ =
					log_dir_.getAbsolutePath() +
							"/" + getString(R.string.com_log_file_name_prefix) + new_log_file_name_timestamp_ + ".txt";

			safetynavi_activity_thread_msg_handler_.sendMessage(
					safetynavi_activity_thread_msg_handler_.obtainMessage(
							SHOW_PROGRESS_DLG, getString(R.string.progress_dlg_msg_connecting)));

			try {
				int r = safetynavi_bg_logger_srv_.idlingLogger(
						new_location_logfile_name, new_fused_location_logfile_name, new_ble_logfile_name, com_log_file_name_);
				// The event period is sent only after the idle session has been requested.
				setEventTypeToNotifyToBgLoggerService();

				safetynavi_activity_thread_msg_handler_.sendMessage(
						safetynavi_activity_thread_msg_handler_.obtainMessage(DISMISS_PROGRESS_DLG, null));
				if (r != 0) {
					safetynavi_activity_thread_msg_handler_.sendMessage(
							safetynavi_activity_thread_msg_handler_.obtainMessage
							(SHOW_ALERT_DLG_WITH_OK_BUTTON, android.R.drawable.ic_dialog_alert, 0, getString(-r)));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * TODO : logger を停止させる
	 */
	private int stopLogger() {

		// Dismisses any progress dialog, then stops logging; every failure, including a null
		// proxy, is swallowed, and the result is always 0.
		if (progress_dlg_ != null) {
			progress_dlg_.dismiss();
		}

		try {
			safetynavi_bg_logger_srv_.stopLogger();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			;
		}

		return 0;
	}

	/*
	 * TODO : ログファイルを置き場所として、sdcardを確認
	 */
	private int checkLogRootDir() {
		// Creates the top directory and then the log directory, one level each, only when missing;
		// the result is always 0.
		File sd_card_root_dir = Environment.getExternalStorageDirectory();
		File dir              = new File(sd_card_root_dir.getAbsolutePath() + "/" + getString(R.string.safetynavi_top_dir_path));
		if (dir.exists() == false) {
			dir.mkdir();
		}

		dir = new File(sd_card_root_dir.getAbsolutePath() + "/" + getString(R.string.log_file_dir_path));
		if (dir.exists() == false) {
			dir.mkdir();
		}

		return 0;
	}

	/*
	 *  スレッドから MAIN の Activityの画面を書き換えさせるためのハンドラ
	 */
	Handler safetynavi_activity_thread_msg_handler_ = new Handler() {
		// Built during field initialisation on the main thread, so every message is handled on the
		// UI thread. This runnable restores the status view after a warning.
		private final Runnable closeNotificationMessageView = new Runnable() {
	        @Override
	        public void run() {
				notification_message_view_.setVisibility(View.INVISIBLE);
				status_view_layer_.setVisibility(View.VISIBLE);
	        } 
		};
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DLG:
				// Indeterminate dialog with the text passed in msg.obj; the field now points at
				// the newest dialog.
				progress_dlg_ = ProgressDialog.show(SafetyNaviMainActivity.this, "", (String)msg.obj, true);
				break;
			case DISMISS_PROGRESS_DLG:
				if (progress_dlg_ != null) {
				    progress_dlg_.dismiss();
				}
				break;
			case INVALIDATE_STATUS_VIEW:
				// Each status redraw also ticks the map-refresh counter in invalidateGoogleMap.
				status_view_layer_.invalidate();
				invalidateGoogleMap();
				break;
			case INVALIDATE_NOTIFICATION_MESSAGE_VIEW:
				// Shows the warning lines in place of the status view;
				// closeNotificationMessageView swaps them back 5000 ms later.
				notification_message_view_.setMsgs((String[])msg.obj);
				notification_message_view_.setVisibility(View.VISIBLE);
				status_view_layer_.setVisibility(View.INVISIBLE);
			    Handler delay_handler = new Handler();
			    delay_handler.postDelayed(closeNotificationMessageView, 5000);
				break;
			case INVALIDATE_TOAST_MESSAGE:
				Toast.makeText(SafetyNaviMainActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show(); 
			    break;
			case FORCE_START_LAST_MODE:
				
				// Restarts the saved mode title through the drawer adapter. The default "dummy"
				// matches no item, so nothing starts before a mode has ever been chosen. A walking
				// mode started this way skips the walking dialog.
				SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(SafetyNaviMainActivity.this);
				String last_title = shared_pref.getString("last_select_mode", "dummy");
				Log.d("SN", "Last Mode is (" + last_title + ")");
		        ListView list_view = (ListView)findViewById(R.id.navigation_drawer_list_view);		
		        ArrayAdapter<NaviDrawerItem> adapter = (ArrayAdapter<NaviDrawerItem>)list_view.getAdapter();
		        for(int i=0;i<adapter.getCount();i++){
		        	NaviDrawerItem one = adapter.getItem(i);
					if( one.title_.equals(last_title)) {
						startMoveMode(one);
					}
		        }
   			    break;

		    // User acceptance の upload に失敗した場合の終了ダイアログ
            case SHOW_FORCE_QUIT_DIALOG:
            	// Its only button closes the app through trueFinish.
            	new AlertDialog.Builder(SafetyNaviMainActivity.this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getString(R.string.alert_msg_user_accept_cant_upload))
		        .setPositiveButton(getString(R.string.admin_setting_password_view_ok_label), 
		        		new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	trueFinish();
				    }
		        })
		        .show();
		    	break;
		    	
			case SHOW_ALERT_DLG_WITH_OK_BUTTON:
				AlertDialog.Builder alert_dlg_builder = new AlertDialog.Builder(SafetyNaviMainActivity.this);
				// arg1 carries the icon resource and obj the title; arg2 is unused.
				alert_dlg_builder.setIcon(msg.arg1);
				alert_dlg_builder.setTitle((String) msg.obj);
				alert_dlg_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert_dlg_builder.create().show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/*
	 *  TOD : Controllerスレッドからサービスのコールバックを Robust にとる受けるためのリスナー
	 */
	ISafetyNaviBgLoggerServiceCallbackListener.Stub safetynavi_bg_logger_srv_callback_ = new ISafetyNaviBgLoggerServiceCallbackListener.Stub() {

		// Stub methods run on binder threads, not the main thread, so every visible effect is
		// posted to the handler.
		@Override
		public void onConnected() throws RemoteException {
			Log.d("SN", "call onConnected");

		}

		@Override
		public void onDisconnected() throws RemoteException {
			Log.d("SN", "call onDisconnected");

		}

		@Override
		public void onNewWarning(int warning_level, String msg1, String msg2, String msg3) {
			Log.d("CheckArea", "Call onNewWarning");
			// The three message lines are wrapped in an array for the notification view;
			// warning_level is not forwarded.
			safetynavi_activity_thread_msg_handler_.sendMessage(
					safetynavi_activity_thread_msg_handler_.obtainMessage(
							INVALIDATE_NOTIFICATION_MESSAGE_VIEW, new String[]{msg1, msg2, msg3}));
		}		

		@Override
		public void onNewStatus(String id, double lon, double lat, double correct_lon, double correct_lat, boolean gps_flag, 
				int center_connect, long center_counter, String msg1, String msg2, String msg3, String msg4, String msg5,
				String fix_ble_list, String move_ble_list,String trip_id)
						throws RemoteException {
			last_lon_ = lon;
			last_lat_ = lat;
			correct_lon_ = correct_lon;
			correct_lat_ = correct_lat;
			String center_connect_str;
			StringBuffer counter_string_buffer = new StringBuffer();
			// (counter % 20) / 2 gives 0 to 9 dots, adding one every two updates and wrapping
			// every 20; for counter 37, 17 / 2 = 8 dots.
			for(int i=0;i<(center_counter%20L)/2;i++) {
			    counter_string_buffer.append(".");
			}	
			
			// Codes -1, 0 and 1 mean waiting, ok and failed, and anything else is unknown. Without
			// a GPS fix the text is forced to waiting.
			center_connect_str = getString(R.string.status_center_connect_ng);
			switch (center_connect) {
			case -1:
				center_connect_str = getString(R.string.status_center_connect_wait);
				break;
			case 0:
				center_connect_str = getString(R.string.status_center_connect_ok);
				break;
			case 1:
				center_connect_str = getString(R.string.status_center_connect_ng);
				break;
			default:
				center_connect_str = getString(R.string.status_center_connect_unknown);
			}
			
			
			if(!gps_flag) {
				center_connect_str = getString(R.string.status_center_connect_wait);
			}
            
            if(selected_spatiowl_data_upload_api_version_num_==3) {
            	
            } else {
            	
            }
			
            // With no GPS fix but a positive longitude, the coordinates are labelled as old
            // values; otherwise they are labelled current. For example, gps false with lon 137.1
            // gets the old labels, while gps false with lon 0 gets the current ones.
            if(!gps_flag && !(lon<=0)) {    // Dummyモードの時に DummyIconRedraw の時
        		status_view_layer_.setMsgs(new String[] {
    					move_mode_profile_mgr_.getSelectedProfile().title_,
    					"ID: " + terminal_id_, getString(R.string.status_center_connect_title) + center_connect_str +" " + counter_string_buffer.toString(),
    					getString(R.string.status_old_lat_pre_title) + lat + getString(R.string.status_old_lat_post_title),
    					getString(R.string.status_old_lon_pre_title) + lon + getString(R.string.status_old_lon_post_title),
    					getString(R.string.status_accuracy_title) + msg3,
    					getString(R.string.status_bearing_title) + msg4,
    					getString(R.string.status_speed_title) + msg5,
    					getString(R.string.status_fix_ble_title) + fix_ble_list, getString(R.string.status_moved_ble_title) + move_ble_list, msg1 });            	
            } else {  // Dummyモードでない時、場所更新
    			status_view_layer_.setMsgs(new String[] {
    				move_mode_profile_mgr_.getSelectedProfile().title_,
    				"ID: " + terminal_id_, getString(R.string.status_center_connect_title) + center_connect_str +" " + counter_string_buffer.toString(),
    				getString(R.string.status_lat_title) + lat,
    				getString(R.string.status_lon_title) + lon,
    				getString(R.string.status_accuracy_title) + msg3,
    				getString(R.string.status_bearing_title) + msg4,
    				getString(R.string.status_speed_title) + msg5,
    				getString(R.string.status_fix_ble_title) + fix_ble_list, getString(R.string.status_moved_ble_title) + move_ble_list, msg1 });

    		}
			
			// Each status event also ticks the map-refresh counter through INVALIDATE_STATUS_VIEW.
			safetynavi_activity_thread_msg_handler_.sendMessage(
					safetynavi_activity_thread_msg_handler_.obtainMessage(
							INVALIDATE_STATUS_VIEW));
		}

		@Override
		public void onNewToast(String msg) {
			// Toast text is shown by the handler on the main thread.
			safetynavi_activity_thread_msg_handler_.sendMessage(
					safetynavi_activity_thread_msg_handler_.obtainMessage(
							INVALIDATE_TOAST_MESSAGE, msg));
		}
		
		@Override
		public String[] getMoveModeParams(String mode_name) {
			// The service asks for mode parameters by profile title; the answer comes from the
			// shared profile manager.
			MoveModeProfile move_mode_profile = move_mode_profile_mgr_.getMoveModeProfileByTitle(mode_name);
			return move_mode_profile.getParamArray();
		}
		
	};

    /**
     * Runs on each status redraw. A point download starts after more than 10 ticks above zoom 10,
     * or more than 15 at zoom 10 or below; at zoom 16 the eleventh tick triggers it. When new data
     * has been published, all markers are rebuilt.
     */
    private void invalidateGoogleMap() {
    	count_from_last_get_all_objects_++;
        
    	float now_zoom = google_map_.getCameraPosition().zoom;
    	int reload_count;
    	if (now_zoom>14.0f) {
    		reload_count = 10;
    	} else if(now_zoom>18.0f) {
    		reload_count = 10;
    	} else if(now_zoom>10.0f) {
    	    reload_count = 10;
    	} else {
    		reload_count = 15;
    	}
    	 
    	if(count_from_last_get_all_objects_>reload_count) {
    		count_from_last_get_all_objects_ = 0;    		
    		// An "all" filter sends only myid; otherwise the selected tag is added, URL-encoded,
    		// as mtags[0].
    		if(select_metatag_for_map_.equalsIgnoreCase(getString(R.string.metatag_spinner_all_title))) {    			
                AsyncObjectPointsDownload async_download = new AsyncObjectPointsDownload();
                async_download.execute("http://203.0.113.57/webapi/points?myid="+Uri.encode(terminal_id_));
            } else {
    		    AsyncObjectPointsDownload async_download = new AsyncObjectPointsDownload();
	    		async_download.execute("http://203.0.113.57/webapi/points?myid="+Uri.encode(terminal_id_)+"&mtags[0]="+Uri.encode(select_metatag_for_map_));    		
            }
    	}
    	
    	if(all_object_json_reload_flag){
    		// The flag is cleared first, so one published result is drawn once.
    		all_object_json_reload_flag = false;

    		for(Marker one: all_objects_marker_) {
    			one.remove();
    		}
    		// recreate marker
    		all_objects_marker_ = new ArrayList<Marker>();
    		
    		if(all_object_json != null) {
    			try {
    				JSONObject one_json;
    				for(Iterator<String> ite = all_object_json.keys();ite.hasNext();) {
    					String one = ite.next();
                        try {
    	                    one_json = all_object_json.getJSONObject(one);
    	                    // The terminal's own point is skipped; the platform's my-location
    	                    // layer shows it instead.
    	                    if(one_json.getString("oid").equals(terminal_id_)) {
    	                    	continue;
    	                    }
    	                    LatLng one_point = new LatLng(one_json.getDouble("lat"),one_json.getDouble("lon"));
    	                    String mode = one_json.getString("mode");
    	                    JSONArray mtags = one_json.getJSONArray("mtags");
    	                    
    	                    // "Unknown" points are drawn only when the sensor is Mtag; accuracy
    	                    // below -10 gets the bright icon, so -20 is bright and -5 is normal.
    	                    if(mode.equals("Unknown")) {
    	                    	int accuracy = one_json.getInt("accuracy");
    	                    	if(one_json.getString("sensor").equalsIgnoreCase("Mtag")) {
    	                            Marker one_marker = google_map_.addMarker(new MarkerOptions().position(one_point));
    	                    		if(accuracy<-10) {              // 暗めに強引にわかればよい
    	                    			one_marker.setIcon(walkingbus_bright_icon);
    	                    		} else {
    	                    			one_marker.setIcon(walkingbus_icon);
    	                    		}
    		                    	all_objects_marker_.add(one_marker);
    	    		            }                    	

    	                    } else {
    	                    	Marker one_marker = google_map_.addMarker(new MarkerOptions().position(one_point));

        	                    int bearing = one_json.getInt("bearing");
        	                    if(mode.equals("Car")) {
        	                        // Bearing 0 or below means stopped; below 45 north, below 135
        	                        // east, below 225 south, below 315 west, otherwise north
        	                        // again. For example 100 is east and 300 is west.
        	                        if(bearing <=0) {
        	                    	    one_marker.setIcon(car_stop_icon);
        	                        } else if (bearing<45) {
        	                    	    one_marker.setIcon(car_north_icon);		                        	
        	                        } else if (bearing<135) {
        	                    	    one_marker.setIcon(car_east_icon);		                        	
        	                        } else if (bearing<225) {
        	                    	    one_marker.setIcon(car_south_icon);		                        	
        	                        } else if (bearing<315) {
        	                    	    one_marker.setIcon(car_west_icon);		                        	
        	                        } else {
        	                    	    one_marker.setIcon(car_north_icon);		                        	
        	                        }
        	                    } else if (mode.equals("Walking")) {								                    	

        	                    	// A walking point whose first tag is __trafficGuardian,
        	                    	// ignoring case, gets the guardian icon.
        	                    	if(mtags.length()>0 && mtags.getString(0).equalsIgnoreCase("__trafficGuardian")){
        	                    		one_marker.setIcon(guardian_icon);
        	                    	} else {
        	                    		one_marker.setIcon(walking_icon);
        	                    	}
        	                    	
        	                    } else if (mode.equals("Bicycle")) {								                    	
        	                    	one_marker.setIcon(bicycle_icon);
        	                    } else if (mode.equals("Bus")) {								                    	
        	                    	
        	                    	// Only Web-sensor buses use the bearing icons; other bus
        	                    	// points show a person riding a bus.
        	                    	if(one_json.getString("sensor").equalsIgnoreCase("Web")) {
        	                            if(bearing <=0) {
        	                    	        one_marker.setIcon(bus_stop_icon);
        	                            } else if (bearing<45) {
        	                    	        one_marker.setIcon(bus_north_icon);		                        	
        	                            } else if (bearing<135) {
        	                    	        one_marker.setIcon(bus_east_icon);		                        	
        	                            } else if (bearing<225) {
        	                    	        one_marker.setIcon(bus_south_icon);		                        	
        	                            } else if (bearing<315) {
        	                    	        one_marker.setIcon(bus_west_icon);		                        	
        	                            } else {
        	                    	        one_marker.setIcon(bus_north_icon);		                        	
        	                            }		                        	                        	                    		
        	                    	} else {
        	                    		one_marker.setIcon(human_in_bus_icon);
        	                    	}
        	                    	
        	                    } else if (mode.equals("Train")) {								                    	
        	                    	if(one_json.getString("sensor").equalsIgnoreCase("Web")) {
        	                            one_marker.setIcon(train_icon);
        	                    	} else {
        	                    		one_marker.setIcon(human_in_train_icon);
        	                    	}
        	                    	
        	                    } else {
        	                    	// Points with an unrecognised mode are taken off the map
        	                    	// straight away.
        	                    	one_marker.remove();
        	                    }
        		                
    	                    	all_objects_marker_.add(one_marker);
    	                    }
    	                    
						} catch (JSONException e) {
						}
    				}
    			} catch (Exception e1) {	
    			}
    		}

    	}
	}
    
    public static class ErrorDialogFragment extends DialogFragment {

		// Global field to contain the error dialog
		private Dialog mDialog = null;

		// Default constructor. Sets the dialog field to null
		public ErrorDialogFragment() {
			// The dialog must be supplied through setDialog before the fragment is shown, because
			// onCreateDialog returns that field.
			super();
			mDialog = null;
		}

		// Set the dialog to display
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		// Return a Dialog to the DialogFragment.
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns the prebuilt Play services dialog rather than creating a new one.
			return mDialog;
		}
	}

}
