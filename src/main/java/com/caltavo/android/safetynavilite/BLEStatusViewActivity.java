/*
 * Hosts a BLEStatusView above a layout with a stop button and feeds it BLE status from the
 * background logger service. Each onResume binds to the service and each onPause unbinds it. Once
 * connected, the activity registers a callback whose onNewStatus stores the two arrays in the view
 * and posts an invalidate message to the main-thread handler. The stop button flips the view's
 * now_draw flag, which freezes or resumes the displayed data without unbinding, and onDestroy
 * unregisters the callback by passing null.
 */
package com.caltavo.android.safetynavilite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerService;
import com.caltavo.android.safetynavilite.loggerservice.ISafetyNaviBgLoggerServiceBLECallbackListener;
import com.caltavo.android.safetynavilite.loggerservice.SafetyNaviBgLoggerService;

public class BLEStatusViewActivity extends Activity implements
		View.OnClickListener {

	private BLEStatusView status_view_layer_ = null;
	private TextView textView = null;

	private Button stop_button = null;

	private boolean is_bound_safetynavi_bg_logger_srv_;
	private ISafetyNaviBgLoggerService safetynavi_bg_logger_srv_;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_status_view);

		Log.d("SN", "Call onCreate() at BLEStatusViewActivity");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FrameLayout frame_layout = (FrameLayout) findViewById(R.id.ble_status);

		// The view is added in code with full width, wrapped height and centered gravity, and it
		// sizes its panel, margin and font from the height the frame gives it.
		status_view_layer_ = new BLEStatusView(this);
		FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		frame_layout.addView(status_view_layer_, layout_params);

		stop_button = (Button) findViewById(R.id.ble_stop_button);
		stop_button.setOnClickListener(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d("SN", "Call onResume() at BLEStatusViewActivity");

		try {
			// BIND_AUTO_CREATE starts the service if it is not running. A failure here is ignored,
			// which leaves the view without updates.
			bindService(new Intent(BLEStatusViewActivity.this,
					SafetyNaviBgLoggerService.class),
					service_connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// Each resume binds again, so each pause releases that binding.
		try {
			unbindService(service_connection);
		} catch (Exception e) {

		}
	}

	@Override
	public void onStop() {

		super.onStop();
		Log.d("SN", "Call onStop at BLEStatusViewActivity");
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Passing null removes the listener, so the service stops calling into this destroyed
		// activity. The reference is null if no connection happened or the service disconnected.
		if (safetynavi_bg_logger_srv_ != null) {
			try {
				safetynavi_bg_logger_srv_.setBLEEventListener(null);
				safetynavi_bg_logger_srv_ = null;
			} catch (RemoteException e) {
			}
		}
		Log.d("SN", "Call onDestroy at BLEStatusViewActivity");
	}

	ServiceConnection service_connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName class_name, IBinder service) {

			Log.d("SN", "Call onServiceConnected at BLEStatusViewActivity");

			// asInterface returns either the local object or a proxy, depending on whether the
			// binder lives in this process. A RemoteException from the calls below silently skips
			// registering the listener.
			safetynavi_bg_logger_srv_ = ISafetyNaviBgLoggerService.Stub
					.asInterface(service);
			is_bound_safetynavi_bg_logger_srv_ = true;
			try {
				safetynavi_bg_logger_srv_.isLoggingNow();
				Log.d("SN", "Logger is Running? " + safetynavi_bg_logger_srv_.isLoggingNow());
				safetynavi_bg_logger_srv_
						.setBLEEventListener(safetynavi_bg_logger_srv_callback_);
			} catch (RemoteException e) {

			}
		}

		public void onServiceDisconnected(ComponentName class_name) {

			// Android calls this when the service's process dies, not after unbindService.
			// Dropping the reference makes onDestroy skip unregistering.
			safetynavi_bg_logger_srv_ = null;
			is_bound_safetynavi_bg_logger_srv_ = false;
		}
	};

	/**
	 * The service calls these methods through binder; onConnected and onDisconnected only log.
	 */
	ISafetyNaviBgLoggerServiceBLECallbackListener.Stub safetynavi_bg_logger_srv_callback_ = new ISafetyNaviBgLoggerServiceBLECallbackListener.Stub() {

		@Override
		public void onConnected() throws RemoteException {

			Log.d("SN", "call onConnected at BLEStatusViewActivity");
		}

		@Override
		public void onDisconnected() throws RemoteException {

			Log.d("SN", "call onDisconnected at BLEStatusViewActivity");
		}

		@Override
		public void onNewStatus(String[] fix_ble_list, String[] moved_ble_list)
				throws RemoteException {

			Log.d("SN", "call onNewStatus at BLEStatusViewAcrivity");

			// The arrays are stored directly, but invalidate is deferred to the handler because a
			// binder callback may run off the UI thread, and invalidate must run on the UI thread.
			status_view_layer_.setMsgs(fix_ble_list, moved_ble_list);
			ble_status_activity_thread_msg_handler_
					.sendMessage(ble_status_activity_thread_msg_handler_
							.obtainMessage(INVALIDATE_BLE_STATUS_VIEW));
		}
	};

	/**
	 * Message codes the handler dispatches on; the toast code expects its text as a String in
	 * msg.obj.
	 */
	final static protected int INVALIDATE_BLE_STATUS_VIEW = 32;
	final static protected int INVALIDATE_TOAST_MESSAGE = 48;

	/**
	 * Created in a field initializer, so the handler binds to the looper of the thread
	 * constructing the activity, the main thread, which lets handleMessage touch views.
	 */
	Handler ble_status_activity_thread_msg_handler_ = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case INVALIDATE_BLE_STATUS_VIEW: {

				status_view_layer_.invalidate();
				break;
			}

			case INVALIDATE_TOAST_MESSAGE: {

				Toast.makeText(BLEStatusViewActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}

			default: {
				break;
			}
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View view) {

		// Setting now_draw false freezes the view: setMsgs ignores new arrays and the background
		// turns black. Pressing the button again resumes, and the label switches between the two
		// string resources.
		if (view.equals(stop_button)) {
			if (status_view_layer_.getNowDraw()) {
				stop_button.setText(getString(R.string.pref_ble_stop_button_start_title));
				status_view_layer_.setNowDraw(false);
			} else {
				stop_button.setText(getString(R.string.pref_ble_stop_button_stop_title));
				status_view_layer_.setNowDraw(true);
			}
		}
	}
}
