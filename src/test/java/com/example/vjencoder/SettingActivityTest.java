package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.vjencoder.util.SetUpInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void confirmReturnsTypedWidth() {
		ShadowChoreographer.setPaused(true);
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
				new Intent().putExtra("AppMode", 20)).setup();
		SettingActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		((EditText) activity.findViewById(R.id.edittext_width)).setText("640");
		activity.findViewById(R.id.textview_define).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		SetUpInfo info = (SetUpInfo) shadow.getResultIntent().getSerializableExtra("SetInfo");
		assertEquals(640, info.getWidth());
	}
}
