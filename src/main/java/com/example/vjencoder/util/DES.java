package com.example.vjencoder.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * MD5 of a text and DES encryption of a text under the product's secret key, which backs the
 * licence check.
 */
public class DES {
	/** The product's secret key: a placeholder its owner fills in, like the crash SDK key. */
	private static final String KEY = "YOUR_DES_KEY";

	/** The MD5 of the text as upper-case hex, or null when it cannot be computed. */
	public static String getmd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return toHex(digest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The text DES-encrypted under the product's key, as upper-case hex. */
	public static String encode(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
		return toHex(cipher.doFinal(text.getBytes("UTF-8")));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
