/*
 * Robolectric tests for the RTMP push path. Two tests drive MainActivity in push mode: the server
 * address is stored in the "RTMP" preferences, and then Host feeds synthetic camera frames and
 * advances the main looper. One of these pushes to a local nginx, pulls the stream back with
 * rtmpdump and walks the FLV tags; the other targets a closed port and checks the status lines.
 * The remaining tests decode BuildRTMPBody's AMF0 command bodies, and some hand-built replies,
 * with RTMPReadPacketResult and check the fields it extracts.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;

import com.example.vjencoder.util.BuildRTMPBody;
import com.example.vjencoder.util.KeyAndValue;
import com.example.vjencoder.util.RTMPPacketData;
import com.example.vjencoder.util.RTMPReadPacketResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RTMPPushTest {

	/**
	 * The address is committed synchronously before the activity is built, so the activity finds
	 * it when it is created; push mode is selected before start is pressed.
	 */
	private MainActivity startPush(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putString("RTMPADDRESS_KEY", url).commit();
		Host.install(320, 240);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) activity.findViewById(R.id.radiobutton_push)).performClick();
		activity.findViewById(R.id.button_start).performClick();
		return activity;
	}

	@Test
	public void pushReachesTheServerAndIsPulledBack() throws Exception {
		Process nginx = Servers.nginx();
		File pulled = new File(Servers.BASEDIR, "target/pulled.flv");
		try {
			MainActivity activity = startPush("rtmp://127.0.0.1/live/test");
			Process rtmpdump = null;
			// 150 frames with 40 ms of looper time after each, about 6 s in all; rtmpdump is
			// launched once, the first time the status shows "Publishing", so the pull starts
			// against a stream that is already live.
			for (int n = 0; n < 150; n++) {
				Host.deliver(activity, Host.frame(320, 240, n));
				Host.run(40);
				if (rtmpdump == null && Host.status(activity).contains("Publishing")) {
					rtmpdump = new ProcessBuilder("rtmpdump", "-q", "-v", "-r", "rtmp://127.0.0.1/live/test",
							"-o", pulled.getPath()).start();
				}
			}
			Host.stop(activity);
			// The status text is the failure message, so a run that never reached publishing shows
			// how far it got.
			assertTrue(Host.status(activity), rtmpdump != null);
			// A bounded wait followed by destroy stops the pull even when it does not end on its
			// own.
			rtmpdump.waitFor(5, TimeUnit.SECONDS);
			rtmpdump.destroy();
		} finally {
			nginx.destroy();
			nginx.waitFor();
		}
		// Walk the pulled FLV's tags: audio (8) and video (9) must both be there, video from the test
		// pattern after the encoder's codec config as the first video tag.
		byte[] flv = Files.readAllBytes(pulled.toPath());
		int audio = 0, video = 0, pattern = 0;
		// An FLV file starts with a 9-byte header and a 4-byte PreviousTagSize0, so the first tag
		// sits at 13; the loop ends once fewer than the 11 header bytes of a tag remain.
		for (int i = 13; i + 11 <= flv.length; ) {
			// Tag data size is the 24-bit big-endian value in header bytes 1 to 3; for example
			// 0x00 0x01 0x2C gives 300.
			int size = (flv[i + 1] & 0xff) << 16 | (flv[i + 2] & 0xff) << 8 | flv[i + 3] & 0xff;
			if (flv[i] == 8) {
				audio++;
			} else if (flv[i] == 9) {
				// Post-increment makes only the first video tag's body get compared with the codec
				// config.
				if (video++ == 0) {
					assertArrayEquals(Host.avcConfigTag(), Arrays.copyOfRange(flv, i + 11, i + 11 + size));
				}
				// the body: frame type, packet type, composition time, NAL length, then frame bytes 4..
				pattern += i + 11 + 12 <= flv.length && flv[i + 11 + 10] == 0x21 && flv[i + 11 + 11] == 0x21 ? 1 : 0;
			}
			// Skips the 11-byte header, the body and the 4-byte PreviousTagSize that trails each
			// tag.
			i += 11 + size + 4;
		}
		// Each count must exceed five.
		assertTrue("audio tags " + audio, audio > 5);
		assertTrue("video tags " + video, video > 5);
		assertTrue("pattern tags " + pattern, pattern > 5);
	}

	@Test
	public void nothingListeningShowsConnectFailure() {
		// Port 1 on loopback is used as an address where nothing listens; the loop gives up to 25
		// × 40 ms and stops early once "push ended" appears.
		MainActivity activity = startPush("rtmp://127.0.0.1:1/live/test");
		for (int n = 0; n < 25 && !Host.status(activity).contains("push ended"); n++) {
			Host.run(40);
		}
		Host.stop(activity);
		// startsWith checks both the three lines and their order: connecting, failure, then end of
		// push.
		assertTrue(Host.status(activity), Host.status(activity).startsWith(
				"Connecting to the RTMP server\nCould not connect to the RTMP server\nRTMP push ended\n"));
	}

	/**
	 * The data array is cut to getSize() so the decoder sees only the body's bytes.
	 */
	private static RTMPReadPacketResult decode(RTMPPacketData packet) {
		RTMPReadPacketResult result = new RTMPReadPacketResult();
		result.decodeInvokePacket(Arrays.copyOf(packet.getData(), packet.getSize()));
		return result;
	}

	/**
	 * Returns the first pair with a matching key, or null, which then fails the caller's
	 * assertEquals.
	 */
	private static String value(RTMPReadPacketResult result, String key) {
		for (KeyAndValue pair : result.arrayList) {
			if (pair.getKey().equals(key)) {
				return pair.getValue();
			}
		}
		return null;
	}

	@Test
	public void connectBodyCarriesAppAndTcUrlWithAndWithoutQuery() {
		// Without a query, app is the path segment before the stream name and tcUrl is the URL up
		// to that segment; the stream name "cam" appears in neither.
		RTMPReadPacketResult plain = decode(new BuildRTMPBody().buildBodyDataForConnectPacketWithURL("rtmp://127.0.0.1/live/cam", null, null));
		assertEquals("connect", plain.command);
		assertEquals(1.0, plain.transactionId, 0);
		assertEquals("live", value(plain, "app"));
		assertEquals("rtmp://127.0.0.1/live", value(plain, "tcUrl"));

		// A query is appended after "?" to both app and tcUrl.
		RTMPReadPacketResult query = decode(new BuildRTMPBody().buildBodyDataForConnectPacketWithURL("rtmp://127.0.0.1/live/cam", "authmod=adobe&user=bob", null));
		assertEquals("live?authmod=adobe&user=bob", value(query, "app"));
		assertEquals("rtmp://127.0.0.1/live?authmod=adobe&user=bob", value(query, "tcUrl"));

		// a query a few hundred characters long, such as a token
		String token = "token=" + "a".repeat(400);
		// A 406-character query checks that a long value is carried whole in both fields.
		RTMPReadPacketResult tokened = decode(new BuildRTMPBody().buildBodyDataForConnectPacketWithURL("rtmp://127.0.0.1/live/cam", token, null));
		assertEquals("live?" + token, value(tokened, "app"));
		assertEquals("rtmp://127.0.0.1/live?" + token, value(tokened, "tcUrl"));
	}

	@Test
	public void repliesAreDecoded() {
		BuildRTMPBody builder = new BuildRTMPBody();
		ArrayList<KeyAndValue> success = new ArrayList<KeyAndValue>();
		success.add(new KeyAndValue("level", "status"));
		success.add(new KeyAndValue("code", "NetConnection.Connect.Success"));
		// The decoder puts the "code" property into result.
		RTMPReadPacketResult result = decode(builder.buildBodyDataForMessagePacketwithCommand("_result", success));
		assertEquals("_result", result.command);
		assertEquals("NetConnection.Connect.Success", result.result);

		ArrayList<KeyAndValue> publish = new ArrayList<KeyAndValue>();
		publish.add(new KeyAndValue("code", "NetStream.Publish.Start"));
		result = decode(builder.buildBodyDataForMessagePacketwithCommand("onStatus", publish));
		assertEquals("onStatus", result.command);
		assertEquals("NetStream.Publish.Start", result.result);

		ArrayList<KeyAndValue> refused = new ArrayList<KeyAndValue>();
		refused.add(new KeyAndValue("code", "NetConnection.Connect.Rejected"));
		refused.add(new KeyAndValue("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&salt=s1"));
		// For an _error reply the "description" property is kept in otherMessage as well as the
		// code in result.
		result = decode(builder.buildBodyDataForMessagePacketwithCommand("_error", refused));
		assertEquals("_error", result.command);
		assertEquals("NetConnection.Connect.Rejected", result.result);
		assertEquals("[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&salt=s1", result.otherMessage);

		// createStream's _result: the stream id is a number after the null.
		byte[] created = {2, 0, 7, '_', 'r', 'e', 's', 'u', 'l', 't', 0, 0x40, 0x08, 0, 0, 0, 0, 0, 0, 5, 0, 0x3f, (byte) 0xf0, 0, 0, 0, 0, 0, 0};
		result = new RTMPReadPacketResult();
		result.decodeInvokePacket(created);
		assertEquals(3.0, result.transactionId, 0);
		// assertEquals(Object, Object) with a boxed 1.0 means result holds a Double here, not a
		// String.
		assertEquals(1.0, result.result);

		// a command with no message is still an AMF0 command (type 20)
		assertEquals(20, builder.buildBodyDataForMessagePacketwithCommand("FCPublish", null).getType());

		// undefined, boolean and null properties before the code
		byte[] mixed = {2, 0, 8, 'o', 'n', 'S', 't', 'a', 't', 'u', 's', 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 3,
				0, 1, 'u', 6, 0, 1, 'b', 1, 1, 0, 1, 'n', 5, 0, 4, 'c', 'o', 'd', 'e', 2, 0, 2, 'o', 'k', 0, 0, 9};
		// A fresh result object ensures fields left by the earlier decode cannot satisfy the
		// assertion.
		result = new RTMPReadPacketResult();
		result.decodeInvokePacket(mixed);
		assertEquals("ok", result.result);
	}
}
