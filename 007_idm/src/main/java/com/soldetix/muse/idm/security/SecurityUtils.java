package com.soldetix.muse.idm.security;

import com.soldetix.muse.idm.entity.Roles;
import com.soldetix.muse.idm.entity.User;

import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * This class contains utilities method related to security used in multiple business classes.
 *
 */
public final class SecurityUtils {

    // we are considering the following constants as immutable for SecurityUtils class
    public static final String USER_AUTHENTICATION_OBJECT = "USER_AUTHENTICATION_OBJECT";
    public static final String IS_REMEMBER_ME_ON          = "IS_REMEMBER_ME_ON";

    /**
     * @return true if and only if a user is authenticated
     */
    public static boolean isAuthenticated() {
        // This is true for any authentication in the context, including the expired-password,
        // invalid-license and TOTP ones, because Authentication.isAuthenticated() is not checked.
        return getCurrentAuthentication().isPresent();
    }

    /**
     * Retrieve the user authorities for the current authenticated user
     * @return an {@linkplain Collection} of user authorities if user is authenticated
     *          or an empty list if no user is authenticated
     */
    public static Collection<String> getUserAuthorities() {
        final Optional<Authentication> authenticationOptional = getCurrentAuthentication();
        if(authenticationOptional.isPresent()) {
            final Authentication authentication = authenticationOptional.get();
            final Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
            if(CollectionUtils.isNotEmpty(authorities)) {
                // A new list is collected only when authorities exist. The empty-result path
                // returns the project's unmodifiableEmptyList, so callers must not modify the
                // result.
                return authorities.stream()
                        .map(GrantedAuthority::getAuthority)
                        .collect(Collectors.toList());
            }
        }
        return com.soldetix.muse.idm.utils.CollectionUtils.unmodifiableEmptyList();
    }

    /**
     * Checks if the current authenticated user has only the user role
     * @return true if and only if the current authenticated user has at least one authority
     * and all of its authorities are the user role
     */
    public static boolean isCurrentUserAuthenticatedOnlyAsUser() {
        final Collection<String> authorities = getUserAuthorities();
        // The guard is required because allMatch on an empty stream is true. Without it, a caller
        // with no authentication would count as user-only.
        if(CollectionUtils.isEmpty(authorities)) {
            return false;
        }
        return authorities.stream().allMatch(SecurityUtils::isUserRole);
    }

    /**
     * Checks if the current authenticated user has the admin role
     * @return true if and only if the current authenticated user has the admin or super admin role
     */
    public static boolean isCurrentUserAuthenticatedAsAdmin() {
        final Collection<String> authorities = getUserAuthorities();
        if(CollectionUtils.isEmpty(authorities)) {
            return false;
        }
        return authorities.stream().anyMatch(SecurityUtils::isAdminOrSuperAdminRole);
    }

    /**
     * Retrieves the email address of the authenticated user
     * @return the email address or null (if there is not user authentication)
     */
    public static String getEmailOfAuthenticatedUser() {
        final Optional<Authentication> authentication = getCurrentAuthentication();
        // Authentication extends Principal, so this returns the authentication's name. For a
        // UserPrincipal that name is its username, which is the user's email.
        return authentication.map(Principal::getName).orElse(null);
    }

    /**
     * Retrieves the full name of the authenticated user
     * @return the full name of user or null (if there is not authentication)
     */
    public static String getFullNameOfAuthenticatedUser() {
        final Optional<UserPrincipal> currentUserPrincipal = getCurrentUserPrincipal();
        // Any principal that is not a UserPrincipal also gives null, even when someone is
        // authenticated.
        return currentUserPrincipal.map(UserPrincipal::getFullname).orElse(null);
    }

    /**
     * Invalidates the current authenticated user
     */
    public static void invalidateCurrentAuthentication() {
        // This clears only the holder for the current thread. A context already stored in the
        // session is left as it is.
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates an empty {@link SecurityContext}
     * @return an new empty {@link SecurityContext} 
     */
    public static SecurityContext createEmptyAuthentication() {
        // The new context is not bound to the holder; the caller decides where it goes.
        return SecurityContextHolder.createEmptyContext();
    }

    /**
     * Authenticates the specified user as having an expired password
     * @param request the HTTP Servlet request
     * @param email the user's email
     */
    public static void authenticateAsUserWithAnExpiredPassword(final HttpServletRequest request,
                                                                   final String email) {
        // A null request or a blank email returns without touching the security context, so the
        // caller's existing authentication stays in place.
        if(Objects.isNull(request) || StringUtils.isBlank(email)) {
            return;
        }
        final ResetExpiredPasswordAuthentication resetExpiredPasswordAuthentication =
            new ResetExpiredPasswordAuthentication(email);
        // This is the thread-bound context of the current request, so the new authentication also
        // applies to the rest of this request, not only to later ones.
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        securityContext.setAuthentication(resetExpiredPasswordAuthentication);

        final HttpSession session = request.getSession(true);
        // SPRING_SECURITY_CONTEXT is the session key Spring Security loads the context from on
        // later requests; without it the expired-password authentication would last only for this
        // request.
        session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
    }

    /**
     * Authenticate the user with TOTP
     * @param request the HTTP Servlet request
     * @param email the user's email
     * @param userAuthentication the user's original authentication, stored in the session
     * @param authorities the authorities of the TOTP authentication
     */
    @SuppressWarnings("unchecked")
	public static void authenticateUserWithTotp(final HttpServletRequest request,
                                                final String email, Authentication userAuthentication, List<SimpleGrantedAuthority> authorities) {
        if(Objects.isNull(request) || StringUtils.isBlank(email)) {
            return;
        }
        final Authentication  authentication =  new TOTPAuthentication(email,authorities);
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        securityContext.setAuthentication(authentication);
        final HttpSession session = request.getSession(true);
        // The original authentication is kept under its own key because the TOTP authentication
        // replaces it in the context.
        session.setAttribute(USER_AUTHENTICATION_OBJECT,userAuthentication);
        session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
        // Only the presence of the parameter matters, so any value, even an empty one, turns the
        // flag on. The flag is never set to false here, so a true value from an earlier call in
        // the same session stays.
        if(request.getParameter("remember-me") != null) {
        	 session.setAttribute(IS_REMEMBER_ME_ON, true);
        }
    }

    /**
     * Authenticates the specified user as having an invalid license
     * @param request the HTTP Servlet request
     * @param email the user's email
     * @param licenseErrorKey the errorKey of the license validation message
     */
    public static void authenticateAsUserWithInvalidLicense(final HttpServletRequest request,
                                                                   final String email, final String licenseErrorKey) {

        if(Objects.isNull(request) || StringUtils.isBlank(email)) {
            return;
        }
        final InvalidLicenseAuthentication invalidLicenseAuthentication =
                new InvalidLicenseAuthentication(email);
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        securityContext.setAuthentication(invalidLicenseAuthentication);
        final HttpSession session = request.getSession(true);
        // The key is stored even when it is null.
        session.setAttribute("licenseError", licenseErrorKey);
        session.setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
    }

    /**
     * Checks if the current user is authenticated with an expired password. If there is no authenticated user
     * it will return false.
     * @return true if current user is authenticated with an expired password
     */
    public static boolean isUserAuthenticatedWithAnExpiredPassword() {
        final Optional<Authentication> foundAuthentication = getCurrentAuthentication();

        // This compares the exact class, so a subclass of ResetExpiredPasswordAuthentication
        // yields false.
        return foundAuthentication.map(Object::getClass)
                .map(ResetExpiredPasswordAuthentication.class::equals)
                .orElse(false);
    }

    /**
     * Checks if the current user is authenticated with an invalid license. If there is no authenticated user
     * it will return false.
     * @return true if current user is authenticated with an invalid license
     */
    public static boolean isUserAuthenticatedWithInvalidLicense() {
        final Optional<Authentication> foundAuthentication = getCurrentAuthentication();

        return foundAuthentication.map(Object::getClass)
                .map(InvalidLicenseAuthentication.class::equals)
                .orElse(false);
    }

    @SuppressWarnings("unchecked")
	public static  boolean isUserAuthenticatedWithTOTP(String authority) {
    	Optional<Authentication> foundAuthenticationOptional =  getCurrentAuthentication();
    	// This is true when the current authentication holds a granted authority whose string
    	// equals the argument. Null authorities yield false, and a null argument never matches.
    	if(foundAuthenticationOptional.isPresent() && foundAuthenticationOptional.get().getAuthorities()!=null &&foundAuthenticationOptional.get().getAuthorities().stream().anyMatch(grantedAuthority -> grantedAuthority.getAuthority().equals(authority))) {
    		return true;
    	}
    	return false;
    }
    /**
     * Retrieves the current authentication
     * @return an {@linkplain Optional} with the current authentication
     */
    @SuppressWarnings("unchecked")
	public static Optional<Authentication> getCurrentAuthentication() {
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        final Authentication authentication = securityContext.getAuthentication();
        // A context without an authentication becomes an empty Optional, never null.
        return Optional.ofNullable(authentication);
    }

    public static boolean isUserRole(final String roleName) {
        return Roles.USER.getRoleName().equals(roleName);
    }

    public static boolean isAdminRole(final String roleName) {
        return Roles.ADMIN.getRoleName().equals(roleName);
    }

    public static boolean isSuperAdminRole(final String roleName) {
        return Roles.SUPER_ADMIN.getRoleName().equals(roleName);
    }

    public static boolean isSuperAdminAuthority(final GrantedAuthority authority) {
        if(Objects.isNull(authority)) {
            return false;
        }
        return isSuperAdminRole(authority.getAuthority());
    }

    public static boolean isAdminOrSuperAdminRole(final String roleName) {
        return isAdminRole(roleName) || isSuperAdminRole(roleName);
    }

    /**
     * Retrieve the current user principal
     * @return an {@linkplain Optional} with the current user principal
     */
    public static Optional<UserPrincipal> getCurrentUserPrincipal() {
        final Optional<Authentication> currentAuthenticationOptional = getCurrentAuthentication();
        if (currentAuthenticationOptional.isPresent()) {
            final Authentication authentication = currentAuthenticationOptional.get();
            return getUserPrincipal(authentication);
        }
        return Optional.empty();
    }

    /**
     * Retrieves the user principal from the authentication
     * @param authentication the authentication
     * @return the user principal if exists
     */
    public static Optional<UserPrincipal> getUserPrincipal(Authentication authentication) {
        if(Objects.isNull(authentication)) {
            return Optional.empty();
        }
        final Object principal = authentication.getPrincipal();
        // Principals of any other type, such as a plain string, give an empty result.
        if (principal instanceof UserPrincipal) {
            return Optional.of((UserPrincipal) principal);
        }
        return Optional.empty();
    }

    /**
     * Process the current payment for an authenticated user
     *
     * @param customerId payment customer identifier
     */
    public static void processUserPayment(String customerId) {
        final Optional<UserPrincipal> currentUserPrincipal = getCurrentUserPrincipal();
        if (currentUserPrincipal.isPresent()) {
            final UserPrincipal userPrincipal = currentUserPrincipal.get();
            // This changes the in-memory User held by the principal only; nothing is saved here.
            // When the principal is not a UserPrincipal, the call does nothing.
            userPrincipal.setAwaitPaymentStatus();
            userPrincipal.setPaymentCustomerId(customerId);
        }
    }

    /**
     * Updates the user principal to reflect the changes made for the user entity
     * @param user the user entity
     */
    public static void updateCurrentUser(final User user) {
        if (Objects.isNull(user)) {
            return;
        }
        final Optional<UserPrincipal> currentUserPrincipal = getCurrentUserPrincipal();
        if (currentUserPrincipal.isPresent()) {
            final UserPrincipal userPrincipal = currentUserPrincipal.get();
            // Only the full name and the affiliation are copied; see UserPrincipal.update.
            userPrincipal.update(user);
        }
    }

    /**
     * Logout the current authenticated user
     * @param request the HttpServletRequest
     */
    public static void logoutCurrentUser(final HttpServletRequest request) {
        if (Objects.nonNull(request)) {
            final Optional<Authentication> currentAuthenticationOptional = getCurrentAuthentication();
            // The response argument is null, so the handler is given no response to work on.
            currentAuthenticationOptional
                    .ifPresent(authentication ->
                            new SecurityContextLogoutHandler()
                                    .logout(request, null, authentication));
        }
        // This runs even when the request is null or nobody is logged in, so the context is always
        // cleared.
        invalidateCurrentAuthentication();
    }

    /**
     * Checks the {@linkplain Authentication} has the super admin role
     * @param authentication the authentication
     * @return true if and only if the authentication has the super admin role
     */
    public static boolean isSuperAdmin(final Authentication authentication) {
        if (Objects.isNull(authentication)) {
            return false;
        }
        // Only username/password tokens whose principal is Spring's own User class can pass. A
        // UserPrincipal holding the super admin role still yields false.
        final boolean isSuperAdmin = (authentication instanceof UsernamePasswordAuthenticationToken &&
                authentication.getPrincipal() instanceof  org.springframework.security.core.userdetails.User);

        if (!isSuperAdmin)
            return false;

        final Collection<? extends GrantedAuthority> authorities =
                authentication.getAuthorities();
        if(CollectionUtils.isEmpty(authorities)) {
            return false;
        }

        return authorities.stream().anyMatch(SecurityUtils::isSuperAdminAuthority);
    }
    
    /**
     * Returns true if user was logged in using remember me.
     * @return boolean
     */
	public static boolean isRememberMeAuthenticated() {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return false;
		}
		// isAssignableFrom also accepts subclasses, unlike the exact-class checks used for the
		// expired-password and invalid-license authentications.
		return RememberMeAuthenticationToken.class.isAssignableFrom(authentication.getClass());
	}

    /**
     * Utility classes shouldn't be instantiated.
     */
    private SecurityUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException();
    }
}
