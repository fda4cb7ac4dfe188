/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

/** An action failed. */
public class ProductException extends Exception {
    public ProductException(String message) {
        super(message);
    }
}
