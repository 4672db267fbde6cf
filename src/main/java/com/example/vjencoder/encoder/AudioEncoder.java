/*
 * Encodes raw audio to AAC with a MediaCodec set up in the constructor, and sends each encoded
 * frame to an MP4 muxer and to one live sender, an RTMPSendPacket or an HTTPSendFLV depending on
 * the constructor used. Callers feed data through startEncoder, which queues one input buffer and
 * drains whatever output is ready, and finish with stopMediaCodec. Encoding errors are counted
 * and, past a threshold, reported to the handler.
 */
package com.example.vjencoder.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.vjencoder.util.HTTPSendFLV;
import com.example.vjencoder.util.Mp4MediaMuxer;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RTMPSendPacket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {
    private static final String mediaType=MediaFormat.MIMETYPE_AUDIO_AAC; //编解码器类型
	private MediaCodec mediaCodec = null;
	private int samplerateInHz;       // 采样频率	
	private int channelcount; 	      //频道
	private BufferedOutputStream outputStream=null;
	private BufferedOutputStream aacoutputStream=null;
	private RTMPSendPacket myrtmp=null;
	private HTTPSendFLV httpSendFLV = null;
	/**
	 * Presentation time of the latest output frame in milliseconds, as passed to the live sender.
	 */
	private long encodecTimestamp =0;
	private byte[]aacData=null;
	private int count=0;
	private Handler handler;
	/**
	 * Starts at 1 and counts the first two output frames, whose timestamps get a range check.
	 */
	private int audioEncodercount=1;
	private Mp4MediaMuxer mediamuxer;
	private MediaFormat addMediaFormat;
	public AudioEncoder(int samplerateInHz, int channelcount,RTMPSendPacket myrtmp,Handler handle){
		this.myrtmp=myrtmp;
		handler=handle;
		this.samplerateInHz = samplerateInHz;
		this.channelcount = channelcount;
		startMediaCodec();
	}
	public AudioEncoder(int samplerateInHz, int channelcount,HTTPSendFLV httpsendFLV,Handler handle){
		httpSendFLV = httpsendFLV;
		handler= handle;
		this.samplerateInHz = samplerateInHz;
		this.channelcount = channelcount;
		startMediaCodec();
	}
	public void startMediaCodec(){
		mediamuxer = Mp4MediaMuxer.newInstance(handler);
		MediaFormat mediaFormat = new MediaFormat();
		mediaFormat.setString(MediaFormat.KEY_MIME, mediaType);       //编码类型
		mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);    //设置aac编码
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerateInHz);      //采样频率
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);         //比特率
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelcount);   //频道 
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);	
		// If createEncoderByType throws IOException, mediaCodec stays null and every later
		// startEncoder call lands in its catch block.
		try {
		mediaCodec = MediaCodec.createEncoderByType(mediaType);
		mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();		 
		}catch (IOException e) {
		e.printStackTrace();
		}	
	}
	 

	public synchronized void startEncoder(byte[]input,int size,long timestamp){
	
		try{
	     //输入待编码数据
		 ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers(); //传进去的数据
		 ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();  // 回来的数据 
		 // A timeout of -1 blocks until an input buffer is free; multiplying by 1000 turns the
		 // millisecond timestamp into the microseconds the codec expects.
		 int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
		  if (inputBufferIndex >= 0) {
			 ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			 inputBuffer.clear();
			 inputBuffer.put(input, 0, size);
			 mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, timestamp * 1000, 0); 
		    }
		  //输出编码数据
		  MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		  // INFO_OUTPUT_FORMAT_CHANGED is negative, so after the track is added the loop below is
		  // skipped and remaining output waits for a later call.
		  int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100);
		  if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			  addMediaFormat = mediaCodec.getOutputFormat();
			  mediamuxer.AddMediaMuxerTrack(addMediaFormat, true);
		  }
		  while (outputBufferIndex >= 0) {
		  ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
		  int outSize = bufferInfo.size;
		  outputBuffer.position(bufferInfo.offset);
		  outputBuffer.limit(bufferInfo.offset + outSize);  //限制
		  // The copy feeds the live sender; resetting the position afterwards is needed because
		  // get advanced it, otherwise the muxer would see no remaining bytes.
		  this.aacData = new byte[outSize];
		  outputBuffer.get(aacData, 0, outSize);
		  outputBuffer.position(bufferInfo.offset);
		  //录像
		  if (!mediamuxer.isAddAudioTrack() && addMediaFormat != null) {
			  mediamuxer.AddMediaMuxerTrack(addMediaFormat, true);
		  }
		  mediamuxer.WriteSampleData(true, outputBuffer, bufferInfo);
		  encodecTimestamp = bufferInfo.presentationTimeUs / 1000;
		  // For the first two frames, a time above 1000 ms or below 0 becomes 10 for frame one and
		  // 20 for frame two.
		  if (audioEncodercount<3) {
			if (encodecTimestamp>1000 ||encodecTimestamp<0) {
				encodecTimestamp = audioEncodercount*10;
			}
			audioEncodercount++;
		  }
		  // RTMP wins when both senders are set; with neither, the frame only reaches the muxer.
		  if (myrtmp!=null) {
			  myrtmp.WriteAudio(aacData, encodecTimestamp);
		} else if (httpSendFLV!=null) {
			httpSendFLV.WriteEncodertoFlv(aacData, encodecTimestamp, 8);
		}
		  // Released only after the muxer and the live sender have used the data.
		  mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
		  outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100);
		  if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			  addMediaFormat = mediaCodec.getOutputFormat();
			  mediamuxer.AddMediaMuxerTrack(addMediaFormat, true);
		  }
		}
		
		}catch(Exception e1){
		count ++;
		// Once more than 9 failures have occurred, every further failure sends AUDIOENCODERFAIL to
		// the handler; count is never reset.
		if (count>9 && handler!=null) {
			Message msg = handler.obtainMessage();
			msg.what = MyStatus.AUDIOENCODERFAIL;
			handler.sendMessage(msg);
		}
		Log.e("AudioEncoder", "音频编码失败.........");
		e1.printStackTrace();
		
		}
}
 


   public void addADTStoPacket(byte[] packet, int packetLen) {
   // Fills the first 7 bytes of packet with an ADTS header; packetLen is split so bits above bit
   // 10 go into byte 3, bits 3 to 10 into byte 4 and the low three into byte 5, so for 300 these
   // are 0, 37 and 4 << 5.
   int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
   int freqIdx = 4;  // 44.1KHz
   int chanCfg = 2;
   packet[0] = (byte) 0xFF;
   packet[1] = (byte) 0xF9;
   packet[2] = (byte) ((profile - 1) << 6 | (freqIdx << 2) | (chanCfg >> 2));
   packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
   packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
   packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
   packet[6] = (byte) 0xFC;
    
}
  /**
   * Streams are flushed and closed first; the codec is nulled after release, and the muxer's audio
   * recording is stopped last.
   */
  public void stopMediaCodec(){
	  if (outputStream!=null) {
		try {
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	 if (aacoutputStream!=null) {
			try {
				aacoutputStream.flush();
				aacoutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	  if (mediaCodec!=null) {
		  mediaCodec.stop();
		  mediaCodec.release();
		  mediaCodec = null;
	}
	  //录像资源释放
	  mediamuxer.StopAudioRecord();
  }
	
	
}
