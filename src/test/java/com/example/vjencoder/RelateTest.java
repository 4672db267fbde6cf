package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.vjencoder.thread.DeviceStatesThread;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RtmpUrlsInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelateTest {
	private static int port;
	private static Process switcher;

	@BeforeClass
	public static void startSwitcher() throws Exception {
		port = freePort();
		switcher = Servers.start("switcher", port, "java", new File(Servers.BASEDIR, "stubs/switcher/Switcher.java").getPath(),
				String.valueOf(port), "secret", "rtmp://127.0.0.1/live/cam,bob,pw");
	}

	@AfterClass
	public static void stopSwitcher() {
		switcher.destroy();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Opens RelateActivity, lets NSD find and resolve a switcher at port, picks it and types the password. */
	private RelateActivity relate(int switcherPort, String password) throws Exception {
		Dialog shown = ShadowDialog.getLatestDialog();
		RelateActivity activity = Robolectric.buildActivity(RelateActivity.class).setup().get();
		ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("Switcher");
		found.setServiceType("_nrcp._tcp.");
		// NSD is shared across activities: only this activity's listeners are the last ones.
		List<NsdManager.DiscoveryListener> discovery = nsd.getDiscoveryListeners("_nrcp._tcp");
		discovery.get(discovery.size() - 1).onServiceFound(found);
		Host.run(10);
		ListView list = (ListView) activity.findViewById(R.id.listview_relate);
		shadowOf(list).performItemClick(0);
		List<NsdManager.ResolveListener> before = nsd.getResolveListeners(found);
		int asked = before == null ? 0 : before.size();
		((EditText) activity.findViewById(R.id.editText_relate_password)).setText(password);
		activity.findViewById(R.id.button_relate_ok).performClick();
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(switcherPort);
		List<NsdManager.ResolveListener> resolve = nsd.getResolveListeners(found);
		if (resolve != null && resolve.size() > asked) {
			resolve.get(resolve.size() - 1).onServiceResolved(resolved);
		}
		for (int i = 0; i < 200 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == shown; i++) {
			Host.run(50);
		}
		return activity;
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.textview_dialoglayout_message)).getText().toString();
	}

	@Test
	public void relateReturnsTheSwitchersUrls() throws Exception {
		RelateActivity activity = relate(port, "secret");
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
	public void refusalsShowTheirDialogAndKeepTheListUsable() throws Exception {
		RelateActivity activity = relate(port, "wrong");
		assertEquals(activity.getString(R.string.relate_password_error), dialogMessage());
		assertTrue(activity.findViewById(R.id.listview_relate).isEnabled());

		activity = relate(port, "");
		assertEquals(activity.getString(R.string.relate_password_null), dialogMessage());

		activity = relate(freePort(), "secret");
		assertEquals(activity.getString(R.string.relate_getport_error), dialogMessage());
		assertTrue(activity.findViewById(R.id.listview_relate).isEnabled());
	}

	private List<Integer> poll(DeviceStatesThread thread, List<Integer> codes) {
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
		assertTrue(!ready.flog);

		codes.clear();
		DeviceStatesThread refused = new DeviceStatesThread(handler, "http://127.0.0.1:" + port, "wrong", "GetDeviceStates");
		assertEquals(MyStatus.HTTPCONNECTEXCEPTION, (int) poll(refused, codes).get(0));
		assertTrue(refused.flog && refused.isAlive());
		refused.flog = false;
	}

	@Test
	public void relateModePushesOnceTheSwitcherIsReady() throws Exception {
		Process nginx = Servers.nginx();
		try {
			Host.install(320, 240);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			activity.findViewById(R.id.radiobutton_relate).performClick();
			activity.findViewById(R.id.button_relate).performClick();
			ArrayList<RtmpUrlsInfo> urls = new ArrayList<RtmpUrlsInfo>();
			urls.add(new RtmpUrlsInfo("rtmp://127.0.0.1/live/relate", null, null));
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("ConnectDevice", true).putExtra("HTTPUrl", "http://127.0.0.1:" + port)
							.putExtra("RelatePassword", "secret").putParcelableArrayListExtra("RtmpUrls", urls));
			for (int n = 0; n < 100 && !Host.status(activity).contains("Publishing"); n++) {
				Host.deliver(activity, Host.frame(320, 240, n));
				Host.run(40);
			}
			Host.stop(activity);
			assertTrue(Host.status(activity), Host.status(activity).startsWith("The switcher is ready: pushing\nConnecting to the RTMP server\nPublishing"));
			assertEquals("rtmp://127.0.0.1/live/relate", activity.getSharedPreferences("RTMP", Context.MODE_PRIVATE)
					.getString("RTMPRELATERTMPURL_KEY", null));
		} finally {
			nginx.destroy();
			nginx.waitFor();
		}
	}
}
