/*
 * Records encoded audio and video into an MP4 file named by a fourteen-digit timestamp under
 * external storage, through one shared MediaMuxer. StartNewMediaMuxer creates the muxer,
 * AddMediaMuxerTrack adds both tracks and starts it once both exist, WriteSampleData then appends
 * samples, and StopVideoRecord plus StopAudioRecord together release it. Storage problems and
 * state changes are posted to the Handler as MyStatus codes. Video is held back until the first
 * H.264 IDR frame.
 */
package com.example.vjencoder.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class Mp4MediaMuxer {
	private static Mp4MediaMuxer mp4MediaMuxer;
	private MediaMuxer mediamuxer;
	private int audioTrackIndex = -1, videoTrackIndex = -1;
	/**
	 * start is true from mediamuxer.start() until Stop; setIFrame turns true at the first key
	 * frame and stays so until Stop.
	 */
	private boolean start = false, setIFrame = false;
	private String path = Environment.getExternalStorageDirectory().getPath()
			+ "/VJEncoder"; 
	private boolean addvideoTrack = false, addaudioTrack = false;
	private boolean stopVideo = false,stopAudio = false;
	private Handler handler;

	private Mp4MediaMuxer() {
	}

	public static Mp4MediaMuxer newInstance(Handler handler) {
		// Only the first call creates the instance, so the Handler from later calls is ignored.
		if (mp4MediaMuxer == null) {
			mp4MediaMuxer = new Mp4MediaMuxer();
			mp4MediaMuxer.handler=handler;
		}
		return mp4MediaMuxer;
	}

	/**
	 * 新建mediamuxer
	 */
	public synchronized void StartNewMediaMuxer() {

		// //保存为MP4格式
		if (mediamuxer == null) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if(handler!=null){
					Message msg = handler.obtainMessage();
					msg.what = MyStatus.NOSDCARD;
					handler.sendMessage(msg);
				}
			}
			File blockpath = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(blockpath.getPath());
			long blockSize = sf.getBlockSizeLong();
			long freeBlocks = sf.getAvailableBlocksLong();
			// //单位为M
			if (((freeBlocks * blockSize) / 1024) / 1024 < 50) {
				if(handler!=null){
					Message msg = handler.obtainMessage();
					msg.what = MyStatus.NOSDFREESIZE;
					handler.sendMessage(msg);
				}
			}
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
			String strdate = formater.format(new Date(System
					.currentTimeMillis()));
			final String filePath = path + "/" + strdate + ".mp4";
			// //判断路径是否存在
			isExists(path, filePath);
			try {
				mediamuxer = new MediaMuxer(filePath,
						MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				stopVideo=false;
				stopAudio=false;
				addvideoTrack=false;
				addaudioTrack=false;
			} catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					Message msg = handler.obtainMessage();
					msg.what = MyStatus.FILEEXCEPTION;
					handler.sendMessage(msg);
				}
			}

		}
	}

	/**
	 * 写入音视频数据
	 * @param audio
	 * @param encodedData
	 * @param mbufferInfo
	 */
	public void WriteSampleData(boolean audio, ByteBuffer encodedData,
			MediaCodec.BufferInfo mbufferInfo) {
		// Nothing is written before both tracks are added, or after either stream has asked to
		// stop.
		if (!start||mediamuxer == null||stopVideo||stopAudio)
			return;
		int gettrackIndex = -1;
		if (audio) {
			gettrackIndex = audioTrackIndex;
		} else {
			gettrackIndex = videoTrackIndex;
		}
		// //如果不是视频数据或者I帧已经设定
		if (audio || setIFrame) {
			mediamuxer.writeSampleData(gettrackIndex, encodedData, mbufferInfo);
		} else {
			byte[] outData = new byte[mbufferInfo.size];
			encodedData.get(outData);
			// Reads the byte after a four-byte start code as the H.264 NAL header; type 5 in its
			// low five bits marks an IDR slice, and video frames before it are dropped.
			if ((outData[4] & 0x1f) == 0x05) {
				// //如果是I帧数据
				mediamuxer.writeSampleData(gettrackIndex, encodedData,
						mbufferInfo);
				setIFrame = true;
			}
		}
	}

	public boolean isAddVideoTrack() {
		return addvideoTrack;
	}

	public boolean isAddAudioTrack() {
		return addaudioTrack;
	}

	/**
	 * 判断路径是否存在
	 * 
	 * @param filepath
	 * @param filename
	 */
	private void isExists(String filepath, String filename) {
		File file = new File(filepath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File namefile = new File(filename);
		if (namefile.exists()) {
			namefile.mkdir();
		}
	}

	/**
	 * Mediamuxer添加相关track
	 * 
	 * @param format
	 * @param audio
	 */
	public void AddMediaMuxerTrack(MediaFormat format, boolean audio) {
		// Tracks can only be added to a created muxer that has not started.
		if (start||mediamuxer==null)
			return;
		if (audio) {
			audioTrackIndex = mediamuxer.addTrack(format);
			addaudioTrack = true;
		} else {
			videoTrackIndex = mediamuxer.addTrack(format);
			addvideoTrack = true;
		}
		// The muxer starts only once audio and video tracks both exist, and RECORDENABLED follows
		// one second later.
		if (addaudioTrack && addvideoTrack) {
			mediamuxer.start();
			start = true;
			if (handler != null) {
				handler.sendEmptyMessageDelayed(MyStatus.RECORDENABLED, 1000);
			}
		}
	}

	/**
	 * Stop runs only after both StopVideoRecord and StopAudioRecord have been called, in either
	 * order.
	 */
	public void StopVideoRecord() {
		stopVideo=true;
		  if(stopAudio&&stopVideo){
			Stop();  
		  }

	}
	public void StopAudioRecord() {
		stopAudio=true;
		  if(stopAudio&&stopVideo){
			Stop();  
		  }

	}
	private void Stop(){
		if (mediamuxer!=null) {
			// Only a started muxer is stopped; an unstarted one is just released.
			if (start) {
				mediamuxer.stop();
			}
			mediamuxer.release();
			mediamuxer = null;
			setIFrame = false;
			addvideoTrack = false;
			addaudioTrack = false;
			audioTrackIndex = -1;
			videoTrackIndex = -1;
			if(handler != null){
				handler.sendEmptyMessageDelayed(MyStatus.RECORDENABLED, 1000);
			}
		}
		// The flags are reset even when no muxer exists, so the next recording starts clean.
		start = false;
		stopAudio=false;
		stopVideo=false;
	}

}
