package com.example.vjencoder;

import static org.junit.Assert.assertTrue;

import android.content.Context;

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
		Host.install(1280, 720);
		// Nothing listens there: the push fails and the queue keeps what the encoder wrote.
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putString("RTMPADDRESS_KEY", "rtmp://127.0.0.1:1/live/test").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button_start).performClick();
		byte[] frame = Host.frame(1280, 720, 3);
		LinkedBlockingQueue<RTMPPacketData> queue = ReflectionHelpers.getField(activity, "rtmpVideoQueue");
		boolean found = false;
		for (int i = 0; i < 50 && !found; i++) {
			Host.deliver(activity, frame);
			Host.run(40);
			for (RTMPPacketData packet : queue) {
				// A video tag body: 0x27 0x01, composition time, NAL length, then the frame after its first 4 bytes.
				found |= packet.getType() == 9 && packet.getData()[0] == 0x27
						&& Arrays.equals(Arrays.copyOfRange(packet.getData(), 9, 1000), Arrays.copyOfRange(frame, 4, 995));
			}
		}
		activity.findViewById(R.id.button_start).performClick();
		assertTrue(found);
	}
}
