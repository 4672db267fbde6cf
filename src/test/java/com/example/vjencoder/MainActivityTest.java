package com.example.vjencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.vjencoder.jni.SrsEncoder;
import com.example.vjencoder.util.RTMPPacketData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void cameraFramesReachThePushQueue() {
		// Same size as the frames delivered below, so each frame fits an encoder buffer.
		Host.install(1280, 720);
		// Nothing listens there: the push fails and the queue keeps what the encoder wrote.
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putString("RTMPADDRESS_KEY", "rtmp://127.0.0.1:1/live/test").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button_start).performClick();
		// Frame 3 is not a multiple of 10, so its NAL type byte is 1, a non-key frame, matching
		// the 0x27 tag.
		byte[] frame = Host.frame(1280, 720, 3);
		LinkedBlockingQueue<RTMPPacketData> queue = ReflectionHelpers.getField(activity, "rtmpVideoQueue");
		boolean found = false;
		// Resends for up to 2 s: the first frame after configure is swallowed by the codec config.
		for (int i = 0; i < 50 && !found; i++) {
			Host.deliver(activity, frame);
			Host.run(40);
			for (RTMPPacketData packet : queue) {
				// A video tag body: 0x27 0x01, composition time, NAL length, then the frame after its first 4 bytes.
				found |= packet.getType() == 9 && packet.getData()[0] == 0x27
						&& Arrays.equals(Arrays.copyOfRange(packet.getData(), 9, 1000), Arrays.copyOfRange(frame, 4, 995));
			}
		}
		// Stops before asserting so that no thread from this test runs into the next one.
		Host.stop(activity);
		assertTrue(found);
	}

	@Test
	public void nativeConversionKeepsPlaneOrderAndRotates() {
		// a 4x2 NV21 frame: luma 0..7, then the chroma pairs V,U = 0x10,0x20 and 0x11,0x21
		byte[] nv21 = Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x10, 0x20, 0x11, 0x21);
		// The conversion reads the size set here, so it is set again before rotations that swap
		// width and height.
		SrsEncoder.setEncoderResolution(4, 2);
		// NV21 input holds V,U pairs; I420 gives the whole U plane then the V plane, and NV12
		// gives U,V pairs.
		assertArrayEquals(Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x20, 0x21, 0x10, 0x11), SrsEncoder.NV21ToI420(nv21, 4, 2, false, 0));
		assertArrayEquals(Host.bytes(0, 1, 2, 3, 4, 5, 6, 7, 0x20, 0x10, 0x21, 0x11), SrsEncoder.NV21ToNV12(nv21, 4, 2, false, 0));
		// 180 reverses the luma and each chroma plane.
		assertArrayEquals(Host.bytes(7, 6, 5, 4, 3, 2, 1, 0, 0x21, 0x20, 0x11, 0x10), SrsEncoder.NV21ToI420(nv21, 4, 2, false, 180));
		// a quarter turn clockwise gives the portrait 2x4 frame the encoder is set to
		SrsEncoder.setEncoderResolution(2, 4);
		assertArrayEquals(Host.bytes(4, 0, 5, 1, 6, 2, 7, 3, 0x20, 0x21, 0x10, 0x11), SrsEncoder.NV21ToI420(nv21, 4, 2, false, 90));
		assertArrayEquals(Host.bytes(3, 7, 2, 6, 1, 5, 0, 4, 0x21, 0x20, 0x11, 0x10), SrsEncoder.NV21ToI420(nv21, 4, 2, false, 270));
	}
}
