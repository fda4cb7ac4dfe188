package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.ExceptionWithDisplayStylesheet;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.freemarker.ErrorFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web Module abstract class
 */
public abstract class WebModule implements Cloneable
{
  /**
   * Read through isEnforceHTTPS.
   */
  protected boolean enforceHTTPS = false;

  /**
   * When true, addCustomHeadersToReply adds nothing for local replies, and constructHttpError adds
   * no custom headers.
   */
  protected boolean disableCustomHeadersLocal = false;

  /**
   * When true, addCustomHeadersToReply adds nothing for calls made with local set to false.
   */
  protected boolean disableCustomHeadersRelay = false;

  /**
   * The default root path
   */
  public static final String DEFAULT_ROOT_PATH = "/";

  /**
   * The default request path
   */
  public static final String DEFAULT_REQUEST_PATH = "/";

  /**
   * The default mime type
   */
  public static final String DEFAULT_MIME_TYPE = "text/html";

  public static final String DEFAULT_ERROR_STYLESHEET_NAME = "ProxyError.xsl";

  /**
   * Resolved under the context resources directory and also used as the Freemarker template name.
   */
  public static final String DEFAULT_FREEMARKER_ERROR_HTML_PATH = "/error/ProxyError.html";

  /**
   * Used with DEFAULT_HTTP_DATE_HEADER_LOCALE and DEFAULT_HTTP_DATE_HEADER_TIMEZONE for Date,
   * Last-Modified and If-Modified-Since.
   */
  public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

  public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;

  public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

  /**
   * The name of the reply attribute used by the WebContext to mark the Replies which should be sent
   */
  public static final String REPLY_SEND_ATTRIBUTE_NAME = "SendMe";

  /**
   * This web module unique identifier
   */
  protected String identifier = null;

  /**
   * Taken from the parent context's configuration; null without a parent context. setLocale and
   * setDefaultLocale ignore their arguments, and isDefaultLocale is always true.
   */
  public Locale getLocale()
  {
    if (parentWebContext != null)
    {
      return parentWebContext.getConfiguration().getLocale();
    }
    return null;
  }

  public void setLocale(Locale locale)
  {
  }

  public boolean isDefaultLocale()
  {
    return true;
  }

  public boolean isDisableCustomHeadersLocal()
  {
    return disableCustomHeadersLocal;
  }

  public void setDisableCustomHeadersLocal(boolean disabledCustomHeaders)
  {
    this.disableCustomHeadersLocal = disabledCustomHeaders;
  }

  public boolean isDisableCustomHeadersRelay()
  {
    return disableCustomHeadersRelay;
  }

  public void setDisableCustomHeadersRelay(boolean disableCustomHeadersRelay)
  {
    this.disableCustomHeadersRelay = disableCustomHeadersRelay;
  }

  public void setDefaultLocale(boolean defaultLocale)
  {
  }
  /**
   * This web module description
   */
  protected String description = null;

  /**
   * The request handler of the context in which this module resides
   */
  protected RequestHandler parentRequestHandler = null;

  /**
   * The web context in which this module resides
   */
  protected WebContext parentWebContext = null;

  /**
   * The root path
   */
  protected String rootPath = DEFAULT_ROOT_PATH;

  /**
   * Builds a 307 redirect to the same host and path over https. 307 rather than 302 makes the
   * client repeat the request with the same method and body. A missing Host header or an
   * unresolvable URL yields a 400 Freemarker error reply instead; that reply is null when the
   * error template is missing or fails.
   */
  protected Reply constructHttpsRedirectReply()
  {
    Reply reply = new Reply();
    reply.setStatusLine("HTTP/1.0 307 Temporary Redirect");
    String location = "https://";
    String host = handledRequest.getHeaderField("Host");
    if (host == null || host.length() <= 0)
    {
      String messageKey = "MISSING_HOST";
      String message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey);
      return constructHttpErrorReplyUsingFreemarker(400, message, messageKey);
    }
    host = MuseProxyServerUtils.adjustPort(host, "https");
    location += host;
    String url = handledRequest.getURL();
    if (url == null)
    {
      String messageKey = "INVALID_REQUEST_URI";
      String message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey);
      return constructHttpErrorReplyUsingFreemarker(400, message, messageKey);
    }

    try
    {
      location = new URL(new URL(location), url).toString(); //makes a full URL
    } catch (MalformedURLException e)
    {
      String messageKey = "INVALID_REQUEST_URI";
      String message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey);
      return constructHttpErrorReplyUsingFreemarker(400, message, messageKey);
    }

    reply.addHeaderField("Location", location);
    // HEAD replies carry headers only, so the HTML body is built just for other methods.
    if (!"HEAD".equals(handledRequest.getCommand()))
    {
      String htmlLocation = MuseProxyServerUtils.escapeHTML(location);
      String content = "<html><head><title>Temporary Redirect</title></head><body>\r\n" + "<h2>Object moved to <a href=\"" + htmlLocation + "\">here</a>.</h2>\r\n" + "</body></html>";
      reply.setContent(new ByteArrayInputStream(content.getBytes()));
    }
    // These three headers keep clients and caches from storing the redirect.
    reply.setHeaderField("Pragma", "no-cache");
    reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
    reply.setHeaderField("Expires", "0");
    return reply;
  }

  /**
   * The request that this module performs
   */
  protected Request handledRequest = null;

  /**
   * The relative path for the request of this module model.<BR>(Given a request URL, the path which it involves, the part after the rootPath specified in the configuration
   * file)
   */
  protected String requestRelativePath = DEFAULT_REQUEST_PATH;

  /**
   * The reply that will be sent to the client
   */
  protected Reply reply = null;

  /**
   * Map of the mime mappings
   */
  protected Map<String, WebContextMIMEMapping> mimeMappingsMap;

  protected WebModuleLoaderXml webModuleLoaderXml = new WebModuleLoaderXml(this);

  /**
   * Constructor
   *
   * @param parentContext the context in which this module resides
   */
  public WebModule(WebContext parentContext)
  {
    this.parentWebContext = parentContext;
  }

  /**
   * Handle this request
   *
   * @param request the request that involves this module
   */
  public void handleRequest(Request request) throws Exception
  {
    // set the request .
    this.handledRequest = request;

    // A RootPath request attribute overrides the configured root path. The field is not reset
    // afterwards, so the override stays for later requests on this instance.
    String ctxRoot = (String) request.getAttribute("RootPath");
    if (ctxRoot != null)
    {
      rootPath = ctxRoot;
    }

    //set the request handler
    this.parentRequestHandler = parentWebContext.getParentRequestHandler();

    // get the relative path
    this.requestRelativePath = getURLFileRelativeToWebModuleRootPath(handledRequest.getPath());

    //Assign the content mime type map
    this.mimeMappingsMap = parentWebContext.getMIMEMappingsMap();

    // process the request
    try
    {
      // process runs only when verifyMuseProxySerial returns true; otherwise it is skipped.
      if (verifyMuseProxySerial())
      {
        this.process();
      }
    } catch (Throwable t)
    {
      // Every failure from process reaches the caller as an ExceptionWithDisplayStylesheet. One
      // that already has that type is rethrown unchanged, keeping its own stylesheet; any other is
      // wrapped with this module's error stylesheet and default parameters.
      if (t instanceof ExceptionWithDisplayStylesheet)
      {
        throw (ExceptionWithDisplayStylesheet) t;
      } else
      {
        ExceptionWithDisplayStylesheet exceptionWithDisplayStylesheet = new ExceptionWithDisplayStylesheet(t, getErrorStylesheetLocation(), getErrorStylesheetDefaultParameters());
        throw exceptionWithDisplayStylesheet;
      }
    }

    //after being processed, if a reply is marked for sending follow the proper steps
    if (isReplyMarkedForSending(reply))
    {
      // Cookie handling and writing happen only for a reply marked through markReplyForSending; a
      // null or unmarked reply is left to the caller.
      ClientSession session = handledRequest.getSession();

      // The host handed to the cookie helpers comes from the NavigationManagerAddress attribute,
      // or else the session's MyHostAddress property. Any port is cut off, e.g. "host:8080"
      // becomes "host".
      String proxyFQDN = (String) handledRequest.getAttribute("NavigationManagerAddress");
      if (proxyFQDN == null && session != null)
      {
        proxyFQDN = (String) session.getProperty("", "MyHostAddress");
      }

      if (proxyFQDN != null && proxyFQDN.trim().length() > 0)
      {
        int colInd = proxyFQDN.indexOf(":");
        if (colInd != -1)
        {
          proxyFQDN = proxyFQDN.substring(0, colInd);
        }
      }

      // The three attributes are tested in this order and at most one cookie action runs: a
      // session cookie for a new persistent session, an expired cookie when the session is
      // removed, or the secondary cookie on a resend. A session that is not persistent gets no
      // session cookie.
      if (Boolean.parseBoolean((String) handledRequest.getAttribute("NewClientSessionCreated")))
      {
        if (session != null)
        {
          String clientSessionID = session.getSessionID();
          if (MuseProxy.getSessionManager().isSessionPersistent(clientSessionID))
          {
            //if session is persistent add Set-Cookie header
            CookieConfigProcessor.setSessionCookieHeader(handledRequest, reply, proxyFQDN, clientSessionID);
          }
        }
      }
      else if (Boolean.parseBoolean((String) handledRequest.getAttribute("RemoveClientSession")))
      {
        if (session != null)
        {
          String clientSessionID = session.getSessionID();
          CookieConfigProcessor.setExpiredSessionCookieHeader(handledRequest, reply, proxyFQDN, clientSessionID);
        }
      }
      else if (Boolean.parseBoolean((String) handledRequest.getAttribute("ResendHTTPCookie")))
      {
        if (session != null)
        {
          String clientSessionID = session.getSessionID();
          if (MuseProxy.getSessionManager().isSessionPersistent(clientSessionID))
          {
            //add secondary cookie if enabled
            CookieConfigProcessor.setSecondarySessionCookieIfEnabled(reply, proxyFQDN, session.getSessionID());
          }
        }
      }

      //get the ProxyID for the missing cookie case
      if (handledRequest.getAttribute("recursive") == null)
      { //don't do this for recursive reentrance
        // Skipped when the request carries the recursive attribute, so a reentrant call does not
        // write the reply. The cookies set above are still added to the reply.
        String museProxyID = null;
        if (handledRequest.getAttribute("MissingCookieID") != null)
        {
          if ((museProxyID = MuseProxy.getOptions().getString("ID")) != null && !museProxyID.isEmpty())
          {
            try
            {
              // UTF-8 is supported on every Java platform, so this catch is not expected to run.
              museProxyID = URLEncoder.encode(museProxyID, "UTF-8");
            }catch(UnsupportedEncodingException e) {}
            CookieConfigProcessor.setProxyIDCookieHeader(handledRequest, reply, proxyFQDN, museProxyID);
          }
        }
        String parentHandlerId = getParentHandlerId();

        Client client = getParentHandler().getClient();
        // Level 8 is tested as a bit of the logging level, so reply.toString() is built only when
        // that bit is set.
        if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8)
        {
          MuseProxy.log(8, this, "[connection.id=" + parentHandlerId + "] WROTE REPLY: " + reply.toString());
        }
        String contentLengthString = reply.getHeaderField("Content-Length");
        // Stays -1 when the header is missing or not an integer, and that value is passed to copy
        // as the length.
        int contentLength = -1;
        if (contentLengthString != null && contentLengthString.length() > 0)
        {
          try
          {
            contentLength = Integer.parseInt(contentLengthString);
          } catch (NumberFormatException e)
          {
            MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] The \"" + "Content-Length" + "\" reply header could not be computed correctly: " + MuseProxyServerUtils.getStackTrace(e));
          }
        }
        if (reply.getContent() != null)
        {
          // Tracks whether the original content stream still needs closing after the write; the
          // gzip branch closes it itself.
          boolean need2Close = true;
          // gzip it if possible ...
          if (MuseProxyServerUtils.isGzipable(handledRequest, reply))
          {
            // The whole body is compressed in memory first, because the new Content-Length must be
            // known before the headers are written.
            CustomByteArrayOutputStream under = new CustomByteArrayOutputStream(8192);
            GZIPOutputStream gzos = new GZIPOutputStream(under);
            getParentHandler().copy(reply.getContent(), gzos, contentLength, false);
            try
            {
              reply.getContent().close();
            } catch (Exception e)
            {
            }
            need2Close = false;

            gzos.flush();
            // finish writes the gzip trailer, so the size read next covers the complete compressed
            // stream.
            gzos.finish();
            contentLength = under.size();
            reply.setHeaderField("Content-Length", contentLength);
            reply.setHeaderField("Content-Encoding", "gzip");
            reply.setContent(new ByteArrayInputStream(under.getBuffer()));
          }
          // Headers are written first, then the body is copied to the client stream.
          client.write(reply);
          getParentHandler().copy(reply.getContent(), client.getOutputStream(), contentLength, true);
          if (need2Close)
          {
            try
            {
              reply.getContent().close();
            } catch (Exception e)
            {
            }
          }
        } else
        {
          // Without content, only the status line and headers are written.
          client.write(reply);
        }
      }
    }
  }

  /**
   * Applies MuseProxyServerUtils.decodePath when one is set. On any exception the path is kept as
   * it was and the failure is logged at level 2.
   */
  protected void decodeRelativePath()
  {
    if (MuseProxyServerUtils.decodePath != null)
    {
      try
      {
        requestRelativePath = MuseProxyServerUtils.decodePath.apply(requestRelativePath);
      } catch (Exception ex)
      {
        MuseProxy.log(2, this, "[connection.id=" + getParentHandlerId() + "] Decoding path " + requestRelativePath + " failed, leaving it as it is for backward compatibility. [" + ex.getMessage() + "]");
      }
    }
  }

  /**
   * Process the request and any associated data to that request
   */
  protected abstract void process() throws Exception;

  protected abstract boolean verifyMuseProxySerial() throws Exception;

  /**
   * Authenticate the received request, using an adequate authentication method.<BR>When this method is called the following conditions are verified:
   * <OL>
   * <LI>The request is associated with a <code>ClientSession</code></LI>
   * <LI>The authentication relations of this <code>WebModule</code> are all expired</LI>
   * </OL>
   */
  protected abstract WebContextAuthentication authenticateRequest();

  /**
   * Verify if the received request was previously authenticated (directly or by a web module authentication relation), otherwise authenticate it; an existing
   * authentication is extended if requested
   *
   * @param extendExistingAuthentication <CODE>false</CODE> must be provided in code paths which are not expected to be used often by the user in order to allow the existing
   *                                     authentication to expire by time
   */
  protected RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult verifyRequestAuthentication(boolean extendExistingAuthentication)
  {
    // Three sources are tried in order, each only if the previous one failed. First comes an
    // unexpired cached authentication for this module (CACHE), then one granted through a valid
    // relation with another module (RELATION), and last authenticateRequest (DIRECT).
    RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;

    String userIpAddress = "";
    if (handledRequest.getClient() != null
            && handledRequest.getClient().getSocket() != null
            && handledRequest.getClient().getInetAddress() != null)
    {

      userIpAddress = handledRequest.getClient().getInetAddress().getHostAddress();
    }
    String parentHandlerId = getParentHandlerId();
    MuseProxy.getStatistics().log(300, this, "311", parentHandlerId, userIpAddress);
    // The request starts unauthorized, so every path that does not reach SUCCESS leaves it
    // unauthorized.
    this.handledRequest.setAuthorized(false);

    //Set initial authentication validation type value (null)
    WebContextAuthentication.AuthenticationValidationType authenticationVerificationType = null;

    ClientSession requestClientSession = handledRequest.getSession();
    // Without a session no source is tried, and null is returned rather than FAILED; the final
    // statistics entry is not logged in that case.
    if (requestClientSession == null)
    {
      MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot handle request: The request is not associated with any Client Session.");
      return null;
    }
    WebContextAuthentication webContextAuthentication = null;
    //first verify if the Request is already associated with a web context authentication which didn't expire and is available in active sessions
    synchronized (requestClientSession.getWebContextsMetadata())
    {
      // Reads and additions on the session's web contexts metadata lock that metadata object.
      webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
    }
    if (webContextAuthentication != null)
    {
      MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Authorization still valid for \"" + getIdentifier() + "\" Web Module.");
      if (extendExistingAuthentication)
      {
        //Mark the recent application request
        requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
      }
      handledRequest.setAuthorized(true);
      result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;
      authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.CACHE;
    }
    if (!result.equals(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS))
    {
      //check if authentication of another Web Module is in relation with this Web Module
      WebModuleAuthenticationRelations webModuleAuthenticationRelations = parentWebContext.getConfiguration().getWebModuleAuthenticationRelations();
      WebModuleAuthenticationRelation validWebModuleAuthenticationRelation = requestClientSession.getWebContextsMetadata().getValidWebModuleAuthenticationRelation(this, webModuleAuthenticationRelations);
      if (validWebModuleAuthenticationRelation != null)
      {
        //create an association between this application module and the authentication of a related application module
        String webContextIdentifier = "";
        WebContext parentWebContext = getParentWebContext();
        if (parentWebContext != null)
        {
          webContextIdentifier = parentWebContext.getIdentifier();
        }
        // The new authentication is built from the relation and stored together with it, so it
        // stays tied to the modules that authenticated it.
        webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, validWebModuleAuthenticationRelation);
        synchronized (requestClientSession.getWebContextsMetadata())
        {
          requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication, validWebModuleAuthenticationRelation);
        }
        handledRequest.setAuthorized(true);
        result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;

        // The related module identifiers are joined with "; " only for logging, e.g. "a" and "b"
        // give "a; b". The count selects singular or plural wording.
        int relationWebModulesNumber = 0;

        StringBuilder relationWebModulesBuilder = new StringBuilder();
        Set<String> relationWebModulesSet = validWebModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
        boolean first = true;
        for (String relationWebModule : relationWebModulesSet)
        {
          if (!first)
          {
            relationWebModulesBuilder.append("; ");
          }
          else
          {
            first = false;
          }
          relationWebModulesNumber++;
          relationWebModulesBuilder.append(relationWebModule);
        }
        if (relationWebModulesNumber > 0)
        {
          if (relationWebModulesNumber == 1)
          {
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id="
                    + webContextIdentifier + "] Request containing the URL: \"" + handledRequest.getURL()
                    + "\" authenticated by relation with the following Web Module: \"" + relationWebModulesBuilder.toString() + "\".");
          }
          else
          {
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id="
                    + webContextIdentifier + "] Request containing the URL: \"" + handledRequest.getURL()
                    + "\" authenticated by relations with the following Web Modules: \"" + relationWebModulesBuilder.toString() + "\".");
          }
        }

        authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.RELATION;
      }
    }
    if (!result.equals(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS))
    {
      MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Entry which corresponds to the request containing the URL: \""
              + handledRequest.getURL() + "\" is not in cache or expired.");
      webContextAuthentication = authenticateRequest();
      if (webContextAuthentication != null)
      {
        //The authentication doesn't already exist in active sessions
        synchronized (requestClientSession.getWebContextsMetadata())
        {
          requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication);
        }
        handledRequest.setAuthorized(true);
        result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;
        authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.DIRECT;
      }
    }
    boolean successfullAuthentication = result != null && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals(result);
    String authenticationVerificationTypeString = "";
    if (authenticationVerificationType != null)
    {
      authenticationVerificationTypeString = authenticationVerificationType.getLabel();
    }

    MuseProxy.getStatistics().log(300, this, "391", parentHandlerId, "" + getIdentifier(), "" + successfullAuthentication, authenticationVerificationTypeString);
    // On the RELATION path webContextAuthentication was always assigned above, so reading its
    // relations is safe from null here.
    if (authenticationVerificationType != null && WebContextAuthentication.AuthenticationValidationType.RELATION.equals(authenticationVerificationType))
    {
      MuseProxy.getStatistics().log(300, this, "392", requestClientSession.getSessionID(), getIdentifier(), webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString());
    }
    return result;
  }

  /**
   * Removes this module's authentication from the session, with reason ON_DEMAND. Returns the
   * removed authentication, or null when there is no session, the user is not logged in, or the
   * removal found nothing.
   */
  protected WebContextAuthentication handleLogoutRequest()
  {
    String parentHandlerId = getParentHandlerId();
    ClientSession requestClientSession = handledRequest.getSession();
    if (requestClientSession == null)
    {
      MuseProxy.log(1, this, "[connection.id=" + parentHandlerId
              + "] Cannot logout request: The request is not associated with any Client Session.");
      return null;
    }
    WebContextAuthentication webContextAuthentication = null;
    //first verify if the Request is already associated with a web context authentication which already exists in active sessions
    synchronized (requestClientSession.getWebContextsMetadata())
    {
      webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
    }
    if (webContextAuthentication == null)
    {
      MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot logout request: User not logged in.");
      return null;
    }

    // The lookup and the removal lock separately, so the removal can still return null; the check
    // below only logs success for a non-null result.
    synchronized (requestClientSession.getWebContextsMetadata())
    {
      webContextAuthentication = requestClientSession.getWebContextsMetadata().removeWebContextAuthentication(this,
              WebContextAuthentication.AuthenticationRemovalReason.ON_DEMAND);
    }
    if (webContextAuthentication != null)
    {
      MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Successfully logged out.");
    }
    return webContextAuthentication;
  }

  /**
   * Return the file representing the resource requested in the the given request
   */
  public File getResourceFile(String urlFile)
  {
    // Null for a null or empty name, and for any file isValidResourceFile rejects.
    if (urlFile == null || urlFile.length() == 0)
    {
      return null;
    }
    File requestedFile = constructResourceFile(urlFile);
    if (isValidResourceFile(requestedFile))
    {
      return requestedFile;
    }
    return null;
  }

  /**
   * Return the file representing the resource requested in the given url
   */
  protected File constructResourceFile(String urlFile)
  {
    if (urlFile == null || urlFile.length() == 0)
    {
      return null;
    }
    // File(parent, child) resolves the name under the resources directory even when it starts with
    // "/", as "/error/ProxyError.html" does.
    File requestedFile = new File(parentWebContext.getResourcesDirectory(), urlFile);
    return requestedFile;
  }

  /**
   * Return if the file is a valid resource file in the contextResourcesDirectory and not directory
   */
  protected boolean isValidResourceFile(File resourceFile)
  {
    // Accepts only an existing regular file whose canonical path starts with the canonical
    // resources directory path. Canonical form resolves ".." segments, so a name such as
    // "/../conf/x" that ends up outside is refused. The resources directory itself is refused,
    // with or without a trailing separator. Any IOException while resolving paths also refuses.
    try
    {
      String absRes1 = parentWebContext.getResourcesDirectory().getAbsolutePath();
      String absRes2 = resourceFile.getAbsolutePath();
      if ((absRes1.equals(absRes2) || (absRes1 + File.separatorChar).equals(absRes2)) && resourceFile.isDirectory())
      {
        return false;
      }
      String resourcesDirectory = parentWebContext.getResourcesDirectoryCanonicalPath();
      String requestedFileCanonical = resourceFile.getCanonicalPath();
      if (!requestedFileCanonical.startsWith(resourcesDirectory.endsWith(File.separator) ? resourcesDirectory : resourcesDirectory + File.separator))
      {
        return false;
      }
    } catch (IOException e)
    {
      return false;
    }
    if (resourceFile.exists() && !resourceFile.isDirectory())
    {
      return true;
    }

    return false;
  }

  /**
   * Constructs the reply corresponding to the requested resource file, implementing the behaviour of the HTTP 1.0 specification with
   * regard to the HTTP header <code>If-Modified-Since</code>.<BR>
   * If the timestamp of the resource file is not newer than the date provided in the <code>If-Modified-Since</code> header,
   * a HTTP <code>304 (Not Modified)</code> response is constructed.
   */
  protected Reply constructResourceReply(File resourceFile)
  {
    // A null file is logged and answered with the 404 error page built from the XSL stylesheet.
    String parentHandlerId = getParentHandlerId();
    if (resourceFile == null)
    {
      MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot validate resource file \""
              + handledRequest.getURL() + "\".");
      return constructNotFoundErrorReply(handledRequest.getURL());
    }

    Reply reply = new Reply(null);
    boolean isStatusLineSet = false;

    //the ETag header is ignored.
    boolean isHttpNotModifiedResponse = false;
    Date ifModifiedSinceDate = getIfModifiedSinceRequestHeaderValueAsDate(handledRequest);
    if (ifModifiedSinceDate != null)
    {
      long resourceFileLastModifiedTimeStamp = resourceFile.lastModified();
      long ifModifiedSinceDateTimeStamp = ifModifiedSinceDate.getTime();

      // Both times are compared to whole seconds, since HTTP dates carry no milliseconds. A file
      // modified at 12:00:00.700 therefore counts as equal to a header time of 12:00:00, and a 304
      // is built.
      MuseProxyDateUtils.DateComparisonResult dateComparisonResult = MuseProxyDateUtils.compareDatesAsTimestampsWithoutMilliseconds(
              resourceFileLastModifiedTimeStamp, ifModifiedSinceDateTimeStamp);
      if (dateComparisonResult.equals(MuseProxyDateUtils.DateComparisonResult.SECOND_IS_GREATER)
              || dateComparisonResult.equals(MuseProxyDateUtils.DateComparisonResult.ARE_EQUAL))
      {
        //If the timestamp of the resource file is not newer than
        //the date provided in the If-Modified-Since header, a HTTP 304 (Not Modified) is constructed
        String rangeHeader = handledRequest.getHeaderField("Range");
        if (rangeHeader == null || rangeHeader.length() > 0)
        {
          reply.setStatusLine("HTTP/1.0 304 Not Modified");
          isStatusLineSet = true;
          isHttpNotModifiedResponse = true;
        }
      }
    } //else the result is that this method constructs an OK response, containing all the information required

    //the default code for OK response is used
    if (!isStatusLineSet)
    {
      reply.setStatusLine("HTTP/1.0 200 Ok");
      isStatusLineSet = true;
    }
    //set the general headers, if not already set
    addDefaultHeadersToReply(reply);

    //set the Last-Modified header from the last modification date of the file
    reply.setHeaderField("Last-Modified", MuseProxyDateUtils.getDateString(
            Long.valueOf(resourceFile.lastModified()),
            DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));

    //set the correct HTTP Content-Type header
    //NOTE: If the resource path does not have a '.' extension, the MIME type mapped to "bin" is used
    String resourcePath = resourceFile.getAbsolutePath();
    // The extension is the text after the last '.' of the absolute path, e.g. "/res/app.min.js"
    // gives "js".
    int extensionStart = resourcePath.lastIndexOf(".");
    if (extensionStart == -1)
    {
      reply.setHeaderField("Content-Type", getMIMETypeForExtension("bin"));
    } else
    {
      String extension = resourcePath.substring(extensionStart + ".".length());
      reply.setHeaderField("Content-Type", getMIMETypeForExtension(extension));
    }

    if (isHttpNotModifiedResponse)
    {
      // A 304 carries an empty body with Content-Length 0.
      byte[] contentBytes = new byte[0];
      reply.setHeaderField("Content-Length", "" + contentBytes.length);
      reply.setContent(new ByteArrayInputStream(contentBytes));
      return reply;
    } else
    {
      // Content-Length is the file size read before the stream is opened.
      reply.setHeaderField("Content-Length", "" + resourceFile.length());
      InputStream content = null;
      try
      {
        // The open stream becomes the reply content; the writer of the reply must close it, as
        // handleRequest does.
        content = new FileInputStream(resourceFile);
      } catch (FileNotFoundException e)
      {
        //This means the file does not exist or is directory
        MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot find resource file \"" + resourceFile.getAbsolutePath() + "\".");
        return constructNotFoundErrorReply(handledRequest.getURL());
      } catch (Exception e)
      {
        MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot validate resource file \""
                + handledRequest.getURL() + "\".");
        return constructNotFoundErrorReply(handledRequest.getURL());
      }
      reply.setContent(content);
      return reply;
    }
  }

  /**
   * Same steps as constructResourceReply, except that not-found cases use the Freemarker error
   * page. That reply is null when the template is missing or fails.
   */
  public Reply constructTransparentReplyWFMError(File resourceFile)
  {
    String parentHandlerId = getParentHandlerId();
    if (resourceFile == null)
    {
      MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot validate resource file \"" + handledRequest.getURL() + "\".");
      return constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
    }

    Reply reply = new Reply(null);
    boolean isStatusLineSet = false;

    //the ETag header is ignored.
    boolean isHttpNotModifiedResponse = false;
    Date ifModifiedSinceDate = getIfModifiedSinceRequestHeaderValueAsDate(handledRequest);
    if (ifModifiedSinceDate != null)
    {
      long resourceFileLastModifiedTimeStamp = resourceFile.lastModified();
      long ifModifiedSinceDateTimeStamp = ifModifiedSinceDate.getTime();

      MuseProxyDateUtils.DateComparisonResult dateComparisonResult = MuseProxyDateUtils.compareDatesAsTimestampsWithoutMilliseconds(
              resourceFileLastModifiedTimeStamp, ifModifiedSinceDateTimeStamp);
      if (dateComparisonResult.equals(MuseProxyDateUtils.DateComparisonResult.SECOND_IS_GREATER)
              || dateComparisonResult.equals(MuseProxyDateUtils.DateComparisonResult.ARE_EQUAL))
      {
        //If the timestamp of the resource file is not newer than
        //the date provided in the If-Modified-Since header, a HTTP 304 (Not Modified) is constructed
        String rangeHeader = handledRequest.getHeaderField("Range");
        if (rangeHeader == null || rangeHeader.length() > 0)
        {
          reply.setStatusLine("HTTP/1.0 304 Not Modified");
          isStatusLineSet = true;
          isHttpNotModifiedResponse = true;
        }
      }
    } //else the result is that this method constructs an OK response, containing all the information required

    //the default code for OK response is used
    if (!isStatusLineSet)
    {
      reply.setStatusLine("HTTP/1.0 200 Ok");
      isStatusLineSet = true;
    }
    //set the general headers, if not already set
    addDefaultHeadersToReply(reply);

    //set the Last-Modified header from the last modification date of the file
    reply.setHeaderField("Last-Modified", MuseProxyDateUtils.getDateString(
            Long.valueOf(resourceFile.lastModified()),
            DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));

    //set the correct HTTP Content-Type header
    //NOTE: If the resource path does not have a '.' extension, the MIME type mapped to "bin" is used
    String resourcePath = resourceFile.getAbsolutePath();
    int extensionStart = resourcePath.lastIndexOf(".");
    if (extensionStart == -1)
    {
      reply.setHeaderField("Content-Type", getMIMETypeForExtension("bin"));
    } else
    {
      String extension = resourcePath.substring(extensionStart + ".".length());
      reply.setHeaderField("Content-Type", getMIMETypeForExtension(extension));
    }

    if (isHttpNotModifiedResponse)
    {
      byte[] contentBytes = new byte[0];
      reply.setHeaderField("Content-Length", "" + contentBytes.length);
      reply.setContent(new ByteArrayInputStream(contentBytes));
      return reply;
    } else
    {
      reply.setHeaderField("Content-Length", "" + resourceFile.length());
      InputStream content = null;
      try
      {
        content = new FileInputStream(resourceFile);
      } catch (FileNotFoundException e)
      {
        //This means the file does not exist or is directory
        MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot find resource file \"" + resourceFile.getAbsolutePath() + "\".");
        return constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
      } catch (Exception e)
      {
        MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Cannot validate resource file \""
                + handledRequest.getURL() + "\".");
        return constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
      }
      reply.setContent(content);
      return reply;
    }
  }

  /**
   * Transforms the serialized document with a stylesheet from the context's stylesheets directory.
   * Throws StylesheetProcessingException for a null name, a missing file or a directory, or a null
   * transform result.
   */
  protected String applyStylesheet(Document document, String stylesheetName, Hashtable constants) throws StylesheetProcessingException
  {
    if (stylesheetName == null)
    {
      throw new StylesheetProcessingException("Stylesheet \"" + stylesheetName + "\" cannot be processed.");
    }
    StringBuilder result = new StringBuilder();
    String documentAsString = ProxyUtil.writeXMLDocument(document);
    File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), stylesheetName);
    if (stylesheetFile != null && stylesheetFile.exists() && !stylesheetFile.isDirectory())
    {
      String currentResult = ProxyUtil.applyXSLtoString(documentAsString, stylesheetFile.getAbsolutePath(), constants);
      if (currentResult == null)
      {
        throw new StylesheetProcessingException("Stylesheet \"" + stylesheetName + "\" cannot be processed: Error applying stylesheet.");
      }
      //"remove" the XML header if it exists in the result
      if (MuseProxyServerUtils.startsWith(currentResult, "<?xml", 0, true))
      {
        int index = currentResult.indexOf("?>");
        if (index != -1)
        {
          index += "?>".length();
          currentResult = currentResult.substring(index);
        }
      }
      result.append(currentResult);
    } else
    {
      throw new StylesheetProcessingException("Stylesheet \"" + stylesheetName + "\" is not valid.");
    }
    return result.toString();
  }

  /**
   * Return the URL file relative to the path
   */
  protected String getURLFileRelativeToWebModuleRootPath(String urlFile)
  {
    // Null or empty paths come back unchanged. Any other result always starts with "/".
    if (urlFile == null || urlFile.length() == 0)
    {
      return urlFile;
    }
    String resultURL = urlFile;
    resultURL = MuseProxyServerUtils.getURLFileRelativeToURLPath(urlFile, rootPath);

    //resultURL starts with '/
    if (!resultURL.startsWith("/"))
    {
      resultURL = "/" + resultURL;
    }
    return resultURL;
  }

  /**
   * Construct a reply for redirect the request to a specific location provided as request attribute
   */
  public Reply constructRedirectReply(Request request)
  {
    // redirect now !
    Reply reply = new Reply();
    // The Location comes from the request's Location attribute. It is HTML-escaped for the link in
    // the body, but sent as given in the header.
    reply.setStatusLine("HTTP/1.0 302 Object moved");
    String location = (String) request.getAttribute("Location");
    reply.addHeaderField("Location", location);
    String htmlLocation = location == null ? null : MuseProxyServerUtils.escapeHTML(location);
    String content = "<html><head><title>Object moved</title></head><body>\r\n" + "<h2>Object moved to <a href=\"" + htmlLocation + "\">here</a>.</h2>\r\n" + "</body></html>";
    reply.setContent(new ByteArrayInputStream(content.getBytes()));
    reply.setHeaderField("Pragma", "no-cache");
    reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
    reply.setHeaderField("Expires", "0");
    return reply;
  }

  public Reply constructPostRedirectReply(Request request)
  {
    // redirect now !
    Reply reply = new Reply();
    // 307 makes the client resend the POST with its body to the new location, which a 302 does not
    // require.
    reply.setStatusLine("HTTP/1.1 307 Object moved");
    String location = (String) request.getAttribute("Location");
    reply.addHeaderField("Location", location);
    String htmlLocation = location == null ? null : MuseProxyServerUtils.escapeHTML(location);
    String content = "<html><head><title>Object moved</title></head><body>\r\n" + "<h2>Object moved to <a href=\"" + htmlLocation + "\">here</a>.</h2>\r\n" + "</body></html>";
    reply.setContent(new ByteArrayInputStream(content.getBytes()));
    reply.setHeaderField("Pragma", "no-cache");
    reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
    reply.setHeaderField("Expires", "0");
    return reply;
  }

  protected Reply constructNotFoundErrorReply(String resourceNotFound)
  {
    return constructNotFoundErrorReply(resourceNotFound, getErrorStylesheetDefaultParameters());
  }

  protected Reply constructNotFoundErrorReply(String resourceNotFound, Map<String, String> customParameters)
  {
    // The resource name is HTML-escaped before going into the message. The Freemarker variants
    // pass it raw, because constructHttpErrorReplyUsingFreemarker escapes the whole message.
    resourceNotFound = MuseProxyServerUtils.escapeHTML(resourceNotFound);
    String messageKey = "RESOURCE_NOT_FOUND";
    String message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey, (Object) resourceNotFound);
    return constructErrorReply(404, message, messageKey, customParameters);
  }

  protected Reply constructNotFoundErrorReplyUsingFreemarker(String resourceNotFound)
  {
    String messageKey = "RESOURCE_NOT_FOUND";
    String message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey, (Object) resourceNotFound);
    return constructHttpErrorReplyUsingFreemarker(404, message, messageKey);
  }

  protected Reply constructNotFoundErrorReplyUsingFreemarker(String errorMessage, String errorMessageKey)
  {
    return constructHttpErrorReplyUsingFreemarker(404, errorMessage, errorMessageKey);
  }

  public Reply constructErrorReply(int errorCode, String message, String messageKey)
  {
    return constructErrorReply(errorCode, message, messageKey, getErrorStylesheetDefaultParameters());
  }

  public Reply constructErrorReply(int errorCode, String message, String messageKey, Map<String, String> customParameters)
  {
    HttpError error = constructHttpError(errorCode, message, messageKey, customParameters);
    return error.getReplyWithContent();
  }

  protected HttpError constructHttpError(int errorCode, String message, String messageKey)
  {
    return constructHttpError(errorCode, message, messageKey, null);
  }

  /**
   * A null message falls back to the localized WEB_MODULE_DEFAULT_ERROR_MESSAGE with the product
   * name, then to a fixed English text. ERROR_STYLESHEET_LOCATION and ERROR_REDIRECT_URL are
   * removed from the caller's map, which is changed in place. Non-empty values override the
   * stylesheet or set the redirect URL, and the remaining entries become custom parameters.
   */
  protected HttpError constructHttpError(int errorCode, String message, String messageKey, Map<String, String> customParameters)
  {
    if (message == null)
    {
      messageKey = "WEB_MODULE_DEFAULT_ERROR_MESSAGE";

      message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey, (Object) Constants.getProperty("PRODUCT_NAME"));

      if (message == null)
      {
        message = Constants.getProperty("PRODUCT_NAME") + " has encountered an error which prevented it from fulfilling the request.";
      }
    }
    String stylesheetLocation = getErrorStylesheetLocation();
    String errorRedirectURL = null;
    if (customParameters != null)
    {
      if (customParameters.get("ERROR_STYLESHEET_LOCATION") != null && customParameters.get("ERROR_STYLESHEET_LOCATION").length() > 0)
      {
        stylesheetLocation = customParameters.get("ERROR_STYLESHEET_LOCATION");
      }
      customParameters.remove("ERROR_STYLESHEET_LOCATION");
      if (customParameters.get("ERROR_REDIRECT_URL") != null && customParameters.get("ERROR_REDIRECT_URL").length() > 0)
      {
        errorRedirectURL = customParameters.get("ERROR_REDIRECT_URL");
      }
      customParameters.remove("ERROR_REDIRECT_URL");
    }

    HttpError newHttpError = new HttpError(getParentHandler().getId(), errorCode, message, messageKey, stylesheetLocation);
    if (customParameters != null)
    {
      for (String parameterName : customParameters.keySet())
      {
        newHttpError.addCustomParameter(parameterName, customParameters.get(parameterName));
      }
    }

    if (errorRedirectURL != null)
    {
      newHttpError.setErrorRedirectURL(errorRedirectURL);
    }

    //add custom headers from WebContext Configuration
    if (!isDisableCustomHeadersLocal())
    {
      // Global headers are added before the context's own headers, and only when the configuration
      // inherits them. No custom headers are added when local custom headers are disabled.
      if (parentWebContext.getConfiguration().isInheritGlobalHttpHeaders())
      {
        addHeaders((Pair<String, String> pair) -> newHttpError.addCustomHTTPHeader(pair.key, pair.value), parentWebContext.getConfiguration().getGlobalCustomHttpHeaders());
      }
      addHeaders((Pair<String, String> pair) -> newHttpError.addCustomHTTPHeader(pair.key, pair.value), parentWebContext.getConfiguration().getCustomHttpHeaders());
    }
    // Called last, after all parameters and headers are set on the error.
    newHttpError.initHttpErrorReply();
    return newHttpError;
  }

  protected void setupRequest4Error(FreemarkerRequest fmRequest)
  {
  }

  /**
   * Renders error/ProxyError.html from the context resources with the context's Freemarker
   * configuration. It returns null rather than a reply when the file is missing or rendering
   * throws, so callers must handle null.
   */
  protected Reply constructHttpErrorReplyUsingFreemarker(int errorCode, String message, String messageKey)
  {

    File resourceFile = constructResourceFile(DEFAULT_FREEMARKER_ERROR_HTML_PATH);
    if (resourceFile == null || !resourceFile.exists() || resourceFile.isDirectory())
    {
      MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId()
              + "][webContext.id=" + parentWebContext.getIdentifier()
              + "] Proxy Error Freemarker Template file not found: [" + DEFAULT_FREEMARKER_ERROR_HTML_PATH + "]");
      return null;
    } else
    {
      Reply reply = new Reply();
      try
      {
        Map<String, Object> parameters = new HashMap<String, Object>();

        // error response
        ErrorFreemarkerResponse response = new ErrorFreemarkerResponse();

        if (message == null)
        {
          messageKey = "WEB_MODULE_DEFAULT_ERROR_MESSAGE";

          message = ResourceBundleUtil.getLocalizedMessage(getLocale(), messageKey, (Object) Constants.getProperty("PRODUCT_NAME"));

          if (message == null)
          {
            message = Constants.getProperty("PRODUCT_NAME") + " has encountered an error which prevented it from fulfilling the request.";
          }
        }

        // Message and key are HTML-escaped here, so callers pass them unescaped.
        response.setErrorMessage(MuseProxyServerUtils.escapeHTML(message));
        response.setErrorMessageKey(MuseProxyServerUtils.escapeHTML(messageKey));
        response.setErrorStatusCode(errorCode);
        String error = HttpError.constructError(errorCode);
        response.setErrorStatusDescription(error);
        parameters.put("response", response);

        // request
        FreemarkerRequest request = new FreemarkerRequest();
        parameters.put("request", request);

        request.setPath(handledRequest.getPath());
        //setup some details about the request
        setupRequest4Error(request);

        request.setHttpHeaders(handledRequest.getHeadersHash());

        String requestRootPath = getRootPath();
        // The template gets the root path without its trailing slash, e.g. "/app/" becomes "/app".
        if (requestRootPath != null && requestRootPath.endsWith(DEFAULT_REQUEST_PATH))
        { //Remove the extra / (slash) at the end of the root path
          requestRootPath = requestRootPath.substring(0, requestRootPath.length() - DEFAULT_REQUEST_PATH.length());
        }
        request.setRootPath(requestRootPath);

        // session
        FreemarkerSession session = new FreemarkerSession();
        parameters.put("session", session);
        session.setWebContextName(getParentWebContext().getName());
        session.setWebContextDescription(getParentWebContext().getDescription());
        session.setWebContextIndentier(getParentWebContext().getIdentifier());

        //--parameters done--
        String encoding = "UTF-8";
        StringWriter out = new StringWriter();
        Configuration fmConfig = getParentWebContext().getFMConfiguration();
        Template template = fmConfig.getTemplate(DEFAULT_FREEMARKER_ERROR_HTML_PATH);
        template.process(parameters, out);
        out.flush();
        // The output is encoded as UTF-8 to match the Content-Type charset. Content-Length counts
        // these bytes, not characters.
        byte[] pageContent = out.toString().getBytes(encoding);

        reply.setStatusLine("HTTP/1.0 " + errorCode + " " + error);
        reply.setHeaderField("Content-Type", "text/html; charset=" + encoding);
        reply.setHeaderField("Connection", "close");

        // A Server header is sent only when SERVER_TOKENS_ENABLED is true and SERVER_TOKENS is
        // set.
        Boolean ste = (Boolean) MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
        String st = MuseProxy.getOptions().getString("SERVER_TOKENS");
        if (ste != null && ste && st != null)
        {
          reply.setHeaderField("Server", st);
        }

        reply.setHeaderField("Pragma", "no-cache");
        reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
        reply.setHeaderField("Expires", "0");
        reply.setHeaderField("Content-Length", pageContent.length);
        addCustomHeadersToReply(reply, true);
        reply.setContent(new ByteArrayInputStream(pageContent));
      } catch (Exception e)
      {
        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "]"
                + "[webContext.id=" + parentWebContext.getIdentifier() + "]"
                + " Proxy Error Freemarker Template error: [" + e.getMessage() + "]");
        return null;
      }
      return reply;
    }

  }

  /**
   * Returns the file system location of the error stylesheet which should be used when constructing an error response from this module, which can be used by the current
   * module, or a module higher in the
   * module hierarchy
   */
  public String getErrorStylesheetLocation()
  {
    // Absolute path of ProxyError.xsl in the stylesheets directory, or "" when that file does not
    // exist.
    return getStylesheetLocation(DEFAULT_ERROR_STYLESHEET_NAME);
  }

  public String getStylesheetLocation(String stylesheetName)
  {
    File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), stylesheetName);
    if (stylesheetFile != null && stylesheetFile.exists() && !stylesheetFile.isDirectory())
    {
      return stylesheetFile.getAbsolutePath();
    }
    // An empty string, not null, signals a missing or directory stylesheet.
    return "";
  }

  /**
   * Returns <CODE>null</CODE> or a <CODE>Map</CODE> with the error stylesheet parameters (name-value pairs) which should be used in this module, which can be provided by the
   * current module, or a
   * module higher in the hierarchy
   */
  public Map<String, String> getErrorStylesheetDefaultParameters()
  {
    // The base returns null, meaning no default parameters.
    return null;
  }

  /**
   * Adds general headers to the provided reply: the Date header and the Server header<BR> This addition is done if they are not already set in the reply
   *
   * @param reply to which to add the headers to
   */
  public void addDefaultHeadersToReply(Reply reply)
  {
    // Server and Date are filled only when missing or empty. Date uses the HTTP format in GMT with
    // the US locale, so day and month names are English. Custom headers follow, subject to the
    // local switch.
    if (reply == null)
    {
      return;
    }
    //Server header: set in reply, if not already set.
    String replyServerHeader = reply.getHeaderField("Server");
    if (replyServerHeader == null || replyServerHeader.length() == 0)
    {
      Boolean ste = (Boolean) MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
      String st = MuseProxy.getOptions().getString("SERVER_TOKENS");
      if (ste != null && ste && st != null)
      {
        reply.setHeaderField("Server", st);
      }
    }

    //Date header: set in reply, if not already set.
    String replyDateHeader = reply.getHeaderField("Date");
    if (replyDateHeader == null || replyDateHeader.length() == 0)
    {
      reply.setHeaderField("Date", MuseProxyDateUtils.getDateString(
              Long.valueOf(System.currentTimeMillis()),
              DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE));
    }

    //Add custom headers as well
    this.addCustomHeadersToReply(reply, true);
  }

  public void addCustomHeadersToReply(Reply reply)
  {
    addCustomHeadersToReply(reply, true);
  }

  /**
   * local true is governed by disableCustomHeadersLocal, false by disableCustomHeadersRelay.
   * Global headers, when inherited, are set before the context's own, so for the same name the
   * context value is set last.
   */
  public void addCustomHeadersToReply(Reply reply, boolean local)
  {
    if (local)
    {
      if (isDisableCustomHeadersLocal())
        return;
    } else
    {
      if (isDisableCustomHeadersRelay())
        return;
    }

    if (reply == null)
    {
      return;
    }

    //add custom headers from WebContext Configuration
    if (parentWebContext.getConfiguration().isInheritGlobalHttpHeaders())
    {
      addHeaders((Pair<String, String> pair) -> reply.setHeaderField(pair.key, pair.value), parentWebContext.getConfiguration().getGlobalCustomHttpHeaders());
    }
    addHeaders((Pair<String, String> pair) -> reply.setHeaderField(pair.key, pair.value), parentWebContext.getConfiguration().getCustomHttpHeaders());
  }

  /**
   * Does nothing for a null consumer or an empty or null list. Entries with a null or blank key or
   * a null value are skipped; an empty value is passed on.
   */
  public static void addHeaders(Consumer<Pair<String, String>> cons, List<Pair<String, String>> cHH)
  {
    if (cons != null && cHH != null && cHH.size() > 0)
    {
      for (Pair<String, String> pair : cHH)
      {
        if (pair.key != null && pair.key.trim().length() > 0 && pair.value != null)
        {
          cons.accept(pair);
        }
      }
    }
  }

  /**
   * Returns the mime type for resources with the given extension
   */
  public String getMIMETypeForExtension(String extension)
  {
    // Falls back to text/html for an empty extension, a missing map or an unmapped extension.
    if (extension == null || extension.length() == 0)
    {
      return DEFAULT_MIME_TYPE;
    }
    String mimeType = null;
    if (this.mimeMappingsMap != null)
    {
      WebContextMIMEMapping mimeMapping = this.mimeMappingsMap.get(extension);
      if (mimeMapping != null)
      {
        mimeType = mimeMapping.getType();
      }
    }
    if (mimeType == null)
    {
      mimeType = DEFAULT_MIME_TYPE;
    }
    return mimeType;
  }

  /**
   * Get this web module unique identifier
   */
  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * Set this web module unique identifier
   */
  public void setIdentifier(String identifier)
  {
    this.identifier = identifier;
  }

  /**
   * Get this web module description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Set this web module description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Set the root path
   */
  public void setRootPath(String rootPath)
  {
    this.rootPath = rootPath;
  }

  /**
   * Set the parent context
   */
  public void setParentContext(WebContext parentWebContext)
  {
    this.parentWebContext = parentWebContext;
  }

  /**
   * Mark the reply provided as parameter as a response that must be send by the WebContext. Used in conjunction with the
   * {@link #isReplyMarkedForSending(com.soldetix.muse.proxy.core.Reply)} method.
   */
  protected void markReplyForSending(Reply reply)
  {
    // Stored as the string "true", which isReplyMarkedForSending parses back.
    reply.setAttribute(REPLY_SEND_ATTRIBUTE_NAME, "true");
  }

  /**
   * Checks whether the reply was marked by {@link #markReplyForSending(com.soldetix.muse.proxy.core.Reply)}.
   */
  protected boolean isReplyMarkedForSending(Reply reply)
  {
    if (reply == null)
    {
      return false;
    }
    String replySendAttribute = (String) reply.getAttribute(REPLY_SEND_ATTRIBUTE_NAME);
    if (replySendAttribute == null)
    {
      //no such attribute, return false
      return false;
    }
    // Any value other than a case-insensitive "true" counts as not marked.
    return Boolean.parseBoolean(replySendAttribute);
  }

  //--standard utility methods--

  /**
   * Return this web module root handler
   */
  protected Handler getParentHandler()
  {
    // Reached through the parent context's request handler, so the parent context must be set.
    return parentWebContext.getParentRequestHandler().getParentHandler();
  }
  //--the clone methods--

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone is shallow: the copy shares all field references with the original.
    WebModule clone = (WebModule) super.clone();
    clone.setParentContext(parentWebContext);
    return clone;
  }

  //--operations--

  /**
   * Returns the WebModuleLoaderXml for persisting the  WebModule object
   */
  public WebModuleLoaderXml getWebModuleLoaderXml()
  {
    return webModuleLoaderXml;
  }

  public void setWebModuleLoaderXml(WebModuleLoaderXml webModuleLoaderXml)
  {
    this.webModuleLoaderXml = webModuleLoaderXml;
  }

  public WebContext getParentWebContext()
  {
    return parentWebContext;
  }

  public String getParentHandlerId()
  {
    // parentRequestHandler is assigned in handleRequest, so this needs a request to have been
    // handled. Returns "" when there is no parent handler.
    if (parentRequestHandler.getParentHandler() == null)
    {
      return "";
    }
    return parentRequestHandler.getParentHandler().getId();
  }
  
  //--JMX--
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
  }

  public void unregisterMBean(MBeanServer mbeanServer) throws Exception
  {
  }

  //per subclass update of the XML document and its 'parameters' element:

  /**
   * Updates the document and the <code>parameters</code> element (obtained through an XPath expression), before its content is saved to permanent storage.<BR>The base implementation
   * is empty<BR>Such a base implementation is needed since the {@link #saveToDisk()} method is implemented in this class, to avoid repetition along the various subclasses
   *
   * @param configurationDocument
   * @param parametersElement obtained from the <code>configurationDocument</code> using an XPath expression
   */
  protected void updateDocumentForSaveToDiskAction(Document configurationDocument, Element parametersElement)
  {
  }
  /**
   * Saves the configurations of this WebModule instance through the parent WebContext.<BR>The method works as follows:
   * <OL>
   *   <LI>The XML document corresponding to the parent WebContext is obtained</LI>
   *   <LI>The <code>parameters</code> XML element of the WebModule, which is stored in the <code>WEB_MODULES</code> elements list in the XML document is obtained, using an XPath expression which takes into account the <code>IDENTIFIER</code> XML element</LI>
   *   <LI>The <code>parameters</code> element and the XML document are passed to the <code>updateDocumentForSaveToDiskAction</code> method, which subclasses can override to perform the actual update, using the current parameter values of the WebModule object</LI>
   *   <LI>The saving operation is performed on the <code>WebContext</code> object</LI>
   * </OL>
   */
  public void saveToDisk()
  {
    // The PARAMETERS element is found by matching IDENTIFIER against this module's identifier.
    // Subclasses write into it through updateDocumentForSaveToDiskAction before the context saves
    // the document.
    Document webContextConfigurationDocument = parentWebContext.createWebContextConfigurationDocument();
    Element parametersElement = (Element) ICEXmlUtil.getNodeByXPath(webContextConfigurationDocument.getDocumentElement(), "./WEB_MODULES/WEB_MODULE[IDENTIFIER='" + this.getIdentifier() + "']/PARAMETERS");
    updateDocumentForSaveToDiskAction(webContextConfigurationDocument, parametersElement);
    parentWebContext.saveUpdatedDocumentToDisk(webContextConfigurationDocument);
  }

  public String getRootPath()
  {
    return rootPath;
  }

  //--utility methods--

  /**
   * Reads the <code>If-Modified-Since</code> header from the provided request and parses its value. If the header is not present, <code>null</code> is returned.<BR> The format of the
   * date must comply
   * with the "<b>EEE, dd MMM yyyy HH:mm:ss z</b>" format (see {@link #DEFAULT_HTTP_DATE_HEADER_FORMAT}).
   *
   * @param request containing the HTTP header
   * @return the value of the header as a {@link Date} object or <code>null</code> if the header is missing or cannot be parsed
   */
  protected Date getIfModifiedSinceRequestHeaderValueAsDate(Request request)
  {
    String ifModifiedSinceHeaderValue = request.getHeaderField("If-Modified-Since");
    if (ifModifiedSinceHeaderValue == null || ifModifiedSinceHeaderValue.length() == 0)
    {
      return null;
    }
    //The header exists, try parsing the date using the format: "EEE, dd MMM yyyy HH:mm:ss z"
    Date ifModifiedSinceDate = MuseProxyDateUtils.getDateFromString(ifModifiedSinceHeaderValue,
            DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE);
    // An unparseable header is logged at level 2 and treated like a missing one, so the full
    // resource is sent.
    if (ifModifiedSinceDate == null)
    { //the date header could not be parsed
      MuseProxy.log(2, this, "[connection.id=" + getParentHandlerId() +
              "] Request contains header: \"" + "If-Modified-Since" + ": " + ifModifiedSinceHeaderValue + "\" but its value cannot be parsed to a valid date by the \"" +
              DEFAULT_HTTP_DATE_HEADER_FORMAT + "\" format.");
      return null;
    }
    return ifModifiedSinceDate;
  }

  public void validateClientSession() throws MuseProxySerialLimitReachedException
  {
    // Only a session created for this request is made persistent.
    if (!Boolean.parseBoolean((String) handledRequest.getAttribute("NewClientSessionCreated")))
    {
      return;
    }

    ClientSession clientSession = handledRequest.getSession(false);
    if (clientSession != null)
    {
      MuseProxy.getSessionManager().makeSessionPersistent(clientSession.getSessionID(), handledRequest);
    }

  }

  /**
   * Get error message from throwable. It corrects the error message by adding a dot at the end if it ends with a letter or digit
   */
  protected String getCorrectedErrorMessage(Throwable throwable)
  {
    // Null for a null throwable or a null message. A message ending in a letter or digit gets a
    // period, e.g. "File not found" becomes "File not found."; "Done." and "(x)" stay unchanged.
    if (throwable == null)
    {
      return null;
    } else
    {
      String exceptionErrorMessage = MuseProxyServerUtils.getMessage(throwable);
      if (exceptionErrorMessage == null)
      {
        return null;
      } else
      {
        //now correct the error message, by adding a dot at the end
        if (exceptionErrorMessage != null && exceptionErrorMessage.length() > 0)
        {
          char lastChar = exceptionErrorMessage.charAt(exceptionErrorMessage.length() - 1);
          if (Character.isLetterOrDigit(lastChar))
          {
            exceptionErrorMessage += ".";
          }
        }
      }
      return exceptionErrorMessage;
    }
  }

  /**
   * Returns the provided relativeFilePath normalized to have a leading '/' (slash) character and start with the value of the <code>rootPath</code>.
   *
   * @param relativeFilePath represents a file path relative to the <code>rootPath</code> of the Web Module
   * @return the provided relativeFilePath normalized to have a leading '/' (slash) character and start with the value of the <code>rootPath</code> or <code>null</code> if the
   * provided <code>relativeFilePath</code> is <code>null</code>
   */
  public String normalizeNotFoundPath(String relativeFilePath)
  {
    // With rootPath "/app", "x.html" becomes "/app/x.html", and "/app/x.html" is returned as is.
    if (relativeFilePath == null)
    {
      return null;
    }
    String normalizedNotFoundPath = relativeFilePath;
    if (!normalizedNotFoundPath.startsWith("/"))
    {
      normalizedNotFoundPath = "/" + normalizedNotFoundPath;
    }
    if (normalizedNotFoundPath.startsWith(rootPath))
    {
      return normalizedNotFoundPath;
    } else
    {
      return rootPath + normalizedNotFoundPath;
    }
  }

  public Request getHandledRequest()
  {
    return handledRequest;
  }
  
  public void setEnforceHTTPS(boolean enforceHTTPS) {
    this.enforceHTTPS = enforceHTTPS;
  }

  public boolean isEnforceHTTPS() {
    return enforceHTTPS;
  }

  public static void main(String[] args)
  {
    // Standalone check of the base-plus-relative URL resolution used in
    // constructHttpsRedirectReply.
    String location = "https://proxy.example";
    try
    {
      location = new URL(new URL(location), "").toString();
    } catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    System.out.println("location:" + location);
  }
}
