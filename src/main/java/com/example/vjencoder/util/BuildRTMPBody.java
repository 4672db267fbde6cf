/*
 * Builds AMF0-encoded bodies for RTMP command messages: a connect command from a URL, and a
 * general command with an AMF null object. Each body starts with the command name as an AMF string
 * and a transaction id as an AMF number, then a property object and an optional extra argument.
 * Both methods add to the same counter, so ids rise across calls to either one. The result carries
 * the filled length and 20, the RTMP message type for AMF0 commands.
 */
package com.example.vjencoder.util;

import android.util.Log;

import java.util.ArrayList;

public class BuildRTMPBody {

	private final String TAG = "BuildRtmpBody";
	/**
	 * Kept as a double because AMF0 numbers are IEEE 754 doubles. It is raised before each body is
	 * built, so the first id is 1.
	 */
	private double _transactionid = 0;

	/**
	 * 构建rtmp connect包数据
	 * 
	 * @param rtmpurl
	 * @return
	 */
	public RTMPPacketData buildBodyDataForConnectPacketWithURL(String rtmpurl,String urlParam,
			Object param) {
		
		String rtmpURL = "";
		String appName = "";

		if (rtmpurl != null) {
			if (rtmpurl.startsWith("rtmp://")) {
				int first = rtmpurl.indexOf("/", 7);
				int second = rtmpurl.lastIndexOf("/");
				if (first > 0 && second > 0) {
					rtmpURL = rtmpurl.substring(0, second);
					if(first == second){
						rtmpURL = rtmpurl;
						appName = rtmpurl.substring(first + 1);
					}	
					else{
						appName = rtmpurl.substring(first + 1, second);
					}
						
				}
			}
			
			// The query goes on both tcUrl and app, so each ends in "?" plus urlParam.
			if(urlParam != null){
				 rtmpURL = rtmpURL + "?" + urlParam;
				 appName = appName + "?"  + urlParam;
			}
		}

		Log.e(TAG, "rtmpURL....."+ rtmpURL);
		Log.e(TAG, "appName...." + appName);

		// 1024 bytes for the fixed fields, plus room for tcUrl, swfUrl and app; a long parameter
		// list can still overflow it with an ArrayIndexOutOfBoundsException.
		byte[] outBodyData = new byte[1024 + 2 * rtmpURL.getBytes().length + appName.getBytes().length];
		int pos = 0;

		// An AMF string is the marker 0x02, a 16-bit big-endian byte length, then the bytes from
		// getBytes() in the platform charset.
		outBodyData[pos++] = 0x02;
		String command = "connect";
		byte[] comman = command.getBytes();
		int len = comman.length;
		outBodyData[pos++] = (byte) (len >> 8 & 0xff);
		outBodyData[pos++] = (byte) (len & 0xff);
		System.arraycopy(comman, 0, outBodyData, pos, len);
		pos += len;

		_transactionid = _transactionid + 1;
		long templet = Double.doubleToLongBits(_transactionid);

		// An AMF number is the marker 0x00 and then the 8 bytes of the double, high byte first;
		// for id 1.0 they are 3F F0 00 00 00 00 00 00.
		outBodyData[pos++] = (byte) 0x00;
		outBodyData[pos++] = (byte) (templet >> 56 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 48 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 40 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 32 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 24 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 16 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 8 & 0xff);
		outBodyData[pos++] = (byte) (templet & 0xff);

		ArrayList<KeyAndValue> mylist = new ArrayList<KeyAndValue>();
		mylist.add(new KeyAndValue("app", appName));
		mylist.add(new KeyAndValue("tcUrl", rtmpURL));
		mylist.add(new KeyAndValue("type", "nonprivate"));
		mylist.add(new KeyAndValue("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)"));
		mylist.add(new KeyAndValue("swfUrl", rtmpURL));

		// This opens the object with 0x03. Each property is written as a 16-bit key length and the
		// key bytes, with no marker, then its value as a string. Properties with an empty key are
		// skipped, and a null or empty value is written as the empty string 02 00 00.
		outBodyData[pos++] = (byte) 0x03;
		for (KeyAndValue info : mylist) {
			String key = info.getKey();
			if (key != null && key.length() > 0) {
				byte[] bkey = key.getBytes();
				int keylen = bkey.length;
				outBodyData[pos++] = (byte) (keylen >> 8 & 0xff);
				outBodyData[pos++] = (byte) (keylen & 0xff);
				System.arraycopy(bkey, 0, outBodyData, pos, keylen);
				pos += keylen;
				String value = info.getValue();
				if (value != null && value.length() > 0) {
					outBodyData[pos++] = (byte) (0x02);
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					outBodyData[pos++] = (byte) (valuelen >> 8 & 0xff);
					outBodyData[pos++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, outBodyData, pos, valuelen);
					pos += valuelen;
				} else {
					outBodyData[pos++] = (byte) (0x02);
					outBodyData[pos++] = (byte) (0x00);
					outBodyData[pos++] = (byte) (0x00);
				}
			}

		}
		// 00 00 09 is the AMF object-end marker.
		outBodyData[pos++] = (byte) (0x00);
		outBodyData[pos++] = (byte) (0x00);
		outBodyData[pos++] = (byte) (0x09);

		RTMPPacketData result = null;

		// The length passed is pos, not the array size, so the unused bytes at the end of the
		// buffer are not part of the body.
		if (param == null) {
			result = new RTMPPacketData(outBodyData, pos, 20, 0);
			return result;
		}

		// Elements must be KeyAndValue, or the loop throws ClassCastException. A null key writes
		// no key bytes, and a null value is written as AMF undefined.
		if (param instanceof ArrayList<?>) {

			outBodyData[pos++] = (byte) (0x03);
			@SuppressWarnings("unchecked")
			ArrayList<KeyAndValue> palist = (ArrayList<KeyAndValue>) param;
			for (KeyAndValue info : palist) {
				String key = info.getKey();
				if (key != null) {
					byte[] bkey = key.getBytes();
					int keylen = bkey.length;
					outBodyData[pos++] = (byte) (keylen >> 8 & 0xff);
					outBodyData[pos++] = (byte) (keylen & 0xff);
					System.arraycopy(bkey, 0, outBodyData, pos, keylen);
					pos += keylen;
				}

				String value = info.getValue();
				if (value != null) {
					outBodyData[pos++] = (byte) (0x02);
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					outBodyData[pos++] = (byte) (valuelen >> 8 & 0xff);
					outBodyData[pos++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, outBodyData, pos, valuelen);
					pos += valuelen;
				} else {
					// AMF undefined
					outBodyData[pos++] = (byte) (0x06);
				}
			}
			outBodyData[pos++] = (byte) (0x00);
			outBodyData[pos++] = (byte) (0x00);
			outBodyData[pos++] = (byte) (0x09);
			
			result = new RTMPPacketData(outBodyData, pos, 20, 0);
		} else {
			outBodyData[pos++] = (byte) (0x02);
			// Any param that is neither null nor an ArrayList must be a String, or this cast
			// throws ClassCastException.
			String value = (String) param;
			byte[] bvalue = value.getBytes();
			int valuelen = bvalue.length;
			outBodyData[pos++] = (byte) (valuelen >> 8 & 0xff);
			outBodyData[pos++] = (byte) (valuelen & 0xff);
			System.arraycopy(bvalue, 0, outBodyData, pos, valuelen);
			pos += valuelen;
			
			result = new RTMPPacketData(outBodyData, pos, 20, 0);
		}

		return result;
	}
	
	/**
	 * convenient method
	 * 
	 * @param commandName
	 * @param message
	 * @return
	 */
	public RTMPPacketData buildBodyDataForMessagePacketwithCommand(String commandName,Object message) {
		// The buffer has a fixed size, so long commands or property lists cannot grow past 1024
		// bytes.
		byte[] outBodyData = new byte[1024];
		int pos = 0;

		outBodyData[pos++] = 0x02;
		byte[] comman = commandName.getBytes();
		int len = comman.length;
		outBodyData[pos++] = (byte) (len >> 8 & 0xff);
		outBodyData[pos++] = (byte) (len & 0xff);
		System.arraycopy(comman, 0, outBodyData, pos, len);
		pos += len;

		_transactionid = _transactionid + 1;
		long templet = Double.doubleToLongBits(_transactionid);

		outBodyData[pos++] = (byte) 0x00;
		outBodyData[pos++] = (byte) (templet >> 56 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 48 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 40 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 32 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 24 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 16 & 0xff);
		outBodyData[pos++] = (byte) (templet >> 8 & 0xff);
		outBodyData[pos++] = (byte) (templet & 0xff);

		// 空数据 AMF类型null
		outBodyData[pos++] = (byte) 0x05;

		RTMPPacketData result = null;

		// 返回数据为null
		if (message == null) {
			result = new RTMPPacketData(outBodyData, pos, 20, 0);
			return result;
		}

		// Written like the connect list, except that a null value here becomes an empty string
		// rather than AMF undefined.
		if (message instanceof ArrayList<?>) {

			outBodyData[pos++] = (byte) (0x03);
			@SuppressWarnings("unchecked")
			ArrayList<KeyAndValue> palist = (ArrayList<KeyAndValue>) message;
			for (KeyAndValue info : palist) {
				String key = info.getKey();
				if (key != null) {
					byte[] bkey = key.getBytes();
					int keylen = bkey.length;
					outBodyData[pos++] = (byte) (keylen >> 8 & 0xff);
					outBodyData[pos++] = (byte) (keylen & 0xff);
					System.arraycopy(bkey, 0, outBodyData, pos, keylen);
					pos += keylen;
				}

				String value = info.getValue();
				if (value != null) {
					outBodyData[pos++] = (byte) (0x02);
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					outBodyData[pos++] = (byte) (valuelen >> 8 & 0xff);
					outBodyData[pos++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, outBodyData, pos, valuelen);
					pos += valuelen;
				} else {
					outBodyData[pos++] = (byte) (0x02);
					outBodyData[pos++] = (byte) (0x00);
					outBodyData[pos++] = (byte) (0x00);
				}
			}

			outBodyData[pos++] = (byte) (0x00);
			outBodyData[pos++] = (byte) (0x00);
			outBodyData[pos++] = (byte) (0x09);

			result = new RTMPPacketData(outBodyData, pos, 20, 0);
		} else {
			outBodyData[pos++] = (byte) (0x02);
			// A non-list message must be a String, or the cast throws ClassCastException.
			String value = (String) message;
			byte[] bvalue = value.getBytes();
			int valuelen = bvalue.length;
			outBodyData[pos++] = (byte) (valuelen >> 8 & 0xff);
			outBodyData[pos++] = (byte) (valuelen & 0xff);
			System.arraycopy(bvalue, 0, outBodyData, pos, valuelen);
			pos += valuelen;

			result = new RTMPPacketData(outBodyData, pos, 20, 0);
		}

		return result;

	}
}
