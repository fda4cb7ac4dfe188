/*
 * Returns the authenticated principal as JSON on GET /oauth/userinfo; Spring resolves the
 * Principal argument from the current request.
 */
package com.soldetix.muse.idm.controller.oauth;

import java.security.Principal;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/oauth/userinfo")
public class OAuth2UserInfoController {

    @GetMapping(produces = "application/json")
    public Principal userInfo(Principal principal) {
        return principal;
    }

}
