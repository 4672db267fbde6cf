package com.example.vjencoder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a user would, with the host's camera, microphone and codecs:
 * mvn -q test -Dtest=StartApp -Dmode=push|remote [-Durl=rtmp://127.0.0.1/live/cam] [-Drecord=true] [-Dseconds=60]
 * mvn -q test -Dtest=StartApp -Dmode=relate -Dswitcher=PORT -Dpassword=TEXT [-Dseconds=60]
 * It is kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		String mode = System.getProperty("mode", "push");
		int seconds = Integer.getInteger("seconds", 30);
		String url = System.getProperty("url");
		if (url != null) {
			// commit() writes the address before it returns, so it is already saved when the
			// activity below is built and started.
			RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE)
					.edit().putString("RTMPADDRESS_KEY", url).commit();
		}
		// This frame size matches the 1280x720 frames delivered in the loop below.
		Host.install(1280, 720);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		if ("relate".equals(mode)) {
			activity.findViewById(R.id.radiobutton_relate).performClick();
			activity.findViewById(R.id.button_relate).performClick();
			RelateActivity relate = Host.relate(Integer.getInteger("switcher", 8800), System.getProperty("password", ""));
			// If RelateActivity is still open, no result can be passed back. The run prints the
			// dialog's message and ends without streaming.
			if (!relate.isFinishing()) {
				System.out.println(Host.dialogMessage());
				return;
			}
			// the switcher's URLs go back to MainActivity, which starts once the switcher is ready
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
					shadowOf(relate).getResultCode(), shadowOf(relate).getResultIntent());
		} else {
			((RadioButton) activity.findViewById("remote".equals(mode) ? R.id.radiobutton_remote : R.id.radiobutton_push)).performClick();
			activity.findViewById(R.id.button_start).performClick();
		}
		boolean record = Boolean.getBoolean("record");
		int printed = 0;
		// The loop delivers 25 frames per second of the run, with Host.run(40) after each one
		// (1000 / 25 = 40). The default 30 seconds deliver 750 frames.
		for (int n = 0; n < seconds * 25; n++) {
			Host.deliver(activity, Host.frame(1280, 720, n));
			Host.run(40);
			// Recording starts at frame 25, about one second in.
			if (record && n == 25) {
				activity.findViewById(R.id.button_record).performClick();
			}
			String status = Host.status(activity);
			// Only the part of the status added since the last pass is printed. A status shorter
			// than before would make substring throw.
			System.out.print(status.substring(printed));
			printed = status.length();
		}
		Host.stop(activity);
		Host.run(1200);
		System.out.print(Host.status(activity).substring(printed));
		// listFiles gives null when the folder does not exist. The loop condition stops at once in
		// that case.
		File[] recordings = new File(Environment.getExternalStorageDirectory(), "VJEncoder").listFiles();
		for (int i = 0; recordings != null && i < recordings.length; i++) {
			System.out.println("recorded " + recordings[i].getName() + ": " + recordings[i].length() + " bytes");
		}
	}
}
