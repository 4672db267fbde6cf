package com.example.vjencoder;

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
 * It is kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() {
		String mode = System.getProperty("mode", "push");
		int seconds = Integer.getInteger("seconds", 30);
		String url = System.getProperty("url");
		if (url != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE)
					.edit().putString("RTMPADDRESS_KEY", url).commit();
		}
		Host.install(1280, 720);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) activity.findViewById("remote".equals(mode) ? R.id.radiobutton_remote : R.id.radiobutton_push)).performClick();
		activity.findViewById(R.id.button_start).performClick();
		boolean record = Boolean.getBoolean("record");
		int printed = 0;
		for (int n = 0; n < seconds * 25; n++) {
			Host.deliver(activity, Host.frame(1280, 720, n));
			Host.run(40);
			if (record && n == 25) {
				activity.findViewById(R.id.button_record).performClick();
			}
			String status = Host.status(activity);
			System.out.print(status.substring(printed));
			printed = status.length();
		}
		Host.stop(activity);
		Host.run(1200);
		System.out.print(Host.status(activity).substring(printed));
		File[] recordings = new File(Environment.getExternalStorageDirectory(), "VJEncoder").listFiles();
		for (int i = 0; recordings != null && i < recordings.length; i++) {
			System.out.println("recorded " + recordings[i].getName() + ": " + recordings[i].length() + " bytes");
		}
	}
}
