/*
 * Persists tokens through the token repository and builds account registration tokens whose
 * lifetime comes from the user configuration. The two operations are independent:
 * getRegisteredToken creates and returns a token without saving it, and save is the separate step
 * that writes a token to the repository.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.UserConfiguration;
import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.repository.TokenRepository;

import java.time.Duration;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class TokenServiceImpl implements TokenService {

    private static final Logger log = LogManager.getLogger(TokenServiceImpl.class);

    private final TokenRepository tokenRepository;

    private final UserConfiguration userConfiguration;

    @Override
    public Token save(final Token token) {
        // A null token is accepted and yields null, so the repository is never called with it.
        if (Objects.isNull(token)) {
            return null;
        }
        return tokenRepository.save(token);
    }

    @Override
    public Token getRegisteredToken(final User user) {
        // Assert.notNull throws IllegalArgumentException with this message for a null user, before
        // the log line reads the user's email.
        Assert.notNull(user, "Provided user must be not null.");
        log.info("Generate register token for [{}] user.", user.getEmail());
        // The same configured Duration goes both to the Token constructor and to
        // completeAccountRegistration.
        Duration numberOfHoursUntilExpiry = userConfiguration.getUserTokenExpiry();
        final Token token = new Token(user, numberOfHoursUntilExpiry);
        token.completeAccountRegistration(numberOfHoursUntilExpiry);
        log.info("The register token for [{}] user was generated.", user.getEmail());
        // The token is returned unsaved, and nothing in this method writes it to the repository.
        return token;
    }

    public TokenServiceImpl(TokenRepository tokenRepository, UserConfiguration userConfiguration) {
        this.tokenRepository = tokenRepository;
        this.userConfiguration = userConfiguration;
    }
}
