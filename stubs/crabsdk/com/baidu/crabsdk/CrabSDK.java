package com.baidu.crabsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-report service's SDK, which is not rebuilt here: it only logs what it
 * would report.
 */
public class CrabSDK {
	private static final String TAG = "CrabSDK";

	public static void init(Context context, String appKey) {
		Log.i(TAG, "init with key " + appKey);
	}

	public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
		Log.i(TAG, "upload crashes only on Wi-Fi: " + onlyWifi);
	}

	public static void uploadException(Throwable throwable) {
		Log.w(TAG, "would report", throwable);
	}
}
