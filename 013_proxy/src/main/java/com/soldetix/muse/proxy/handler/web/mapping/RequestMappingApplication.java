/*
 * Resolves a request to the first application web context whose URL rules, server IP rules and
 * expiry date all accept it. getMappedObject copies the shared application map's values while
 * holding that map's monitor, then getContextForRequest walks the copy in the map's iteration
 * order. For each context it runs matchUrlRules, then matchIpRules when IP rules exist, then
 * isExpired, and skips the context at the first failed check. Expired contexts are logged with
 * their connection and application ids. The constructor binds the XML loader and saver to this
 * mapping.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RequestMappingApplication extends RequestMappingWeb {

    public RequestMappingApplication(WebContexts webContexts) {
        super(webContexts);

        // The loader and saver receive this instance, so XML-loaded application mappings are read
        // into and written from this object.
        setRequestMappingLoaderXml(new RequestMappingApplicationLoaderXml(this));
        setRequestMappingSaverXml(new RequestMappingApplicationSaverXml(this));
    }

    /**
     * @return a specific instance of class <code>WebContextApplication</code> if exists a
     *          <code>WebContextApplication</code> for the specified <code>request</code>, otherwise null
     */
    public WebContext getMappedObject(Request request) throws Exception {
        // The map comes from the shared WebContexts on every call, so contexts added or removed
        // between requests are seen at once.
        Map<String, WebContextApplication> originalApplicationsMap = webContexts.getApplications().getApplicationContexts();
        List<WebContextApplication> copiedApplicationsList = new ArrayList<WebContextApplication>();

        // Only the copy runs under the map's monitor; the slower URL, IP and date checks then run
        // on the private list without holding the lock.
        synchronized (originalApplicationsMap) {
            for (WebContextApplication application : originalApplicationsMap.values()) {
                copiedApplicationsList.add(application);
            }
        }

        // An empty application map gives null at once, with no matching done.
        if (copiedApplicationsList == null || copiedApplicationsList.size() == 0) return null;

        return getContextForRequest(request, copiedApplicationsList);
    }

    private WebContext getContextForRequest(Request request, List<WebContextApplication> applicationsList) {
        String requestFile = request.getFile();

        // get applications and check each one for this request
        for (WebContextApplication currentApplicationContext : applicationsList) {
            //try to match url patterns
            if (!matchUrlRules(requestFile, currentApplicationContext.getUrlRules())) {
                continue;
            }

            // filter by server ip address
            List<IPRule> ipRules = currentApplicationContext.getServerIpRules();
            // A null or empty server IP list means no IP filtering. A non-empty list needs the
            // local server address to end on an ALLOW match.
            if ((ipRules != null) && (ipRules.size() > 0)) {
                if (!matchIpRules(request.getLocalServerIpAddress(), ipRules)) {
                    continue;
                }
            }

            // check if the context is expired
            String expiry = currentApplicationContext.getExpiry();

            // An expired context is skipped rather than ending the search, so a later context in
            // the list can still serve the request.
            if (isExpired(expiry)) {
                String connectionId = "";
                // The connection id stays empty unless both the parent request handler and its
                // parent handler exist.
                if ((currentApplicationContext.getParentRequestHandler() != null) &&
                        (currentApplicationContext.getParentRequestHandler().getParentHandler() != null)) {
                    connectionId = currentApplicationContext.getParentRequestHandler().getParentHandler().getId();
                }
                MuseProxy.log(2, this,
                        "[connection.id=" + connectionId + "]" +
                        "[application.id=" + currentApplicationContext.getIdentifier() + "] " +
                        "The application context is expired.");
                continue;
            }

            return currentApplicationContext;
        }

        return null;
    }

    /**
     * A blank value never expires, and a value shorter than four characters counts as expired. A
     * year "yyyy" is padded to "yyyy-01-01" and "yyyy-MM" to "yyyy-MM-01". Padding runs in order,
     * so a year gets both appends.
     */
    private boolean isExpired(String expiry) {
        if (expiry == null || expiry.trim().length() == 0) return false;
        expiry = expiry.trim();
        if (expiry.length() < 4) return true; // not valid ISO date
        StringBuffer expiryBuffer = new StringBuffer(expiry);
        if (expiryBuffer.length() == 4) expiryBuffer.append("-01"); // nice compatibility
        if (expiryBuffer.length() == 7) expiryBuffer.append("-01"); // nice compatibility
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date expiryDate = null;
        try {
            // SimpleDateFormat is lenient by default, and parse(String) ignores trailing text
            // after a full date, so a value with a time part still parses on its date.
            expiryDate = isoFormat.parse(expiryBuffer.toString());
        } catch (Exception e) {
        }
        // An unparsable value counts as expired, matching the short-value case above.
        if (expiryDate == null) return true;
        long expiryInMillis = expiryDate.getTime();
        long currentDateInMillis = System.currentTimeMillis();
        // The parsed date is midnight at the start of that day in the default time zone. A context
        // therefore counts as expired from the start of its expiry date, not its end.
        if (expiryInMillis < currentDateInMillis) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rules are applied in list order, and each matching ALLOW or DENY rule sets the state, so the
     * last matching rule of either type decides. For example, [ALLOW all, DENY this host] gives
     * false for that host. No match at all gives false, and types other than ALLOW and DENY are
     * ignored.
     */
    private boolean matchIpRules(InetAddress ipAddress, List<IPRule> ipRules) {
        int NOT_MATCHED = 0;
        int MATCHED_ALLOW = 1;
        int MATCHED_DENY = -1;
        int matched = NOT_MATCHED;

        // Each template is tried against the textual address first and then the host name.
        // getHostName may do a reverse DNS lookup.
        String ipAddressString = new IPAddress(ipAddress).toString();
        String hostName = ipAddress.getHostName();

        for (int i = 0; i < ipRules.size(); i++) {
            IPRule currentRule = ipRules.get(i);
            String currentRuleType = currentRule.getType();

            if ("ALLOW".equals(currentRuleType)) {
                // A rule of the same type as the current state cannot change the result, so it is
                // skipped without matching.
                if (matched == MATCHED_ALLOW) continue;

                String currentUserHostTemplate = currentRule.getValue();
                if (currentUserHostTemplate == null) continue;

                boolean result = false;
                // Any exception from matching counts as no match for that form, and the host-name
                // form is tried next.
                try {
                    result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                } catch (UnknownHostException e) {} catch (Exception e) {}
                if (!result) {
                    try {
                        result = MuseProxyServerUtils.matchAddress(hostName, currentUserHostTemplate, true);
                    } catch (UnknownHostException e) {} catch (Exception e) {}
                }

                if (result) matched = MATCHED_ALLOW;
            } else if ("DENY".equals(currentRuleType)) {
                if (matched == MATCHED_DENY) continue;

                String currentUserHostTemplate = currentRule.getValue();
                if (currentUserHostTemplate == null) continue;

                boolean result = false;
                try {
                    result = MuseProxyServerUtils.matchAddress(ipAddressString, currentUserHostTemplate, true);
                } catch (UnknownHostException e) {} catch (Exception e) {}
                if (!result) {
                    try {
                        result = MuseProxyServerUtils.matchAddress(hostName, currentUserHostTemplate, true);
                    } catch (UnknownHostException e) {} catch (Exception e) {}
                }

                if (result) matched = MATCHED_DENY;
            }
        }

        return (matched == MATCHED_ALLOW);
    }

    /**
     * A context with no URL rules accepts every request file. Otherwise a null file fails, an
     * empty file is tested as "/", and any single matching pattern is enough.
     */
    private boolean matchUrlRules(String urlFile, List<String> urlRules) {
        if (urlRules == null || urlRules.size() == 0) return true;

        // return false if a url file is null
        if (urlFile == null) return false;
        if ("".equals(urlFile)) urlFile = "/";

        for (int i = 0; i < urlRules.size(); i++) {
            String currentPattern = urlRules.get(i);

            if (URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) return true;
        }

        return false;
    }
}
