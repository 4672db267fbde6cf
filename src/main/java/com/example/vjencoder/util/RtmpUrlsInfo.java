/*
 * Carries an RTMP URL with an optional username and password, and lets Android pass it between
 * components as a Parcel.
 */
package com.example.vjencoder.util;

import android.os.Parcel;
import android.os.Parcelable;

public class RtmpUrlsInfo implements Parcelable {
	private String rtmpurl;
	private String username;
	private String password;

	
	public RtmpUrlsInfo(String rtmpurl,String username, String password) {
		this.rtmpurl = rtmpurl;
		// A null username or password is skipped, which leaves that field null.
		if(username!=null){
			this.username=username;
		}
		if(password!=null){
			this.password=password;
		}
	}

	public String getRtmpurl() {
		return rtmpurl;
	}

	public void setRtmpurl(String rtmpurl) {	
		this.rtmpurl = rtmpurl;
		
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}



	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the three strings in the order URL, username, password. The private Parcel
	 * constructor reads them back in that same order, so the two must change together.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.rtmpurl);
		dest.writeString(this.username);
		dest.writeString(this.password);
	}

	public static final Creator<RtmpUrlsInfo> CREATOR = new Creator<RtmpUrlsInfo>() {
		public RtmpUrlsInfo createFromParcel(Parcel source) {
			return new RtmpUrlsInfo(source);
		}

		@Override
		public RtmpUrlsInfo[] newArray(int size) {
			return new RtmpUrlsInfo[size];
		}
	};

	private RtmpUrlsInfo(Parcel in) {
		this.rtmpurl=in.readString();
		this.username=in.readString();
		this.password=in.readString();
	}



}
