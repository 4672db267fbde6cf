/*
 * Takes AudioData buffers from a shared queue and passes each one to an AudioEncoder. The encoder
 * is created from the first buffer's sample rate and channel count, and it is bound to whichever
 * sender, RTMP or HTTP-FLV, the constructor received. The loop waits at most 40 ms per poll, so
 * clearing isencoder ends it within about one poll, after which the encoder's codec is stopped.
 * Separately, copyWaveFile writes a 44-byte WAV header built by WriteWaveFileHeader and then
 * copies a raw PCM file's bytes after it, using the sample rate this thread last saw.
 */
package com.example.vjencoder.thread;

import android.os.Handler;

import com.example.vjencoder.encoder.AudioEncoder;
import com.example.vjencoder.util.AudioData;
import com.example.vjencoder.util.HTTPSendFLV;
import com.example.vjencoder.util.RTMPSendPacket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioEncoderThread extends Thread{
	
	private AudioEncoder audioEncoder=null;//音频编码器
	private int sampleRateInHz=0;
	private int channelcount=1;//音频通道数

	private RTMPSendPacket myrtmp=null;
	private HTTPSendFLV httpsendFLV=null;
	/**
	 * Shared with the producer thread, which offers buffers that this thread removes.
	 */
	private LinkedBlockingQueue<AudioData> audioQueue=null;
	
	/**
	 * Written by another thread to end run; volatile so the loop sees the change on its next
	 * check.
	 */
	public volatile boolean isencoder=true;
	
	private int bufferSizeInBytes=0;
	
	private Handler handler;
	
	public AudioEncoderThread(LinkedBlockingQueue<AudioData> queue,HTTPSendFLV httpSendFLV,Handler handle)
	{
		audioQueue=queue;
		httpsendFLV=httpSendFLV;
		handler=handle;
	}
	
	public AudioEncoderThread(LinkedBlockingQueue<AudioData> queue,RTMPSendPacket rtmp,Handler handle)
	{
		myrtmp=rtmp;
		audioQueue=queue;
		handler=handle;
	}
	
	  @Override
	public void run() {
		super.run();
		AudioData data=null;
		while(isencoder)
		{
			try {
				// The timeout is 1000/25 = 40 ms; on timeout poll returns null, so the loop skips
				// encoding and rechecks isencoder.
				data=audioQueue.poll(1000/25, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(data!=null)
			{
				// Built only once, so every later buffer is encoded with the first buffer's sample
				// rate and channel count.
				if(audioEncoder==null)
				{
					sampleRateInHz=data.getSamplerateInHz();
					channelcount=data.getChannelcount();
					if(myrtmp!=null)
					{
						audioEncoder=new AudioEncoder(sampleRateInHz,channelcount,myrtmp,handler);
					}
					else if(httpsendFLV!=null)
					{
						audioEncoder=new AudioEncoder(sampleRateInHz,channelcount,httpsendFLV,handler);
					}
				}
				
				audioEncoder.startEncoder(data.getData(), data.getSize(), data.getPresentationTimeUs());
				// Remembered so copyWaveFile can size its copy buffer; before any audio arrives it
				// is 0 and copyWaveFile copies in 1024-byte pieces.
				bufferSizeInBytes=data.getData().length;
			}
		}
		// Still null if no buffer ever arrived, in which case there is no codec to stop.
		if(audioEncoder!=null)
		{
			audioEncoder.stopMediaCodec();
		}
	}
  
  public void copyWaveFile(String inFilename,String outFilename){
      FileInputStream in = null;
      FileOutputStream out = null;
      long totalAudioLen = 0;
      long totalDataLen = totalAudioLen + 36;
      long longSampleRate = sampleRateInHz;
      int channels = 2;
      // Bytes per second are bits per sample times rate times channels divided by 8; at 44100 Hz
      // that is 16*44100*2/8 = 176400.
      long byteRate = 16 * sampleRateInHz * channels/8;
      byte[] data = new byte[bufferSizeInBytes > 0 ? bufferSizeInBytes : 1024];
      try {
        in = new FileInputStream(inFilename);
        out = new FileOutputStream(outFilename);
        // The whole input file size becomes the data chunk length.
        totalAudioLen = in.getChannel().size();
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the audio, so a 1000-byte file gives 1036.
        totalDataLen = totalAudioLen + 36;
        // Written before any audio so the PCM data starts at byte 44, where the data chunk expects
        // it.
        WriteWaveFileHeader(out,totalAudioLen,totalDataLen,
          longSampleRate,channels,byteRate);
        int len;
        while((len = in.read(data)) != -1){
          out.write(data, 0, len);
        }
        in.close();
        out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
    /**
     * Multi-byte fields are stored little-endian, low byte first; for example, 44100 (0xAC44) is
     * written as 0x44, 0xAC, 0, 0 in bytes 24 to 27.
     */
    private void WriteWaveFileHeader(
        FileOutputStream out,long totalAudioLen,
        long totalDataLen,long longSampleRate,int channels,long byteRate)
        throws Exception{
      byte[] header = new byte[44];
      header[0] = 'R'; // RIFF
      header[1] = 'I';
      header[2] = 'F';
      header[3] = 'F';
      header[4] = (byte)(totalDataLen & 0xff);
      header[5] = (byte)((totalDataLen >> 8) & 0xff);
      header[6] = (byte)((totalDataLen >> 16) & 0xff);
      header[7] = (byte)((totalDataLen >> 24) & 0xff);
      header[8] = 'W'; // WAVE
      header[9] = 'A';
      header[10] = 'V';
      header[11] = 'E';
      header[12] = 'f'; // 'fmt '
      header[13] = 'm';
      header[14] = 't';
      header[15] = ' ';
      header[16] = 16; // 4 bytes: size of 'fmt ' chunk
      header[17] = 0;
      header[18] = 0;
      header[19] = 0;
      header[20] = 1; // format = 1
      header[21] = 0;
      header[22] = (byte) channels;
      header[23] = 0;
      header[24] = (byte)(longSampleRate & 0xff);
      header[25] = (byte)((longSampleRate >> 8) & 0xff);
      header[26] = (byte)((longSampleRate >> 16) & 0xff);
      header[27] = (byte)((longSampleRate >> 24) & 0xff);
      header[28] = (byte)(byteRate & 0xff);
      header[29] = (byte)((byteRate >> 8) & 0xff);
      header[30] = (byte)((byteRate >> 16) & 0xff);
      header[31] = (byte)((byteRate >> 24) & 0xff);
      // 2 channels times 16 bits divided by 8 gives 4 bytes per sample frame.
      header[32] = (byte)(2 * 16 / 8); // block align
      header[33] = 0;
      header[34] = 16; // bits per sample
      header[35] = 0;
      header[36] = 'd';
      header[37] = 'a';
      header[38] = 't';
      header[39] = 'a';
      header[40] = (byte)(totalAudioLen & 0xff);
      header[41] = (byte)((totalAudioLen >> 8) & 0xff);
      header[42] = (byte)((totalAudioLen >> 16) & 0xff);
      header[43] = (byte)((totalAudioLen >> 24) & 0xff);
      out.write(header, 0, 44);
    }
}
