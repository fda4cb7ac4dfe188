/*
 * Produces the NTLM header value for the current stage of the handshake, using the jcifs message
 * classes. With no challenge stored it emits the type 1 message. Once setType2Message has stored
 * the server's Base64 challenge, it emits the type 3 answer built from that challenge and the
 * credentials. The same object is kept across the exchange, so the stored challenge decides which
 * stage a call produces.
 */
package com.soldetix.muse.proxy.util.http.authorization;

import java.io.Serializable;
import java.util.Base64;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The value of an NTLM (Proxy-)Authorization header: the type 1 message until the server has
 * answered with its type 2 challenge, then the type 3 answer to it.
 */
public class AuthorizationNTLM implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * NTLM and OEM negotiation plus a request for the target name. The same flags are used in both
     * the type 1 and the type 3 message.
     */
    private static final int FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_OEM | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    private final String userName;
    private final String password;
    private final String host;
    private final String domain;
    private String type2Message = null;

    public AuthorizationNTLM(String userName, String password, String host, String domain) {
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.domain = domain;
    }

    public String getType2Message() {
        return type2Message;
    }

    /**
     * The Base64 challenge from the server's NTLM header.
     */
    public void setType2Message(String type2Message) {
        this.type2Message = type2Message;
    }

    /**
     * The server challenge (nonce) of the type 2 message.
     */
    public byte[] type2Nonce() throws AuthorizationNTLMException {
        return readType2().getChallenge();
    }

    public String computeAuthorization() throws AuthorizationNTLMException {
        try {
            if (type2Message == null) {
                return "NTLM " + Base64.getEncoder().encodeToString(new Type1Message(FLAGS, domain, host).toByteArray());
            }
            Type3Message type3 = new Type3Message(readType2(), password, domain, userName, host, FLAGS);
            return "NTLM " + Base64.getEncoder().encodeToString(type3.toByteArray());
        } catch (AuthorizationNTLMException e) {
            // Errors already described by readType2 pass through unchanged. Any other failure from
            // the jcifs classes is wrapped together with its message.
            throw e;
        } catch (Exception e) {
            throw new AuthorizationNTLMException("Cannot compute the NTLM message: " + e.getMessage(), e);
        }
    }

    private Type2Message readType2() throws AuthorizationNTLMException {
        try {
            // A null or malformed challenge fails here, in decoding or parsing, and is reported as
            // an AuthorizationNTLMException naming the value.
            return new Type2Message(Base64.getDecoder().decode(type2Message));
        } catch (Exception e) {
            throw new AuthorizationNTLMException("Invalid NTLM type 2 message: " + type2Message, e);
        }
    }
}
