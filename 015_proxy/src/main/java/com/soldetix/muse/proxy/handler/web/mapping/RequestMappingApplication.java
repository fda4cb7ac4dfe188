/*
 * Chooses the application web context that serves a request. getMappedObject runs the inherited
 * host check, copies the registered applications under the map's lock, and passes the copy to
 * getContextForRequest. That method picks an application by the webContextID attribute on a
 * recursive request, or else takes the first one whose URL rules match and whose server IP rules,
 * if any, allow the local address. A matching URL rule's root path comes back through a
 * one-element array and is stored as the RootPath request attribute.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.URLPattern;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* See RequestMappingWeb for more details about abstract functionality. <br>
* <p>
* <li> Retreives a concrete application context from the list of web contexts;
*/
public class RequestMappingApplication extends RequestMappingWeb{
    public RequestMappingApplication(WebContexts webContexts) {
        super(webContexts);
        // Installs the application-specific XML loader and saver, each bound to this instance.
        this.setRequestMappingLoaderXml(new RequestMappingApplicationLoaderXml(this));
        this.setRequestMappingSaverXml(new RequestMappingApplicationSaverXml(this));
    }


    /**
     * Retrieves the apropriate WebContext to do further validations for this request.
     *
     * @param request
     * @return WebContext to be set in the request or null for 404 Not Found
     */
    @Override
    public WebContext getMappedObject(Request request) throws Exception{
        if(!validateHost(request)) {
            return null;                            // all done - 404 Not Found
        }
        // The map is locked only while its values are copied, so matching below runs on a snapshot
        // without holding the lock. The map's iteration order sets priority when several
        // applications match.
        Map<String, WebContextApplication> originalApplicationsMap  = webContexts.getApplications().getApplicationContexts();
        List<WebContextApplication> copiedApplicationsList = new ArrayList<WebContextApplication>();

        synchronized(originalApplicationsMap){
        for(WebContextApplication application : originalApplicationsMap.values()) {
            copiedApplicationsList.add(application);
           }
        }
        if(copiedApplicationsList==null || copiedApplicationsList.size()==0)
           return null;
        return getContextForRequest(request,copiedApplicationsList);
    }

    private WebContext getContextForRequest(Request request,List<WebContextApplication> applicationsList){
        String requestFile=request.getFile();
        String rootPath=null;
        // The recursive attribute counts only when it is the string "true", in any case; a missing
        // attribute gives false.
        boolean recursive= Boolean.valueOf((String) request.getAttribute("recursive")).booleanValue();
        String wcID=(String)request.getAttribute("webContextID");
        // On a recursive request with a known ID, that application is returned even when its URL
        // rules don't match, and its IP rules are not checked. The URL rules only supply RootPath
        // here. An unknown ID falls through to the normal scan.
        if(recursive && wcID!=null){
            for(WebContextApplication currentApplicationContext:applicationsList){
                if(wcID.equals(currentApplicationContext.getIdentifier())){
                    String[] returns=new String[1];
                    matchUrlRules( request.getHeaderField("Host"), requestFile, currentApplicationContext.getUrlRules(),returns);
                    if(returns[0]!=null)
                        request.setAttribute("RootPath", returns[0]);
                    return currentApplicationContext;
                }
            }
        }
        // An application with no URL rules matches every path. A URL match that the IP rules
        // reject moves on to the next application.
        for(WebContextApplication currentApplicationContext:applicationsList){
            String[] returns=new String[1];
            if(matchUrlRules(request.getHeaderField("Host"), requestFile, currentApplicationContext.getUrlRules(),returns)){
                rootPath=returns[0];
                List<IPRule> ipRules=currentApplicationContext.getServerIpRules();
                if(ipRules!=null && ipRules.size()>0){
                    if(!matchIpRules(request.getLocalServerIpAddress(), ipRules)){
                        continue;
                    }
                }
                if(rootPath!=null)
                    request.setAttribute("RootPath", rootPath);
                return currentApplicationContext;
            }
        }
        return null;
    }
    /**
     * Matches current request's IP address against list of rules
     * Assumes that there is at least one rule in the list.
     *
     * @param ipAddress local server IP address the request was received on.
     */
    private boolean matchIpRules(InetAddress ipAddress,List<IPRule> ipRules){
        final int NOT_MATCHED=0;
        final int MATCHED_ALLOW=1;
        final int MATCHED_DENY=-1;

        // Each matching rule sets the state, so a later match of the other type overrides an
        // earlier one. Only a final ALLOW state grants access. With an ALLOW rule and then a DENY
        // rule that both match, the state goes 1 then -1 and the result is false. When no rule
        // matches, it stays 0 and is also false.
        int matched=NOT_MATCHED;
        String ipAddressString=new IPAddress(ipAddress).toString();
        ipAddress.getHostName();

        for(int i=0;i<ipRules.size();i++){
            IPRule currentRule=ipRules.get(i);
            String currentRuleType=currentRule.getType();
            String currentUserHostTemplate=null;
            boolean result;

            if("ALLOW".equals(currentRuleType)){
                if(matched==MATCHED_ALLOW)
                    continue;

                currentUserHostTemplate = currentRule.getValue();

                if(currentUserHostTemplate != null) {
                    result = false;
                    // Any exception from address matching leaves result false, so that rule counts
                    // as not matching.
                    try {
                        result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate,true);
                    } catch(UnknownHostException e) {
                    } catch(Exception e) {
                    }

                    if(result)
                        matched = MATCHED_ALLOW;
                }
            }
            else if ("DENY".equals(currentRuleType)) {
                if(matched==MATCHED_DENY)
                    continue;

                currentUserHostTemplate = currentRule.getValue();

                if(currentUserHostTemplate != null) {
                    result = false;
                    try {
                        result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate,true);
                    } catch(UnknownHostException e) {
                    } catch(Exception e) {
                    }

                    if(result)
                        matched = MATCHED_DENY;
                }
            }
        }

        if (matched == MATCHED_ALLOW)
            return true;
        else
            return false;
    }
    /**
     * Returns true on the first rule whose pattern matches the path alone or, failing that, host
     * plus path, and writes that rule's root path (possibly null) into rootPath[0]. An empty rule
     * list matches and leaves rootPath untouched. A null path never matches, and an empty path is
     * tested as "/".
     */
    private boolean matchUrlRules(String host,String urlFile,List<URLPattern> urlRules,String[] rootPath){
        if (urlRules == null || urlRules.size() == 0) {
            return true;
        }
        if (urlFile == null) {
            return false;
        }
        if ("".equals(urlFile))
            urlFile = "/";

        for(int i=0;i<urlRules.size();i++){
            URLPattern urlPattern=urlRules.get(i);
            String currentPattern=urlPattern.pattern;
            if ( URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) {
                rootPath[0] = urlPattern.rootPath;
                return true;
            }
            else if ((host != null) &&
                     (urlFile != null) &&
                     URLPatternMatcher.matchURLFilePattern(host + urlFile, currentPattern)) {
                rootPath[0] = urlPattern.rootPath;
                return true;
            }
        }
        return false;
    }
}
