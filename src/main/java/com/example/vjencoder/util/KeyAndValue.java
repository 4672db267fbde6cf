package com.example.vjencoder.util;

/**
 * One named string value of an AMF object.
 */
public class KeyAndValue {
	private String key;
	private String value;

	/**
	 * Both parts are stored as given; neither is checked for null.
	 */
	public KeyAndValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
