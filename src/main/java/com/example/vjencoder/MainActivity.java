/*
 * Runs one capture-and-stream session and the screens around it, with settings read from the
 * "RTMP" prefs for the chosen mode. StartStream builds one outlet: an HTTP FLV server in remote
 * mode, or RTMP packet queues in the other modes. It then feeds camera preview frames through
 * EncoderData, VideoDataCollection and VideoEncoderThread, and microphone chunks through
 * AudioEncoderThread, all stamped from one shared StartTime. StartPush adds the RTMP sender; in
 * relate mode it waits for DeviceStatesThread to post STARTRTMPSTREAM. Worker threads report
 * through the handler, and StopStream clears the flags they poll and releases the devices.
 */
package com.example.vjencoder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.vjencoder.encoder.MyVideoEncoder;
import com.example.vjencoder.nanohttpd.FLVData;
import com.example.vjencoder.nanohttpd.HTTPServer;
import com.example.vjencoder.nanohttpd.NSDListen;
import com.example.vjencoder.thread.AudioEncoderThread;
import com.example.vjencoder.thread.DeviceStatesThread;
import com.example.vjencoder.thread.RTMPSendThread;
import com.example.vjencoder.thread.VideoDataCollection;
import com.example.vjencoder.thread.VideoEncoderThread;
import com.example.vjencoder.util.AudioData;
import com.example.vjencoder.util.EncoderData;
import com.example.vjencoder.util.FlvFistFrame;
import com.example.vjencoder.util.HTTPSendFLV;
import com.example.vjencoder.util.ListInfo;
import com.example.vjencoder.util.Mp4MediaMuxer;
import com.example.vjencoder.util.MyListAdapter;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RTMPPacketData;
import com.example.vjencoder.util.RTMPSendPacket;
import com.example.vjencoder.util.RtmpUrlsInfo;
import com.example.vjencoder.util.SetUpInfo;
import com.example.vjencoder.util.StartTime;
import com.example.vjencoder.util.VideoData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 主界面: picks the mode, opens the settings, relate and licence screens, and starts and stops
 * the camera and microphone encoding into the mode's outlet.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private static final int REQUEST_SETTING = 1;
	private static final int REQUEST_RELATE = 2;
	/**
	 * Stereo, to match CHANNEL_IN_STEREO in StartMicrophone; the same count goes to every audio
	 * consumer and into the read size.
	 */
	private static final int CHANNELS = 2;

	private Button button_start, button_record, button_list;
	private LinearLayout lineralayout_list;
	private ImageView imageview_tally;
	private SurfaceView surfaceview_preview;
	private TextView textview_status;
	private MyListAdapter adapter;
	/**
	 * Shared with HTTPServer and the list adapter; copy-on-write iteration tolerates changes made
	 * while it runs.
	 */
	private CopyOnWriteArrayList<ListInfo> clientList = new CopyOnWriteArrayList<ListInfo>();
	/**
	 * Indexed by message what code; an empty entry means the code shows no text.
	 */
	private String[] statusTexts;

	/**
	 * Set by the radio group; it picks the outlet in StartStream and the push address key in
	 * ReadSettings.
	 */
	private int appmode = MyStatus.APPMODE_PLUGFLOW;
	private SetUpInfo setupInfo;
	private boolean started = false;
	private boolean recording = false;

	private Camera camera;
	private AudioRecord audioRecord;
	private Thread audioReader;
	/**
	 * Volatile because the reader thread polls it while the UI thread clears it in StopStream.
	 */
	private volatile boolean reading = false;
	private MyVideoEncoder videoEncoder;
	private VideoDataCollection videoDataCollection;
	private VideoEncoderThread videoEncoderThread;
	private AudioEncoderThread audioEncoderThread;
	private HTTPServer httpServer;
	private RTMPSendPacket rtmpSendPacket;
	private RTMPSendThread rtmpSendThread;
	private LinkedBlockingQueue<RTMPPacketData> rtmpVideoQueue, rtmpAudioQueue;
	/**
	 * Config packet holders shared by RTMPSendPacket and RTMPSendThread, created with no data and
	 * RTMP types 9 (video) and 8 (audio).
	 */
	private RTMPPacketData fistVideo, fistAudio;

	private DeviceStatesThread deviceStatesThread;
	private RtmpUrlsInfo relateUrl;
	/**
	 * Set when the related device reports STARTRTMPSTREAM, so a later StartStream pushes at once
	 * instead of waiting.
	 */
	private boolean relateReady = false;

	/**
	 * Created on the main thread, so worker threads' status codes are handled where views may be
	 * touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes beyond the table, or with empty text, are handled without a status line.
			if (msg.what < statusTexts.length && !statusTexts[msg.what].isEmpty()) {
				ShowStatus(statusTexts[msg.what]);
			}
			switch (msg.what) {
			// Either encoder failing ends the whole session, including a half-built one from
			// StartStream.
			case MyStatus.VIDEOENCODERFAIL:
			case MyStatus.AUDIOENCODERFAIL:
				StopStream();
				break;
			// SetRecord disables the button until this arrives; it is re-enabled only if the
			// session is still running.
			case MyStatus.RECORDENABLED:
				button_record.setEnabled(started);
				break;
			// Refusal codes from RTMPSendThread open the push credentials screen; onResume rereads
			// the settings it saves.
			case MyStatus.NEEDAUTH:
			case MyStatus.PASSNULL:
				startActivity(new Intent(MainActivity.this, PushAuthorizeActivity.class));
				break;
			// If capture is already running only the sender is started; otherwise StartStream runs
			// and, with relateReady now true, pushes itself.
			case MyStatus.STARTRTMPSTREAM:
				relateReady = true;
				if (started) {
					StartPush();
				} else {
					StartStream();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Loaded before anything can post a message, since handleMessage indexes this table.
		statusTexts = getResources().getStringArray(R.array.status_texts);
		button_start = (Button) findViewById(R.id.button_start);
		button_record = (Button) findViewById(R.id.button_record);
		button_list = (Button) findViewById(R.id.button_list);
		lineralayout_list = (LinearLayout) findViewById(R.id.lineralayout_list);
		imageview_tally = (ImageView) findViewById(R.id.imageview_tally);
		surfaceview_preview = (SurfaceView) findViewById(R.id.surfaceview_preview);
		textview_status = (TextView) findViewById(R.id.textview_status);
		adapter = new MyListAdapter(this, clientList);
		((ListView) findViewById(R.id.listview_clients)).setAdapter(adapter);
		// All six buttons share onClick, which tells them apart by id.
		for (int id : new int[] {R.id.button_start, R.id.button_record, R.id.button_list,
				R.id.button_setting, R.id.button_relate, R.id.button_authorize}) {
			findViewById(id).setOnClickListener(this);
		}
		((RadioGroup) findViewById(R.id.radiogroup_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than remote or relate falls back to plug-flow.
				appmode = checkedId == R.id.radiobutton_remote ? MyStatus.APPMODE_REMOTE
						: checkedId == R.id.radiobutton_relate ? MyStatus.APPMODE_REALTE : MyStatus.APPMODE_PLUGFLOW;
				// Reread because the push address key depends on the mode.
				setupInfo = ReadSettings();
			}
		});
		setupInfo = ReadSettings();
	}

	/** Screens such as push verification save the settings without a result: read them again. */
	@Override
	protected void onResume() {
		super.onResume();
		// While streaming, setupInfo is left alone so the running session and a later StartPush
		// keep the values it started with.
		if (!started) {
			setupInfo = ReadSettings();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_start) {
			if (started) {
				StopStream();
			} else {
				StartStream();
			}
		} else if (id == R.id.button_record) {
			SetRecord(!recording);
		} else if (id == R.id.button_list) {
			// Toggles the client list panel between visible and gone.
			lineralayout_list.setVisibility(lineralayout_list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (id == R.id.button_setting) {
			// The mode goes along so the settings screen knows which address it edits.
			startActivityForResult(new Intent(this, SettingActivity.class).putExtra("AppMode", appmode), REQUEST_SETTING);
		} else if (id == R.id.button_relate) {
			startActivityForResult(new Intent(this, RelateActivity.class), REQUEST_RELATE);
		} else if (id == R.id.button_authorize) {
			startActivity(new Intent(this, AuthorizeActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or missing data leaves every setting unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_SETTING) {
			// The settings screen hands back the whole SetUpInfo rather than relying on a prefs
			// reread.
			setupInfo = (SetUpInfo) data.getSerializableExtra("SetInfo");
		} else if (requestCode == REQUEST_RELATE && data.getBooleanExtra("ConnectDevice", false)) {
			ArrayList<RtmpUrlsInfo> urls = data.getParcelableArrayListExtra("RtmpUrls");
			if (urls == null || urls.isEmpty()) {
				return;
			}
			// Only the first returned URL is used.
			relateUrl = urls.get(0);
			// Stored under the relate key so ReadSettings on the next line returns it as the push
			// address in relate mode.
			getSharedPreferences("RTMP", MODE_PRIVATE).edit()
					.putString("RTMPRELATERTMPURL_KEY", relateUrl.getRtmpurl()).commit();
			setupInfo = ReadSettings();
			// Any earlier poller is stopped and readiness reset, so the new device must report
			// STARTRTMPSTREAM again before pushing.
			StopPolling();
			relateReady = false;
			deviceStatesThread = new DeviceStatesThread(handler, data.getStringExtra("HTTPUrl"),
					data.getStringExtra("RelatePassword"), "GetDeviceStates");
			deviceStatesThread.start();
		}
	}

	/** The settings SettingActivity saved in prefs "RTMP", with the push address of the mode. */
	private SetUpInfo ReadSettings() {
		// Each key falls back to the default of a fresh SetUpInfo when it was never saved.
		SharedPreferences sp = getSharedPreferences("RTMP", MODE_PRIVATE);
		SetUpInfo info = new SetUpInfo();
		info.setWidth(sp.getInt("WIDTH_KEY", info.getWidth()));
		info.setHeight(sp.getInt("HEIGHT_KEY", info.getHeight()));
		info.setFrameinterval(sp.getInt("FRAMEINTERVAL_KEY", info.getFrameinterval()));
		info.setBitrate(sp.getInt("BITRATE_KEY", info.getBitrate()));
		info.setFramerate(sp.getInt("FRAMERATE_KEY", info.getFramerate()));
		info.setSampleRateInHz(sp.getInt("SAMPLERATE_KEY", info.getSampleRateInHz()));
		info.setProfile(sp.getInt("PROFILE_KEY", info.getProfile()));
		info.setLevel(sp.getInt("LEVEL_KEY", info.getLevel()));
		info.setBitratemode(sp.getInt("BITRATEMODE_KEY", info.getBitratemode()));
		// Null when no address was saved, which StartPush reports as a status line.
		info.setRtmpaddress(sp.getString(appmode == MyStatus.APPMODE_REALTE ? "RTMPRELATERTMPURL_KEY" : "RTMPADDRESS_KEY", null));
		return info;
	}

	/** 开始: camera and microphone into the encoders, and the encoders into the mode's outlet. */
	private void StartStream() {
		if (started) {
			return;
		}
		// Set before the encoder is built so that a VIDEOENCODERFAIL posted below still lets
		// StopStream run its teardown.
		started = true;
		button_start.setText(R.string.main_stop);
		int width = setupInfo.getWidth();
		int height = setupInfo.getHeight();
		int sampleRate = setupInfo.getSampleRateInHz();
		HTTPSendFLV httpSendFLV = null;
		// Left null in remote mode, which makes StartPush return without starting a sender.
		rtmpSendPacket = null;
		// Remote mode serves FLV over HTTP on port 15000 from a queue of at most 100 pieces,
		// advertised through NSDListen.
		if (appmode == MyStatus.APPMODE_REMOTE) {
			LinkedBlockingQueue<FLVData> flvQueue = new LinkedBlockingQueue<FLVData>(100);
			FlvFistFrame flvFistFrame = new FlvFistFrame();
			httpSendFLV = new HTTPSendFLV(flvQueue, flvFistFrame);
			httpSendFLV.setAudioEncoderInfo(sampleRate, CHANNELS);
			httpServer = new HTTPServer(15000, new NSDListen(this, handler), flvQueue, flvFistFrame, clientList,
					adapter, button_list, lineralayout_list, imageview_tally);
			httpServer.setInfo(0, null, 0, null, width, height, setupInfo.getFramerate(), setupInfo.getBitrate(),
					1, null, sampleRate, CHANNELS, 0);
			// A server that fails to start is only logged; capture and encoding still go ahead.
			try {
				httpServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Each RTMP queue holds at most 100 packets.
			rtmpVideoQueue = new LinkedBlockingQueue<RTMPPacketData>(100);
			rtmpAudioQueue = new LinkedBlockingQueue<RTMPPacketData>(100);
			fistVideo = new RTMPPacketData(null, 0, 9, 0);
			fistAudio = new RTMPPacketData(null, 0, 8, 0);
			rtmpSendPacket = new RTMPSendPacket(rtmpVideoQueue, rtmpAudioQueue, fistVideo, fistAudio);
			rtmpSendPacket.setAudioEncoderInfo(sampleRate, CHANNELS);
		}
		// The bitrate setting is multiplied by 1000, so a setting of 2000 becomes 2000000.
		videoEncoder = new MyVideoEncoder(getResources(), width, height, setupInfo.getFramerate(),
				setupInfo.getBitrate() * 1000, rtmpSendPacket, httpSendFLV, Mp4MediaMuxer.newInstance(handler), handler,
				setupInfo.getFrameinterval(), setupInfo.getBitratemode(), setupInfo.getProfile(), setupInfo.getLevel());
		// Returns with started still true; the posted message reaches StopStream, which then tears
		// down what exists.
		if (videoEncoder.initError || videoEncoder.unsupport) {
			handler.sendEmptyMessage(MyStatus.VIDEOENCODERFAIL);
			return;
		}
		videoEncoder.setStartHttp(httpSendFLV != null);
		// One StartTime shared by video collection and the microphone thread so both timestamp
		// from the same origin.
		StartTime startTime = new StartTime();
		EncoderData encoderData = new EncoderData(width, height);
		// Video frames queue up to 10, audio chunks up to 50.
		LinkedBlockingQueue<VideoData> videoQueue = new LinkedBlockingQueue<VideoData>(10);
		LinkedBlockingQueue<AudioData> audioQueue = new LinkedBlockingQueue<AudioData>(50);
		videoDataCollection = new VideoDataCollection(videoQueue, encoderData, setupInfo.getFramerate(), startTime);
		videoEncoderThread = new VideoEncoderThread(videoQueue, videoEncoder, handler);
		// Audio goes to whichever outlet this mode built.
		audioEncoderThread = httpSendFLV != null ? new AudioEncoderThread(audioQueue, httpSendFLV, handler)
				: new AudioEncoderThread(audioQueue, rtmpSendPacket, handler);
		// Preview size is (larger, smaller), so a 720x1280 setting asks the camera for 1280x720.
		StartCamera(encoderData, Math.max(width, height), Math.min(width, height));
		StartMicrophone(audioQueue, sampleRate, startTime);
		// The threads start only after camera and microphone are opened.
		videoDataCollection.start();
		videoEncoderThread.start();
		audioEncoderThread.start();
		button_record.setEnabled(true);
		// Plug-flow pushes at once and relate only once ready; in remote mode StartPush returns
		// early.
		if (appmode == MyStatus.APPMODE_PLUGFLOW || relateReady) {
			StartPush();
		}
	}

	/** 推流: the sender thread to the mode's push address. */
	private void StartPush() {
		// Nothing to send in remote mode, and a second call while a sender exists is ignored.
		if (rtmpSendPacket == null || rtmpSendThread != null) {
			return;
		}
		String url = setupInfo.getRtmpaddress();
		if (url == null) {
			ShowStatus(getString(R.string.main_no_address));
			return;
		}
		String name, pass;
		// Relate mode takes the credentials of the chosen device URL; other modes take them from
		// the "USER" prefs, null if unset.
		if (appmode == MyStatus.APPMODE_REALTE) {
			name = relateUrl != null ? relateUrl.getUsername() : null;
			pass = relateUrl != null ? relateUrl.getPassword() : null;
		} else {
			SharedPreferences user = getSharedPreferences("USER", MODE_PRIVATE);
			name = user.getString("NAME", null);
			pass = user.getString("PASS", null);
		}
		// Switched on just before the sender starts, so the encoder feeds the RTMP queues only
		// while a sender exists.
		videoEncoder.SetStartRtmp(true);
		rtmpSendThread = new RTMPSendThread(handler, url, name, pass, rtmpVideoQueue, rtmpAudioQueue, fistVideo, fistAudio);
		rtmpSendThread.start();
	}

	private void StartCamera(final EncoderData encoderData, int previewWidth, int previewHeight) {
		try {
			// The first back-facing camera; any failure below is caught.
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			// An unsupported size makes setParameters throw, which is only logged, so the session
			// runs without frames.
			parameters.setPreviewSize(previewWidth, previewHeight);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceview_preview.getHolder());
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					// Each preview buffer goes to the shared EncoderData; nothing here queues
					// frames.
					encoderData.setEncodeData(data);
				}
			});
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 录音线程: reads the microphone into AudioData stamped from the shared start time. */
	private void StartMicrophone(final LinkedBlockingQueue<AudioData> audioQueue, final int sampleRate, final StartTime startTime) {
		// 1024 samples x 2 bytes x 2 channels = 4096 bytes per read.
		final int size = 1024 * 2 * CHANNELS;
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, (Math.max(minSize, size) + size - 1) / size * size);
		audioRecord.startRecording();
		// Set before the thread starts so its loop runs at once.
		reading = true;
		audioReader = new Thread() {
			@Override
			public void run() {
				while (reading) {
					// A new array each time because the array itself goes into the queue.
					byte[] buffer = new byte[size];
					int read = audioRecord.read(buffer, 0, size);
					// Errors and empty reads are skipped; the loop only ends when reading is
					// cleared.
					if (read <= 0) {
						continue;
					}
					// The first chunk with data sets the origin if nothing has set it yet.
					if (startTime.getStartTimes() == 0) {
						startTime.setStartTimes(System.nanoTime() / 1000000);
					}
					long timestamp = System.nanoTime() / 1000000 - startTime.getStartTimes();
					// When the queue is full the oldest chunk is removed and this chunk is not
					// offered again.
					if (!audioQueue.offer(new AudioData(buffer, read, timestamp, sampleRate, CHANNELS))) {
						audioQueue.poll();
					}
				}
			}
		};
		audioReader.start();
	}

	/** 录像开关 */
	private void SetRecord(boolean record) {
		// Does nothing before an encoder exists, and repeated requests for the current state are
		// ignored.
		if (videoEncoder == null || record == recording) {
			return;
		}
		recording = record;
		// Stays disabled until the RECORDENABLED message.
		button_record.setEnabled(false);
		button_record.setText(record ? R.string.main_stop_record : R.string.main_record);
		videoEncoder.SetStartMuxer(record);
		if (!record) {
			Mp4MediaMuxer.newInstance(handler).StopAudioRecord();
		}
	}

	/** 停止: ends the threads and releases camera, microphone and the server. */
	private void StopStream() {
		if (!started) {
			return;
		}
		// Recording is ended first, while the encoder still exists.
		SetRecord(false);
		started = false;
		button_start.setText(R.string.main_start);
		button_record.setEnabled(false);
		StopPolling();
		// Cleared before the join so the reader leaves its loop.
		reading = false;
		if (camera != null) {
			// The callback is removed before stopping so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (audioReader != null) {
			try {
				// Waits at most one second for the reader before stopping and releasing the
				// recorder.
				audioReader.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecord.stop();
			audioRecord.release();
			audioReader = null;
		}
		// These threads end on their own when the flags they poll are cleared.
		if (videoDataCollection != null) {
			videoDataCollection.collection = false;
		}
		if (videoEncoderThread != null) {
			videoEncoderThread.isencoder = false;
		}
		if (audioEncoderThread != null) {
			audioEncoderThread.isencoder = false;
		}
		if (rtmpSendThread != null) {
			rtmpSendThread.isSend = false;
			// Dropped so a later StartPush can create a new sender.
			rtmpSendThread = null;
		}
		if (httpServer != null) {
			httpServer.CloseNSDListener();
			httpServer.stop();
			httpServer = null;
		}
	}

	private void StopPolling() {
		if (deviceStatesThread != null) {
			deviceStatesThread.polling = false;
			deviceStatesThread = null;
		}
	}

	private void ShowStatus(String text) {
		Log.i("MainActivity", text);
		textview_status.append(text + "\n");
	}

	@Override
	protected void onDestroy() {
		// Ends any running session before the activity goes away.
		StopStream();
		super.onDestroy();
	}
}
