/*
 * Offers two endpoints over the password encoder service. One lists the names of the encoders the
 * service reports as available. The other encodes a request and returns the result, and an empty
 * Optional from the service becomes a 400 with no body.
 */
package com.soldetix.muse.idm.controller.api;

import com.soldetix.muse.idm.dto.PasswordEncodingRequestDto;
import com.soldetix.muse.idm.dto.PasswordEncodingResponseDto;
import com.soldetix.muse.idm.encoder.PasswordEncoderService;

import java.util.Collection;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/password-encoder")
public class PasswordEncoderController {

    private final PasswordEncoderService passwordEncoderService;

    @GetMapping("/encoders")
    public ResponseEntity<Collection<String>> supportedAlgorithms() {
        Collection<String> supportedEncoders = passwordEncoderService.getAvailableEncoders();
        return ResponseEntity.ok(supportedEncoders);
    }

    @PostMapping("/encode")
    public ResponseEntity<PasswordEncodingResponseDto> encode(@ModelAttribute PasswordEncodingRequestDto encodingRequest) {
        Optional<PasswordEncodingResponseDto> encodingResult = passwordEncoderService.encode(encodingRequest);
        // orElse builds the 400 response on every call, even when a result is present, and simply
        // discards it in that case.
        return encodingResult.map(ResponseEntity::ok)
                .orElse(ResponseEntity.badRequest().build());
    }

    public PasswordEncoderController(PasswordEncoderService passwordEncoderService) {
        this.passwordEncoderService = passwordEncoderService;
    }

}
