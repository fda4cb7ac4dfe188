/*
 * Declares saving a token and building a registration token for a user.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.Token;
import com.soldetix.muse.idm.entity.User;

public interface TokenService {

    Token save(Token token);

    Token getRegisteredToken(User user);
}
