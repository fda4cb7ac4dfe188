/*
 * Answers payment questions about the currently authenticated user by reading the principal from
 * SecurityUtils.getCurrentUserPrincipal. Each method looks the principal up again and maps one
 * property, so results follow the security context at call time. With no authenticated user, the
 * boolean checks give false and the string getters give null. The access check combines both
 * payment flags, and the already-paid flag wins.
 */
package com.soldetix.muse.idm.payment.utils;

import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.security.UserPrincipal;

import java.util.Optional;

/**
 * Utility class for payment management.
 */
public final class PaymentUtils {

    /**
     * @return <code>true</code> if the currently authenticated user can access the payment pages. Pay attention that its
     * takes into consideration also the flag indicating that the user already paid, so pay attention to properly configure
     * that property as well.
     */
    public static boolean currentUserCanAccessPaymentPages() {
        // Checked first, so a user flagged both as paid and as awaiting payment is refused. With
        // both flags true, the method returns false.
        if (currentUserAlreadyPaid()) {
            return false;
        }

        return currentUserAwaitPayment();
    }

    /**
     * @return <code>true</code> if the currently authenticated user already executed the payment, <code>false</code> otherwise
     * or if no user is authenticated.
     */
    public static boolean currentUserAlreadyPaid() {
        Optional<UserPrincipal> currentUserPrincipal = SecurityUtils.getCurrentUserPrincipal();
        // An empty Optional (no principal) becomes false through orElse rather than an exception.
        return currentUserPrincipal.map(UserPrincipal::alreadyPaid).orElse(false);
    }

    /**
     * @return <code>true</code> if the currently authenticated user did not yet execute the payment, <code>false</code> otherwise
     * or if no user is authenticated.
     */
    public static boolean currentUserAwaitPayment() {
        Optional<UserPrincipal> currentUserPrincipal = SecurityUtils.getCurrentUserPrincipal();
        return currentUserPrincipal.map(UserPrincipal::awaitPayment).orElse(false);
    }

    /**
     * @return the payment customer id of the currently authenticated user, if the user is logged in, otherwise
     * the result will be <code>null</code>
     */
    public static String getPaymentCustomerIdOfAuthenticatedUser() {
        Optional<UserPrincipal> currentUserPrincipal = SecurityUtils.getCurrentUserPrincipal();
        // Yields null, not an empty string, when nobody is logged in. The callers shown use
        // StringUtils.isBlank, which covers both.
        return currentUserPrincipal.map(UserPrincipal::getPaymentCustomerId).orElse(null);
    }

    /**
     * @return the email of the currently authenticated user, if the user is logged in, otherwise the result will be <code>null</code>
     */
    public static String getEmailOfAuthenticatedUser() {
        Optional<UserPrincipal> currentUserPrincipal = SecurityUtils.getCurrentUserPrincipal();
        return currentUserPrincipal.map(UserPrincipal::getEmail).orElse(null);
    }

    /**
     * Throws even if invoked through reflection, so the class is only used through its static
     * methods.
     */
    private PaymentUtils() {
        throw new IllegalStateException();
    }

}
