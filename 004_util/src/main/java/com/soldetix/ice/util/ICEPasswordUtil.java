/*
 * Three independent groups of static helpers: digests returned raw or as Base64, symmetric
 * encryption whose key bytes are built from text, and hex conversion. encrypt and decrypt derive
 * the same key from the same text, so a round trip needs equal algorithm, key and charset.
 */
package com.soldetix.ice.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Password digests and DES / DESede encryption, on the JDK providers. A DES key takes the first
 * 8 bytes of the key text, a DESede key the first 24 (the key text is repeated when shorter).
 */
public class ICEPasswordUtil {

	/** Can't instantiate */
	private ICEPasswordUtil() { }

	/**
	 * The digest (e.g. "SHA", "MD5", "SHA-256") of the UTF-8 password.
	 *
	 * @param base64    if <tt>true</tt>, the digest is returned as Base64 text bytes
	 */
	public static byte[] encode(String password, String algorithm, boolean base64) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Example: SHA-256 gives 32 bytes, or 44 Base64 characters when base64 is true.
		byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
		return base64 ? ICEBase64.encode(digest).getBytes(StandardCharsets.US_ASCII) : digest;
	}

	public static String encodeToString(String password, String algorithm, boolean base64) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// ISO-8859-1 maps each byte to one char, so even raw digest bytes come through unchanged.
		return new String(encode(password, algorithm, base64), StandardCharsets.ISO_8859_1);
	}

	private static SecretKey secretKey(String algorithm, String key) throws Exception {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		boolean des = "DES".equalsIgnoreCase(algorithm);
		// DES needs 8 key bytes, DESede 24.
		int length = des ? DESKeySpec.DES_KEY_LEN : DESedeKeySpec.DES_EDE_KEY_LEN;
		byte[] material = Arrays.copyOf(keyBytes, Math.max(length, keyBytes.length));
		// A shorter key is repeated cyclically: for DES the key "abc" gives "abcabcab"; a longer
		// key keeps its extra bytes, which the key spec ignores.
		for (int i = keyBytes.length; i < length && keyBytes.length > 0; i++) {
			material[i] = keyBytes[i % keyBytes.length];
		}
		// Any name other than DES, in any case, gets a DESede key.
		SecretKeyFactory factory = SecretKeyFactory.getInstance(des ? "DES" : "DESede");
		return factory.generateSecret(des ? new DESKeySpec(material) : new DESedeKeySpec(material));
	}

	/** Encrypts the text, taken in the given charset, with "DES" or "DESede". */
	public static byte[] encrypt(String algorithm, String key, String text, String charset) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(algorithm, key));
		// An unknown charset name throws UnsupportedEncodingException.
		return cipher.doFinal(text.getBytes(charset));
	}

	public static String decrypt(String algorithm, String key, byte[] data, String charset) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(algorithm, key));
		return new String(cipher.doFinal(data), charset);
	}

	/** Lower-case hexadecimal text of the bytes. */
	public static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble first; masking with 0xF drops the sign, so (byte) -1 gives "ff".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	/** The bytes of hexadecimal text (the reverse of toHex). */
	public static byte[] hexToString(String hex) {
		// An odd last digit is dropped: "abc" gives the single byte 0xab; non-hex text throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
