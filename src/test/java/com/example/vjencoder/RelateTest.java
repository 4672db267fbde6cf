/*
 * Tests linking the app to a switcher over HTTP. A stub switcher runs as a separate java process
 * on a free port, given a password and one URL entry; a local HttpServer answers with text where
 * numbers are expected. Both servers are started once for the class and stopped after it. The
 * tests cover RelateActivity's result intent and error dialogs, DeviceStatesThread's message codes
 * and polling flag, and a MainActivity run in relate mode that pushes to nginx once the switcher
 * reports ready.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.vjencoder.thread.DeviceStatesThread;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RtmpUrlsInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelateTest {
	/**
	 * Port of the stub switcher, chosen once for the whole class.
	 */
	private static int port;
	private static Process switcher;
	private static HttpServer garbled;

	@BeforeClass
	public static void startSwitcher() throws Exception {
		port = freePort();
		// The stub's arguments are its port, the password "secret" and one entry of URL, user name
		// and password separated by commas; these are what the first test expects back.
		switcher = Servers.start("switcher", port, "java", new File(Servers.BASEDIR, "stubs/switcher/Switcher.java").getPath(),
				String.valueOf(port), "secret", "rtmp://127.0.0.1/live/cam,bob,pw");
		// A switcher whose replies hold text where the numbers belong.
		garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbled.createContext("/", exchange -> {
			// /info reports the server's own port as WebServicesPort so the client's later
			// requests return here; every other path gets the reply with non-numeric fields.
			byte[] body = (exchange.getRequestURI().getPath().equals("/info")
					? "<WebServicesPort>" + exchange.getLocalAddress().getPort() + "</WebServicesPort>"
					: "<result>yes</result><nState>idle</nState><stateno-app>1</stateno-app><stateno-err-first>1</stateno-err-first>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbled.start();
	}

	@AfterClass
	public static void stopSwitcher() {
		switcher.destroy();
		// stop(0) closes the server without waiting for open exchanges.
		garbled.stop(0);
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed again so the stub
		// can bind it, and an unbound port also serves as a place where nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void relateReturnsTheSwitchersUrls() throws Exception {
		// The result intent carries the connect flag, the switcher's base URL, the password and
		// the URL list parsed from the stub's reply.
		RelateActivity activity = Host.relate(port, "secret");
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("ConnectDevice", false));
		assertEquals("http://127.0.0.1:" + port, result.getStringExtra("HTTPUrl"));
		assertEquals("secret", result.getStringExtra("RelatePassword"));
		ArrayList<RtmpUrlsInfo> urls = result.getParcelableArrayListExtra("RtmpUrls");
		assertEquals(1, urls.size());
		assertEquals("rtmp://127.0.0.1/live/cam", urls.get(0).getRtmpurl());
		assertEquals("bob", urls.get(0).getUsername());
		assertEquals("pw", urls.get(0).getPassword());
	}

	@Test
	public void relateWorksAfterTheScreenWasLeftAndReturnedTo() throws Exception {
		// The activity is taken through pause, stop, restart, start and resume before relating, to
		// check that relating still completes after the screen was left and returned to.
		RelateActivity activity = Host.relate(Robolectric.buildActivity(RelateActivity.class).setup().pause().stop().restart().start().resume(), port, "secret");
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("ConnectDevice", false));
	}

	@Test
	public void refusalsShowTheirDialogAndKeepTheListUsable() throws Exception {
		// The four failures are a wrong password, an empty password, a port with nothing
		// listening, and replies with text in numeric fields; each must show its own dialog
		// message and leave the list enabled.
		RelateActivity activity = Host.relate(port, "wrong");
		assertEquals(activity.getString(R.string.relate_password_error), Host.dialogMessage());
		assertTrue(activity.findViewById(R.id.listview_relate).isEnabled());

		activity = Host.relate(port, "");
		assertEquals(activity.getString(R.string.relate_password_null), Host.dialogMessage());

		activity = Host.relate(freePort(), "secret");
		assertEquals(activity.getString(R.string.relate_getport_error), Host.dialogMessage());
		assertTrue(activity.findViewById(R.id.listview_relate).isEnabled());

		activity = Host.relate(garbled.getAddress().getPort(), "secret");
		assertEquals(activity.getString(R.string.relate_notconnect_server), Host.dialogMessage());
		assertTrue(activity.findViewById(R.id.listview_relate).isEnabled());
	}

	private List<Integer> poll(DeviceStatesThread thread, List<Integer> codes) {
		// Starts the thread, then runs the looper in 50 ms steps, up to 100 steps (5 s), until the
		// handler has recorded a message; the same list is returned.
		thread.start();
		for (int i = 0; i < 100 && codes.isEmpty(); i++) {
			Host.run(50);
		}
		return codes;
	}

	@Test
	public void deviceStatesReportsReadyOrKeepsPolling() {
		final List<Integer> codes = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		DeviceStatesThread ready = new DeviceStatesThread(handler, "http://127.0.0.1:" + port, "secret", "GetDeviceStates");
		assertEquals(MyStatus.STARTRTMPSTREAM, (int) poll(ready, codes).get(0));
		// Reporting ready also clears the polling flag.
		assertTrue(!ready.polling);

		codes.clear();
		DeviceStatesThread refused = new DeviceStatesThread(handler, "http://127.0.0.1:" + port, "wrong", "GetDeviceStates");
		assertEquals(MyStatus.HTTPCONNECTEXCEPTION, (int) poll(refused, codes).get(0));
		// A refused poll reports the failure but keeps polling on a live thread; the test then
		// clears the flag itself.
		assertTrue(refused.polling && refused.isAlive());
		refused.polling = false;

		codes.clear();
		DeviceStatesThread unreadable = new DeviceStatesThread(handler, "http://127.0.0.1:" + garbled.getAddress().getPort(), "secret", "GetDeviceStates");
		// Unreadable numbers in the reply are reported with the same code as a refused request.
		assertEquals(MyStatus.HTTPCONNECTEXCEPTION, (int) poll(unreadable, codes).get(0));
		assertTrue(unreadable.isAlive());
		unreadable.polling = false;
	}

	@Test
	public void relateModePushesOnceTheSwitcherIsReady() throws Exception {
		Process nginx = Servers.nginx();
		try {
			Host.install(320, 240);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.findViewById(R.id.radiobutton_relate).performClick();
			// Pressing the relate button starts RelateActivity; the test does not run it but
			// returns a result built by hand to MainActivity through receiveResult.
			activity.findViewById(R.id.button_relate).performClick();
			ArrayList<RtmpUrlsInfo> urls = new ArrayList<RtmpUrlsInfo>();
			urls.add(new RtmpUrlsInfo("rtmp://127.0.0.1/live/relate", null, null));
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("ConnectDevice", true).putExtra("HTTPUrl", "http://127.0.0.1:" + port)
							.putExtra("RelatePassword", "secret").putParcelableArrayListExtra("RtmpUrls", urls));
			// Up to 100 frames at 40 ms each, stopping as soon as "Publishing" shows.
			for (int n = 0; n < 100 && !Host.status(activity).contains("Publishing"); n++) {
				Host.deliver(activity, Host.frame(320, 240, n));
				Host.run(40);
			}
			Host.stop(activity);
			// The status must begin with the switcher-ready line, then connecting, then
			// publishing, in that order.
			assertTrue(Host.status(activity), Host.status(activity).startsWith("The switcher is ready: pushing\nConnecting to the RTMP server\nPublishing"));
			// The URL from the relate result is saved under the relate-mode key.
			assertEquals("rtmp://127.0.0.1/live/relate", activity.getSharedPreferences("RTMP", Context.MODE_PRIVATE)
					.getString("RTMPRELATERTMPURL_KEY", null));
		} finally {
			nginx.destroy();
			nginx.waitFor();
		}
	}
}
