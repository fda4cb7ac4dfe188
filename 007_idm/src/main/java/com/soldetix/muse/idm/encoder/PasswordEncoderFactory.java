/*
 * Holds one static registry that maps algorithm ids to encoder instances, and builds Spring
 * DelegatingPasswordEncoder objects over it. The static block fills the registry once, and every
 * delegating encoder created here shares those same instances. DelegatingPasswordEncoder puts the
 * id chosen for encoding in braces before each hash. When matching, it picks the encoder named by
 * the stored hash's prefix, so a hash made under any registered id can be checked, whichever id is
 * used for encoding. getAvailableEncoders exposes the ids as a read-only view.
 */
package com.soldetix.muse.idm.encoder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.crypto.scrypt.SCryptPasswordEncoder;

/**
 * Factory class for password encoders.
 */
@SuppressWarnings("squid:S1118")
public final class PasswordEncoderFactory {
    /**
     * Default id for createDelegatingPasswordEncoder; hashes it produces start with "{bcrypt}".
     */
    private static final String BCRYPT_ALGORITHM = "bcrypt";
    /**
     * LinkedHashMap keeps insertion order, so getAvailableEncoders lists ids in the order they are
     * put below; the map is only written in the static block.
     */
    private static final Map<String, PasswordEncoder> SUPPORTED_PASSWORD_ENCODERS = new LinkedHashMap<>();

    static {
        SUPPORTED_PASSWORD_ENCODERS.put(BCRYPT_ALGORITHM, new BCryptPasswordEncoder());
        SUPPORTED_PASSWORD_ENCODERS.put("scrypt", new SCryptPasswordEncoder());
        SUPPORTED_PASSWORD_ENCODERS.put("pbkdf2", new Pbkdf2PasswordEncoder());
        SUPPORTED_PASSWORD_ENCODERS.put("argon2", new Argon2PasswordEncoder());
        // A name that SHAPasswordEncoder.validate rejects would throw here and fail class
        // initialization. These lowercase ids store a bare hex digest from SHAPasswordEncoder.
        SUPPORTED_PASSWORD_ENCODERS.put("sha1", new SHAPasswordEncoder(ShaAlgorithms.SHA_1.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put("sha256", new SHAPasswordEncoder(ShaAlgorithms.SHA_256.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put("sha384", new SHAPasswordEncoder(ShaAlgorithms.SHA_384.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put("sha512", new SHAPasswordEncoder(ShaAlgorithms.SHA_512.getName()));
        // These keys are the ShaAlgorithms names themselves and map to Spring's
        // MessageDigestPasswordEncoder. They must differ from the lowercase ids above, or they
        // would replace those entries.
        SUPPORTED_PASSWORD_ENCODERS.put(ShaAlgorithms.SHA_1.getName(), new MessageDigestPasswordEncoder(ShaAlgorithms.SHA_1.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put(ShaAlgorithms.SHA_256.getName(), new MessageDigestPasswordEncoder(ShaAlgorithms.SHA_256.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put(ShaAlgorithms.SHA_384.getName(), new MessageDigestPasswordEncoder(ShaAlgorithms.SHA_384.getName()));
        SUPPORTED_PASSWORD_ENCODERS.put(ShaAlgorithms.SHA_512.getName(), new MessageDigestPasswordEncoder(ShaAlgorithms.SHA_512.getName()));
    }

    /**
     * Creates a new instance of {@link DelegatingPasswordEncoder} with all supported password encoders.
     *
     * @return a new instance of {@link DelegatingPasswordEncoder} with all supported password encoders.
     */
    public static PasswordEncoder createDelegatingPasswordEncoder() {
        // Encodes with bcrypt and can match a hash carrying any registered prefix.
        return new DelegatingPasswordEncoder(BCRYPT_ALGORITHM, SUPPORTED_PASSWORD_ENCODERS);
    }

    /**
     * Creates a new instance of {@link DelegatingPasswordEncoder} with all supported password encoders
     * which will use the password encoder with the selected algorithm.
     *
     * @param algorithm - the selected algorithm
     * @return a new instance of {@link DelegatingPasswordEncoder} with all supported password encoders.
     */
    public static Optional<PasswordEncoder> getPasswordEncoder(String algorithm) {
        // There is no membership check here; DelegatingPasswordEncoder's constructor throws
        // IllegalArgumentException for a null id or one not in the map, for example "md5", and
        // that exception propagates to the caller.
        DelegatingPasswordEncoder delegatingPasswordEncoder = new DelegatingPasswordEncoder(algorithm, SUPPORTED_PASSWORD_ENCODERS);

        // Always present when reached; a bad algorithm surfaces as the exception above instead.
        return Optional.of(delegatingPasswordEncoder);
    }

    /**
     * Returns the available encoders.
     *
     * @return a {@link Collection} with the available encoders.
     */
    public static Collection<String> getAvailableEncoders() {
        // A read-only view backed by the registry's key set rather than a copy.
        return Collections.unmodifiableSet(SUPPORTED_PASSWORD_ENCODERS.keySet());
    }

    private PasswordEncoderFactory() {
        // Throwing here also stops instances created through reflection.
        throw new IllegalStateException();
    }
}
