/*
 * Wraps encoded audio frames and H.264 NAL units in short tag headers and queues them as
 * RTMPPacketData: audio goes with type 8 on one caller-supplied queue, video with type 9 on the
 * other. The first audio call and SPS/PPS input produce configuration packets, which are also
 * written into the caller's fistAudio or fistVideo object. Later input becomes plain data packets.
 * setAudioEncoderInfo must be called before the first WriteAudio, because sample and channel are
 * read only at that point. A full queue drops its oldest entries to make room.
 */
package com.example.vjencoder.util;

import java.util.concurrent.LinkedBlockingQueue;

public class RTMPSendPacket{
	/**
	 * Starts at 1 and grows after each SPS/PPS packet. Because && binds tighter than ||, only a
	 * type-8 unit is checked against it; a type-7 unit always passes.
	 */
	private int count=1;
	private int audiocount=1;
	private LinkedBlockingQueue<RTMPPacketData> packageVideoQueue=null;
	private LinkedBlockingQueue<RTMPPacketData> packageAudioQueue=null;
	/**
	 * Cleared by the first call of either WriteAudio or WriteAudioTwo.
	 */
	private boolean isfistaudio=true;
	
	private int sample=4;//0:96000 1:88200 2:64000 3:48000 4:44100 5:32000 6:24000 7:22050 8:16000 9:12000 10:11025 11:8000
	private int channel=2;//0: Channel 1 front-center  1: Channel 1-2 front-left, front-right 2: Channel 1-3 include front-center. 3: Channel 1-4 include back-center 4: Channel 1-5  include 5.1 5: Channel 1-6  include 5.1 6: Channel 1-8  include 7.1
	private RTMPPacketData fistVideo;
	private RTMPPacketData fistAudio;
	
	public RTMPSendPacket(LinkedBlockingQueue<RTMPPacketData> videoqueue,LinkedBlockingQueue<RTMPPacketData> audioqueue,RTMPPacketData fistvideo,RTMPPacketData fistaudio){
		this.packageVideoQueue = videoqueue;
		this.packageAudioQueue = audioqueue;
		this.fistVideo = fistvideo;
		this.fistAudio = fistaudio;
	}
    /**
     * The first call queues only a 4-byte configuration packet, and the audioData given in that
     * call is not sent.
     */
    public void WriteAudio(byte[] audioData,long timestamp){
		if(isfistaudio){
			isfistaudio=false;
			// Bit string: the prefix 00010, a 4-bit sample index, a 4-bit channel and three zero
			// bits, each field zero-padded on the left. The defaults sample=4 and channel=2 give
			// 0001001000010000, which splits into the bytes 0x12 and 0x10.
			String sampleStr=Integer.toBinaryString(sample);
			String channelStr=Integer.toBinaryString(channel);
			StringBuilder builder=new StringBuilder();
			builder.append("00010");
			for(int i=0;i<4-sampleStr.length();i++){
			   builder.append("0");
			}
			builder.append(sampleStr);
			for(int i=0;i<4-channelStr.length();i++){
				builder.append("0");
			}
			builder.append(channelStr);
			builder.append("000");
			String tagBits = builder.toString();
			String firstByteBits = tagBits.substring(0,8);
			String secondByteBits = tagBits.substring(8);
			int firstByteValue = Integer.parseInt(firstByteBits, 2);
			int secondByteValue = Integer.parseInt(secondByteBits, 2);
			byte[] audiodata =new byte[]{(byte)0xAF,0x0,(byte)(firstByteValue & 0xFF),(byte)(secondByteValue&0xFF)};
			RTMPPacketData packageData=new RTMPPacketData(audiodata,audiodata.length, 8, (int)timestamp);
			fistAudio.setData(audiodata);
			fistAudio.setSize(audiodata.length);
			fistAudio.setType(8);
			fistAudio.setTimestamp((int) timestamp);
			// When the queue is full, the oldest entry is removed once and the offer is retried,
			// so new data displaces old.
			boolean success = packageAudioQueue.offer(packageData);
			if(!success){
				packageAudioQueue.poll();
				packageAudioQueue.offer(packageData);
			}
			return;
		}
		// Later frames get the prefix 0xAF 0x01, so a 100-byte frame becomes a 102-byte packet.
		long datasize=audioData.length+2;
		byte[] tagdata=new byte[]{(byte)0xAF,0x01};
		byte[] audiodata =new byte[(int) datasize];
		System.arraycopy(tagdata, 0, audiodata, 0, tagdata.length);
		System.arraycopy(audioData, 0, audiodata, tagdata.length, audioData.length);
		RTMPPacketData packageData=new RTMPPacketData(audiodata,(int)datasize, 8, (int)timestamp);
		boolean success = packageAudioQueue.offer(packageData);
		if(!success){
			packageAudioQueue.poll();
			packageAudioQueue.offer(packageData);
		}
	}

    /**
     * The header byte is 0x01|0x02|0x0C|0xA0 = 0xAF. Unlike WriteAudio, the branch is chosen by
     * audiocount, and the configuration comes from the first input byte rather than from sample
     * and channel.
     */
    public void WriteAudioTwo(byte[] audioData,long timestamp){
		long datasize=audioData.length+2;
		byte[] tagdata=new byte[2];
		byte audio_header = 0x01;
		audio_header |= 2;
		audio_header |= 0xC;
		audio_header |= 0xA0;
		tagdata[0]=audio_header;
		if(audiocount==1){
			audiocount=2;
			// Keeps the top five bits and sets bit 1, so an input of 0x15 gives 0x12. The frame
			// passed in this first call is not queued.
			byte ch=(byte) (audioData[0] & 0xF8);
			ch |= 2;
			byte[] audiodata =new byte[]{audio_header,0x0,ch,(byte)0x10};
			RTMPPacketData packageData=new RTMPPacketData(audiodata,audiodata.length, 8, (int)timestamp);
			fistAudio.setData(audiodata);
			fistAudio.setSize(audiodata.length);
			fistAudio.setType(8);
			fistAudio.setTimestamp((int) timestamp);
			isfistaudio=false;
			boolean success = packageAudioQueue.offer(packageData);
			if(!success){
				packageAudioQueue.poll();
				packageAudioQueue.offer(packageData);
			}
		}else{
            byte[] audiodata =new byte[(int) datasize];
			tagdata[1]=0x01;
    		System.arraycopy(tagdata, 0, audiodata, 0, tagdata.length);
			System.arraycopy(audioData, 0, audiodata, tagdata.length, audioData.length);
			RTMPPacketData packageData=new RTMPPacketData(audiodata,(int)datasize, 8, (int)timestamp);
			if(isfistaudio){
				fistAudio.setData(audiodata);
				fistAudio.setSize((int)datasize);
				fistAudio.setType(8);
				fistAudio.setTimestamp((int) timestamp);
				isfistaudio=false;
			}
			boolean success = packageAudioQueue.offer(packageData);
			if(!success){
				packageAudioQueue.poll();
				packageAudioQueue.offer(packageData);
			}
		}
	}
 
	/**
	 * Assumes a 4-byte start code, so data[4] is the NAL header and its low five bits are the
	 * type. Types 7 and 8 go to WriteSPSandPPS, type 5 gets header byte 0x17, and all others get
	 * 0x27. A buffer under five bytes throws ArrayIndexOutOfBoundsException.
	 */
	public void WriteVideo(byte[] data,long timesUS){
		if(((data[4]&0x1f)==7)||((data[4]&0x1f)==8)&&count==1){
			WriteSPSandPPS(data, timesUS);
			count++;
		}else if((data[4]&0x1f)==5){
			long dataLen = data.length - 4;
			// The type byte is followed by 0x01, three zero bytes and the big-endian length of the
			// payload after the start code. For example, a 1004-byte buffer gives 1000, written as
			// 00 00 03 E8.
			byte[] tagDataheader=new byte[]{0x17,0x01,0x00,0x00,0x00,(byte)((dataLen>>24)&0xff),(byte)((dataLen>>16)&0xff),(byte)((dataLen>>8)&0xff),(byte)((dataLen)&0xff)};
			Write(data,4,dataLen,timesUS,tagDataheader);
		}else{
			long dataLen = data.length - 4;
			byte[] tagDataheader=new byte[]{0x27,0x01,0x00,0x00,0x00,(byte)((dataLen>>24)&0xff),(byte)((dataLen>>16)&0xff),(byte)((dataLen>>8)&0xff),(byte)((dataLen)&0xff)};
			Write(data,4,dataLen,timesUS,tagDataheader);
		}
	}
	private void Write(byte[] data,int start,long dataLen,long timesUS,byte[] tagData){
		long len=dataLen+tagData.length;
		byte[] videodata =new byte[(int) len];
	    System.arraycopy(tagData, 0, videodata, 0, tagData.length);
	    System.arraycopy(data, start, videodata, tagData.length, (int) dataLen);
		RTMPPacketData packageData=new RTMPPacketData(videodata,(int)len, 9, (int)timesUS);
		boolean success = packageVideoQueue.offer(packageData);
		// A full video queue loses its two oldest packets before the retry.
		if(!success){
			packageVideoQueue.poll();
			packageVideoQueue.poll();
			packageVideoQueue.offer(packageData);
		}
	}
	/**
	 * The last 00 00 00 01 found at or after index 4 marks the PPS: bytes from index 4 up to it
	 * are the SPS, and bytes after it are the PPS. If none is found, nothing is queued and
	 * fistVideo is unchanged.
	 */
	private void WriteSPSandPPS(byte[] data,long timesUS){
		int endpps_index=0;
		for(int i=4;i+4<data.length;i++){
			byte[] header=new byte[]{data[i],data[i+1],data[i+2],data[i+3],data[i+4]};
			 if(header[0]==0&&header[1]==0&&header[2]==0&&header[3]==1){
				 endpps_index=i;
			 }
		}
		if(endpps_index!=0){
		    long spslength=endpps_index-4;
			// Example: 30 bytes with start codes at 0 and 18 give spslength 14, ppslength 8 and
			// size 13+14+3+8 = 38.
			byte[] tagData=new byte[]{0x17,0x00,0x00,0x00,0x00,0x01,data[5],data[6],data[7],(byte)0xFF,(byte)0xE1,(byte)((spslength>>8&0xFF)),(byte)(spslength&0xFF)};
			long ppslength=data.length-endpps_index-4;
			byte[] ppsbyte=new byte[]{0x01,(byte)(ppslength>>8&0xFF),(byte)(ppslength&0xFF)};
			long size=tagData.length+spslength+ppsbyte.length+ppslength;
			byte[] videodata =new byte[(int) size];
		    System.arraycopy(tagData, 0, videodata, 0, tagData.length);
		    System.arraycopy(data, 4, videodata, tagData.length, (int) spslength);
		    System.arraycopy(ppsbyte, 0, videodata,(int)( tagData.length+spslength), ppsbyte.length);
		    System.arraycopy(data, endpps_index+4, videodata, tagData.length+endpps_index-4+ppsbyte.length, (int) ppslength);
		    RTMPPacketData packageData=new RTMPPacketData(videodata,(int)size,9,(int)timesUS);
		    fistVideo.setData(videodata);
			fistVideo.setSize((int)size);
			fistVideo.setType(9);
			fistVideo.setTimestamp((int) timesUS);
		    boolean success = packageVideoQueue.offer(packageData);
			if(!success){
				packageVideoQueue.poll();
				packageVideoQueue.offer(packageData);
			}
		}
    }
	/**
	 * Rates not listed fall back to index 4 (44100). A channelConfig other than 1 or 2 leaves
	 * channel unchanged.
	 */
	public void setAudioEncoderInfo(int sampleRateInHz,int channelConfig){
		switch (sampleRateInHz) {
		case 96000:
			sample=0;
			break;
		case 88200:
			sample=1;
			break;
		case 64000:
			sample=2;
			break;
		case 48000:
			sample=3;
			break;
		case 44100:
			sample=4;
			break;
		case 32000:
			sample=5;
			break;
		case 24000:
			sample=6;
			break;
		case 22050:
			sample=7;
			break;
		case 16000:
			sample=8;
			break;
		case 12000:
			sample=9;
			break;
		case 11025:
			sample=10;
			break;
		case 8000:
			sample=11;
			break;
		default:
			sample=4;
			break;
		}
		if(channelConfig==1||channelConfig==2){
			channel=channelConfig;
		}
	}
}
