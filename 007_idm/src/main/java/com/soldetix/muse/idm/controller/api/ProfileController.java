/*
 * Returns the authenticated principal of the current request as the body of a GET response; the
 * bean is registered under the explicit name apiProfileController.
 */
package com.soldetix.muse.idm.controller.api;

import java.security.Principal;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("apiProfileController")
@RequestMapping("/api/v1/profile")
public class ProfileController {

    @GetMapping
    public ResponseEntity<Principal> profile(Principal principal) {
        return ResponseEntity.ok(principal);
    }

}
