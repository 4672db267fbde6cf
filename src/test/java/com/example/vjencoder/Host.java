package com.example.vjencoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

/**
 * Plays the phone's part under Robolectric: pass-through H.264 and AAC encoders, a tone from the
 * microphone and a moving test pattern from the camera. As a phone's H.264 encoder does, the
 * H.264 stand-in answers the first frame after each configure with its codec config: an SPS and
 * a PPS for the configured size (Main profile when asked for, else Baseline, at the level that
 * the size needs), each after a start code; after that it passes frames through.
 */
public final class Host {
	/** The codec config that the H.264 stand-in gave last. */
	public static volatile byte[] avcConfig;

	/**
	 * Registers the encoders, with buffers big enough for a frame of width x height, saves that
	 * size in the settings as SettingActivity would, and mounts a storage card.
	 */
	public static void install(int width, int height) {
		// commit, not apply, so the size is stored before this method returns.
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putInt("WIDTH_KEY", width).putInt("HEIGHT_KEY", height).commit();
		// a mounted storage card with 1 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 262144 blocks of 4096 bytes make the 1 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// YUV 4:2:0 takes 1.5 bytes per pixel: 1280x720 gives 1,382,400 bytes, and a frame must
		// fit in one buffer.
		int frame = width * height * 3 / 2;
		addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, frame, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, new AvcEncoder());
		addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192, 0, (in, out) -> out.put(in));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each 4-byte step is one 16-bit little-endian sample written to both channels; a
				// trailing partial step is left unfilled.
				for (int i = 0; i + 3 < size; i += 4, sample++) {
					// A 440 Hz tone sampled at 44100 Hz, with amplitude 8000 of 32767.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
					data[offset + i] = data[offset + i + 2] = (byte) value;
					data[offset + i + 1] = data[offset + i + 3] = (byte) (value >> 8);
				}
				// Sleeps for the time the samples span, so reads keep real-time pace: 4096 bytes
				// are 1024 frames, about 23 ms.
				sleep(size / 4 * 1000L / 44100);
				return size;
			}
		});
	}

	private static void addEncoder(String mime, int bufferSize, int colorFormat, ShadowMediaCodec.CodecConfig.Codec codec) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mime);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName("host." + mime)
				.setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format)
						.setIsEncoder(true)
						.setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat})
						.build())
				.build());
		// Input and output buffers share one size.
		ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, codec));
	}

	/** The H.264 stand-in: its codec config first after each configure, then frames as they come. */
	private static final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
		private volatile byte[] config;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			// Only Main gives profile_idc 77; any other profile, or none, falls back to Baseline
			// 66.
			boolean main = format.containsKey(MediaFormat.KEY_PROFILE)
					&& format.getInteger(MediaFormat.KEY_PROFILE) == MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
			config = avcConfig(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), main ? 77 : 66);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			// Read and cleared together, so the config goes out only for the first frame after a
			// configure; that frame's own input is dropped.
			byte[] first = config;
			config = null;
			if (first != null) {
				// Published for avcConfigTag, which tests compare against.
				avcConfig = first;
				out.put(first);
			} else {
				out.put(in);
			}
		}
	}

	/**
	 * An SPS (NAL type 7) for a width x height stream of the profile, then a PPS (type 8), each
	 * after a 00 00 00 01 start code.
	 */
	private static byte[] avcConfig(int width, int height, int profile) {
		// Rounds up to whole 16x16 macroblocks: 1280x720 is 80x45 = 3600, and 320x240 is 20x15 =
		// 300.
		int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16, mbs = mbWidth * mbHeight;
		// Picks the smallest level whose frame-size limit holds the macroblocks: 300 gives 13, and
		// 3600 gives 31.
		int level = mbs <= 396 ? 13 : mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51;
		// sps id 0, log2_max_frame_num 4, picture order count type 2, one reference frame, no gaps
		StringBuilder bits = new StringBuilder(ue(0) + ue(0) + ue(2) + ue(1) + "0");
		// size in macroblocks, frame macroblocks only, direct 8x8 inference
		bits.append(ue(mbWidth - 1)).append(ue(mbHeight - 1)).append("11");
		// Crop offsets count 2-pixel units in 4:2:0: 1920x1080 codes 1088 lines, so cropBottom is
		// 4.
		int cropRight = (mbWidth * 16 - width) / 2, cropBottom = (mbHeight * 16 - height) / 2;
		// The cropping flag is set only when something is cropped; left and top offsets are always
		// 0.
		bits.append(cropRight + cropBottom == 0 ? "0" : "1" + ue(0) + ue(cropRight) + ue(0) + ue(cropBottom));
		// no VUI, then the stop bit
		bits.append("01");
		// Pads with zeros to a whole byte after the stop bit.
		while (bits.length() % 8 != 0) {
			bits.append('0');
		}
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		// constraint_set0 and 1 for Baseline (constrained), constraint_set1 for Main
		config.write(bytes(0, 0, 0, 1, 0x67, profile, profile == 66 ? 0xC0 : 0x40, level), 0, 8);
		int zeros = 0;
		for (int i = 0; i < bits.length(); i += 8) {
			int b = Integer.parseInt(bits.substring(i, i + 8), 2);
			// After two zero bytes, a byte from 0 to 3 would read as a start code, so a 3 goes in
			// first and the zero run restarts.
			if (zeros == 2 && b <= 3) {
				// emulation prevention
				config.write(3);
				zeros = 0;
			}
			config.write(b);
			// Counts zeros as written, so an inserted 3 has already cleared the run.
			zeros = b == 0 ? zeros + 1 : 0;
		}
		// pps id 0, sps id 0, CAVLC, one slice group, one reference each way, qp 26, deblocking control
		config.write(bytes(0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80), 0, 8);
		return config.toByteArray();
	}

	/** Unsigned Exp-Golomb code of value, as bits. */
	private static String ue(int value) {
		// Value 0 gives "1", and value 3 gives "00100".
		String code = Integer.toBinaryString(value + 1);
		return "0".repeat(code.length() - 1) + code;
	}

	/** The FLV video tag body that holds avcConfig, its SPS and 4-byte PPS, as an AVC decoder configuration record. */
	public static byte[] avcConfigTag() {
		byte[] config = avcConfig;
		// Layout is start code + SPS + start code + 4-byte PPS, so dropping 12 bytes leaves the
		// SPS with its NAL header.
		int spsLength = config.length - 12;
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// 0x17 is key frame plus AVC, then packet type 0 and composition time 0; record version 1,
		// profile, constraints and level copied from the SPS; 0xFF sets 4-byte NAL lengths and
		// 0xE1 one SPS.
		tag.write(bytes(0x17, 0, 0, 0, 0, 1, config[5], config[6], config[7], 0xFF, 0xE1, spsLength >> 8, spsLength), 0, 13);
		// Offset 4 skips the first start code.
		tag.write(config, 4, spsLength);
		tag.write(bytes(1, 0, 4), 0, 3);
		tag.write(config, config.length - 4, 4);
		return tag.toByteArray();
	}

	/**
	 * Frame n of the test pattern: luma bands that move by n, chroma 128. The pass-through codec
	 * hands it on as it is, so byte 4 stands for the NAL type: 5 (a key frame) every tenth frame,
	 * else 1.
	 */
	public static byte[] frame(int width, int height, int n) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int i = 0; i < width * height; i++) {
			// Vertical bands 8 pixels wide alternate between 0x21 and 0x61 and shift one pixel per
			// frame.
			nv21[i] = (byte) (0x21 + ((i % width + n) / 8 % 2) * 0x40);
		}
		// This overwrites one luma pixel: 0x25 & 0x1F is type 5 and 0x21 & 0x1F is type 1.
		nv21[4] = (byte) (n % 10 == 0 ? 0x25 : 0x21);
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		return nv21;
	}

	/** Delivers a frame through the app's open camera, as the preview callback would. */
	public static void deliver(MainActivity activity, byte[] frame) {
		// Reads the activity's private camera field; nothing is delivered while it is null.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		if (camera != null) {
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	/** Bytes written as ints, for test data checked by hand. */
	public static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}

	/** Opens RelateActivity, lets NSD find and resolve a switcher at port, picks it and types the password. */
	public static RelateActivity relate(int switcherPort, String password) throws Exception {
		return relate(Robolectric.buildActivity(RelateActivity.class).setup(), switcherPort, password);
	}

	/** The same, on a RelateActivity the caller has already taken through its lifecycle. */
	public static RelateActivity relate(ActivityController<RelateActivity> screen, int switcherPort, String password) throws Exception {
		Dialog shown = ShadowDialog.getLatestDialog();
		RelateActivity activity = screen.get();
		ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("Switcher");
		found.setServiceType("_nrcp._tcp.");
		// NSD is shared across activities: only this activity's listeners are the last ones.
		List<NsdManager.DiscoveryListener> discovery = nsd.getDiscoveryListeners("_nrcp._tcp");
		discovery.get(discovery.size() - 1).onServiceFound(found);
		// Lets the found service reach the list before the click.
		run(10);
		ListView list = (ListView) activity.findViewById(R.id.listview_relate);
		shadowOf(list).performItemClick(0);
		List<NsdManager.ResolveListener> before = nsd.getResolveListeners(found);
		// Resolve requests are counted before OK, so only a request made by this OK gets an
		// answer.
		int asked = before == null ? 0 : before.size();
		((EditText) activity.findViewById(R.id.editText_relate_password)).setText(password);
		activity.findViewById(R.id.button_relate_ok).performClick();
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(switcherPort);
		List<NsdManager.ResolveListener> resolve = nsd.getResolveListeners(found);
		// Answered only if OK started a resolve; otherwise the activity is left to report on its
		// own.
		if (resolve != null && resolve.size() > asked) {
			resolve.get(resolve.size() - 1).onServiceResolved(resolved);
		}
		// Waits up to 10 s for the activity to finish or show a new dialog.
		for (int i = 0; i < 200 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == shown; i++) {
			run(50);
		}
		return activity;
	}

	/** The message of the dialog shown last, or null when none is. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.textview_dialoglayout_message)).getText().toString();
	}

	/** Lets ms of real time pass while the main looper runs. */
	public static void run(long ms) {
		// Sleeps first so background threads get real time, then runs main-looper tasks due in
		// that span.
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Presses Stop and runs the main looper until the encoder and sender threads have said their
	 * last word, so that nothing of this run reaches a later one.
	 */
	public static void stop(MainActivity activity) {
		// The Start button toggles, so this press stops the push.
		activity.findViewById(R.id.button_start).performClick();
		// Gives up after 4 s.
		for (int i = 0; i < 100 && !stopped(status(activity)); i++) {
			run(40);
		}
	}

	private static boolean stopped(String status) {
		// Every connect must have a matching push ended; with a limit of -1, split keeps trailing
		// empty parts, so part counts equal occurrences plus one.
		return status.contains("Video encoder stopped")
				&& status.split("Connecting to the RTMP server", -1).length == status.split("push ended", -1).length;
	}

	public static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.textview_status)).getText().toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
