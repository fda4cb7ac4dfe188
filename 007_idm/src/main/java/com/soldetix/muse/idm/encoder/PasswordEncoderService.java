package com.soldetix.muse.idm.encoder;

import com.soldetix.muse.idm.dto.PasswordEncodingRequestDto;
import com.soldetix.muse.idm.dto.PasswordEncodingResponseDto;

import java.util.Collection;
import java.util.Optional;

/**
 * Service which handles all operations related to password encoders
 */
public interface PasswordEncoderService {

    /**
     * Computes a hash value with the provided algorithm on the provided text.
     * @param encodingRequest the encoding request
     * @return the encoding response, or empty if the encoding failed
     */
    Optional<PasswordEncodingResponseDto> encode(PasswordEncodingRequestDto encodingRequest);

    /**
     * Gets the available service algorithms.
     * @return a {@link Collection} which contains the available service algorithms.
     */
    Collection<String> getAvailableEncoders();

}
