/*
 * Reports whether the active network is connected, giving false when the connectivity service or
 * an active network is missing.
 */
package com.example.vjencoder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionNetwork {
	private Context context;

	public ConnectionNetwork(Context context) {
		this.context = context;
	}

	public boolean isConnect() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
