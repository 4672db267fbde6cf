/*
 * Decodes a raw video stream from a file with a MediaCodec decoder that renders straight to a
 * Surface, and paces the output to the configured frame rate. Input is fed in 16532-byte chunks
 * that do not follow frame boundaries. Each chunk's timestamp advances by 1,000,000/framerate
 * microseconds, and end of file queues an end-of-stream flag. After each rendered buffer the
 * thread sleeps for whatever remains of one frame interval. The codec is stopped and released only
 * after the thread is interrupted and the inner loop has ended.
 */
package com.example.vjencoder.thread;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MyPlayThread extends Thread{

	private MediaCodec mediaCodec;//处理的模块
	private Surface surface = null;
	private FileInputStream fileInputStream = null;
	private BufferedInputStream bufferedInputStream = null;//文件流
	private String type = null;
	private int width = 0;
	private int height = 0;
	private int framerate = 0;
	private int bitrate = 0;
	volatile boolean isEOS;
	private long frameTimes=0;
	private int mFrameIndex = 0;
	
	public MyPlayThread(FileInputStream filestream,String type,int width,int height,Surface surface,int framerate,int bitrate)
	{
		fileInputStream = filestream;
		this.type = type;
		this.width = width;
		this.height = height;
		this.surface = surface;
		this.framerate = framerate;
		this.bitrate = bitrate;
		// Milliseconds per frame, using integer division: 25 fps gives 40 ms and 30 fps gives 33.
		// A framerate of 0 throws ArithmeticException here.
		frameTimes=1000/framerate;
		bufferedInputStream = new BufferedInputStream(fileInputStream);
	}
	
	@Override
	public void run() {
		super.run();
		MediaFormat format = MediaFormat.createVideoFormat(type, width, height);
		// configure the decoder
		try {
			mediaCodec = MediaCodec.createDecoderByType(type);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If decoder creation failed, mediaCodec is null and nothing is decoded.
		if (mediaCodec != null)
		{
			mediaCodec.configure(format, surface, null, 0);
			mediaCodec.start();
			isEOS=false;
			// Once isEOS is set, the inner loop ends but this loop keeps running until the thread
			// is interrupted, and only then are the codec stop and release calls reached.
			while(!Thread.interrupted())
			{
				while(!isEOS)
				{
					long start_time = System.currentTimeMillis();
					ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();//输入缓冲区
					ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();//输出缓冲区
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					// Waits up to 10000 µs (10 ms) for a free input buffer. A negative id means
					// none was free, so this round only drains output.
					int inputBufferId = mediaCodec.dequeueInputBuffer(10000);//输入队列里的ID
					if (inputBufferId >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferId];
						int sampleSize = 0;
						byte[] buffer= new byte[16532];
						int len=0;
						try {
							// The read may fill less than the full chunk; it returns -1 at end of
							// file, which leads to the end-of-stream branch.
							len=bufferedInputStream.read(buffer, 0, 16532);
							((Buffer) inputBuffer).clear();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (len < 0)
						{
							mediaCodec.queueInputBuffer(inputBufferId, 0, 0, 0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							isEOS=true;
						}
						else
						{
							sampleSize = len;
							inputBuffer.put(buffer, 0, sampleSize);
							// At 25 fps the fourth chunk (index 3) gets 3*1000000/25 = 120000 µs.
							// The long constant keeps the product from overflowing int.
							mediaCodec.queueInputBuffer(inputBufferId, 0, sampleSize, mFrameIndex++ * 1000000L/framerate , 0);
						}

					}

					// decode to surface
					int outputBufferId = mediaCodec.dequeueOutputBuffer(info, 0);//输出缓冲区ID
			        // The output dequeue uses a zero timeout, so it never blocks, and at most one
			        // decoded buffer is handled per round.
			        switch (outputBufferId) {
		            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
		            	Log.e("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
		            	outputBuffers = mediaCodec.getOutputBuffers();
		                break;
		            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
		            	Log.e("DecodeActivity", "New format " + mediaCodec.getOutputFormat());
		                break;
		            case MediaCodec.INFO_TRY_AGAIN_LATER:
		            	Log.e("DecodeActivity", "dequeueOutputBuffer timed out!");
		                break;
		            default:
		                ByteBuffer buffer = outputBuffers[outputBufferId];
		                Log.e("DecodeActivity", "We can't use this buffer but render it due to the API limit, " + buffer);

		                // We use a very simple clock to keep the video FPS, or the video
		                // playback will be too fast
		                mediaCodec.releaseOutputBuffer(outputBufferId, true);
		                // The elapsed time covers the whole round, including the input wait; with
		                // frameTimes 40 and 12 ms used, the thread sleeps 28 ms.
		                long uses=System.currentTimeMillis()-start_time;
		                try {
		                	if(uses<frameTimes)
		        			{
		        				sleep(frameTimes-uses);
		        				Log.e("test","start......"+start_time);
			        			Log.e("test","uses......"+uses);
		        				Log.e("test","sleep......"+(frameTimes-uses));
		        			}
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Sets the interrupt flag again, and the outer loop tests that flag
							// once the inner loop has ended.
							interrupt();
						}
		                break;
			        }
				}
			}
			mediaCodec.stop();
			mediaCodec.release();
		}
	}
	/**
	 * Ends the inner loop without queuing end-of-stream to the codec; the codec is still released
	 * only after an interrupt.
	 */
	public void stopThread()
	{
		isEOS=true;
	}
}
