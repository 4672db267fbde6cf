/*
 * Declares two static native methods that take an image array, a BGRA watermark array, both sizes
 * and a draw position, and return a byte array; the backing library loads once at class
 * initialization.
 */
package com.example.vjencoder.jni;

public class SubscriptNative {
	static {
		System.loadLibrary("jnisubscript");
	}
	
	public static native byte[] AddWatermarkToYUV420SP(byte[] svImg ,byte[] Watermark_BGRA,
			int svImgWidth,int svImgHeight,
			int WatermarkWidth,int WatermarkHeight,
			int drawPositionX,int drawPositionY);
	
	public static native byte[] AddWatermarkToYUV420P(byte[] ImgAndLocation ,byte[] Watermark_BGRA,
			int svImgWidth,int svImgHeight,
			int WatermarkWidth,int WatermarkHeight,
			int drawPositionX,int drawPositionY);
}
