/*
 * Starts SafetyNaviMainActivity for each broadcast this receiver gets, without checking the
 * intent's action.
 */
package com.caltavo.android.safetynavilite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {

	private static final String TAG = "SN";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "onReceive StartupReceiver at Device ON");

		Intent intent_activity = new Intent(context, SafetyNaviMainActivity.class);
		// A receiver's context is not an Activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent_activity);
	}
}
