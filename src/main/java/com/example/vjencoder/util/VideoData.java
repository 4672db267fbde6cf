package com.example.vjencoder.util;

/**
 * One camera frame to encode, with its timestamp in milliseconds.
 */
public class VideoData {
	private byte[] data;
	private long presentationTimeUs;

	public VideoData(byte[] data, long presentationTimeUs) {
		// The frame array is kept, not copied; later writes to it show through getData.
		this.data = data;
		this.presentationTimeUs = presentationTimeUs;
	}

	public byte[] getData() {
		return data;
	}

	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}
}
