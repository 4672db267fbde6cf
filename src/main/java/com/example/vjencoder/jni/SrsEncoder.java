/*
 * Declares static native methods for encoder setup and frame color conversion, backed by two
 * libraries loaded at class initialization. Each conversion takes a frame array with its width,
 * height, flip flag and rotation, and returns a byte array.
 */
package com.example.vjencoder.jni;

public class SrsEncoder 
{
	/*
	 * Init Encoder Funtions
	 */
	static {
        System.loadLibrary("yuv");
        System.loadLibrary("enc");
    }
	
	public static native void setEncoderResolution(int outWidth, int outHeight);
	public static native void setEncoderPreset(String preset);
	
	/*
	 * Color Spcae Funtions
	 */
	public static native byte[] RGBAToI420(byte[] frame, int width, int height, boolean flip, int rotate);
	public static native byte[] RGBAToNV12(byte[] frame, int width, int height, boolean flip, int rotate);
	
	public static native byte[] NV21ToNV12(byte[] frame, int width, int height, boolean flip, int rotate);
	public static native byte[] NV21ToI420(byte[] frame, int width, int height, boolean flip, int rotate);
}
