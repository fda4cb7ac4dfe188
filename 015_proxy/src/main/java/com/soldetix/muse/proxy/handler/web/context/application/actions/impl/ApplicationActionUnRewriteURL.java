/*
 * Recovers the original URL behind a proxy-rewritten URL and renders it through a freemarker
 * template, by default /UnRewriteURL.json. run decodes the URL and tries a Type 2 unrewrite first.
 * If that yields no muse parameters and the URL looks like a host-based rewrite, it tries a Type 3
 * unrewrite against each candidate proxy host name, then maps special "rwpm" hosts through session
 * or global configuration. Otherwise it falls back to a by-path Type 1 unrewrite when that is
 * enabled. Either the recovered targetURL or a localized errorMessage is passed to the template,
 * which must belong to a PUBLIC, AUTHENTICATED or AUTHENTICATION_FLOW file set. isValidURL is a
 * separate static regex check.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This action represents the generic mechanism for page constructions that need to call a freemarker template after going through an unrewriting of a rewritten url
 * 
 */
public class ApplicationActionUnRewriteURL extends ApplicationAction {

    /**
     * the template file path
     */
    private String responseTemplateRelativePath = null;

    /**
     * run decodes this field in place, or sets it to null, so its value after run differs from the
     * one passed to the constructor.
     */
    private String rewrittenURL = null;

    /**
     * Used for the Type 3 plausibility check and to reach the client session that holds the host
     * address and navigation sessions.
     */
    private Request handledRequest = null;

    /**
     * Constructor. Simple
     * 
     * @param webModule reference to the parent web module
     * @param responseTemplateRelativePath string value representing the template file path
     * @param rewrittenURL the rewritten URL to be unrewritten
     * @param handledRequest the request being handled
     * @param authenticationGroupIdentifier reference to the authentication group
     */
    public ApplicationActionUnRewriteURL(WebModuleApplication webModule, String responseTemplateRelativePath, String rewrittenURL, Request handledRequest, String authenticationGroupIdentifier) {
        super(webModule, authenticationGroupIdentifier);

        // A null or blank template path falls back to the default, so run always starts with a
        // non-blank path.
        if (responseTemplateRelativePath == null || responseTemplateRelativePath.trim().isEmpty()) {
            this.responseTemplateRelativePath = "/UnRewriteURL.json";
        } else {
            this.responseTemplateRelativePath = responseTemplateRelativePath;
        }

        this.rewrittenURL = rewrittenURL;
        
        this.handledRequest = handledRequest;
    }

    /**
     * Prepare the template and build the reply based on the properties of the current web module
     * 
     * @throws Exception exception
     */
    @Override
    public void run() throws Exception {
        // freemarkerTemplate ends up as the absolute file path used for the reply, while
        // relativeTemplate keeps the relative path used for rendering and for error messages.
        String freemarkerTemplate = null;
        String relativeTemplate = null;
        String unRewrittenURL = "";
        String errorMessage = "";
        String errorMessageKey = "";

        try {
            if (responseTemplateRelativePath != null && !responseTemplateRelativePath.trim().isEmpty()) {
                File freemarkerTemplateFile = null;

                WebContextFileSetType fileSetType = null;

                freemarkerTemplate = responseTemplateRelativePath;

                relativeTemplate = responseTemplateRelativePath;

                // A template that cannot be resolved becomes an IOException, so the not-found
                // reply below is used.
                freemarkerTemplateFile = webModule.getResourceFile(responseTemplateRelativePath);

                if (freemarkerTemplateFile == null) {
                    throw new IOException();
                }
               /** If the file is registered in the web context file set as pre-process for the specified type, go on
                */

                fileSetType = webModule.getParentWebContext().getFileSetTypeForResource(responseTemplateRelativePath);

                // A template that is not registered in any file set is treated as not found.
                if (fileSetType == null) {
                    throw new IOException();
                }

                // An empty URL does not abort: the error is recorded and the template is still
                // rendered with errorMessage.
                if (rewrittenURL == null || rewrittenURL.isEmpty()) {
                    errorMessageKey = "INVALID_REWRITTEN_URL";
                    errorMessage = ResourceBundleUtil.getLocalizedMessage(webModule, errorMessageKey);
                } else {
                    try {
                        // Decoding turns escapes back into characters, e.g. "%3A%2F%2F" into
                        // "://"; if decoding fails, the URL is set to null so that no unrewrite is
                        // attempted.
                        rewrittenURL = URLDecoder.decode(rewrittenURL, "UTF-8");
                    } catch (Exception e) {
                        rewrittenURL = null;
                        errorMessageKey = "INVALID_REWRITTEN_URL";
                        errorMessage = ResourceBundleUtil.getLocalizedMessage(webModule, errorMessageKey);
                    }
                }

                if (rewrittenURL != null && !rewrittenURL.isEmpty()) {
                    HashMap<String,String> museParameters = new HashMap<String,String>();
                    // The Type 2 unrewrite fills museParameters; the code treats an empty map as
                    // "not Type 2" and goes on to try the other forms.
                    unRewrittenURL = MuseProxyServerUtils.unrewriteURLFromType2(rewrittenURL, museParameters, null);

                    boolean type3 = false;

                    if (museParameters.size() == 0) {
                        // A result of 1 triggers the Type 3 host search and -1 records a
                        // wrong-separator error; any other value leaves type3 false, so only the
                        // Type 1 attempt follows.
                        int eval = MuseProxyServerUtils.couldBeType3(rewrittenURL, handledRequest);
                        if (eval == 1) {
                            // build a list of possible host names + possible ports
                            LinkedList<String> proxyFQDNs = new LinkedList<String>();
                            // The configured server names are copied into a new list, so adding
                            // the session's host below leaves the shared option untouched.
                            proxyFQDNs.addAll((List<String>) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));

                            ClientSession cSession = handledRequest.getSession();

                            if (cSession != null) {
                                // The session's host address is parsed as a URL only to drop any
                                // port, e.g. "proxy.local:8080" becomes "proxy.local"; if parsing
                                // fails, the raw value is kept.
                                String proxyFQDN = (String) cSession.getProperty("", "MyHostAddress");
                                if (proxyFQDN != null && proxyFQDN.length() > 0) {
                                    try {
                                        URL proxyFQDNURL = new URL("http://" + proxyFQDN);
                                        proxyFQDN = proxyFQDNURL.getHost();
                                    } catch (MalformedURLException ex) {
                                    }

                                    // A host that is not a configured server name is tried last; a
                                    // configured one is also inserted at the front (it still
                                    // remains at its earlier position) so it is tried first.
                                    if (!((Set<String>) MuseProxy.getOptions().get("SERVER_NAMES_SET")).contains(proxyFQDN)) {
                                        proxyFQDNs.add(proxyFQDN);
                                        // place the origin proxy fqdn in the first position
                                    } else if (proxyFQDNs.size() > 1 && !proxyFQDN.equals(proxyFQDNs.getFirst())) {
                                        proxyFQDNs.addFirst(proxyFQDN);
                                    }
                                }

                            }

                            // If the rewritten URL cannot be parsed, the port stays -1, the
                            // protocol stays http and the candidate hosts are used unchanged.
                            URL urlHostReq = null;
                            int portReq = -1;
                            String proto = "http";

                            try {
                                urlHostReq = new URL(rewrittenURL);
                                portReq = urlHostReq.getPort();
                                proto = urlHostReq.getProtocol();
                            } catch (MalformedURLException e) {
                            }

                            String usedFQDN = "";

                            for (String proxyFQDN : proxyFQDNs) {
                                if (urlHostReq != null) {

                                    try {

                                        // Each candidate takes on the rewritten URL's port, e.g.
                                        // candidate "proxy.local:80" with a request port of 8443
                                        // becomes "proxy.local:8443", and with no port it becomes
                                        // just "proxy.local".
                                        URL urlOrig = new URL("http://" + proxyFQDN);

                                        // if the requested URL has a port, replace it
                                        if (portReq != -1) {
                                            proxyFQDN = urlOrig.getHost() + ":" + portReq;
                                        } else {
                                            proxyFQDN = urlOrig.getHost();
                                        }
                                    } catch (MalformedURLException e) {
                                    }
                                }

                                // The parameters are reset before each attempt so that values from
                                // a failed candidate cannot leak into the next one; the "rwpm" key
                                // is seeded every time.
                                museParameters.clear();
                                museParameters.put("rwpm", "");

                                unRewrittenURL = MuseProxyServerUtils.unrewriteURLFromType3(rewrittenURL, museParameters, null, proxyFQDN);

                                // A candidate is accepted when the unrewrite yields a non-empty
                                // muse host parameter; the first match wins because of the break
                                // below.
                                String museHost = museParameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

                                if (museHost != null && museHost.length() > 0) {
                                    type3 = true;
                                    usedFQDN = proxyFQDN;

                                    // attempt to normalize the host
                                    if (museHost.startsWith("rwpm")) {
                                        // Hosts starting with "rwpm" need a mapping that depends
                                        // on the navigation session ID found among the parameters.
                                        String nsid = museParameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));

                                        if (nsid != null) {
                                            boolean stat = true;
                                            WebModuleApplication.MinConfig cfg = null;
                                            // The MinConfig comes from the client's navigation
                                            // session when one exists; otherwise stat stays true
                                            // and the config is looked up globally by session ID,
                                            // which also fills wma[0].
                                            if(cSession != null)
                                            {
                                                NavigationSession ns = cSession.getNavigationSession(nsid);
                                                if(ns != null) {
                                                    stat = false;
                                                    cfg = (WebModuleApplication.MinConfig) ns.getProperty("MC", true);
                                                }
                                            }

                                            WebModuleApplication[] wma = new WebModuleApplication[1];
                                            if(stat)
                                                cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);

                                            // An unchanged result means postMapHost found no
                                            // mapping, so the code then tries the global link-out
                                            // host replacement (loading the config and module if
                                            // needed) and finally the dynamic host map.
                                            String resURL = MuseProxyServerUtils.postMapHost(cfg, museHost, unRewrittenURL);
                                            if (unRewrittenURL.equals(resURL)) {
                                                if(wma[0] == null || cfg == null)
                                                    cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);

                                                if(cfg != null && cfg.linkout) {
                                                    unRewrittenURL = MuseProxyServerUtils.postMapHostGlobal(wma[0].getHostReplace(), museHost, unRewrittenURL);
                                                }

                                                if (unRewrittenURL.equals(resURL)) {
                                                    int col = museHost.indexOf(':');
                                                    String shortMuseHost = museHost;

                                                    if (col != -1) {
                                                        shortMuseHost = museHost.substring(0, col);
                                                    }

                                                    String realHost = MuseProxy.getDynHostMapping().get(shortMuseHost);
                                                    if (realHost != null) {
                                                        // The host is quoted with \Q...\E so that dots match
                                                        // literally, e.g. "://rwpmabc:8080/x" with a mapping
                                                        // for "rwpmabc" becomes "://realhost:8080/x",
                                                        // because the port was cut off before the lookup.
                                                        unRewrittenURL = unRewrittenURL.replaceFirst("\\Q://" + shortMuseHost + "\\E", "://" + realHost);
                                                    }
                                                }
                                            } else {
                                                unRewrittenURL = resURL;
                                            }
                                        }
                                    }

                                    break;
                                }
                            }

                            // A Type 3 match is confirmed only if the content-type marker framed
                            // by the protocol's separator ('-' for https, '.' for http) appears
                            // before ".usedFQDN"; if the host suffix is not found, the match
                            // stands.
                            if (type3) {
                                char sep = '.';
                                if ("https".equals(proto)) {
                                    sep = '-';
                                }

                                String ct = museParameters.get(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
                                int phIndex = rewrittenURL.lastIndexOf("." + usedFQDN);

                                if (phIndex != -1) {
                                    String markers = rewrittenURL.substring(0, phIndex);
                                    int ynIndex = markers.indexOf(sep + ct + sep);
                                    if (ynIndex == -1)  {
                                        type3 = false;
                                    }
                                }
                            }
                        } else if (eval == -1) {
                            // The hint depends on the scheme, and the hint is embedded in the
                            // IMPROPER_REWRITE_BY_HOST message.
                            String err = "";

                            if (rewrittenURL.startsWith("https://")) {
                                String errKey = "HTTPS_REWRITTEN_URL_WRONG_SEPARATOR";
                                err = ResourceBundleUtil.getLocalizedMessage(webModule, errKey);
                            } else if (rewrittenURL.startsWith("http://")) {
                                String errKey = "HTTP_REWRITTEN_URL_WRONG_SEPARATOR";
                                err = ResourceBundleUtil.getLocalizedMessage(webModule, errKey);
                            }

                            errorMessageKey = "IMPROPER_REWRITE_BY_HOST";
                            errorMessage = ResourceBundleUtil.getLocalizedMessage(webModule, errorMessageKey, err);
                        }

                        // Type 1 is tried only when enabled, and an output equal to the input
                        // means it was not recognized; an earlier error message is kept rather
                        // than replaced by UNRECOGNIZED_REWRITTEN_URL.
                        if (!type3) {
                            boolean errCond = true;

                            // try unrewriting it as a rewrite by path
                            if (MuseProxy.getMuseProxySerial().getEnableType1Links()) {
                                unRewrittenURL = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenURL, museParameters, null);
                                errCond = unRewrittenURL.equals(rewrittenURL);
                            }

                            if (errCond && errorMessage.isEmpty()) {
                                errorMessageKey = "UNRECOGNIZED_REWRITTEN_URL";
                                errorMessage = ResourceBundleUtil.getLocalizedMessage(webModule, errorMessageKey);
                            }
                        }
                    }
                }

                // This check runs after the unrewrite, and any other file set type ends in the
                // not-found reply.
                if(!(WebContextFileSetType.PUBLIC.equals(fileSetType) || WebContextFileSetType.AUTHENTICATED.equals(fileSetType) || WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType))) {
                	// In this context we should not get any other type of fileset
                	throw new IOException();
                }
                
                Boolean preProcessing = webModule.getParentWebContext().isPreProcessingForResource(relativeTemplate);

                // Only an explicit false skips freemarker; null counts as pre-processing enabled.
                if (preProcessing != null && !preProcessing) { // pre-processing was explicitly turned to false; just pass through the response as is 
                    this.reply = webModule.constructTransparentReplyWFMError(freemarkerTemplateFile);
                    return;
                }

                if (webModule.getParentWebContext().isUseCanonicalPath()) {
                    freemarkerTemplate = freemarkerTemplateFile.getCanonicalPath();
                } else {
                    freemarkerTemplate = freemarkerTemplateFile.toPath().toAbsolutePath().normalize().toString();
                }
            }
            // This can only happen when the template path is blank, which the constructor's
            // default rules out.
            if(freemarkerTemplate == null) {
                throw new IOException();
            }
            
            this.initFreemarker();

            // An error takes precedence: the template receives either errorMessage (with its key
            // when set) or targetURL, never both.
            if (errorMessage != null && !errorMessage.isEmpty()) {
                this.parameters.put("errorMessage", errorMessage.toString());
                if (errorMessageKey != null && !errorMessageKey.isEmpty()) {
                    this.parameters.put("errorMessageKey", errorMessageKey.toString());
                }
            } else {
                this.parameters.put("targetURL", unRewrittenURL);
            }

            byte[] pageContent = applyFreemarker(relativeTemplate, "");
            constructReply(200, "Ok", pageContent, freemarkerTemplate, "UTF-8");

        } // cannot access/process: 
        catch (IOException ioe) {
            // When no relative path was recorded, one is derived from the absolute path; the
            // logged message uses the absolute path and the display message uses the normalized
            // relative one.
            String tmpFreeMarkerTemplate = relativeTemplate;
            if (tmpFreeMarkerTemplate == null) {
                tmpFreeMarkerTemplate = constructFileRelativePath(freemarkerTemplate);
            }
            tmpFreeMarkerTemplate = webModule.normalizeNotFoundPath(tmpFreeMarkerTemplate);
            //NOTE: an exception here can be produced via one of the previous calls to constructTransparentReplyWFMError
            String messageKey = "RESOURCE_PAGE_NOT_FOUND";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, freemarkerTemplate, ioe.getMessage());
            String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, tmpFreeMarkerTemplate, "");
            throw new NotFoundReplyException(message, displayMessage, messageKey, tmpFreeMarkerTemplate);
        } catch (Exception e) {
            // Unlike the IOException case, this rethrows a plain Exception carrying only the
            // localized message.
            String tmpFreeMarkerTemplate = relativeTemplate;
            if (tmpFreeMarkerTemplate == null) {
                tmpFreeMarkerTemplate = "/";
            }
            //NOTE: an exception here can be produced via one of the previous calls to constructTransparentReplyWFMError
            String messageKey = "RESOURCE_PAGE_CONSTRUCTION_EXCEPTION";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, tmpFreeMarkerTemplate, e.getMessage());
            throw new Exception(message);
        }
    }

    /**
     * Method that extracts the file path relative to the web context home www directory
     * 
     * @param fullFilePath - the full file path
     * @return the file path relative to the web context directory
     */
    private String constructFileRelativePath(String fullFilePath) {

        // The function strips the www home prefix, e.g. home "/ctx/www" with file
        // "/ctx/www/a/b.json" gives "/a/b.json"; empty input and paths outside the home give "/".
        String resultFilePath = "/";

        if (fullFilePath == null || fullFilePath.length() == 0) {
            return resultFilePath;
        }

        String tmpWebContextHome = null;

        try {
            if (webModule.getParentWebContext().isUseCanonicalPath()) {
                tmpWebContextHome = webModule.getParentWebContext().getResourcesDirectoryCanonicalPath();
            } else {
                tmpWebContextHome = new File(webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www")).toPath().toAbsolutePath().normalize().toString();
            }
        } catch (Exception e) {
        }

        resultFilePath = fullFilePath;

        if (MuseProxyServerUtils.startsWith(resultFilePath, tmpWebContextHome, 0, false)) {
            resultFilePath = resultFilePath.substring(tmpWebContextHome.length());
            // this might be a windows based path, so we need to change the separators

            resultFilePath = resultFilePath.replace("\\", "/");
            if (!resultFilePath.startsWith("/")) {
                resultFilePath = "/" + resultFilePath;
            }

            // outside the web context home, fall back to the root
        } else {
        	resultFilePath = "/";
        }

        return resultFilePath;
    }
    
    /**
     * Check if the received URL is a rewritten one 
     * 
     * @param rewrittenURL a String in the form of a URL
     * @return a boolean variable which is true if the rewritten URL is correct and false if not
     */
    public static boolean isValidURL(String rewrittenURL) {
	       // A URL counts as rewritten if it fully matches one of three forms: by path (https with
	       // MuseSessionID, MuseProtocol and MuseHost segments and an optional MuseProxyID), http
	       // by host ('.y.' marker with dot-separated labels), or https by host ('-y-' marker with
	       // dash-joined labels). The argument must not be null.
	       String patternRewriteByPath = "https:\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))(\\/MuseProxyID=[\\w_-]+)?(\\/MuseSessionID=[\\w_-]+)(\\/MuseProtocol=[\\w_-]+)(\\/MuseHost=([\\w_-]+(?:(?:\\.[\\w_-]+)+))).*",
	    		   patternHttpRewriteByHost = "http\\:\\/\\/([\\w_-]{7,11})(\\.[\\w_-]+)?(\\.y\\.(https|http)\\.)(([\\w_-]+\\.){4,}).*",
	    		   patternHttpsRewriteByHost = "https:\\/\\/([\\w_-]{7,11})(\\-[\\w_-]+)?(\\-y\\-(https|http)\\-)(([\\w_-]+\\-){2,})(([\\w_-]+\\.){2,}).*";
	       boolean isValidURL = false;
	       
	       if (rewrittenURL.matches(patternRewriteByPath)) {
	    	   isValidURL = true;
	       } else if (rewrittenURL.matches(patternHttpRewriteByHost)) {
	    	   isValidURL = true;
	       } else if (rewrittenURL.matches(patternHttpsRewriteByHost)) {
	    	   isValidURL = true;
	       }
	       
	       return isValidURL;
    }
}
