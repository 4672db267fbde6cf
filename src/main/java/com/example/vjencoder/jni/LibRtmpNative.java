/*
 * Declares static native methods backed by the two libraries loaded in the static block, which
 * runs once when the class is first initialized.
 */
package com.example.vjencoder.jni;

public class LibRtmpNative 
{
	static {
		System.loadLibrary("rtmp"); 	// librtmp
		System.loadLibrary("jnirtmp"); 	// jnilibrtmp
	}
	
	public static native int rtmpSetupURL(String url, byte[] info_len, int islen);
	public static native int connectStream();
	public static native int rtmpsendPacket(byte[] data, int len, int type, int ms);
	public static native byte[] readPacket();
	public static native void rtmpClose();
}
