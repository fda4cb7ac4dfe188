/*
 * The constant names match the scheme tokens as spelled in HTTP headers: Basic, Digest and NTLM.
 */
package com.soldetix.muse.proxy.application.sources;

/**
 * The HTTP authorization schemes the proxy can answer a challenge with.
 */
public enum AuthorizationScheme {
    Basic,
    Digest,
    NTLM
}
