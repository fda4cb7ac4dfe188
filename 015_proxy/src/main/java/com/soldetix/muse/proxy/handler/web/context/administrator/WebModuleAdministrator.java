/*
 * Serves the proxy's administrator console as a web module: for each request, process picks a
 * reply and hands it to the parent handler. Shutdown and logout are answered before any login
 * check, and PUBLIC files of the context are served to anyone. Everything else needs a successful
 * authentication, which authenticateRequest obtains from the login form or, when configured, from
 * the pre-authorization JAAS context. Pages are built by page classes given this module and the
 * request, then turned into replies by toReply. Static helpers give the pages XML for files and
 * caches, and the setters hold the module's settings.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.admin.UserPasswordEditor;
import com.soldetix.muse.admin.UserPasswordEntry;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.StylesheetProcessingException;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.AjaxReply;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.AssignedKeyStores;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.AvailableKeyStores;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.CacheFiles;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.CacheStats;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.IPLocation;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.JAASPolicy;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.KeyStoresActions;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LTI13Auth;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LogFiles;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Login;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UnRewriteURL;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UsageLimitsCounters;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UsageLimitsRules;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UsageLimitsSuspendedUsers;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.VirtualMachine;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.WebModuleAdministratorPage;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jboss.aerogear.security.otp.Totp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MuseProxy Web Module: the administrator console.<BR>
 * Paths relative to ROOT_PATH: <code>/login</code> (POST userName, userPassword and, with USE_TOTP,
 * verificationCode), <code>/logout</code>, <code>/shutdown</code> (the same credentials, the password
 * possibly in its stored form named by the encryption parameter, and the milliseconds to wait for
 * the active connections as time), and, for an authenticated
 * administrator, the pages (<code>/AjaxReply</code>, <code>/logfiles</code>, <code>/keyStore/...</code>,
 * <code>/UnRewriteURL</code>, <code>/limits/...</code>, <code>/cache/...</code>, <code>/IPLocation</code>,
 * <code>/JaasPolicy</code>, <code>/advanced/VM</code>, <code>/LTI13Auth</code>) and the files of the
 * context's www directory (<code>/</code> serves index.html). Anything else, while not logged in,
 * gets the login page.
 */
public class WebModuleAdministrator extends WebModule
{
  /**
   * These are compared with requestRelativePath, while links and redirects prepend rootPath.
   */
  private static final String LOGIN_PATH = "/login";
  private static final String LOGOUT_PATH = "/logout";
  private static final String SHUTDOWN_PATH = "/shutdown";

  /**
   * The starting value of maxLogFiles.
   */
  public static final int DEFAULT_MAX_LOG_FILES = 10;

  /**
   * The JAAS context used by the login form and by shutdown.
   */
  private String jaasContext = null;
  /**
   * When set, requests other than /login are authenticated through this context with the default
   * user, without a form.
   */
  private String jaasContextPreAuthorize = null;
  private String jaasUserGroup = null;
  private String defaultJaasUserName = null;
  private String defaultJaasUserPassword = null;
  /**
   * When true, every login and the stored-password shutdown also need a valid verification code.
   */
  private boolean useTotp = false;
  private boolean statisticsMenu = false;
  private int maxLogFiles = DEFAULT_MAX_LOG_FILES;
  private long authenticationTimeoutAlertWindowDuration = 0;
  private AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = AuthenticationTimeoutAlertWindowType.NONE;
  private boolean deleteClientSessionOnLogout = false;

  /**
   * The message of the last failed login of this request, shown on the login page.
   */
  private String loginError = null;

  public WebModuleAdministrator(WebContext parentContext)
  {
    super(parentContext);
    // Replaces the default loader, so the administrator's own parameters are read from the
    // WEB_MODULE element as well.
    setWebModuleLoaderXml(new WebModuleAdministratorLoaderXml(this));
  }

  @Override
  protected boolean verifyMuseProxySerial() throws Exception
  {
    // the console stays available with an expired licence, so that a new one can be installed
    return true;
  }

  @Override
  protected void process() throws Exception
  {
    // Cleared for each request, so a message set while authenticating one request never shows on
    // the login page of the next.
    loginError = null;
    try
    {
      // With HTTPS enforced, a plain http request only gets a redirect: no path is decoded and no
      // credentials are read.
      if (MuseProxyServerUtils.getProtocolForRequest(handledRequest).equals("http") && isEnforceHTTPS())
      {
        reply = constructHttpsRedirectReply();
      } else
      {
        // Must run before constructReply, which reads requestRelativePath.
        decodeRelativePath();
        reply = constructReply();
      }
    } catch (Throwable t)
    {
      // Any failure, including a shutdown time that is not a number, is logged with the connection
      // id and answered with a 500 reply coded WMA_EXCEPTION.
      MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + MuseProxyServerUtils.getStackTrace(t));
      reply = constructErrorReply(HttpURLConnection.HTTP_INTERNAL_ERROR, getCorrectedErrorMessage(t), "WMA_EXCEPTION");
    }
    // Only a non-null reply is handed to the parent handler and marked for sending.
    if (reply != null)
    {
      getParentHandler().setReply(reply);
      markReplyForSending(reply);
    }
  }

  private Reply constructReply() throws Exception
  {
    // A request with no relative path is treated as the root "/".
    String path = requestRelativePath == null ? "/" : requestRelativePath;

    // Shutdown is checked first and authenticates its own credentials, so it works without a
    // console session.
    if (SHUTDOWN_PATH.equals(path))
    {
      return shutdown();
    }
    if (LOGOUT_PATH.equals(path))
    {
      handleLogoutRequest();
      if (deleteClientSessionOnLogout)
      {
        handledRequest.setAttribute("RemoveClientSession", "true");
      }
      // Logout always ends in a redirect to the console root.
      return redirect(rootPath + "/");
    }

    // public resources (style sheets, scripts) are served to anybody
    File resourceFile = getResourceFile("/".equals(path) ? "/index.html" : path);
    // The root is looked up on disk as index.html. The file set type is asked for only when a file
    // exists, so a missing file never counts as PUBLIC.
    WebContextFileSetType fileSetType = resourceFile == null ? null : parentWebContext.getFileSetTypeForResource(path);
    if (WebContextFileSetType.PUBLIC.equals(fileSetType))
    {
      return constructTransparentReplyWFMError(resourceFile);
    }

    // Only a POST to /login carries credentials; a GET of /login just gets the form.
    boolean loginRequest = LOGIN_PATH.equals(path) && "POST".equals(handledRequest.getCommand());
    // Any path but /login tries to authenticate and gets its page on success. A failure falls
    // through to the login form, with the request's URL as the place to return to.
    if (!loginRequest && !LOGIN_PATH.equals(path))
    {
      // an existing authentication (or the pre-authorization) lets the request through
      if (RequestHandlerAuthenticationResult.SUCCESS == verifyRequestAuthentication(true))
      {
        validateClientSession();
        return constructPageReply(path, resourceFile, fileSetType);
      }
    } else if (loginRequest && RequestHandlerAuthenticationResult.SUCCESS == verifyRequestAuthentication(true))
    {
      validateClientSession();
      // With rootPath "/admin", "/admin/logfiles" is kept, while a missing value, "/admin/login"
      // or a URL outside "/admin" becomes "/admin/".
      String initialURL = firstParameter("initialURL");
      // only a path of this console is followed after the login
      if (initialURL == null || !initialURL.startsWith(rootPath) || initialURL.startsWith(rootPath + LOGIN_PATH))
      {
        initialURL = rootPath + "/";
      }
      return redirect(initialURL);
    }
    // A failed login POST gets the form without an initial URL; a GET of /login or an
    // unauthenticated page request gets it with the requested URL.
    return constructLoginReply(loginRequest ? null : handledRequest.getURL());
  }

  /**
   * The reply of an authenticated request: a page, a file of www, or "not found".
   */
  private Reply constructPageReply(String path, File resourceFile, WebContextFileSetType fileSetType)
  {
    // One reply object is shared with the pages that set their own status or headers, and toReply
    // fills in what they left out.
    Reply pageReply = new Reply();
    WebModuleAdministratorPage page = null;
    // Paths are matched exactly, so "/logfiles/" or any other spelling falls to the default
    // branch.
    switch (path)
    {
      case "/AjaxReply":
        page = new AjaxReply(this, handledRequest, pageReply);
        break;
      case "/logfiles":
        page = new LogFiles(this, handledRequest, pageReply);
        break;
      case "/keyStore/actions":
        page = new KeyStoresActions(this, handledRequest, pageReply);
        break;
      case "/keyStore/AssignedKeyStores":
        page = new AssignedKeyStores(this);
        break;
      case "/keyStore/AvailableKeyStores":
        page = new AvailableKeyStores(this);
        break;
      case "/UnRewriteURL":
        page = new UnRewriteURL(this, handledRequest);
        break;
      case "/limits/usageLimitsRules":
        page = new UsageLimitsRules(this, handledRequest);
        break;
      case "/limits/usageLimitsCounters":
        page = new UsageLimitsCounters(this, handledRequest, pageReply);
        break;
      case "/limits/usageLimitsSuspendedUsers":
        page = new UsageLimitsSuspendedUsers(this, handledRequest, pageReply);
        break;
      case "/cache/files":
        page = new CacheFiles(this, handledRequest);
        break;
      case "/cache/stats":
        page = new CacheStats(this);
        break;
      case "/IPLocation":
        page = new IPLocation(this);
        break;
      case "/JaasPolicy":
        page = new JAASPolicy(this, handledRequest);
        break;
      case "/advanced/VM":
        page = new VirtualMachine(this, handledRequest);
        break;
      case "/LTI13Auth":
        page = new LTI13Auth(this, handledRequest, pageReply);
        break;
      default:
        // Any other existing file of www is served unless its file set is PRIVATE, and this
        // includes files that match no file set.
        if (resourceFile != null && !WebContextFileSetType.PRIVATE.equals(fileSetType))
        {
          return constructTransparentReplyWFMError(resourceFile);
        }
        // A missing file and a PRIVATE one get the same not-found reply, so a private file's
        // existence is not shown.
        return constructNotFoundErrorReply(handledRequest.getURL());
    }
    // Every page builds its content here, after construction and before toReply reads it.
    page.constructPage();
    return toReply(page, pageReply);
  }

  private Reply constructLoginReply(String initialURL)
  {
    Login login = new Login(this, handledRequest);
    // The extra elements are appended to the page document before constructPage runs.
    Element root = login.adminPageDocument.getDocumentElement();
    if (initialURL != null)
    {
      root.appendChild(ProxyUtil.createXmlNode(login.adminPageDocument, "ADMINISTRATOR_LOGIN_INITIAL_URL", initialURL));
    }
    if (loginError != null)
    {
      root.appendChild(ProxyUtil.createXmlNode(login.adminPageDocument, "ERROR", loginError));
    }
    login.constructPage();
    // The login page always gets a fresh reply, so its status and content type come from toReply's
    // defaults.
    return toReply(login, new Reply());
  }

  /**
   * Fills the page's reply with its content: the stream it offers, else its bytes; a page without
   * content gives an error reply.
   */
  private Reply toReply(WebModuleAdministratorPage page, Reply pageReply)
  {
    // A stream is used first. Its length is unknown, so Content-Length is set only for the byte
    // array.
    InputStream content = page.getPageAsInputStream();
    if (content == null)
    {
      byte[] bytes = page.getPage();
      if (bytes == null)
      {
        // A page that produced neither a stream nor bytes gives a 500 reply coded WMA_PAGE_ERROR
        // instead of an empty page.
        return constructErrorReply(HttpURLConnection.HTTP_INTERNAL_ERROR, "The page could not be built. See the log files for more details.", "WMA_PAGE_ERROR");
      }
      pageReply.setHeaderField("Content-Length", Integer.toString(bytes.length));
      content = new ByteArrayInputStream(bytes);
    }
    // A status set by the page is kept; otherwise the status is 200.
    if (pageReply.getStatusLine() == null)
    {
      pageReply.setStatusLine("HTTP/1.0 200 OK");
    }
    String contentType = pageReply.getHeaderField("Content-Type");
    // No type becomes text/html;charset=UTF-8, and "text/plain" or "application/xml" get
    // ";charset=UTF-8" appended. "application/json" or "text/csv;charset=ISO-8859-1" stay as they
    // are.
    if (contentType == null || contentType.isEmpty())
    {
      pageReply.setHeaderField("Content-Type", "text/html;charset=UTF-8");
    } else if ((contentType.startsWith("text/") || contentType.endsWith("xml")) && !contentType.contains("charset"))
    {
      pageReply.setHeaderField("Content-Type", contentType + ";charset=UTF-8");
    }
    // Console pages are marked no-store, so under HTTP caching rules no cache may keep a copy.
    pageReply.setHeaderField("Cache-Control", "no-store, must-revalidate");
    addDefaultHeadersToReply(pageReply);
    pageReply.setContent(content);
    return pageReply;
  }

  private Reply redirect(String location)
  {
    // The target is set as the request's Location attribute just before constructRedirectReply
    // receives the request.
    handledRequest.setAttribute("Location", location);
    Reply redirectReply = constructRedirectReply(handledRequest);
    addDefaultHeadersToReply(redirectReply);
    return redirectReply;
  }

  /**
   * Stops the proxy when the request carries the administrator's credentials: the servers stop
   * accepting connections once this reply is sent.
   */
  private Reply shutdown()
  {
    String userName = firstParameter("userName");
    String userPassword = firstParameter("userPassword");
    // encryption picks the first check below. With a non-empty value, the stored-form password
    // must match and so must the TOTP code. Otherwise, or when that fails, a normal JAAS login is
    // tried, which does its own TOTP check; a missing user name fails the JAAS path.
    String encryption = firstParameter("encryption");
    // the password in its stored form, else as typed
    boolean authenticated = encryption != null && !encryption.isEmpty() && storedPasswordMatches(userName, userPassword, encryption) && totpMatches(userName)
      || login(jaasContext, userName, userPassword) != null;
    Reply shutdownReply = new Reply();
    String message;
    if (!authenticated)
    {
      MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] Shutdown refused: invalid administrator credentials.");
      // A refusal is logged and answered with 403, and the servers keep running.
      shutdownReply.setStatusLine("HTTP/1.0 403 Forbidden");
      message = "Invalid credentials.";
    } else
    {
      MuseProxy.log(2, this, "[connection.id=" + getParentHandlerId() + "] Shutdown requested by \"" + userName + "\".");
      shutdownReply.setStatusLine("HTTP/1.0 200 OK");
      message = "Shutting down.";
      String time = firstParameter("time");
      // The time is in milliseconds, and no value means 0. A value that is not a number throws
      // here, and process answers with a 500 reply.
      stopServers(time == null || time.isEmpty() ? 0 : Long.parseLong(time));
    }
    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
    shutdownReply.setHeaderField("Content-Type", "text/plain;charset=UTF-8");
    shutdownReply.setHeaderField("Content-Length", Integer.toString(bytes.length));
    // Asks the client not to reuse the connection, since the servers are about to be closed.
    shutdownReply.setHeaderField("Connection", "close");
    shutdownReply.setContent(new ByteArrayInputStream(bytes));
    return shutdownReply;
  }

  /**
   * Lets the reply go out and waits for the active connections to end (at most time ms; 0 waits
   * as long as they last, -1 not at all), then stops every server; MuseProxy.main then ends its
   * join and shuts down.
   */
  private static void stopServers(long time)
  {
    // Runs in a separate thread named Shutdown, so the request thread can return the reply first.
    Thread stopper = new Thread(() -> {
      try
      {
        // The 500 ms give the reply time to go out before the wait starts.
        Thread.sleep(500);
        long end = System.currentTimeMillis() + time;
        // With time 2000 the loop checks every 100 ms and gives up after about 2 s. With 0 it
        // waits until the count reaches zero, and with -1 it does not loop at all.
        while (time >= 0 && MuseProxy.getMonitor().getConnectionsNr() > 0 && (time == 0 || System.currentTimeMillis() < end))
        {
          Thread.sleep(100);
        }
      } catch (InterruptedException e)
      {
      }
      // Reached after the wait and after an interrupt alike, so once this thread has started the
      // servers are always stopped.
      MuseProxy.setAlive(false);
      // The server list is copied before the loop, so a server that leaves the manager while
      // closing does not disturb the iteration.
      for (Server server : new ArrayList<Server>(MuseProxy.getServersManager().getAllServers()))
      {
        server.setMustStop(true);
        server.close();
      }
    }, "Shutdown");
    stopper.start();
  }

  /**
   * The password given in its stored form: it must equal the PWD of the user in the passwords file,
   * stored with that encryption.
   */
  private boolean storedPasswordMatches(String userName, String storedPassword, String encryption)
  {
    Element entry = passwordsFileEntry(userName);
    Element pwd = entry == null ? null : ICEXmlUtil.getChild(entry, "PWD");
    // The encryption names are compared without regard to letter case, while the password must
    // equal the trimmed PWD text exactly. A user missing from the file, or an entry with no PWD,
    // fails.
    return pwd != null && storedPassword != null && encryption.equalsIgnoreCase(pwd.getAttribute("encryption"))
      && storedPassword.equals(ICEXmlUtil.getNodeValue(pwd).trim());
  }

  /**
   * With USE_TOTP, the verificationCode of the request must be the current code of the user's
   * TOTP_SECRET in the passwords file.
   */
  private boolean totpMatches(String userName)
  {
    if (!useTotp)
    {
      // Without USE_TOTP any code, or none, is accepted.
      return true;
    }
    Element entry = passwordsFileEntry(userName);
    String secret = entry == null ? null : ICEXmlUtil.getChildValue(entry, "TOTP_SECRET");
    String code = firstParameter("verificationCode");
    // While USE_TOTP is on, a user without a TOTP_SECRET can never pass. The code is trimmed, so "
    // 123456 " counts as "123456".
    return secret != null && !secret.trim().isEmpty() && code != null && new Totp(secret.trim()).verify(code.trim());
  }

  private Element passwordsFileEntry(String userName)
  {
    try
    {
      // The file named by the PASSWORDS_FILE option, with variables resolved, is read anew on
      // every call, so edits to it count at once.
      UserPasswordEntry entry = new UserPasswordEditor(ICEConfiguration.resolveVariables(MuseProxy.getOptions().getString("PASSWORDS_FILE"))).getUserPasswordEntry(userName);
      return entry == null ? null : (Element) entry.getNodeEntry();
    } catch (Exception e)
    {
      // A read failure is logged and treated as an unknown user, so every check that needs the
      // entry fails.
      MuseProxy.log(1, this, "Cannot read the passwords file: " + e.getMessage());
      return null;
    }
  }

  /**
   * Logs the user in through the JAAS context; with USE_TOTP the verification code is checked too.
   *
   * @return the result, or null when the login failed
   */
  private AuthenticationResult login(String context, String userName, String userPassword)
  {
    // No JAAS call is made for a missing context or user name.
    if (context == null || userName == null || userName.isEmpty())
    {
      return null;
    }
    Authenticator authenticator = new Authenticator();
    authenticator.setConnectionId(getParentHandlerId());
    authenticator.setJaasContext(context);
    authenticator.setUserName(userName);
    authenticator.setUserPassword(userPassword);
    authenticator.setUserGroup(jaasUserGroup);
    authenticator.setRemotePort("" + handledRequest.getPort());
    if (handledRequest.getClient() != null && handledRequest.getClient().getInetAddress() != null)
    {
      authenticator.setUserAddress(handledRequest.getClient().getInetAddress().getHostAddress());
    }
    AuthenticationResult result = authenticator.authenticateUser();
    // TOTP is checked only after the JAAS login succeeds. Either failure gives the same null, so
    // the caller cannot tell which part failed.
    if (!result.isAuthenticated() || !totpMatches(userName))
    {
      return null;
    }
    return result;
  }

  /**
   * Authenticates a login request with its credentials, any other request through the
   * pre-authorization JAAS context (with the default user), when one is set.
   */
  @Override
  protected WebContextAuthentication authenticateRequest()
  {
    AuthenticationResult result = null;
    // The login path authenticates with the form fields, and a failure leaves its message for the
    // login page.
    if (LOGIN_PATH.equals(requestRelativePath))
    {
      result = login(jaasContext, firstParameter("userName"), firstParameter("userPassword"));
      if (result == null)
      {
        loginError = "Invalid user name, password or verification code.";
      }
    } else if (jaasContextPreAuthorize != null && !jaasContextPreAuthorize.isEmpty())
    {
      // Without a default user name, the context name itself is used as the user name; the default
      // password may be null.
      result = login(jaasContextPreAuthorize, defaultJaasUserName == null ? jaasContextPreAuthorize : defaultJaasUserName, defaultJaasUserPassword);
    }
    if (result == null)
    {
      return null;
    }
    // The subject is read from the result's properties, so a result without one gives an
    // authentication with a null subject.
    ICESubject subject = (ICESubject) result.getAuthenticationProperty(Authenticator.AUTHENTICATION_PROPERTY_ICE_SUBJECT);
    // Created as a direct authentication under the parent web context's identifier, with the JAAS
    // result attached.
    WebContextAuthentication webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(parentWebContext.getIdentifier(), subject);
    webContextAuthentication.setAuthenticationResult(result);
    return webContextAuthentication;
  }

  private String firstParameter(String name)
  {
    List<String> values = handledRequest.getParameter(name, true);
    // Null for an absent parameter or an empty list of values; any further values are ignored.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  //--stylesheets--

  /**
   * Transforms the page document with a stylesheet of the context.
   *
   * @return the result, or null when the stylesheet cannot be applied (the failure is logged)
   */
  public String applyAdminStylesheet(Document document, String stylesheetName, Hashtable parameters)
  {
    try
    {
      // A StylesheetProcessingException is logged and turned into null, so callers must check the
      // result.
      return applyStylesheet(document, stylesheetName, parameters);
    } catch (StylesheetProcessingException e)
    {
      MuseProxy.log(1, this, e.getMessage());
      return null;
    }
  }

  /**
   * As applyAdminStylesheet, for the pages shown inside the console: the document gets the ROOT_PATH
   * of the console, for the links of the menu.
   */
  public String applyStylesheetWithContext(Document document, String stylesheetName, Hashtable parameters)
  {
    // The ROOT_PATH element is appended to the caller's own document, so calling this twice on one
    // document adds it twice.
    document.getDocumentElement().appendChild(ProxyUtil.createXmlNode(document, "ROOT_PATH", rootPath));
    return applyAdminStylesheet(document, stylesheetName, parameters);
  }

  //--files--

  /**
   * The content of a text file as a FILE element: <code>&lt;FILE name=".." readOnly=".."&gt;&lt;CONTENT/&gt;&lt;ERROR/&gt;&lt;/FILE&gt;</code>,
   * for an editable file.
   */
  public static Node showFile(String fileName, String errorMessage, Document document)
  {
    return showFile(fileName, errorMessage, document, false, true, true);
  }

  /**
   * The content of a text file (variables such as ${MUSE_HOME} resolved in its name) as a FILE element.
   *
   * @param readOnly    marks the file as not editable
   * @param showName    adds the file path as the name attribute
   * @param showDetails adds the size and the last modification time as attributes
   */
  public static Node showFile(String fileName, String errorMessage, Document document, boolean readOnly, boolean showName, boolean showDetails)
  {
    File file = new File(ICEConfiguration.resolveVariables(fileName));
    Element fileElement = document.createElement("FILE");
    // readOnly is always written, as "true" or "false".
    fileElement.setAttribute("readOnly", "" + readOnly);
    if (showName)
    {
      fileElement.setAttribute("name", file.getAbsolutePath());
    }
    // Size and time are added only for an existing regular file; lastModified counts milliseconds
    // since the epoch.
    if (showDetails && file.isFile())
    {
      fileElement.setAttribute("size", "" + file.length());
      fileElement.setAttribute("lastModified", "" + file.lastModified());
    }
    try
    {
      // The file is read whole as UTF-8 and passed through sanitizeXmlCharsCP before it goes into
      // CONTENT.
      fileElement.appendChild(ProxyUtil.createXmlNode(document, "CONTENT", ProxyUtil.sanitizeXmlCharsCP(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))));
    } catch (Exception e)
    {
      // A read failure leaves out CONTENT and extends any given message, so "Saved." becomes
      // "Saved. Cannot read the file ...".
      errorMessage = (errorMessage == null ? "" : errorMessage + " ") + "Cannot read the file \"" + file.getPath() + "\".";
    }
    if (errorMessage != null)
    {
      fileElement.appendChild(ProxyUtil.createXmlNode(document, "ERROR", errorMessage));
    }
    return fileElement;
  }

  /**
   * Replaces the content of a text file (variables resolved in its name) with the given text.
   */
  public void updateFile(String fileName, String content) throws Exception
  {
    if (content == null)
    {
      throw new Exception("No content was given for the file.");
    }
    File file = new File(ICEConfiguration.resolveVariables(fileName));
    // Only an existing regular file is written; no file or directory is created.
    if (!file.isFile())
    {
      throw new Exception("The file \"" + file.getPath() + "\" does not exist.");
    }
    // Files.write with its default options truncates the file, so the new text replaces the whole
    // old content.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    MuseProxy.log(2, this, "The file \"" + file.getPath() + "\" was updated from the administrator console.");
  }

  /**
   * The caches of the server IPs: <code>&lt;CACHES&gt;&lt;CACHE&gt;&lt;SERVER_IP/&gt;&lt;/CACHE&gt;...&lt;/CACHES&gt;</code>.
   */
  public static Node caches(Document document)
  {
    Element cachesElement = document.createElement("CACHES");
    List<String> serverIPs = new ArrayList<String>();
    // Only the keys are copied while the lock is held, and the XML is built after it is released,
    // so the lock is held only briefly.
    synchronized (MuseProxy.getServersManager().getCacheLock())
    {
      for (java.util.Map.Entry<String, Cache> entry : MuseProxy.getServersManager().getCachePerServerIPMap().entrySet())
      {
        // Server IPs whose cache is null are left out.
        if (entry.getValue() != null)
        {
          serverIPs.add(entry.getKey());
        }
      }
    }
    for (String serverIP : serverIPs)
    {
      Element cacheElement = document.createElement("CACHE");
      cacheElement.appendChild(ProxyUtil.createXmlNode(document, "SERVER_IP", serverIP));
      cachesElement.appendChild(cacheElement);
    }
    return cachesElement;
  }

  //--settings--

  public long getAuthenticationTimeout()
  {
    // Read from the parent web context each time, not stored in this module.
    return getParentWebContext().getAuthenticationTimeout();
  }

  public void setJaasContext(String jaasContext)
  {
    this.jaasContext = jaasContext;
  }

  public void setJaasContextPreAuthorize(String jaasContextPreAuthorize)
  {
    this.jaasContextPreAuthorize = jaasContextPreAuthorize;
  }

  public void setJaasUserGroup(String jaasUserGroup)
  {
    this.jaasUserGroup = jaasUserGroup;
  }

  public void setDefaultJaasUserName(String defaultJaasUserName)
  {
    this.defaultJaasUserName = defaultJaasUserName;
  }

  public void setDefaultJaasUserPassword(String defaultJaasUserPassword)
  {
    this.defaultJaasUserPassword = defaultJaasUserPassword;
  }

  public boolean isUseTotp()
  {
    return useTotp;
  }

  /**
   * Applies both to the login form and to the stored-password shutdown.
   */
  public void setUseTotp(boolean useTotp)
  {
    this.useTotp = useTotp;
  }

  public boolean isStatisticsMenu()
  {
    return statisticsMenu;
  }

  public void setStatisticsMenu(boolean statisticsMenu)
  {
    this.statisticsMenu = statisticsMenu;
  }

  public int getMaxLogFiles()
  {
    return maxLogFiles;
  }

  public void setMaxLogFiles(int maxLogFiles)
  {
    this.maxLogFiles = maxLogFiles;
  }

  public long getAuthenticationTimeoutAlertWindowDuration()
  {
    return authenticationTimeoutAlertWindowDuration;
  }

  public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration)
  {
    this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;
  }

  public AuthenticationTimeoutAlertWindowType getAuthenticationTimeoutAlertWindowType()
  {
    return authenticationTimeoutAlertWindowType;
  }

  public void setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType)
  {
    this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
  }

  /**
   * Read only by the logout branch of constructReply.
   */
  public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout)
  {
    this.deleteClientSessionOnLogout = deleteClientSessionOnLogout;
  }
}
