/*
 * Integer codes sent as Message.what to Handlers for connection, encoder, recording,
 * connection-test and network service discovery outcomes. Values run from 1 to 42 with 23 and 24
 * unused, so each code is distinct.
 */
package com.example.vjencoder.util;

public class MyStatus {
	public static final int RTMPCONNECTFAIL = 1;
	public static final int RTMPTHREADEND = 2;
	public static final int RESOLUTIONCHANGE = 3;
	public static final int VIDEOENCODERFAIL = 4;
	public static final int AUDIOENCODERFAIL = 5;
	public static final int RTMPCONNECTION = 6;
	public static final int NEEDAUTH = 7;
	/**
	 * Sent by NSDListenFound whenever its list of found services may have changed.
	 */
	public static final int REFRESH = 8;
	public static final int AUTHORIZE = 9;
	public static final int PASSNULL = 10;
	public static final int NAMEERROE = 11;
	public static final int PASSERROR = 12;
	public static final int DESCRIPTIONERROR = 13;
	public static final int RTMPCONNECTING = 14;
	/**
	 * Posted by Mp4MediaMuxer for missing storage, under 50 MB free, and a failed muxer file;
	 * RECORDENABLED follows one second after recording starts or stops.
	 */
	public static final int NOSDCARD = 15;
	public static final int NOSDFREESIZE = 16;
	public static final int FILEEXCEPTION = 17;
	public static final int RECORDENABLED = 18;
	public static final int CAMERA_FOCUS_END = 19;
	public static final int APPMODE_PLUGFLOW = 20;
	public static final int APPMODE_REMOTE = 21;
	public static final int APPMODE_REALTE = 22;
	
	public static final int TESTCONNECT_PASSWORDERROR = 25;
	public static final int TESTCONNECT_NETWORKERROR = 26;
	public static final int TESTCONNECT_SUCCESS = 27;
	public static final int TESTCONNECT_END = 28;
	public static final int TESTCONNECT_TIMEOUT = 29;
	public static final int TESTCONNECT_INTERNAL_ERROR = 30;
	
	/**
	 * Report whether resolving a discovered service's host and port succeeded.
	 */
	public static final int NSDGETHOST_SUCCESS = 31;
	public static final int NSDGETHOST_ERROR = 32;
	public static final int GETRTMPURLS_SUCCESS = 33;
	public static final int STARTRTMPSTREAM = 34;
	public static final int HTTPCONNECTEXCEPTION = 35;
	public static final int GETPORTERROR = 36;
	public static final int GETPORTSUCCESS = 37;
	public static final int NSDLISTENER_REGISTERING = 38;
	public static final int NSDLISTENER_REGISTER_SUCCESS = 39;
	public static final int NSDLISTENER_REGISTER_FAILED = 40;
	public static final int NSDLISTENER_UNREGISTER_SUCCESS = 41;
	public static final int NSDLISTENER_UNREGISTER_FAILED = 42;
}
