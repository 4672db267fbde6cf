/*
 * A mutable, Serializable bag of video, audio and stream settings with one getter and setter per
 * field; setters store any value unchecked, so ranges are left to whoever fills it in or reads it.
 */
package com.example.vjencoder.util;

import java.io.Serializable;

/**
 * The settings shared by the two settings pages and handed back to the caller; the defaults are
 * what the parameter page shows on first use.
 */
public class SetUpInfo implements Serializable {
	/**
	 * A fixed serialVersionUID lets instances serialized before fields are added still
	 * deserialize; changing it makes older serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Width and height start as a 1280x720 frame.
	 */
	private int width = 1280;
	private int height = 720;
	private int frameinterval = 25;
	private int bitrate = 2000;
	private int framerate = 25;
	private int sampleRateInHz = 44100;
	/**
	 * Profile, level and bitrate mode all start at 0; what each code means is decided where they
	 * are read.
	 */
	private int profile = 0;
	private int level = 0;
	private int bitratemode = 0;
	/**
	 * Stays null until set, so readers must handle a missing address.
	 */
	private String rtmpaddress = null;

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getFrameinterval() {
		return frameinterval;
	}
	public void setFrameinterval(int frameinterval) {
		this.frameinterval = frameinterval;
	}
	public int getBitrate() {
		return bitrate;
	}
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public int getFramerate() {
		return framerate;
	}
	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}
	public int getSampleRateInHz() {
		return sampleRateInHz;
	}
	public void setSampleRateInHz(int sampleRateInHz) {
		this.sampleRateInHz = sampleRateInHz;
	}
	public int getProfile() {
		return profile;
	}
	public void setProfile(int profile) {
		this.profile = profile;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getBitratemode() {
		return bitratemode;
	}
	public void setBitratemode(int bitratemode) {
		this.bitratemode = bitratemode;
	}
	public String getRtmpaddress() {
		return rtmpaddress;
	}
	public void setRtmpaddress(String rtmpaddress) {
		this.rtmpaddress = rtmpaddress;
	}
}
