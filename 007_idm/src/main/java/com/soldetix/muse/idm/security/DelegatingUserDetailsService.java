/*
 * Wraps an ordered list of user details services and returns the first lookup that succeeds,
 * moving on to the next delegate whenever one throws.
 */
package com.soldetix.muse.idm.security;

import java.util.List;
import java.util.Objects;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.Assert;

/**
 * The delegating user services try to find and call one of the delegate user details services.
 * The call order is set by the order in the constructor param list.
 */
public class DelegatingUserDetailsService implements UserDetailsService {

    private final List<UserDetailsService> userDetailsServices;

    public DelegatingUserDetailsService(List<UserDetailsService> userDetailsServices) {
        // A null or empty list is rejected here with IllegalArgumentException, so the loop below
        // always runs at least once.
        Assert.notEmpty(userDetailsServices, "At least one user details service must be set.");
        this.userDetailsServices = userDetailsServices;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        // Only RuntimeExceptions are caught, and only the last one is kept. With delegates A then
        // B: if A throws UsernameNotFoundException and B returns details, B's details are
        // returned. If both throw, B's exception is raised and A's is dropped. A delegate
        // returning null ends the search at once.
        RuntimeException lastException = null;
        for (UserDetailsService userDetailsService : userDetailsServices) {
            try {
                return userDetailsService.loadUserByUsername(username);
            }catch (RuntimeException ex){
                lastException = ex;
            }
        }
        if(Objects.nonNull(lastException)){
            throw lastException;
        }
        return null;
    }
}
