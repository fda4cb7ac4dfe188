/*
 * Wraps the JDK codecs: encoding yields one unbroken line, and decoding uses the MIME decoder,
 * which skips characters outside the Base64 alphabet.
 */
package com.soldetix.ice.util;

import java.util.Base64;

/**
 * Base64 without line breaks.
 */
public class ICEBase64 {

	/** Can't instantiate */
	private ICEBase64() { }

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Decodes; line breaks and other MIME separators are ignored. */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
