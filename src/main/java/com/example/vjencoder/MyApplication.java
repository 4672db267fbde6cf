/*
 * Initializes CrabSDK with the app key at process start and limits its crash uploads to Wi-Fi.
 */
package com.example.vjencoder;

import android.app.Application;

import com.baidu.crabsdk.CrabSDK;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		CrabSDK.init(this,"YOUR_CRAB_APP_KEY");
		CrabSDK.setUploadCrashOnlyWifi(true);
	}
}
