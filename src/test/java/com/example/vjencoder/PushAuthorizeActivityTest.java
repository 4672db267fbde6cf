/*
 * Robolectric test of the push credential screen across three fresh instances that share the USER
 * preferences: Cancel stores nothing even with remember ticked, OK with remember ticked stores the
 * name, the password and the remember flag, and a new instance then shows them filled in and
 * ticked.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAuthorizeActivityTest {

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	@Test
	public void okStoresAndRememberShowsThemAgainWhileCancelStoresNothing() {
		// Read after each screen closes, so it sees whatever the activities wrote to the USER
		// file.
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
		PushAuthorizeActivity activity = Robolectric.buildActivity(PushAuthorizeActivity.class).setup().get();
		field(activity, R.id.pushauthorize_edittext_username).setText("bob");
		field(activity, R.id.pushauthorize_edittext_passwd).setText("secret");
		// Clicking toggles the box; with nothing stored it starts unticked, so this ticks it.
		activity.findViewById(R.id.pushauthorize_checkbox_record).performClick();
		activity.findViewById(R.id.pushauthorize_button_camcel).performClick();
		assertTrue(activity.isFinishing());
		// Cancel must not write, even though remember was ticked.
		assertFalse(user.contains("NAME"));

		// Still nothing stored, so the same input is typed again and remember ticked before OK.
		activity = Robolectric.buildActivity(PushAuthorizeActivity.class).setup().get();
		field(activity, R.id.pushauthorize_edittext_username).setText("bob");
		field(activity, R.id.pushauthorize_edittext_passwd).setText("secret");
		activity.findViewById(R.id.pushauthorize_checkbox_record).performClick();
		activity.findViewById(R.id.pushauthorize_button_ok).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("bob", user.getString("NAME", null));
		assertEquals("secret", user.getString("PASS", null));
		assertTrue(user.getBoolean("RECORD", false));

		// A third instance reads the stored values back during setup.
		activity = Robolectric.buildActivity(PushAuthorizeActivity.class).setup().get();
		assertEquals("bob", field(activity, R.id.pushauthorize_edittext_username).getText().toString());
		assertEquals("secret", field(activity, R.id.pushauthorize_edittext_passwd).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.pushauthorize_checkbox_record)).isChecked());
	}
}
