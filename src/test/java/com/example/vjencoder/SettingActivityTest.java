/*
 * Tests SettingActivity, opened with AppMode 22 in the relate-mode test and 20 elsewhere. The
 * tests cover default values, preset radio buttons, the CBR/VBR exclusivity, a reset that affects
 * only the current page, and cancel. They also check what confirm writes to the "RTMP"
 * preferences, which values come back when the screen is reopened, and that push verification
 * saves the address before starting PushAuthorizeActivity. Preferences persist across the opens
 * within one test, so a later open sees what an earlier confirm wrote.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.example.vjencoder.util.SetUpInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Opens the settings as MainActivity does; frames follow the clock, as a display's would. */
	private SettingActivity open(int appmode) {
		ShadowChoreographer.setPaused(true);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
				new Intent().putExtra("AppMode", appmode)).setup().get();
		// Advancing the paused looper clock by 50 ms runs the frame and layout work posted during
		// setup before any view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static boolean checked(Activity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	private static SharedPreferences prefs() {
		// The same preferences file the activities read and write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("RTMP", Context.MODE_PRIVATE);
	}

	@Test
	public void confirmReturnsTypedWidth() {
		SettingActivity activity = open(20);
		assertEquals("1280", text(activity, R.id.edittext_width));
		assertEquals("720", text(activity, R.id.edittext_height));
		assertEquals("2000", text(activity, R.id.edittext_rate));
		assertTrue(checked(activity, R.id.radiobutton_audio_44Hz));
		type(activity, R.id.edittext_width, "640");
		// textview_define confirms: the result is RESULT_OK with a SetUpInfo extra, and the width
		// is also saved to preferences.
		activity.findViewById(R.id.textview_define).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		SetUpInfo info = (SetUpInfo) shadow.getResultIntent().getSerializableExtra("SetInfo");
		assertEquals(640, info.getWidth());
		assertEquals(640, prefs().getInt("WIDTH_KEY", 0));
	}

	@Test
	public void pageControlsFollowTheirRules() {
		SettingActivity activity = open(20);
		// Presets fill width, height and bitrate: HD gives 640, 480 and 600; 1080P gives 1920 and
		// 4000.
		activity.findViewById(R.id.radiobutton_video_HD).performClick();
		assertEquals("640", text(activity, R.id.edittext_width));
		assertEquals("480", text(activity, R.id.edittext_height));
		assertEquals("600", text(activity, R.id.edittext_rate));
		activity.findViewById(R.id.radiobutton_video_1080P).performClick();
		assertEquals("1920", text(activity, R.id.edittext_width));
		assertEquals("4000", text(activity, R.id.edittext_rate));

		// CBR and VBR: checking one clears the other.
		activity.findViewById(R.id.checkbox_advanced_cbr).performClick();
		activity.findViewById(R.id.checkbox_advanced_vbr).performClick();
		assertFalse(checked(activity, R.id.checkbox_advanced_cbr));
		assertTrue(checked(activity, R.id.checkbox_advanced_vbr));

		// Reset on the parameter page leaves the advanced page as it is.
		activity.findViewById(R.id.textview_reset).performClick();
		// Reset on the parameter page restores width 1280 while VBR on the advanced page stays
		// checked.
		assertEquals("1280", text(activity, R.id.edittext_width));
		assertTrue(checked(activity, R.id.checkbox_advanced_vbr));
		// ...and on the advanced page only that page.
		activity.findViewById(R.id.radiobutton_advanced).performClick();
		type(activity, R.id.edittext_width, "800");
		// On the advanced page, reset clears VBR but keeps the width of 800 typed on the other
		// page.
		activity.findViewById(R.id.textview_reset).performClick();
		assertFalse(checked(activity, R.id.checkbox_advanced_vbr));
		assertEquals("800", text(activity, R.id.edittext_width));

		activity.findViewById(R.id.textview_cancle).performClick();
		assertTrue(activity.isFinishing());
		// Cancel finishes with RESULT_CANCELED, and the bitrate mode is not saved, so the default
		// 0 comes back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(0, prefs().getInt("BITRATEMODE_KEY", 0));
	}

	@Test
	public void advancedChoicesAndPresetsSurviveReopening() {
		SettingActivity activity = open(20);
		((Spinner) activity.findViewById(R.id.spinner_advanced_level)).setSelection(3);
		((Spinner) activity.findViewById(R.id.spinner_advanced_profile)).setSelection(2);
		activity.findViewById(R.id.radiobutton_video_HD).performClick();
		activity.findViewById(R.id.textview_define).performClick();
		// The saved values are not the spinner positions: level position 3 is stored as 4, and
		// profile position 2 as AVCProfileMain.
		assertEquals(4, prefs().getInt("LEVEL_KEY", 0));
		assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, prefs().getInt("PROFILE_KEY", 0));

		activity = open(20);
		// Reopening restores both spinner positions and the HD preset.
		assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_advanced_level)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_advanced_profile)).getSelectedItemPosition());
		assertTrue(((RadioButton) activity.findViewById(R.id.radiobutton_video_HD)).isChecked());
		type(activity, R.id.edittext_rate, "601");
		activity.findViewById(R.id.textview_define).performClick();

		activity = open(20);
		// A rate of 601, differing from HD's 600, leaves HD unchecked on reopening while 601 is
		// kept.
		assertFalse(((RadioButton) activity.findViewById(R.id.radiobutton_video_HD)).isChecked());
		assertEquals("601", text(activity, R.id.edittext_rate));
	}

	@Test
	public void relateModeKeepsItsOwnAddressAndPushVerificationSaves() {
		SettingActivity activity = open(22);
		type(activity, R.id.edittext_streamaddress, "rtmp://127.0.0.1/live/relate");
		activity.findViewById(R.id.textview_define).performClick();
		// Relate mode saves its address under its own key and leaves the push address unset.
		assertEquals("rtmp://127.0.0.1/live/relate", prefs().getString("RTMPRELATERTMPURL_KEY", null));
		assertNull(prefs().getString("RTMPADDRESS_KEY", null));

		activity = open(20);
		type(activity, R.id.edittext_streamaddress, "rtmp://127.0.0.1/live/push");
		activity.findViewById(R.id.textview_plugflow).performClick();
		// textview_plugflow saves the push address before starting PushAuthorizeActivity.
		assertEquals("rtmp://127.0.0.1/live/push", prefs().getString("RTMPADDRESS_KEY", null));
		assertEquals(PushAuthorizeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
