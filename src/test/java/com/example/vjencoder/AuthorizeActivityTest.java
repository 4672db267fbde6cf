/*
 * Robolectric tests of the authorization screen with a fixed Wi-Fi MAC address: the device code
 * shown must be derived from that MAC, copy and paste go through the clipboard with surrounding
 * spaces trimmed, Later finishes the screen, and a wrong or empty code brings up the failure
 * dialog, keeps the screen open and stores nothing.
 */
package com.example.vjencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.vjencoder.util.DES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeActivityTest {

	/**
	 * The MAC is set before the activity is built, since the device code is already shown once
	 * setup returns.
	 */
	private AuthorizeActivity open() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("a0:b1:c2:d3:e4:f5");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		return Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
	}

	/**
	 * Reads the title of the newest dialog, so it must run right after the click that shows the
	 * dialog being checked.
	 */
	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.textview_dialoglayout_title)).getText().toString();
	}

	@Test
	public void showsTheDeviceCodeAndCopiesIt() throws Exception {
		AuthorizeActivity activity = open();
		// Expected code: MD5 of the MAC upper-cased without colons, written as 32 upper-case hex
		// digits with leading zeros kept, of which the first 16 are shown.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("A0B1C2D3E4F5".getBytes("UTF-8"));
		String code = String.format("%032X", new BigInteger(1, md5)).substring(0, 16);
		assertEquals(code, ((EditText) activity.findViewById(R.id.edittext_encoding)).getText().toString());

		activity.findViewById(R.id.button_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.authorize_copy_title), dialogTitle());

		// The spaces around the pasted text are expected to be dropped in the field.
		clipboard.setPrimaryClip(ClipData.newPlainText("code", " 0123456789 "));
		activity.findViewById(R.id.button_stick).performClick();
		assertEquals("0123456789", ((EditText) activity.findViewById(R.id.edittext_authorize)).getText().toString());

		activity.findViewById(R.id.button_later).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongOrEmptyCodesAreRefusedAndNothingIsStored() {
		AuthorizeActivity activity = open();
		String shown = ((EditText) activity.findViewById(R.id.edittext_encoding)).getText().toString();
		assertThrows(GeneralSecurityException.class, () -> DES.encode(shown));
		for (String code : new String[] {"0123456789ABCDEF", ""}) {
			// Cleared each round so dialogTitle reads this attempt's dialog, not the one left from
			// the previous attempt.
			ShadowDialog.reset();
			((EditText) activity.findViewById(R.id.edittext_authorize)).setText(code);
			activity.findViewById(R.id.button_authorize).performClick();
			assertEquals(activity.getString(R.string.authorize_fail_title), dialogTitle());
			assertFalse(activity.isFinishing());
		}
		assertFalse(activity.getSharedPreferences("AUTHORIZE", Context.MODE_PRIVATE).contains("KEY"));
	}
}
