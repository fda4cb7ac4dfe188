/*
 * Validates a new OAuth client form by requiring that its client id is unused. It looks the id up
 * through OAuth2ClientDetailsService and rejects "clientId" when a client comes back.
 */
package com.soldetix.muse.idm.validators;

import com.soldetix.muse.idm.dto.OAuthClientDetailsDto;
import com.soldetix.muse.idm.service.OAuth2ClientDetailsService;

import java.util.Objects;

import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class OAuthClientDetailsDtoValidator implements Validator {

    private final OAuth2ClientDetailsService oAuth2ClientDetailsService;

    @Override
    public boolean supports(Class<?> clazz) {
        return OAuthClientDetailsDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        OAuthClientDetailsDto oAuthClientDetailsDto = (OAuthClientDetailsDto) target;
        if (errors.hasErrors()) {
            return;
        }
        // A NoSuchClientException from the lookup means the id is free, so it is caught and no
        // error is added. A null result also passes.
        try {
            ClientDetails clientDetails = oAuth2ClientDetailsService.findClientById(oAuthClientDetailsDto.getClientId());
            if (Objects.nonNull(clientDetails)) {
                errors.rejectValue("clientId", "oauth.client_id_already_used");
            }
        } catch (NoSuchClientException e) {
            //we expect NoSuchClientException to be thrown
        }

    }

    public OAuthClientDetailsDtoValidator(OAuth2ClientDetailsService oAuth2ClientDetailsService) {
        this.oAuth2ClientDetailsService = oAuth2ClientDetailsService;
    }
}
