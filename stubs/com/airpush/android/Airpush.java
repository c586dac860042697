package com.airpush.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Airpush ad SDK, an ad service that is not rebuilt here. It has only the calls
 * the app makes; each logs what was asked and shows no ad.
 */
public class Airpush {

	private static final String TAG = "Airpush";

	private final Context context;

	public Airpush(Context context) {
		this.context = context;
	}

	public void startPushNotification(boolean testMode) {
		Log.i(TAG, "push notifications started for " + context.getPackageName()
				+ (testMode ? " (test mode)" : ""));
	}

	public void startSmartWallAd() {
		Log.i(TAG, "smart wall ad asked for by " + context.getPackageName());
	}
}
