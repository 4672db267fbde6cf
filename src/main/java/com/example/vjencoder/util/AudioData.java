/*
 * Holds one block of audio bytes to encode, with its byte size, presentation time in microseconds,
 * sample rate and channel count. The array is kept by reference. The four-argument constructor
 * leaves channelcount at 1. Only setData and setPresentationTimeUs lock the object; the getters
 * and the other setters do not.
 */
package com.example.vjencoder.util;

public class AudioData {
	/**要编码的数据**/
	private byte[] data = null;
	/**时间戳**/
	private long  presentationTimeUs = 0;
	/**采样数**/
	private int samplerateInHz = 0;
	/**音频数据大小**/
	private int size;
	/**声道数**/
	private int channelcount = 1;
	
	/**
	 * Stores the caller's array as given, and channelcount keeps its default of 1.
	 */
	public AudioData(byte[] data, int size, long timesus,int samplerateInHz) {
		super();
		this.data = data;
		this.size = size;
		this.presentationTimeUs = timesus;
		this.samplerateInHz = samplerateInHz;
	}
	
	public AudioData(byte[] data, int size, long timesus,
			int samplerateInHz, int channelcount) {
		super();
		this.data = data;
		this.size = size;
		this.presentationTimeUs = timesus;
		this.samplerateInHz = samplerateInHz;
		this.channelcount = channelcount;
	}
	public byte[] getData() {
		return data;
	}
	/**
	 * 设置要编码的数据
	 * @param data
	 */
	public synchronized void setData(byte[] data) {
		 this.data = data;
	}
	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}
	/**
	 * 设置时间戳
	 * @param presentationTimeUs
	 */
	public synchronized void setPresentationTimeUs(long presentationTimeUs) {
		this.presentationTimeUs = presentationTimeUs;
	}
	public int getSamplerateInHz() {
		return samplerateInHz;
	}
	/**
	 * 设置采样数
	 * @param samplerateInHz
	 */
	public void setSamplerateInHz(int samplerateInHz) {
		this.samplerateInHz = samplerateInHz;
	}
	public int getSize() {
		return size;
	}
	/**
	 * 设置音频数据大小
	 * @param size
	 */
	public void setSize(int size) {
		this.size = size;
	}
	public int getChannelcount() {
		return channelcount;
	}
	/**
	 * 设置声道数
	 * @param channelcount
	 */
	public void setChannelcount(int channelcount) {
		this.channelcount = channelcount;
	}
}
