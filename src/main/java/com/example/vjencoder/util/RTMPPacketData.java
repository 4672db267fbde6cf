package com.example.vjencoder.util;

/**
 * One RTMP message body: its bytes, their count, the message type and the timestamp in ms.
 */
public class RTMPPacketData {
	private byte[] data;
	private int size;
	private int type;
	/**
	 * The timestamp is an int count of milliseconds, so it wraps after 2^31 ms, about 24.8 days.
	 */
	private int timestamp;

	public RTMPPacketData(byte[] data, int size, int type, int timestamp) {
		// The array is kept, not copied; later writes to it show through getData, and size is
		// never checked against its length.
		this.data = data;
		this.size = size;
		this.type = type;
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
}
