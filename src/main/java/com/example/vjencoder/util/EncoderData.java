/*
 * Holds one frame buffer of width*height*3/2 bytes, 1.5 bytes per pixel, so 1280x720 gives 1382400
 * bytes; setEncodeData replaces the array under the object lock.
 */
package com.example.vjencoder.util;

public class EncoderData {

	private byte[] data = null;
	
	public EncoderData(int width, int height) {
		super();
		data = new byte[width * height * 3 / 2];
	}
	
	
	public byte[] getEncodeData(){
		return data;
	}
	
	
	public synchronized void setEncodeData(byte[] data){
			this.data = data;
	}

}
