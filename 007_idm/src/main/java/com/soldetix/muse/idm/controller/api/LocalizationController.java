/*
 * Resolves a message code to localized text for a locale string sent in a JSON body. The locale
 * text is parsed first, then the code and its arguments are looked up. A null lookup becomes 404,
 * an unparseable locale becomes 400, and a found message is returned together with the parsed
 * locale and the original request.
 */
package com.soldetix.muse.idm.controller.api;

import com.soldetix.muse.idm.dto.LocaleResponseDto;
import com.soldetix.muse.idm.dto.LocalizationDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;

import java.util.Locale;
import java.util.Objects;

import javax.validation.Valid;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/localization")
public class LocalizationController {

    private static final Logger log = LogManager.getLogger(LocalizationController.class);

    private final InternationalizationUtils internationalizationUtils;

    @PostMapping
    public ResponseEntity<LocaleResponseDto> getMessage(@Valid @RequestBody LocalizationDto localizationDto) {
        try {
            // LocaleUtils.toLocale throws IllegalArgumentException for a malformed locale string.
            // The try block also covers the lookup on the next line, so an
            // IllegalArgumentException raised there is logged as a missing locale and answered
            // with 400 as well.
            Locale locale = LocaleUtils.toLocale(localizationDto.getLocale());
            String message = internationalizationUtils.getMessage(locale, localizationDto.getCode(), localizationDto.getArgs());
            // A null result from the lookup is answered with 404 and no body.
            if (Objects.isNull(message)) {
                return ResponseEntity.notFound().build();
            }
            LocaleResponseDto localeResponseDto = new LocaleResponseDto(locale, message, localizationDto);
            return ResponseEntity.ok(localeResponseDto);
        } catch (IllegalArgumentException e) {
            log.error("No locale found for {} language.", localizationDto.getLocale(), e);
            return ResponseEntity.badRequest().build();
        }
    }


    public LocalizationController(InternationalizationUtils internationalizationUtils) {
        this.internationalizationUtils = internationalizationUtils;
    }
}
