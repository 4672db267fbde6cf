/*
 * Robolectric unit tests that check the app's byte-level helpers against expected bytes built by
 * hand: the FLV writer, NV21 conversion, ADTS headers, the AAC packets queued for RTMP, the WAV
 * copy, and the playback thread feeding a fake H.264 decoder. Each test gets its files under
 * target through file(), which deletes any earlier copy first. The audio test shares one audio
 * queue between two RTMPSendPacket instances and polls it in order. So each assertion takes the
 * packet that the write just before it produced.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.example.vjencoder.encoder.AudioEncoder;
import com.example.vjencoder.thread.AudioEncoderThread;
import com.example.vjencoder.thread.MyPlayThread;
import com.example.vjencoder.util.AudioData;
import com.example.vjencoder.util.FLVFile;
import com.example.vjencoder.util.NV21toYUV420;
import com.example.vjencoder.util.RTMPPacketData;
import com.example.vjencoder.util.RTMPSendPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * The file is deleted up front, so a leftover from an earlier run can neither pass nor fail
	 * the byte comparison.
	 */
	private static File file(String name) {
		File file = new File(Servers.BASEDIR, "target/" + name);
		file.delete();
		return file;
	}

	@Test
	public void flvFileWritesHeaderConfigAndTags() throws Exception {
		File out = file("test.flv");
		FLVFile flv = new FLVFile(out.getPath());
		// The expected tags show the last argument choosing the tag type (8 audio, 9 video) and
		// the middle one giving the timestamp in milliseconds.
		flv.WriteEncodertoFlv(Host.bytes(0x12, 0x10), 0, 8);
		// Start codes split this buffer into a 5-byte SPS and a 4-byte PPS, which the config tag
		// carries behind 2-byte lengths. Its 25 body bytes plus the 11-byte tag header give the
		// previous tag size of 36.
		flv.WriteEncodertoFlv(Host.bytes(0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, 0xAA, 0, 0, 0, 1, 0x68, 0xEE, 0x3C, 0x80), 0, 9);
		flv.WriteEncodertoFlv(Host.bytes(0, 0, 0, 1, 0x65, 0x88), 40, 9);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// FLV header: the signature, version 1, flags 5 (audio and video present) and a header
		// size of 9, followed by the zero PreviousTagSize0.
		expected.write(Host.bytes('F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0));
		// Audio tag: type 8, data size 4, timestamp 0 and stream id 0. The body is AF 00 (AAC
		// sequence header) plus the two config bytes, and the previous tag size is 11 + 4 = 15.
		expected.write(Host.bytes(8, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0xAF, 0, 0x12, 0x10, 0, 0, 0, 15));
		// AVC config: version 1, profile 0x64, compatibility 0, level 0x28, one SPS, one PPS
		expected.write(Host.bytes(9, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x28, 0xFF, 0xE1, 0, 5,
				0x67, 0x64, 0x00, 0x28, 0xAA, 1, 0, 4, 0x68, 0xEE, 0x3C, 0x80, 0, 0, 0, 36));
		// Frame tag: 17 01 (key frame, AVC NALU) and a zero composition time, then the 4-byte
		// start code replaced by the length 2. The data size is 5 + 4 + 2 = 11, the timestamp 40
		// and the previous tag size 22.
		expected.write(Host.bytes(9, 0, 0, 11, 0, 0, 40, 0, 0, 0, 0, 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x88, 0, 0, 0, 22));
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void nv21BecomesSemiPlanarOrPlanar() {
		byte[] nv21 = Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x10, 0x20, 0x11, 0x21);
		// The input is a 4x2 Y plane followed by interleaved V,U pairs. The semi-planar result
		// swaps each pair to U,V, while the planar one puts all U bytes first and then all V
		// bytes.
		assertArrayEquals(Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x20, 0x10, 0x21, 0x11), NV21toYUV420.NV21toYUV420SPlanner(nv21, 4, 2));
		assertArrayEquals(Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x20, 0x21, 0x10, 0x11), NV21toYUV420.NV21toYUV420Planner(nv21, 4, 2));
	}

	@Test
	public void audioHelpersBuildHeadersAndPackets() throws Exception {
		Host.install(16, 16);
		Handler handler = new Handler(Looper.getMainLooper());
		LinkedBlockingQueue<RTMPPacketData> audioQueue = new LinkedBlockingQueue<RTMPPacketData>();
		RTMPSendPacket rtmp = new RTMPSendPacket(new LinkedBlockingQueue<RTMPPacketData>(), audioQueue,
				new RTMPPacketData(null, 0, 9, 0), new RTMPPacketData(null, 0, 8, 0));

		// ADTS header for a 100-byte packet: AAC-LC, 44.1 kHz, stereo, frame length 100
		byte[] packet = new byte[100];
		new AudioEncoder(44100, 2, rtmp, handler).addADTStoPacket(packet, 100);
		// 0xFFF9 is the sync word with MPEG-2 and no CRC, and 0x50 carries profile LC and
		// frequency index 4. The 13-bit length 100 spans bytes 3 to 5 (00, 00001100, 100), and the
		// rest is buffer fullness 0x7FF with one raw block.
		assertArrayEquals(Host.bytes(0xFF, 0xF9, 0x50, 0x80, 0x0C, 0x9F, 0xFC), java.util.Arrays.copyOf(packet, 7));

		// WriteAudioTwo: the AAC config from the first frame's first byte, then audio packets
		rtmp.WriteAudioTwo(Host.bytes(0x13, 0x90, 1, 2), 0);
		rtmp.WriteAudioTwo(Host.bytes(5, 6, 7), 23);
		// 0x12 0x10 is the AudioSpecificConfig for object type 2, frequency index 4 and two
		// channels, after AF 00. The next poll gets AF 01, the raw frame and its timestamp 23.
		assertArrayEquals(Host.bytes(0xAF, 0, 0x12, 0x10), audioQueue.poll().getData());
		RTMPPacketData audio = audioQueue.poll();
		assertArrayEquals(Host.bytes(0xAF, 1, 5, 6, 7), audio.getData());
		assertEquals(23, audio.getTimestamp());

		// WriteAudio's AAC config at 8000 Hz: frequency index 11, two channels (00010 1011 0010 000)
		RTMPSendPacket rtmp8k = new RTMPSendPacket(new LinkedBlockingQueue<RTMPPacketData>(), audioQueue, new RTMPPacketData(null, 0, 9, 0),
				new RTMPPacketData(null, 0, 8, 0));
		rtmp8k.setAudioEncoderInfo(8000, 2);
		rtmp8k.WriteAudio(Host.bytes(1, 2), 0);
		assertArrayEquals(Host.bytes(0xAF, 0, 0x15, 0x90), audioQueue.poll().getData());

		// copyWaveFile once the thread has encoded audio: a 44-byte WAV header, then the PCM
		LinkedBlockingQueue<AudioData> queue = new LinkedBlockingQueue<AudioData>();
		queue.add(new AudioData(new byte[4096], 4096, 0, 44100, 2));
		AudioEncoderThread thread = new AudioEncoderThread(queue, rtmp, handler);
		thread.start();
		while (!queue.isEmpty()) {
			Thread.sleep(10);
		}
		// The queue is drained before the flag is cleared, so the thread has taken the queued
		// audio before join waits for it.
		thread.isencoder = false;
		thread.join();
		File pcm = file("test.pcm");
		File wav = file("test.wav");
		Files.write(pcm.toPath(), Host.bytes(1, 2, 3, 4, 5, 6, 7, 8));
		thread.copyWaveFile(pcm.getPath(), wav.getPath());
		// The numbers for 8 PCM bytes: RIFF size 36 + 8 = 44, PCM format 1, 2 channels, 0xAC44 =
		// 44100 Hz, and byte rate 0x02B110 = 176400 = 44100 x 2 channels x 2 bytes. Then come
		// block align 4, 16 bits and data size 8.
		assertArrayEquals(Host.bytes('R', 'I', 'F', 'F', 44, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
				1, 0, 2, 0, 0x44, 0xAC, 0, 0, 0x10, 0xB1, 2, 0, 4, 0, 16, 0, 'd', 'a', 't', 'a', 8, 0, 0, 0,
				1, 2, 3, 4, 5, 6, 7, 8), Files.readAllBytes(wav.toPath()));

		// and before any audio: the PCM is still copied whole, and the copy ends
		final AudioEncoderThread fresh = new AudioEncoderThread(queue, rtmp, handler);
		Thread copy = new Thread(() -> fresh.copyWaveFile(pcm.getPath(), wav.getPath()));
		copy.start();
		// The five-second join bounds the wait, so a copy that blocks fails the assertion instead
		// of hanging the test.
		copy.join(5000);
		assertFalse(copy.isAlive());
		byte[] copied = Files.readAllBytes(wav.toPath());
		assertArrayEquals(Host.bytes(1, 2, 3, 4, 5, 6, 7, 8), java.util.Arrays.copyOfRange(copied, 44, copied.length));
	}

	@Test
	public void playThreadFeedsTheFileToTheDecoderUntilEndOfStream() throws Exception {
		final AtomicInteger decoded = new AtomicInteger();
		// The fake decoder's 16532-byte buffers and its copy-through callback make the decoded
		// count equal to the bytes the thread queued.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(16532, 16532, (in, out) -> {
			decoded.addAndGet(in.remaining());
			out.put(in);
		}));
		File raw = file("test.h264");
		Files.write(raw.toPath(), new byte[40000]);
		MyPlayThread thread = new MyPlayThread(new FileInputStream(raw), MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240, null, 10, 0);
		long start = System.currentTimeMillis();
		thread.start();
		// isEOS is private, so it is read by reflection. The 10-second cap makes a stuck thread
		// fail the assertions below rather than hang.
		while (!(Boolean) ReflectionHelpers.getField(thread, "isEOS") && System.currentTimeMillis() - start < 10000) {
			Thread.sleep(10);
		}
		long elapsed = System.currentTimeMillis() - start;
		// After end of stream the thread is interrupted and must end within two seconds.
		thread.interrupt();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(40000, decoded.get());
		// three chunks (16532, 16532, 6936), each rendered frame paced at 10 fps
		assertTrue("elapsed " + elapsed, elapsed >= 150);
	}
}
