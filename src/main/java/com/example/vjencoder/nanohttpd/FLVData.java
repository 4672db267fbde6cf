package com.example.vjencoder.nanohttpd;

/**
 * One piece of the FLV stream: the FLV header (type 1), an audio tag (8) or a video tag (9), each
 * with its trailing tag size.
 */
public class FLVData {
	private byte[] data;
	/**
	 * FLVInputStream skips type 1, because the header it holds in flvFistFrame is sent instead.
	 */
	private int type;

	public FLVData(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}
}
