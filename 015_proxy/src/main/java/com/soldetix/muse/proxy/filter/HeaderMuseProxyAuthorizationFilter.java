/*
 * Adds Proxy-Authorization headers to outgoing requests and answers Proxy-Authenticate challenges
 * in replies, keeping all credential state in the navigation session. A request may carry a
 * PROXY_AUTHORIZATION_PARAMETER marker whose base64 name:password value is decoded into session
 * properties before anything else runs. The request filter then picks the scheme from
 * PROXY_AUTHORIZATION_SCHEME, Basic by default, and writes the header from the stored Basic,
 * Digest or NTLM object. The reply filter fills a Digest or NTLM object from the challenge, stores
 * it in the session and sets MustReissueTheRequest on the reply.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationDigest;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLM;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLMException;

public class HeaderMuseProxyAuthorizationFilter implements RequestFilter, ReplyFilter
{
  Handler handler;
  Prefs prefs;
 
  HeaderMuseProxyAuthorization factory;
  private String currentDomain = null;

  HeaderMuseProxyAuthorizationFilter(HeaderMuseProxyAuthorization factory)
  {
    this.factory   = factory;
  }

  public void setPrefs     (Prefs prefs)           { this.prefs = prefs; }

  /**
   * Strips an optional Basic prefix from the marker value, decodes it and stores name, password
   * and a fresh Basic object in the session, replacing any earlier credentials.
   */
  private void processProxyAuthorizationMarker(Request request)
  {
    String markerName = "PROXY_AUTHORIZATION_PARAMETER";
    String markerValue = (String)request.getAttribute(markerName);
    if (markerValue == null || markerValue.length() == 0)
    {
      return;
    }
    // The marker is removed before the session check, so it is consumed even when no session can
    // hold it.
    request.removeAttribute(markerName);
    NavigationSession session = request.getNavigationSession();
    if (session == null)
    {
      return;
    }
    String proxyAuthorizationUserName = null;
    String proxyAuthorizationUserPassword = null;
    String possiblePrefix = "Basic ";
    if (MuseProxyServerUtils.startsWith(markerValue, possiblePrefix, 0, true))
    {
      markerValue = markerValue.substring(possiblePrefix.length());
    }
    try
    {
      String authorizationDecoded = new String(ICEBase64.decode(markerValue));
      // Only the first colon splits: user:pa:ss gives name user and password pa:ss, while text
      // without a colon becomes the name with an empty password.
      int index = authorizationDecoded.indexOf(":");
      if (index != -1)
      {
        proxyAuthorizationUserName = authorizationDecoded.substring(0, index);
        proxyAuthorizationUserPassword = authorizationDecoded.substring(index + ":".length());
      }
      else
      {
        proxyAuthorizationUserName = authorizationDecoded;
        proxyAuthorizationUserPassword = "";
      }
      session.setProperty("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
      session.setProperty("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
      session.setProperty("PROXY_AUTHORIZATION_BASIC", new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword));
    }
    catch (Exception ex)
    {
      // A decoding failure is logged and nothing is stored in the session.
      MuseProxy.log (1, this, MuseProxyServerUtils.getStackTrace(ex));
    }
  }

  public void filter(Request request) throws FilterException
  {
    // NativeSiteHost wins over the request host.
    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    if (nativeSiteHost == null || nativeSiteHost.length() == 0)
    {
      nativeSiteHost = request.getHost();
    }
    currentDomain = nativeSiteHost;
    // trimming down the current domain to the .something.com form
    int pos = currentDomain.indexOf('.');
    if (pos > 0)
    {
      currentDomain = currentDomain.substring(pos);
    }
    // The marker runs before the session is read, so credentials it brings apply to this same
    // request.
    processProxyAuthorizationMarker(request);
    NavigationSession session = request.getNavigationSession();
    if (session == null)
    {
      return;
    }
    // Basic is the default scheme
    String proxyAuthorizationScheme = (String)session.getProperty("PROXY_AUTHORIZATION_SCHEME", true);
    if (proxyAuthorizationScheme == null)
    {
      proxyAuthorizationScheme = "Basic";
    }

    if (proxyAuthorizationScheme.equals("Basic"))
    {
      // The Basic object is built once both name and password are in the session. After that it is
      // reused from the session until a marker supplies new credentials.
      AuthorizationBasic proxyAuthorizationBasic = (AuthorizationBasic)session.getProperty("PROXY_AUTHORIZATION_BASIC", true);
      if (proxyAuthorizationBasic == null)
      {
        String proxyAuthorizationUserName = (String)session.getProperty("PROXY_AUTHORIZATION_USER_NAME", true);
        String proxyAuthorizationUserPassword = (String)session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", true);
        if ((proxyAuthorizationUserName != null) && (proxyAuthorizationUserPassword != null))
        {
          proxyAuthorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
          session.setProperty("PROXY_AUTHORIZATION_BASIC", proxyAuthorizationBasic);
        }
      }
      if (proxyAuthorizationBasic != null)
      {
        // A Proxy-Authorization header sent by the client is replaced, never kept next to the
        // computed one.
        if (request.getHeaderField("Proxy-Authorization") != null)
        {
          request.removeHeaderField("Proxy-Authorization");
        }
        request.addHeaderField("Proxy-Authorization", proxyAuthorizationBasic.computeAuthorization());
      }
    }
    else if (proxyAuthorizationScheme.equals("Digest"))
    {
      AuthorizationDigest proxyAuthorizationDigest = (AuthorizationDigest)session.getProperty("PROXY_AUTHORIZATION_DIGEST", true);
      // A Digest header is sent only once a challenge has given the stored object a nonce.
      if ((proxyAuthorizationDigest != null) && (proxyAuthorizationDigest.getNonce() != null))
      {
        // computeNc runs and the request URI and method are set before every computation, so each
        // header is computed for this request.
        proxyAuthorizationDigest.computeNc();
        proxyAuthorizationDigest.setRequestURI(request.getFile());
        proxyAuthorizationDigest.setRequestMethod(request.getCommand());
        try
        {
          String proxyAuthorization = proxyAuthorizationDigest.computeAuthorization();
          if ((request != null) && (request.getHeaderField("Proxy-Authorization") != null))
          {
            request.removeHeaderField("Proxy-Authorization");
          }
          request.addHeaderField("Proxy-Authorization", proxyAuthorization);
        }
        catch (Exception e)
        {
          // If computing fails, the error is logged and the request keeps whatever
          // Proxy-Authorization header it already had.
          MuseProxy.log (1, this, MuseProxyServerUtils.getStackTrace(e));
        }
      }
    }
    else if (proxyAuthorizationScheme.equals("NTLM"))
    {
      AuthorizationNTLM proxyAuthorizationNTLM = (AuthorizationNTLM)session.getProperty("PROXY_AUTHORIZATION_NTLM", true);
      // Nothing is added until an NTLM object is present in the session.
      if (proxyAuthorizationNTLM != null)
      {
        try
        {
          String message = proxyAuthorizationNTLM.computeAuthorization();
          if ((request != null) && (request.getHeaderField("Proxy-Authorization") != null))
          {
            request.removeHeaderField("Proxy-Authorization");
          }
          request.addHeaderField("Proxy-Authorization", message);
        }
        catch (AuthorizationNTLMException e)
        {
          MuseProxy.log (1, this, MuseProxyServerUtils.getStackTrace(e));
        }
      }
    }
  }

  /**
   * Reads the Proxy-Authenticate header returned by getHeaderField and does nothing without one.
   * Credentials come from the session and default to empty strings when missing; without a session
   * neither scheme updates anything.
   */
  public void filter(Reply reply) throws FilterException
  {
    String proxyAuthenticateHeaderValue = reply.getHeaderField("Proxy-Authenticate");
    if (proxyAuthenticateHeaderValue == null)
    {
      return;
    }
    String proxyAuthorizationUserName = "";
    String proxyAuthorizationUserPassword = "";
    NavigationSession session = reply.getNavigationSession();
    if (session != null)
    {
      proxyAuthorizationUserName = (String)session.getProperty("PROXY_AUTHORIZATION_USER_NAME", true);
      if (proxyAuthorizationUserName == null)
      {
        proxyAuthorizationUserName = "";
      }
      proxyAuthorizationUserPassword = (String)session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", true);
      if (proxyAuthorizationUserPassword == null)
      {
        proxyAuthorizationUserPassword = "";
      }
    }
    // only Digest and NTLM challenges are handled here
    if (proxyAuthenticateHeaderValue.indexOf("Digest") != -1)
    {
      int firstIndex = -1;
      if (session != null)
      {
        // An existing Digest object is updated in place, keeping its earlier credentials; a new
        // one takes the session name and password.
        AuthorizationDigest proxyAuthorizationDigest = (AuthorizationDigest)session.getProperty("PROXY_AUTHORIZATION_DIGEST", true);
        if (proxyAuthorizationDigest == null)
        {
          proxyAuthorizationDigest = new AuthorizationDigest(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
        }
        // Each field is the text between its opening quote and the next quote, so nonce="abc",
        // realm="x" gives nonce abc; a missing or unterminated field leaves the object's earlier
        // value.
        int index = proxyAuthenticateHeaderValue.indexOf("nonce=\"");
        if (index != -1)
        {
          firstIndex = index + "nonce=\"".length();
          int lastIndex = proxyAuthenticateHeaderValue.indexOf("\"", firstIndex);
          if (lastIndex != -1)
          {
            String proxyAuthorizationNonce = proxyAuthenticateHeaderValue.substring(firstIndex, lastIndex);
            proxyAuthorizationDigest.setNonce(proxyAuthorizationNonce);
          }
        }
        index = proxyAuthenticateHeaderValue.indexOf("realm=\"");
        if (index != -1)
        {
          firstIndex = index + "realm=\"".length();
          int lastIndex = proxyAuthenticateHeaderValue.indexOf("\"", firstIndex);
          if (lastIndex != -1)
          {
            String proxyAuthorizationRealm = proxyAuthenticateHeaderValue.substring(firstIndex, lastIndex);
            proxyAuthorizationDigest.setRealm(proxyAuthorizationRealm);
          }
        }
        index = proxyAuthenticateHeaderValue.indexOf("qop=\"");
        if (index != -1)
        {
          firstIndex = index + "qop=\"".length();
          int lastIndex = proxyAuthenticateHeaderValue.indexOf("\"", firstIndex);
          if (lastIndex != -1)
          {
            String proxyAuthorizationQop = proxyAuthenticateHeaderValue.substring(firstIndex, lastIndex);
            proxyAuthorizationDigest.setQop(proxyAuthorizationQop);
          }
        }
        index = proxyAuthenticateHeaderValue.indexOf("algorithm=\"");
        if (index != -1)
        {
          firstIndex = index + "algorithm=\"".length();
          int lastIndex = proxyAuthenticateHeaderValue.indexOf("\"", firstIndex);
          if (lastIndex != -1)
          {
            String proxyAuthorizationAlgorithm = proxyAuthenticateHeaderValue.substring(firstIndex, lastIndex);
            proxyAuthorizationDigest.setAlgorithm(proxyAuthorizationAlgorithm);
          }
        }
        index = proxyAuthenticateHeaderValue.indexOf("opaque=\"");
        if (index != -1)
        {
          firstIndex = index + "opaque=\"".length();
          int lastIndex = proxyAuthenticateHeaderValue.indexOf("\"", firstIndex);
          if (lastIndex != -1)
          {
            String proxyAuthorizationOpaque = proxyAuthenticateHeaderValue.substring(firstIndex, lastIndex);
            proxyAuthorizationDigest.setOpaque(proxyAuthorizationOpaque);
          }
        }
        // set the new AuthorizationDigest object in the session
        session.setProperty("PROXY_AUTHORIZATION_DIGEST", proxyAuthorizationDigest);
        // mark the request to be reissued with the Digest credentials
        reply.setAttribute("MustReissueTheRequest", "true");
      }
    }
    else if (proxyAuthenticateHeaderValue.startsWith("NTLM"))
    {
      // NTLM must start the header while Digest may appear anywhere in it, so a header containing
      // Digest is always handled as Digest.
      if (session != null)
      {
        AuthorizationNTLM proxyAuthorizationNTLM = (AuthorizationNTLM)session.getProperty("PROXY_AUTHORIZATION_NTLM", true);
        if (proxyAuthorizationNTLM == null)
        {
          // A new NTLM object takes the session credentials plus two empty strings for its last
          // two arguments.
          proxyAuthorizationNTLM = new AuthorizationNTLM(proxyAuthorizationUserName, proxyAuthorizationUserPassword, "", "");
        }
        // The trimmed text after NTLM is handed over as the Type 2 message; a bare NTLM challenge
        // stores the object without one.
        String message = proxyAuthenticateHeaderValue.substring("NTLM".length()).trim();
        if ((message != null) && (message.length() > 0))
        {
          proxyAuthorizationNTLM.setType2Message(message);
        }
        // set the new AuthorizationNTLM object in the session
        session.setProperty("PROXY_AUTHORIZATION_NTLM", proxyAuthorizationNTLM);
        // mark the request to be reissued with the NTLM credentials
        reply.setAttribute("MustReissueTheRequest", "true");
      }
    }
  }

  public void setHandler (Handler handler) 
  {
    this.handler = handler;
  }

}
