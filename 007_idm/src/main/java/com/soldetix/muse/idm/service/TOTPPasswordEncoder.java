/*
 * Declares two-way encryption of TOTP secret text: encrypt and decrypt.
 */
package com.soldetix.muse.idm.service;

public interface TOTPPasswordEncoder {

	String encrypt(String plainText);

	String decrypt(String encryptedText);
}
