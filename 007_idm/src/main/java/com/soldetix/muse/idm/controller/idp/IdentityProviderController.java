/*
 * Sends a bare GET on /saml/idp to the provider selection page through a client redirect to
 * /saml/idp/select.
 */
package com.soldetix.muse.idm.controller.idp;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/saml/idp")
public class IdentityProviderController {

    @GetMapping
    public String selectProviderPage() {
        return "redirect:/saml/idp/select";
    }

}
