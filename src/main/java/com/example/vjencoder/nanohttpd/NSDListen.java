/*
 * Advertises the stream server on the local network through NsdManager as a DNS-SD service named
 * after the device model, type "_nrcp._tcp.". The port is read when registerDevice runs, so
 * setServerPort must be called first. Each registration and unregistration result is posted to the
 * handler as a status code, and shutdown unregisters only a listener still held.
 */
package com.example.vjencoder.nanohttpd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;

import com.example.vjencoder.util.MyStatus;

/**
 * Advertises the stream server on the LAN as "_nrcp._tcp." and reports each step to the handler.
 */
public class NSDListen {
	private NsdManager nsdManager;
	private Handler handler;
	/**
	 * Zero until setServerPort is called.
	 */
	private int serverPort = 0;
	private NsdManager.RegistrationListener registrationListener;

	public NSDListen(Context context, Handler handler) {
		this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		this.handler = handler;
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	public void registerDevice() {
		NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName(Build.MODEL);
		serviceInfo.setServiceType("_nrcp._tcp.");
		serviceInfo.setPort(serverPort);
		registrationListener = new NsdManager.RegistrationListener() {
			@Override
			public void onServiceRegistered(NsdServiceInfo info) {
				send(MyStatus.NSDLISTENER_REGISTER_SUCCESS);
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
				// Dropped so shutdown does not try to unregister a service that never registered.
				registrationListener = null;
				send(MyStatus.NSDLISTENER_REGISTER_FAILED);
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo info) {
				send(MyStatus.NSDLISTENER_UNREGISTER_SUCCESS);
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
				send(MyStatus.NSDLISTENER_UNREGISTER_FAILED);
			}
		};
		// Posted before the request; the outcome follows from the listener callbacks.
		send(MyStatus.NSDLISTENER_REGISTERING);
		nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
	}

	public void shutdown() {
		if (registrationListener != null) {
			// Nulled so a second shutdown does nothing.
			nsdManager.unregisterService(registrationListener);
			registrationListener = null;
		}
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
