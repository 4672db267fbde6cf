package com.example.vjencoder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Plays the phone's part under Robolectric: pass-through H.264 and AAC encoders, a tone from the
 * microphone and a moving test pattern from the camera.
 */
public final class Host {

	/**
	 * Registers the encoders, with buffers big enough for a frame of width x height, saves that
	 * size in the settings as SettingActivity would, and mounts a storage card.
	 */
	public static void install(int width, int height) {
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putInt("WIDTH_KEY", width).putInt("HEIGHT_KEY", height).commit();
		// a mounted storage card with 1 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		int frame = width * height * 3 / 2;
		addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, frame, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192, 0);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 3 < size; i += 4, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
					data[offset + i] = data[offset + i + 2] = (byte) value;
					data[offset + i + 1] = data[offset + i + 3] = (byte) (value >> 8);
				}
				sleep(size / 4 * 1000L / 44100);
				return size;
			}
		});
	}

	private static void addEncoder(String mime, int bufferSize, int colorFormat) {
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
		ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
	}

	/**
	 * Frame n of the test pattern: luma bands that move by n, chroma 128. The pass-through codec
	 * hands it on as it is, so byte 4 stands for the NAL type: 5 (a key frame) every tenth frame,
	 * else 1.
	 */
	public static byte[] frame(int width, int height, int n) {
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int i = 0; i < width * height; i++) {
			nv21[i] = (byte) (0x21 + ((i % width + n) / 8 % 2) * 0x40);
		}
		nv21[4] = (byte) (n % 10 == 0 ? 0x25 : 0x21);
		java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		return nv21;
	}

	/** Delivers a frame through the app's open camera, as the preview callback would. */
	public static void deliver(MainActivity activity, byte[] frame) {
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

	/** Lets ms of real time pass while the main looper runs. */
	public static void run(long ms) {
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Presses Stop and runs the main looper until the encoder and sender threads have said their
	 * last word, so that nothing of this run reaches a later one.
	 */
	public static void stop(MainActivity activity) {
		activity.findViewById(R.id.button_start).performClick();
		for (int i = 0; i < 100 && !stopped(status(activity)); i++) {
			run(40);
		}
	}

	private static boolean stopped(String status) {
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
			Thread.currentThread().interrupt();
		}
	}
}
