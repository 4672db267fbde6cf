/*
 * Tests remote mode, in which MainActivity serves the camera as an FLV stream over HTTP on port
 * 15000 and keeps a list of clients. startRemote selects remote mode, starts it and delivers frame
 * 1; the activity is kept in a field so the @After method can stop it even after a failed
 * assertion. The tests post XML bodies to the start, tally, heartbeat and stop paths. They read
 * the FLV stream and check the NSD registration, the tally lamp, the dropping of idle clients and
 * the AAC config tag built by HTTPSendFLV.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ImageView;

import com.example.vjencoder.nanohttpd.FLVData;
import com.example.vjencoder.util.HTTPSendFLV;
import com.example.vjencoder.util.ListInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class RemoteCameraTest {
	private MainActivity activity;

	private MainActivity startRemote() {
		Host.install(320, 240);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.radiobutton_remote).performClick();
		activity.findViewById(R.id.button_start).performClick();
		Host.deliver(activity, Host.frame(320, 240, 1));
		Host.run(100);
		return activity;
	}

	@After
	public void stop() {
		if (activity != null) {
			Host.stop(activity);
		}
	}

	/**
	 * getResponseCode sends the request and waits for the status before returning; the 5 s read
	 * timeout keeps a stalled server from hanging the test.
	 */
	private static HttpURLConnection post(String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:15000/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setReadTimeout(5000);
		connection.setRequestProperty("Content-Type", "text/xml");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		connection.getResponseCode();
		return connection;
	}

	@Test
	public void aClientsStreamCarriesTheCameraFrame() throws Exception {
		startRemote();
		HttpURLConnection connection = post("start", "<ClientID>cam1</ClientID>");
		// The session id starts with the client id followed by a dash.
		assertTrue(connection.getHeaderField("X-Nagasoft-Session-ID").startsWith("cam1-"));
		DataInputStream in = new DataInputStream(connection.getInputStream());
		byte[] header = new byte[13];
		in.readFully(header);
		// FLV header: signature, version 1, flags 5 (audio and video both present), header size 9,
		// then PreviousTagSize0 of zero.
		assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, header);
		// the encoder's codec config comes first, before any frame
		byte[] config = Host.avcConfigTag();
		// The first tag is read at a fixed size because its body must be exactly the codec config:
		// an 11-byte header, the config, and the 4-byte trailing size.
		byte[] tag = new byte[11 + config.length + 4];
		in.readFully(tag);
		assertEquals(9, tag[0]);
		assertArrayEquals(config, Arrays.copyOfRange(tag, 11, 11 + config.length));
		byte[] frame = Host.frame(320, 240, 1);
		boolean found = false;
		// Reads up to 200 tags, each as header, body and trailing size; a match is a video tag
		// with a body longer than 1000 whose bytes 9 to 999 equal frame bytes 4 to 994, which is
		// 991 bytes.
		for (int tags = 0; tags < 200 && !found; tags++) {
			tag = new byte[11];
			in.readFully(tag);
			byte[] body = new byte[(tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | tag[3] & 0xff];
			in.readFully(body);
			in.readFully(new byte[4]);
			found = tag[0] == 9 && body.length > 1000
					&& Arrays.equals(Arrays.copyOfRange(body, 9, 1000), Arrays.copyOfRange(frame, 4, 995));
		}
		connection.disconnect();
		assertTrue(found);
	}

	@Test
	public void serverRulesForClientsTallyAndRequests() throws Exception {
		startRemote();
		// advertised on the LAN with its port
		for (int i = 0; i < 50 && !Host.status(activity).contains("stream is advertised"); i++) {
			Host.run(100);
		}
		NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
		// Reaches the registration listener held by the activity's HTTP server, so the shadow
		// NsdManager can return the service info registered with it.
		Object listener = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "httpServer"), "mNSDListener"), "registrationListener");
		NsdServiceInfo advertised = ((ShadowNsdManager) Shadow.extract(nsd)).getRegisteredServiceInfo((NsdManager.RegistrationListener) listener);
		assertEquals("_nrcp._tcp.", advertised.getServiceType());
		assertEquals(15000, advertised.getPort());

		// A start request without a ClientID is answered with 400.
		assertEquals(400, post("start", "<NoClient/>").getResponseCode());

		HttpURLConnection a = post("start", "<ClientID>a</ClientID>");
		HttpURLConnection b = post("start", "<ClientID>b</ClientID>");
		String sessionA = a.getHeaderField("X-Nagasoft-Session-ID");
		String sessionB = b.getHeaderField("X-Nagasoft-Session-ID");
		Host.run(100);
		// With clients connected the list button is enabled.
		assertTrue(activity.findViewById(R.id.button_list).isEnabled());

		ImageView tally = (ImageView) activity.findViewById(R.id.imageview_tally);
		String[] tallies = {"pvw", "pgm", "none"};
		int[] lamps = {R.drawable.green_tally, R.drawable.red_tally, R.drawable.gray_tally};
		// pvw, pgm and none map in turn to the green, red and gray tally drawables.
		for (int i = 0; i < 3; i++) {
			post("tally", "<ClientID>a</ClientID><SessionID>" + sessionA + "</SessionID><Tally>" + tallies[i] + "</Tally>").getResponseCode();
			Host.run(100);
			assertEquals(tallies[i], lamps[i], shadowOf(tally.getDrawable()).getCreatedFromResId());
		}

		// b goes quiet for over 15 s while a keeps its heartbeat: only b is dropped.
		List<ListInfo> clients = ReflectionHelpers.getField(activity, "clientList");
		for (ListInfo client : clients) {
			client.setTimes(System.currentTimeMillis() - 20000);
		}
		post("heartbeat", "<ClientID>a</ClientID><SessionID>" + sessionA + "</SessionID>").getResponseCode();
		// Up to 170 × 100 ms (17 s) of looper time for the idle client to be dropped.
		for (int i = 0; i < 170 && clients.size() > 1; i++) {
			Host.run(100);
		}
		assertEquals(1, clients.size());
		assertEquals(sessionA, clients.get(0).getSessionID());

		post("stop", "<ClientID>a</ClientID><SessionID>" + sessionA + "</SessionID>").getResponseCode();
		Host.run(100);
		// After a's stop the list is empty and the list button is disabled again.
		assertTrue(clients.isEmpty());
		assertFalse(activity.findViewById(R.id.button_list).isEnabled());
		a.disconnect();
		b.disconnect();
	}

	@Test
	public void aacConfigTagFollowsSampleRateAndChannels() {
		LinkedBlockingQueue<FLVData> queue = new LinkedBlockingQueue<FLVData>();
		HTTPSendFLV flv = new HTTPSendFLV(queue, null);
		flv.setAudioEncoderInfo(48000, 1);
		// The first entry queued after writing is discarded and the second entry is checked.
		flv.WriteEncodertoFlv(new byte[] {1, 2, 3}, 0, 8);
		queue.poll();
		byte[] tag = queue.poll().getData();
		// AAC-LC (2), frequency index 3 (48000), one channel: 00010 0011 0001 000
		assertArrayEquals(new byte[] {8, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAF, 0, 0x11, (byte) 0x88, 0, 0, 0, 15}, tag);

		// 8000 Hz is frequency index 11: 00010 1011 0010 000 with two channels
		flv = new HTTPSendFLV(queue, null);
		flv.setAudioEncoderInfo(8000, 2);
		flv.WriteEncodertoFlv(new byte[] {1, 2, 3}, 0, 8);
		queue.poll();
		tag = queue.poll().getData();
		// 00010 1011 0010 000 regrouped is 0001 0101 1001 0000, that is 0x15 0x90, which sits at
		// tag bytes 13 and 14.
		assertArrayEquals(new byte[] {0x15, (byte) 0x90}, Arrays.copyOfRange(tag, 13, 15));
	}
}
