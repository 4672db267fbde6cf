/*
 * Tests MP4 recording. One test goes through MainActivity's start and record buttons and checks
 * that a single timestamp-named file holds both tracks. The other writes video samples straight
 * into Mp4MediaMuxer and checks that those before the first key frame are dropped. Both call
 * recordings(true) first, so the muxer singleton and the output folder start empty.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.example.vjencoder.util.Mp4MediaMuxer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * The recordings in the folder Mp4MediaMuxer writes to, after clearing it when asked. Clearing
	 * also drops the process's one muxer, as a fresh start of the app would, since it keeps the
	 * first handler and folder it was given.
	 */
	private static File[] recordings(boolean clear) {
		if (clear) {
			ReflectionHelpers.setStaticField(Mp4MediaMuxer.class, "mp4MediaMuxer", null);
		}
		File[] files = new File(Environment.getExternalStorageDirectory(), "VJEncoder").listFiles();
		for (int i = 0; clear && files != null && i < files.length; i++) {
			files[i].delete();
		}
		// While clearing, the result is an empty array rather than the deleted files; a missing
		// folder, where listFiles returns null, also yields an empty array.
		return files == null || clear ? new File[0] : files;
	}

	@Test
	public void recordingStartsHoldsBothTracksAndEnds() throws Exception {
		recordings(true);
		Host.install(320, 240);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button_start).performClick();
		activity.findViewById(R.id.button_record).performClick();
		// The record button is disabled as soon as recording is requested and is enabled again
		// once frames have flowed (checked after the loop).
		assertTrue(!activity.findViewById(R.id.button_record).isEnabled());
		for (int n = 1; n < 60; n++) {
			Host.deliver(activity, Host.frame(320, 240, n));
			Host.run(40);
		}
		assertTrue(activity.findViewById(R.id.button_record).isEnabled());
		activity.findViewById(R.id.button_record).performClick();
		// 1200 ms of looper time lets the stop finish before the file is read.
		Host.run(1200);
		assertTrue(activity.findViewById(R.id.button_record).isEnabled());
		Host.stop(activity);

		File[] files = recordings(false);
		assertEquals(1, files.length);
		// The name is fourteen digits followed by .mp4.
		assertTrue(files[0].getName().matches("\\d{14}\\.mp4"));
		// The pass-through codecs make each video sample a frame (115200 bytes) and each audio sample a 4096-byte read of the tone: both tracks must be there.
		byte[] written = Files.readAllBytes(files[0].toPath());
		// Finds the smallest audio-sample count whose 4096-byte total leaves a remainder that is a
		// multiple of 115200 (320 × 240 × 3 / 2). For example, 20 audio samples and 10 frames give
		// 81920 + 1152000 = 1233920, and the search stops at 20 unless a smaller count also
		// divides.
		int audioSamples = 1;
		while (audioSamples * 4096 < written.length && (written.length - audioSamples * 4096) % 115200 != 0) {
			audioSamples++;
		}
		// Requiring the length to exceed the audio bytes means at least one whole video frame is
		// present as well as at least one audio sample.
		assertTrue(written.length > audioSamples * 4096 && (written.length - audioSamples * 4096) % 115200 == 0);
	}

	@Test
	public void videoBeforeTheFirstKeyFrameIsNotWritten() throws Exception {
		recordings(true);
		// The muxer is created on a main-looper handler, so its posted work runs when the test's
		// looper is advanced.
		Mp4MediaMuxer muxer = Mp4MediaMuxer.newInstance(new Handler(Looper.getMainLooper()));
		muxer.StartNewMediaMuxer();
		// The boolean marks the track as audio; video is added with false, which matches the false
		// passed for each sample below.
		muxer.AddMediaMuxerTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), false);
		muxer.AddMediaMuxerTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), true);
		// The expected output is the second and third samples back to back, so the first is
		// dropped and the file holds only raw sample bytes.
		byte[][] samples = {{0, 0, 0, 1, 0x21, 1}, {0, 0, 0, 1, 0x25, 2}, {0, 0, 0, 1, 0x21, 3}};
		for (byte[] sample : samples) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			info.set(0, sample.length, 0, 0);
			muxer.WriteSampleData(false, ByteBuffer.wrap(sample), info);
		}
		// Both tracks are stopped before the file is read.
		muxer.StopVideoRecord();
		muxer.StopAudioRecord();
		byte[] written = Files.readAllBytes(recordings(false)[0].toPath());
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x25, 2, 0, 0, 0, 1, 0x21, 3}, written);
	}
}
