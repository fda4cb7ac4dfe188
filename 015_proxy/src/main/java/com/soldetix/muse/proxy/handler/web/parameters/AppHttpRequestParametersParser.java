/*
 * Fills the inherited requestParameters store from a request in three passes. A "qurl" or "url"
 * value is first cut out of the raw URL, then GET parameters are copied, then POST parameters.
 * When url, qurl or nativeParams is present, POST names are rewritten: names already marked _rwp_
 * pass through, _lrwp_ names lose that prefix, and if no _rwp_ name was posted, every other name
 * gains the _rwp_ prefix and encodedParams is set to "true". contextId and handlerId only tag log
 * lines for exceptions caught while cutting the URL.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application http request parameters parser will look after 'qurl' parameter and modify the url to use a native parameter for storing.
 *
 */
public class AppHttpRequestParametersParser extends HttpRequestParametersParser {

    /**
     * While either id is null, exceptions caught during URL cutting are dropped without logging.
     */
    private String contextId = null;
    private String handlerId = null;

    @Override
    public void parseParameters(Request request) {

        if (request==null) {
            return;
        }

        String initialURL = request.getURL();
        String newURL = initialURL;

        //qurl param
        String qurl = null;
        try {
            int start = initialURL.indexOf("?qurl=");
            int qmark = initialURL.indexOf("?");
            // A match counts only when an earlier '?' exists, since a URL whose first '?' begins
            // "?qurl=" gives start == qmark.
            if (start != -1 && start > qmark) {
                newURL = initialURL.substring(0,start);

                // Example "/p?a=1?qurl=x%2Fy&b=2": start 6, the URL becomes "/p?a=1" plus "&b=2",
                // and qurl "x%2Fy" decodes to "x/y".
                int end = initialURL.indexOf("&", start+1);
                if (end == -1) {
                    qurl = initialURL.substring(start+"?qurl=".length());
                } else {
                    qurl = initialURL.substring(start+"?qurl=".length(), end);
                    newURL += initialURL.substring(end);
                }

                qurl = URLDecoder.decode(qurl, "UTF-8");
                request.setURL(newURL);
                requestParameters.setParameter("qurl", qurl);
                // origURL keeps the URL as received, before either cut.
                request.setAttribute("origURL", initialURL);
            }
        } catch (IndexOutOfBoundsException ex) {
            // Failures here are swallowed, so parsing goes on with the url step below.
            if(contextId != null && handlerId != null) {
                MuseProxy.log(1, this, "[connection.id="+handlerId+"][application.id="+contextId+"] "+MuseProxyServerUtils.getStackTrace(ex));
            }
        } catch (UnsupportedEncodingException ex) {
            if(contextId != null && handlerId != null) {
                MuseProxy.log(1, this, "[connection.id="+handlerId+"][application.id="+contextId+"] "+MuseProxyServerUtils.getStackTrace(ex));
            }
        }

        //url param
        String sourceURL = null;
        try {
            // The search runs on initialURL, so when both qurl and url are present, this step's
            // setURL replaces the URL the qurl step set.
            int pos = initialURL.indexOf("&url=");
            if (pos==-1) {
                pos = initialURL.indexOf("?url=");
            }
            if (pos!=-1) {
                sourceURL = initialURL.substring(pos+"&url=".length());

                request.setURL(initialURL.substring(0, pos));
                requestParameters.setParameter("url", sourceURL);
                request.setAttribute("origURL", initialURL);
            }
        } catch (IndexOutOfBoundsException ex) {
            if(contextId != null && handlerId != null) {
                MuseProxy.log(1, this, "[connection.id="+handlerId+"][application.id="+contextId+"] "+MuseProxyServerUtils.getStackTrace(ex));
            }
        }

        //Lets parse parameters
        Map<String, List<String>> httpGETParameters = request.getGETParameters(true);
        Map<String, List<String>> httpPOSTParameters = request.getPOSTParameters(true);

        //Check if we have HTTP parameters at all
        if ((httpGETParameters == null || httpGETParameters.size() == 0) && (httpPOSTParameters == null || httpPOSTParameters.size() == 0)) {
            // With no parameters at all, the nativeParams and encodedParams handling below is
            // skipped.
            return;
        }

        //First take GET parameters
        Set<String> httpParametersKeySet = httpGETParameters.keySet();
        Iterator<String> iterator = httpParametersKeySet.iterator();
        while (iterator.hasNext()) {
            String parameterName = iterator.next();
            List<String> parameterValues = httpGETParameters.get(parameterName);
            if (parameterValues == null || parameterValues.size() <= 0) {
                continue;
            }

            requestParameters.setParameter(parameterName, parameterValues);
        }

        String nativeParams = (String)requestParameters.getParameterFirstValue("nativeParams");
        if (qurl==null) {
            // qurl may also arrive as an ordinary GET parameter copied above.
            qurl = (String)requestParameters.getParameterFirstValue("qurl");
        }
        boolean isEncoded = false;
        // Any of these three values switches POST handling into rewriting mode.
        if (sourceURL != null || qurl != null || nativeParams != null) {
            List<String> encodedParamsValues = httpGETParameters.get("encodedParams");
            if (encodedParamsValues == null || encodedParamsValues.size() == 0) {
                encodedParamsValues = httpPOSTParameters.get("encodedParams");
            }
            if (encodedParamsValues != null && encodedParamsValues.size() > 0) {
                // Boolean.valueOf yields true only for "true" in any case.
                isEncoded = Boolean.valueOf(encodedParamsValues.get(0));
            }
            if (!isEncoded) {
                // For unencoded data the POST map is fetched again with false, and names and
                // values are URL-decoded in the loop below.
                httpPOSTParameters = request.getPOSTParameters(false);
            }
        }

        //Now take POST parameters
        Set<String> httpPostParametersKeySet = httpPOSTParameters.keySet();
        Iterator<String> iteratorPost = httpPostParametersKeySet.iterator();

        //Check if _rwp_ param is present
        boolean rwpPresent = false;
        // One _rwp_ name decides how every unmarked name below is handled.
        if (sourceURL != null || qurl != null || nativeParams != null) {
            Iterator iterator2 = httpPostParametersKeySet.iterator();
            while (iterator2.hasNext()) {
                String element = (String)iterator2.next();
                if (element.startsWith("_rwp_")) {
                    rwpPresent = true;
                    break;
                }
            }
        }

        boolean modified = false;
        while (iteratorPost.hasNext()) {
            String parameterName = iteratorPost.next();
            List<String> parameterValues = httpPOSTParameters.get(parameterName);
            if (parameterValues == null || parameterValues.size() <= 0) {
                continue;
            }

            //No rewriters
            if (sourceURL == null && qurl == null && nativeParams == null) {
                // Without rewriting, POST parameters are copied unchanged.
                requestParameters.setParameter(parameterName, parameterValues);
                continue;
            }

            //Parameter is already with _rwp_ mark
            if (parameterName.startsWith("_rwp_")) {
                modified = true;
                requestParameters.setParameter(parameterName, parameterValues);
                continue;
            }

            //Local parameter: strip the _lrwp_ prefix
            if (parameterName.startsWith("_lrwp_")) {
                // For example "_lrwp_q" is stored as "q".
                String mpParameter = parameterName.substring("_lrwp_".length());
                if (!isEncoded) {
                    mpParameter = urlDecode(mpParameter, parameterValues);
                }

                requestParameters.setParameter(mpParameter, parameterValues);
                continue;
            }

            //No rwp parameters
            if (!rwpPresent) {
                // When no _rwp_ name was posted, unmarked names are prefixed, e.g. "q" becomes
                // "_rwp_q".
                modified = true;
                requestParameters.setParameter("_rwp_" + parameterName, parameterValues);
                continue;
            }

            //If data is not encoded, decode it here
            if (!isEncoded) {
                // When _rwp_ names are present, unmarked names are stored under their own, decoded
                // names.
                parameterName = urlDecode(parameterName, parameterValues);
            }

            requestParameters.setParameter(parameterName, parameterValues);

        }

        if (modified) {
            // The third argument true stores the single value "true" in place of any earlier
            // values.
            requestParameters.setParameter("encodedParams", "true", true);
        }

    }

    /**
     * Decode parameter value and name
     * @param mpParameter
     * @param parameterValues
     * @return
     */
    public static String urlDecode(String mpParameter, List<String> parameterValues) {
        // Decodes the name, then replaces each value in the caller's list with its decoded form.
        // An UnsupportedEncodingException stops the loop and leaves later values as received.
        // URLDecoder throws IllegalArgumentException on malformed escapes, and that is not caught
        // here.
        try {
            mpParameter = URLDecoder.decode(mpParameter, "UTF-8");
            for (int i=0; i<parameterValues.size(); i++) {
                String element = URLDecoder.decode((String)parameterValues.get(i), "UTF-8");
                parameterValues.set(i, element);
            }
        } catch (UnsupportedEncodingException e) {
            //in the worst case the data will be sent as it was received..
        }
        return mpParameter;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
    }

}
