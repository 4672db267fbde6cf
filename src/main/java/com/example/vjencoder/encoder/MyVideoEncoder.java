/*
 * Encodes camera NV21 preview frames to H.264 with the platform MediaCodec and hands each encoded
 * buffer to an RTMP sender, an HTTP FLV sender and an MP4 muxer. The constructor stores the
 * settings and at once configures and starts the codec, setting unsupport or initError instead of
 * throwing. Each startEncodec call turns one frame into the codec's input layout through
 * GetYuvFrame, which rotates it by the orientation and camera flags and can overlay a watermark,
 * then queues it and drains every output buffer that is ready. The flags set by SetStartMuxer,
 * SetStartRtmp and setStartHttp decide where later output goes, and stopMediaCodec releases the
 * codec and ends recording.
 */
package com.example.vjencoder.encoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.crabsdk.CrabSDK;
import com.example.vjencoder.R;
import com.example.vjencoder.jni.SrsEncoder;
import com.example.vjencoder.jni.SubscriptNative;
import com.example.vjencoder.util.Bmp2YUV;
import com.example.vjencoder.util.HTTPSendFLV;
import com.example.vjencoder.util.Mp4MediaMuxer;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RTMPSendPacket;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MyVideoEncoder {
	
	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;       //h.264
	private MediaCodec mediaCodec = null;                      //编码器
	
	/**
	 * Set by selectColorFormat; 0 means no recognized input format, and then no switch case in
	 * GetYuvFrame matches, so it returns null and startEncodec drops every frame.
	 */
	public int colorFormat = 0;
	private byte[]  yuv420 = null;
	
	private RTMPSendPacket myrtmp = null;                      //推流
	private HTTPSendFLV httpSendFLV = null;
	private long encodecTimestamp = 0;
	
	public int width = 0;
	public int height = 0;
	private int bitrate = 0;                                       //视频码率
	private int framerate = 0;                                     //视频帧率
	/**
	 * Keyframe spacing in frames; startMediaCodec divides it by framerate to get the seconds that
	 * KEY_I_FRAME_INTERVAL takes.
	 */
	private int frameinterval = 25;                                     //视频关键帧间隔
	private int level = 0;
	private int profile = 0;
	private int bitratemode = 0;
	/**
	 * Counts encode failures over the whole object lifetime and is never reset, so once it passes
	 * 9 every further failure notifies the handler.
	 */
	private int count = 0;
	
	private Handler mHandler = null;
	
	private String TAG = "VideoEncoder";
	/**
	 * Public so callers can check it after construction; the codec is still created and configured
	 * when it is set.
	 */
	public boolean unsupport = false;
	public boolean initError = false;
	
	private MediaCodec.BufferInfo bufferInfo;
	private Mp4MediaMuxer mediamuxer;
	private MediaFormat addMediaFormat;


	private boolean startMuxer = false;
	private boolean startRtmp = false;
	private boolean startHttp = false;
	/**
	 * True until the first encoded buffer is handed out; that buffer goes to every existing sender
	 * whatever the start flags say.
	 */
	private boolean fistEncoder = true;
	
	private boolean portrait = false;//是否竖屏录制,默认否
	private boolean mCameraFaceFront = false;//是否前置摄像头,默认否
	/**
	 * Rotation angles passed to the NV21 conversions; setPortraitOrientation rewrites them.
	 */
	private int landscapedegrees = 0;//横屏模式对应角度
	private int portraitdegrees = 90;//后置摄像头竖屏模式对应角度
	private int portraitdegreesFront = 270;//前置摄像头竖屏模式对应角度
	
	private boolean addWater = false;//默认不添加水印
	private byte[] picture;//默认水印图片数据
	private int picturewidth;//默认水印图片宽
	private int pictureheight;//默认水印图片高
	private int waterX = 5;//默认水印图片X位置
	private int waterY = 5;//默认水印图片Y位置
	private Resources res;
	
	/**
	 * Source size given to the conversions: the larger of width and height becomes previewWidth,
	 * so 480x640 gives 640x480, while width and height keep the encoded orientation.
	 */
	private int previewWidth;
	private int previewHeight;
	
	public MyVideoEncoder(Resources res,int width,int height,int framerate,int bitrate,
			RTMPSendPacket myrtmp,HTTPSendFLV httpsendFLV,Mp4MediaMuxer mp4MediaMuxer,Handler handler,
			int frameinterval,int bitratemode,int profile,int level){
		
	     this.res = res;
	     this.width = width;
		 this.height = height;
		
		 if (width > height) {
			this.previewWidth = width;
			this.previewHeight = height;
		 }else {
			this.previewWidth = height;
			this.previewHeight = width;
		}
		this.framerate = framerate;
		this.bitrate = bitrate;
		this.mHandler = handler;
		//RTMP推流
		this.myrtmp = myrtmp;
		//HTTP推流
		this.httpSendFLV = httpsendFLV;
		//录像
		this.mediamuxer = mp4MediaMuxer;
		//关键帧间隔
		this.frameinterval = frameinterval;
		//码率控制
		this.bitratemode = bitratemode;
		//编码等级
		this.profile = profile;
		//编码档位
		this.level = level;
		// The codec starts here, so setters called later change only frame conversion and output
		// routing, never the codec format.
		startMediaCodec();
	}

	//硬编YUV,减少CPU使用
	
	//1.准备YUV数据，摄像机YUV数据即为NV21
	//2.NV21转化为YUV420Planner或YUV420SPlanner
	//3.YUV送给编码器
	private void startMediaCodec(){
		
		//设置转换处理库的分辨率和预设
		SrsEncoder.setEncoderResolution(width,height);
	    SrsEncoder.setEncoderPreset("veryfast");
		
		//通过mime得到支持该类型的编码器信息
		MediaCodecInfo mediaCodecInfo = selectCodecInfo(MIME_TYPE);
		//根据编码器信息选择颜色格式，以便进行Yuv格式转化
		colorFormat = selectColorFormat(mediaCodecInfo, MIME_TYPE);
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		
		// Without a recognized format no KEY_COLOR_FORMAT is set, but createEncoderByType and
		// configure are still attempted below.
		if (colorFormat==0){
			unsupport=true;
		}else {
			//配置颜色格式
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		}
		//设置码率控制
		if (bitratemode != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// KEY_BITRATE_MODE needs API 21; a value of 0 keeps the encoder default.
			mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitratemode);
		}
		
		// Profile and level keys need API 23; 0 keeps the encoder default.
		if (profile != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
		}
		
		if (level != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mediaFormat.setInteger(MediaFormat.KEY_LEVEL, level);
		}
		

		//设置帧率
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		
	    // 配置关键帧间隔
		int framei = frameinterval/framerate;
		// Integer division: 25 frames at 15 fps gives 1 second, 25 at 30 fps gives 0, raised to 1
		// here, and 60 at 25 fps gives 2 with the remainder dropped.
		if (framei<1) {
			framei = 1;
		}
		
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,framei);
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

		// An IOException from createEncoderByType only sets initError; any other failure also
		// releases a partly set-up codec and leaves mediaCodec null.
		try{
			//创建编码器
			mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();       //开始编码
			// Ensures the first output after a start is handed to the senders by the fistEncoder
			// branch.
			fistEncoder = true;
		}catch (IOException e){
			CrabSDK.uploadException(e);
			initError = true;
			e.printStackTrace();
		}catch (Exception e){
			CrabSDK.uploadException(e);
			initError = true;
			e.printStackTrace();
			if (mediaCodec != null) {
				mediaCodec.release();
				mediaCodec = null;
			}
		}
	}
	
/**
 *	处理YUV数据, 将一帧YUV图像编码.
 * @param input 原始NV21图像数据
 * @param timestamp 时间戳(毫秒)
 */
	public synchronized void startEncodec(byte[] input,long timestamp){

		//Yuv转化
		yuv420 = GetYuvFrame(input);

		// Null when no conversion branch ran; the frame is skipped without touching the codec.
		if (yuv420==null) {
			return;
		}
		try {
			// Buffer-array API: the indexes returned by the dequeue calls are positions in these
			// arrays.
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();       //视频源的编码格式
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

			// A timeout of -1 waits without limit for a free input buffer, so this call blocks
			// while the codec is full.
			int inputbuffsindex = mediaCodec.dequeueInputBuffer(-1);         //给编码器输入队列输入YUV数据

			if(inputbuffsindex >= 0){
				ByteBuffer inputbuffer = inputBuffers[inputbuffsindex];    //取出输入队列内的空数据buffer
				inputbuffer.clear();
				inputbuffer.put(yuv420);

				// Input timestamps are in milliseconds and MediaCodec takes microseconds: 40 ms is
				// queued as 40000.
				mediaCodec.queueInputBuffer(inputbuffsindex, 0, yuv420.length, 1000 * timestamp, 0);
			}

			// One fresh BufferInfo per call, reused by every dequeueOutputBuffer in the drain loop
			// below.
			bufferInfo = new MediaCodec.BufferInfo();

			// Timeout 0 only polls: if nothing is ready a negative code comes back, the loop is
			// skipped and the data comes out on a later call.
			int outputbuffsindex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);   //将YUV编码好的数据提取出来

			// The format is kept in addMediaFormat so a recording started after this moment can
			// still add its video track.
			if (outputbuffsindex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				addMediaFormat = mediaCodec.getOutputFormat();
				mediamuxer.AddMediaMuxerTrack(addMediaFormat, false);
			}

			//取出输出队列的数据给推流程序
			while(outputbuffsindex >= 0){
				// The loop drains every buffer ready now; a format-change code is negative, so it
				// ends the loop after being handled below.
				ByteBuffer h264Buffer = outputBuffers[outputbuffsindex];    //h.264编码

				//进行录像
				if (startMuxer) {
					// Covers a recording started after the format change was already seen.
					if (!mediamuxer.isAddVideoTrack()&&addMediaFormat!=null) {
						mediamuxer.AddMediaMuxerTrack(addMediaFormat, false);
					}
					mediamuxer.WriteSampleData(false, h264Buffer, bufferInfo);
				}
				
				//发送头信息
				if (fistEncoder) {
					// Copies exactly bufferInfo.size bytes from bufferInfo.offset into a new
					// array, the form both senders take.
					h264Buffer.position(bufferInfo.offset);
                    final byte[] bb = new byte[bufferInfo.size];
                    h264Buffer.get(bb);

                    // presentationTimeUs back to milliseconds: 40000 µs becomes 40.
                    encodecTimestamp = bufferInfo.presentationTimeUs/1000;
                    
                    //RTMP
                    if (myrtmp!=null) {
                    	myrtmp.WriteVideo(bb, encodecTimestamp);
					}
                    //HTTP
                    if (httpSendFLV!=null) {
                    	httpSendFLV.WriteEncodertoFlv(bb, encodecTimestamp, 9);
					}
                    
                    fistEncoder = false;
				}else {
					
					// After the first buffer, output is copied only while a stream is on; because
					// of the else-if, with both flags set only myrtmp receives it.
					if(startRtmp || startHttp){
						h264Buffer.position(bufferInfo.offset);
                        final byte[] bb = new byte[bufferInfo.size];
	                       
                        h264Buffer.get(bb);        //编码好的h.264数据
                        encodecTimestamp = bufferInfo.presentationTimeUs/1000;
                        
                        if (startRtmp&&myrtmp!=null) {
                        	//RTMP直播推流发送
                        	myrtmp.WriteVideo(bb, encodecTimestamp);
						}else if (startHttp&&httpSendFLV!=null) {
							httpSendFLV.WriteEncodertoFlv(bb, encodecTimestamp, 9);
						}
					}
				}
				
				//发送完的buffer返回缓冲区，释放资源
				h264Buffer.clear();
				// The codec cannot reuse the buffer until it is released; the next dequeue
				// continues the drain.
				mediaCodec.releaseOutputBuffer(outputbuffsindex, false);
				outputbuffsindex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

				if (outputbuffsindex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					addMediaFormat = mediaCodec.getOutputFormat();
					mediamuxer.AddMediaMuxerTrack(addMediaFormat, false);
				}
			}
		} catch (Exception e) {
			//累计失败超过9次后上报异常并通知上层
			count++;
			// With count starting at 0, the 10th failure is the first to upload and send
			// VIDEOENCODERFAIL; failures 1 to 9 only log.
			if (count > 9 && mHandler != null) {
				CrabSDK.uploadException(e);
				Message message = mHandler.obtainMessage();
				message.what = MyStatus.VIDEOENCODERFAIL;
				mHandler.sendMessage(message);
			}
			Log.e(TAG, "视频编码失败.........");
			e.printStackTrace();
		}
	}
	
	//匹配支持指定mime类型的编码器
	public MediaCodecInfo selectCodecInfo(String mimeType){

		//获取当前编码器格式总数
		int numCodecs = MediaCodecList.getCodecCount();

		// Returns the first encoder in list order whose types include the MIME type, compared
		// ignoring case, or null when none does.
		for(int i = 0; i < numCodecs; i++){
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if(codecInfo.isEncoder()){
				String[] types = codecInfo.getSupportedTypes();

				for(int j = 0; j < types.length; j++){
					if(types[j].equalsIgnoreCase(mimeType)){
						return codecInfo;                     //返回当前编码器信息
					}
				}
			}
		}
		return null;
	}
	
	//确定编码器输入的颜色格式,优先YUV420SemiPlanar
	public int selectColorFormat(MediaCodecInfo mediaCodecInfo,String mimeType){
		//返回编码器的java.lang.String MIME类型的能力
		MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);

		//编码格式数目
		for (int i = 0; i <codecCapabilities.colorFormats.length; i++) {
			int colorhere = codecCapabilities.colorFormats[i];
			// The first pass prefers YUV420SemiPlanar anywhere in the list; the second takes the
			// first other recognized format in list order.
			if(colorhere == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
				return colorhere;
		}

		for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
			int colorhere = codecCapabilities.colorFormats[i];
			if (isRecognizedColorFormat(colorhere))
				return colorhere;
		}
		return 0;
	}
	
	/**
	 * True only for the three formats GetYuvFrame has conversion branches for.
	 */
	public boolean isRecognizedColorFormat(int colorFormat){

		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			return true;
		default:
			return false;
		}
	}
	
	//NV21是YUV420SP, y 分量占一个字节，UV放在一起
	//将NV21格式转为YUV4220Planner，即(420P)
	private void NV21toYUV420Planner(byte[] nv21bytes ,byte[] yuv420bytes) {

		// Y plane is copied whole, then U and V planes follow; for 640x480 Y fills 307200 bytes, U
		// starts there, V at 384000, each 76800 bytes, 460800 in all.
		System.arraycopy(nv21bytes, 0, yuv420bytes, 0, width*height);
		int start_u = width * height;
		int start_v = start_u + width*height/4;
		int len = width * height/4;

		int startpos = width * height;
		for (int i = 0; i < len; i++) {
			// NV21 interleaves chroma as V then U, so odd bytes fill the U plane and even bytes
			// the V plane.
			yuv420bytes[start_u++] = nv21bytes[2*i+startpos+1];
			yuv420bytes[start_v++] = nv21bytes[2*i+startpos];
		}
	}

	//将NV21格式转为YUV4220SPlanner，即(420SP)
	private void NV21toYUV420SPlanner(byte[] nv21bytes ,byte[] yuv420bytes) {
		System.arraycopy(nv21bytes, 0, yuv420bytes, 0, width*height);

		int startpos = width * height;
		int len = width * height/4;

		for (int i = 0; i < len; i++) {
			// Swaps each V,U pair to U,V in the same positions, giving the semi-planar U-first
			// order.
			yuv420bytes[2*i+startpos+0] = nv21bytes[2*i+startpos+1];
			yuv420bytes[2*i+startpos+1] = nv21bytes[2*i+startpos];
		}
	}
	
	//开始录像
	public void SetStartMuxer(boolean flag){
		// startEncodec writes to the muxer only while this flag is true; mediamuxer must be
		// non-null here.
		startMuxer = flag;
		if (flag) {
			mediamuxer.StartNewMediaMuxer();
		}else {
			mediamuxer.StopVideoRecord();
		}
	}
	//开启分组推送
	public void SetStartRtmp(boolean flag){
		startRtmp = flag;
	}
	//开启HTTP推流
	public void setStartHttp(boolean flag){
		startHttp = flag;
	}
	
	//将NV21数据转换为编码器所需格式,按需叠加水印
	private byte[] GetYuvFrame(byte[] nv21bytes){

		byte[] encodebyte = null;
		byte[] yuvbyte = null;
		
		//水印图片转yuv数据,防止多次生成
		if (addWater && picture == null) {
			createPictureByte();
		}
		
		//YUV数据处理, 获取到NV21格式后按方向旋转并转为编码器所需格式
		
		if (portrait) {//竖屏情况
			
			// Portrait uses portraitdegreesFront for the front camera and portraitdegrees for the
			// back one; planar and packed-planar go through NV21ToI420, semi-planar through
			// NV21ToNV12.
			if (mCameraFaceFront) {//前置摄像头
				
				switch (colorFormat) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, portraitdegreesFront);
					yuvbyte = encodebyte;
					if (addWater) {
						// The source is previewWidth x previewHeight while the watermark is placed
						// at waterX, waterY on a frame of the encoded width x height.
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, portraitdegreesFront);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					encodebyte = SrsEncoder.NV21ToNV12(nv21bytes, previewWidth, previewHeight, false, portraitdegreesFront);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420SP(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				}
			}else {//后置摄像头
				
				switch (colorFormat) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, portraitdegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, portraitdegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					encodebyte = SrsEncoder.NV21ToNV12(nv21bytes, previewWidth, previewHeight, false, portraitdegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420SP(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				}
			}
			
		}else {//横屏情况
			
			
			// Landscape uses landscapedegrees for both cameras, so these two branches differ only
			// in the flag that selects them.
			if (mCameraFaceFront) {//前置摄像头
				
				switch (colorFormat) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					encodebyte = SrsEncoder.NV21ToNV12(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420SP(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				}
			}else {//后置摄像头
				
				switch (colorFormat) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					encodebyte = SrsEncoder.NV21ToI420(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420P(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					encodebyte = SrsEncoder.NV21ToNV12(nv21bytes, previewWidth, previewHeight, false, landscapedegrees);
					yuvbyte = encodebyte;
					if (addWater) {
						yuvbyte = SubscriptNative.AddWatermarkToYUV420SP(encodebyte, picture, width, height, picturewidth, pictureheight, waterX, waterY);
					}
					break;
				}
			}
		}
		
		return yuvbyte;
	}
	
	//设置是否竖屏显示,degrees为屏幕设置旋转角度,表示屏幕原始方向滞后的角度
	public void setPortraitOrientation(boolean isportrait,int degrees){
		
		this.portrait = isportrait;
		
		// 0 or 180 sets only the landscape angle; 90 gives back 90 and front 270, 270 gives back
		// 270 and front 90; any other value changes no angle but still sets portrait.
		if (degrees == 0 || degrees == 180) {
			this.landscapedegrees = degrees;
		}else if (degrees == 90) {
			this.portraitdegrees = 90;
			this.portraitdegreesFront = 270;
		}else if (degrees ==270) {
			this.portraitdegrees = 270;
			this.portraitdegreesFront = 90;
		}
	}
	
	//设置是否前置摄像头
	public void setCameraFaceFront(boolean isfront){
		this.mCameraFaceFront = isfront;
	}
	
	//生成默认水印数据picture
	private void createPictureByte() {
        // Odd sizes are rounded down to even because 4:2:0 chroma covers 2x2 blocks: a 101x51
        // bitmap becomes 100x50.
        Bitmap picbmp = BitmapFactory.decodeResource(res, R.drawable.vjliveencoder);
        picturewidth = picbmp.getWidth();
        pictureheight = picbmp.getHeight();
        
        if (picturewidth % 2 != 0) {
        	picturewidth -= 1;
		}
        if (pictureheight % 2 != 0) {
        	pictureheight -= 1;
		}
        
        picture = Bmp2YUV.getNV21(picturewidth, pictureheight, picbmp);
	}
	
	//编码完成后需释放编码器资源
	public void stopMediaCodec(){
		//Mediacodec编码资源释放
		if (mediaCodec != null) {
			// The codec is stopped before release and the field cleared, so a second call skips
			// this block.
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		}
		
		//录像资源释放
		if (mediamuxer!=null) {
			// Ends recording even if SetStartMuxer(false) was never called; startMuxer itself is
			// left unchanged.
			mediamuxer.StopVideoRecord();
		}
	}
	
}
