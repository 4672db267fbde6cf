/*
 * Robolectric tests that push a 320x240 stream to a local RTMP server run as a separate Java
 * process accepting one user name and password. One test takes a new user through Settings and the
 * credential screen and checks that the server logged both audio and video; the other pushes with
 * no, empty, wrong and unknown credentials and checks the status text for each refusal. Host
 * supplies the encoders, camera frames and microphone; Servers starts the process and keeps its
 * log.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RTMPAuthTest {
	/**
	 * Fixed port used by the server process and by every RTMP address here.
	 */
	private static final int PORT = 19350;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the whole class, given the port and the only user name and password it
		// accepts.
		server = Servers.start("rtmpauth", PORT, "java", new File(Servers.BASEDIR, "stubs/rtmpauth/RtmpAuthServer.java").getPath(),
				String.valueOf(PORT), "bob", "secret");
	}

	@AfterClass
	public static void stopServer() {
		// Ends the server process so the port is free after this class.
		server.destroy();
	}

	/** Pushes with the credentials saved in PushAuthorizeActivity's prefs until the push ends or publishes. */
	private MainActivity push(String name, String password, int frames) {
		// Cleared first so credentials from an earlier push never carry over; a null name leaves
		// the USER preferences empty.
		SharedPreferences.Editor user = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().clear();
		if (name != null) {
			user.putString("NAME", name).putString("PASS", password);
		}
		user.commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE).edit()
				.putString("RTMPADDRESS_KEY", "rtmp://127.0.0.1:" + PORT + "/live/cam").commit();
		// install also writes the frame size into the RTMP preferences, next to the address just
		// stored.
		Host.install(320, 240);
		return stream(Robolectric.buildActivity(MainActivity.class).setup().get(), frames);
	}

	/** Presses Start and feeds frames until the push ends or the frames run out, then Stop. */
	private MainActivity stream(MainActivity activity, int frames) {
		activity.findViewById(R.id.button_start).performClick();
		// Feeding stops once the status shows the push ended, so a refused push does not sit
		// through all its frames.
		for (int n = 0; n < frames && !Host.status(activity).contains("push ended"); n++) {
			Host.deliver(activity, Host.frame(320, 240, n));
			Host.run(40);
		}
		Host.stop(activity);
		return activity;
	}

	/** A new user types the address in Settings, then the credentials through push verification. */
	@Test
	public void authenticatedPushPublishes() throws Exception {
		Host.install(320, 240);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.button_setting).performClick();
		// MainActivity is paused while the settings and credential screens run, and resumed before
		// streaming.
		main.pause();
		ShadowChoreographer.setPaused(true);
		// The Intent that MainActivity started becomes SettingActivity's launch Intent.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		Host.run(50);
		((EditText) setting.findViewById(R.id.edittext_streamaddress)).setText("rtmp://127.0.0.1:" + PORT + "/live/drive");
		setting.findViewById(R.id.textview_plugflow).performClick();
		PushAuthorizeActivity credentials = Robolectric.buildActivity(PushAuthorizeActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		((EditText) credentials.findViewById(R.id.pushauthorize_edittext_username)).setText("bob");
		((EditText) credentials.findViewById(R.id.pushauthorize_edittext_passwd)).setText("secret");
		credentials.findViewById(R.id.pushauthorize_button_ok).performClick();
		// After OK both screens are expected to be finishing, leaving MainActivity on top.
		assertTrue(setting.isFinishing() && credentials.isFinishing());

		// 75 frames at 40 ms each give about three seconds of stream.
		MainActivity activity = stream(main.resume().get(), 75);
		assertTrue(Host.status(activity), Host.status(activity).startsWith("Connecting to the RTMP server\nPublishing to the RTMP server\n"));
		// Gives the server process time to write its log after the push stops.
		Thread.sleep(500);
		String log = new String(Files.readAllBytes(Servers.log("rtmpauth").toPath()));
		// Both the audio and the video counts in the log must be at least 1.
		assertTrue(log, log.matches("(?s).*published: audio [1-9]\\d* video [1-9]\\d*.*"));
	}

	@Test
	public void refusalsAreReported() {
		// Besides the status line, a push with no credentials is expected to open
		// PushAuthorizeActivity.
		MainActivity activity = push(null, null, 50);
		assertTrue(Host.status(activity), Host.status(activity).contains("asks for a user name and password"));
		assertEquals(PushAuthorizeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = push("bob", "", 50);
		assertTrue(Host.status(activity), Host.status(activity).contains("asks for a password"));

		activity = push("bob", "wrong", 50);
		assertTrue(Host.status(activity), Host.status(activity).contains("refused the password"));

		activity = push("alice", "secret", 50);
		assertTrue(Host.status(activity), Host.status(activity).contains("does not know this user name"));
	}
}
