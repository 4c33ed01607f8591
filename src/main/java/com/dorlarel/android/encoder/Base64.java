package com.dorlarel.android.encoder;

/**
 * Standard Base64 text for the user names and passwords sent to devices, without line breaks.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
