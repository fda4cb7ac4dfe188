/*
 * Handles SAML single logout at the identity provider. An incoming SP logout request is parsed and
 * validated, and the assertions issued to that SP are dropped. If other SPs still hold assertions,
 * the IdP logs them out one by one and parks the original request under the session id. Each
 * returning logout response continues the sequence until no assertions remain. The parked request
 * is then answered with a LogoutResponse, or the success handler runs when nothing was parked;
 * answers go out as redirects carrying the encoded message in the query string.
 */
package com.soldetix.muse.idm.security.saml.idp;

import static org.springframework.security.saml.provider.SamlLogoutSuccessHandler.RUN_SUCCESS;
import static org.springframework.util.StringUtils.hasText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SamlException;
import org.springframework.security.saml.SamlMessageStore;
import org.springframework.security.saml.provider.SamlLogoutSuccessHandler;
import org.springframework.security.saml.provider.identity.IdentityProviderLogoutHandler;
import org.springframework.security.saml.provider.identity.IdentityProviderService;
import org.springframework.security.saml.provider.provisioning.SamlProviderProvisioning;
import org.springframework.security.saml.saml2.Saml2Object;
import org.springframework.security.saml.saml2.authentication.Assertion;
import org.springframework.security.saml.saml2.authentication.AudienceRestriction;
import org.springframework.security.saml.saml2.authentication.LogoutRequest;
import org.springframework.security.saml.saml2.authentication.LogoutResponse;
import org.springframework.security.saml.validation.ValidationResult;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * IdP logout handler that keeps the service provider's initial logout request in the
 * {@link IdpSamlLogoutRequestStore}, keyed by session id, instead of in the HTTP session (whose
 * attributes are serialized to the database).
 */
public class CustomIdentityProviderLogoutHandler extends IdentityProviderLogoutHandler {
  private static final Logger log = LogManager.getLogger(CustomIdentityProviderLogoutHandler.class);

  /**
   * Shared across requests: an entry is added when a logout sequence starts and removed once the
   * original request is answered.
   */
  private final IdpSamlLogoutRequestStore logoutRequestStore;

  public CustomIdentityProviderLogoutHandler(SamlProviderProvisioning<IdentityProviderService> provisioning,
                                             SamlMessageStore<Assertion, HttpServletRequest> assertionStore,
                                             IdpSamlLogoutRequestStore logoutRequestStore) {
    super(provisioning, assertionStore);
    this.logoutRequestStore = logoutRequestStore;
  }

  @Override
  protected void receivedLogoutRequest(HttpServletRequest request, HttpServletResponse response,
                                       Authentication authentication, String logoutRequestValue) throws IOException {
    // The hosted IdP provider parses, validates and builds every message in this handler.
    IdentityProviderService provider = getProvisioning().getHostedProvider();
    // The third argument is true for GET, the redirect binding, whose message is deflated; a POST
    // message is only encoded.
    LogoutRequest logoutRequest = provider.fromXml(logoutRequestValue, true,
        HttpMethod.GET.name().equalsIgnoreCase(request.getMethod()), LogoutRequest.class);
    ValidationResult validate = provider.validate(logoutRequest);
    // An invalid request stops here with an exception, before any assertion is removed or any
    // response is sent.
    if (validate.hasErrors()) {
      throw new SamlException(validate.toString());
    }

    // The sender is not asked to log out again.
    String issuer = logoutRequest.getIssuer().getValue();
    // Removes every stored assertion whose audience restriction names the issuer, and keeps
    // assertions without conditions. The matches are collected into a list first, so the store is
    // not modified while it is being streamed.
    getAssertionStore().getMessages(request).stream()
        .filter(a -> a.getConditions() != null && a.getConditions().getCriteria().stream()
            .filter(AudienceRestriction.class::isInstance)
            .anyMatch(c -> ((AudienceRestriction) c).getAudiences().contains(issuer)))
        .collect(Collectors.toList())
        .forEach(a -> getAssertionStore().removeMessage(request, a.getId()));

    // Assertions for other SPs remain, so those SPs must be logged out before the requester is
    // answered.
    if (getAssertionStore().hasMessages(request)) {
      log.debug("Other SP sessions present, starting the logout sequence.");
      // getSession(false) never creates a session. Without one, the request is not parked, and the
      // response phase later ends with plain success instead of answering the SP.
      HttpSession session = request.getSession(false);
      if (session != null) {
        logoutRequestStore.addLogoutRequest(session.getId(), logoutRequest);
      }
      // Starts logging out one remaining SP; its answer comes back through receivedLogoutResponse.
      idpInitiatedLogout(request, response, authentication);
    } else {
      // The requester was the only party, so the response goes straight back to it.
      LogoutResponse logoutResponse = provider.logoutResponse(logoutRequest, provider.getRemoteProvider(logoutRequest));
      sendResponse(request, response, provider, logoutResponse);
    }
  }

  @Override
  protected void receivedLogoutResponse(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication, String logoutResponseValue) throws IOException {
    IdentityProviderService provider = getProvisioning().getHostedProvider();
    // The parsed response is discarded; its status does not affect the next step.
    provider.fromXml(logoutResponseValue, true, HttpMethod.GET.name().equalsIgnoreCase(request.getMethod()),
        LogoutResponse.class);

    // While assertions remain, the next SP is logged out. For example, with SPs A (the requester),
    // B and C: A's assertion was dropped first, B's response leads to C, and C's response finds
    // none left.
    if (getAssertionStore().hasMessages(request)) {
      idpInitiatedLogout(request, response, authentication);
      return;
    }
    HttpSession session = request.getSession(false);
    // Looked up only after every other SP is done, so the original request is answered last.
    LogoutRequest logoutRequest = session == null ? null : logoutRequestStore.getLogoutRequest(session.getId());
    if (logoutRequest != null) {
      // Removed before replying, so a repeated response cannot answer the same request twice.
      logoutRequestStore.removeLogoutRequest(session.getId());
      sendResponse(request, response, provider,
          provider.logoutResponse(logoutRequest, provider.getRemoteProvider(logoutRequest)));
    } else {
      // Nothing is parked, as after an IdP-initiated logout or when there is no session; SUCCESS
      // lets the logout success handler finish locally.
      request.setAttribute(RUN_SUCCESS, SamlLogoutSuccessHandler.LogoutStatus.SUCCESS);
    }
  }

  private void sendResponse(HttpServletRequest request, HttpServletResponse response,
                            IdentityProviderService provider, LogoutResponse logoutResponse) throws IOException {
    // REDIRECT tells the logout success handler that this handler has already issued the redirect.
    request.setAttribute(RUN_SUCCESS, SamlLogoutSuccessHandler.LogoutStatus.REDIRECT);
    // The response's destination is the SP endpoint that receives it.
    response.sendRedirect(redirectUrl(request, provider, logoutResponse, logoutResponse.getDestination()));
  }

  private static String redirectUrl(HttpServletRequest request, IdentityProviderService provider,
                                    Saml2Object message, String location) {
    // Serializes the message, then deflates and encodes it (the true flag), as the redirect
    // binding requires.
    String value = provider.toEncodedXml(provider.toXml(message), true);
    UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(location);
    // Passes RelayState back unchanged so the SP can restore its state; an absent or blank value
    // is left out.
    String relayState = request.getParameter("RelayState");
    if (hasText(relayState)) {
      // Values are URL-encoded here, and build() without encoding leaves them as they are, so
      // nothing is encoded twice.
      builder.queryParam("RelayState", UriUtils.encode(relayState, StandardCharsets.UTF_8));
    }
    // Only sendResponse calls this helper, so every message it sends is a logout response and fits
    // the SAMLResponse parameter name.
    return builder.queryParam("SAMLResponse", UriUtils.encode(value, StandardCharsets.UTF_8)).build().toUriString();
  }
}
