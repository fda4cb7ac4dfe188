/*
 * Turns an encoding request into a response: it builds a delegating encoder for the requested
 * algorithm through PasswordEncoderFactory and encodes the request's password with it. Any
 * IllegalArgumentException is logged and reported as an empty Optional instead of being thrown.
 * That covers a null password, a null or unregistered algorithm, or a digest name the JVM lacks.
 */
package com.soldetix.muse.idm.encoder;

import com.soldetix.muse.idm.dto.PasswordEncodingRequestDto;
import com.soldetix.muse.idm.dto.PasswordEncodingResponseDto;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * {@inheritDoc}
 */
@Service
public class PasswordEncoderServiceImpl implements PasswordEncoderService {
    private static final Logger log = LogManager.getLogger(PasswordEncoderServiceImpl.class);

    @Override
    public Optional<PasswordEncodingResponseDto> encode(PasswordEncodingRequestDto encodingRequest) {
        try {
            // Assert.notNull throws IllegalArgumentException, so a null password takes the same
            // empty-result path as a bad algorithm.
            Assert.notNull(encodingRequest.getPassword(), "The password can't be null.");

            PasswordEncoder passwordEncoder = PasswordEncoderFactory.getPasswordEncoder(encodingRequest.getAlgorithm())
                            .orElseThrow(IllegalArgumentException::new);

            // The result carries the "{id}" prefix DelegatingPasswordEncoder adds, e.g. "{sha256}"
            // followed by the hex digest.
            String encodingResult = passwordEncoder.encode(encodingRequest.getPassword());

            return Optional.of(new PasswordEncodingResponseDto(encodingRequest, encodingResult));
        } catch (IllegalArgumentException e) {
            log.error("Failed to encode the text with '{}' algorithm.", encodingRequest.getAlgorithm(), e);
        }

        return Optional.empty();
    }

    @Override
    public Collection<String> getAvailableEncoders() {
        // Returns the factory's read-only view of the registered ids.
        return PasswordEncoderFactory.getAvailableEncoders();
    }

}
