/*
 * Encrypts and decrypts password strings reversibly with Triple DES through ICEPasswordUtil,
 * storing the ciphertext as hex text. encrypt and decrypt undo each other only while both use the
 * same algorithm, key and ENCODING.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.ice.util.ICEPasswordUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PasswordDESedeEncoder implements TOTPPasswordEncoder {

    private static final Logger log = LogManager.getLogger(PasswordDESedeEncoder.class);

    public static final String ALGORITHM = "DESede";
    /**
     * Character encoding passed to ICEPasswordUtil in both directions, so encrypt and decrypt must
     * share it.
     */
    public static final String ENCODING = "UTF-16BE";

    @Override
    public String encrypt(String password) {
        try {
            byte[] encryptedBytes = ICEPasswordUtil.encrypt(
                    ALGORITHM, "<DESEDE_KEY_PLACEHOLDER>", password, ENCODING);
            password = ICEPasswordUtil.toHex(encryptedBytes);

            log.debug("Password encrypted.");
        } catch (Exception e) {
            log.error("Unable to encode: "+e.getMessage());
            // Encryption failures are wrapped and rethrown, so encrypt returns only hex ciphertext
            // and never its input.
            throw new IllegalStateException("Unable to encode", e);
        }

        return password;
    }

    @Override
    public String decrypt(String password) {
        try {
            byte[] encryptedBytes = ICEPasswordUtil.hexToString(password);

            // password is reassigned only after decryption succeeds, so on any failure the error
            // is logged and the argument comes back as given.
            password = ICEPasswordUtil.decrypt(
                    ALGORITHM, "<DESEDE_KEY_PLACEHOLDER>", encryptedBytes, ENCODING);

            log.debug("Password decrypted.");
        } catch (Exception e) {
            log.error("Unable to decode: "+e.getMessage());
        }

        return password;
    }

}
