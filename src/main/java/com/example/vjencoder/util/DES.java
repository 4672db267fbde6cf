package com.example.vjencoder.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * MD5 of a text (the device code) and DES encryption of a text under the product's secret key,
 * which backs the licence check. That key is not part of this source, so encode refuses and
 * no code passes the licence check.
 */
public class DES {
	/** The MD5 of the text as upper-case hex, or null when it cannot be computed. */
	public static String getmd5(String text) {
		try {
			// Gives 32 upper-case hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return toHex(digest);
		} catch (Exception e) {
			// Callers get null and must check for it.
			e.printStackTrace();
			return null;
		}
	}

	/** The text DES-encrypted under the product's key: always refused, the key is not here. */
	public static String encode(String text) throws Exception {
		throw new GeneralSecurityException("the product's DES key is not part of this source");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask gives two digits per byte: -1 becomes "FF", not "FFFFFFFF".
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
