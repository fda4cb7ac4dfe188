package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Request data exposed to the Freemarker templates.
 */
public class FreemarkerRequest {
    
    /**
     * the POST parameters
     */
    private Map<String, List<String>> postParameters = new HashMap<String, List<String>>();

    /**
     * the GET parameters
     */
    private Map<String, List<String>> getParameters = new HashMap<String, List<String>>();

    /**
     * the redirect parameters
     */
    private RequestParameters redirectParameters = null;

    /**
     * HTTP Headers
     */
    private Hashtable httpHeaders = null;

    /**
     * URI/URL path of the request.
     */
    private String path = null;

    /**
     * the application root path.
     */
    private String rootPath = null;

    /**
     *    Returns the values of the POST parameter with the <parameterName> name.
     * (if the POST parameter with the specified name doesn't exist, then it will return null).
     */
    public List<String> getPOSTParameterValues( String parameterName ){
        // A null name gives null without touching the map.
        if ( parameterName == null ) return null;
        return postParameters.get( parameterName );
    }

    /**
     * Returns specified at the position value of the POST parameter
     * with the specified parameterName.
     *
     * @param parameterName name of the parameter whose value is being searched in the map
     * @param position The position of the value being searched.
     *
     * @return the value of the parameter with the name <parameterName> from the map,
     * or null if that key doesn't exist
     */
    public String getPOSTParameter( String parameterName, int position ){
        // Only negative positions are rejected here. A position past the last value reaches
        // List.get, which throws IndexOutOfBoundsException.
        if ( parameterName == null || position < 0 ) return null;
        List<String> vals = getPOSTParameterValues(parameterName);
        if ( vals == null ) return null;
        String paramValue = vals.get(position);
        try{
            // Values are kept encoded and decoded on every read: "+" becomes a space and "%41"
            // becomes "A". A malformed escape such as "%zz" makes URLDecoder throw
            // IllegalArgumentException.
            return URLDecoder.decode (paramValue,"UTF-8");
        } catch ( UnsupportedEncodingException uee ) {
            // Java always supports UTF-8, so in practice this raw-value fallback is not reached.
            return paramValue;
        }
    }

    /**
    *    Returns the first value of the POST parameter with the <parameterName> name.
    * (if the POST parameter with the specified name doesn't exist, then it will return null).
    */
    public String getPOSTParameter( String parameterName ){
        return getPOSTParameter( parameterName, 0 );
    }

    /**
     * Sets the postParameters to the new value.
     *
     * @param postParameters the values to be set for the postParameters.
     */
    public void setPOSTParameters( Map<String, List<String>> postParameters ){
        // The map is kept as given, not copied, so later changes by the caller show through. A
        // null map makes every later lookup throw NullPointerException.
        this.postParameters = postParameters;
    }

    /**
     *    Returns the values of the GET parameter with the <parameterName> name.
     * (if the GET parameter with the specified name doesn't exist, then it will return null).
     */
    public List<String> getGETParameterValues( String parameterName ){
        if ( parameterName == null ) return null;
        return getParameters.get( parameterName );
    }

    /**
     * Returns specified at the position value of the GET parameter
     * with the specified parameterName.
     *
     * @param parameterName name of the parameter whose value is being searched in the map
     * @param position The position of the value being searched.
     *
     * @return the value of the parameter with the name <parameterName> from the map,
     * or null if that key doesn't exist
     */
    public String getGETParameter( String parameterName, int position ){
        if ( parameterName == null || position < 0 ) return null;
        List<String> vals = getGETParameterValues(parameterName);
        if ( vals == null ) return null;
        String paramValue = vals.get(position);
        try{
            return URLDecoder.decode (paramValue,"UTF-8");
        } catch ( UnsupportedEncodingException uee ) {
            return paramValue;
        }
    }

    /**
    *    Returns the first value of the GET parameter with the <parameterName> name.
    * (if the GET parameter with the specified name doesn't exist, then it will return null).
    */
    public String getGETParameter( String parameterName ){
        return getGETParameter( parameterName, 0 );
    }

    /**
     * Sets the getParameters to the new value.
     *
     * @param getParameters the values to be set for the getParameters.
     */
    public void setGETParameters( Map<String, List<String>> getParameters ){
        // The map is kept as given, not copied, exactly like the POST map.
        this.getParameters = getParameters;
    }

    /**
     *    Returns the values of the parameter with the <parameterName> name.
     * (if the parameter with the specified name doesn't exist, then it will return null).
     *
     * NOTE: It firsts looks in the GET parameters, and if it cannot find it there
     *       it searches in the POST parameters!!!
     */
    public List<String> getParameterValues( String parameterName ){
        // An empty GET list counts as absent, so the POST values are returned instead.
        List<String> val = getGETParameterValues( parameterName );
        if ( val != null && val.size() != 0 ) {
            return val;
        }
        return getPOSTParameterValues( parameterName );
    }

    /**
     * Returns specified at the position value of the parameter with the specified parameterName.
     *
     * NOTE: It firsts looks in the GET parameters, and if it cannot find it there
     *       it searches in the POST parameters!!!
     *
     * @param parameterName name of the parameter whose value is being searched in the map
     * @param position The position of the value being searched.
     *
     * @return the value of the parameter with the name <parameterName> from the map,
     * or null if that key doesn't exist
     */
    public String getParameter( String parameterName, int position ){
        // POST is consulted only when GET has no list for the name. A GET list shorter than
        // position + 1 throws before POST is reached.
        String value = getGETParameter( parameterName, position );
        if ( value != null ) {
            return value;
        }
        return getPOSTParameter( parameterName, position );
    }

    /**
    *    Returns the first value of the parameter with the <parameterName> name.
    * (if the parameter with the specified name doesn't exist, then it will return null).
    *
    * NOTE: It firsts looks in the GET parameters, and if it cannot find it there
    *       it searches in the POST parameters!!!
    */
    public String getParameter( String parameterName ){
        // Unlike getParameterValues, an empty GET list is not skipped here: reading its value at
        // position 0 throws.
        String val = getGETParameter( parameterName );
        if ( val != null ) {
            return val;
        }
        return getPOSTParameter( parameterName );
    }

    /**
     * Returns the redirect parameters from the current handled request.
     *
     * @return      the redirect parameters from the current handled request.
     */
    public Map<String, Object> getRedirectParameters(){
        // Null when no redirect parameters were set, rather than an empty map.
        if(redirectParameters == null)
            return null;
        return redirectParameters.getParameters();
    }

    /**
     * Returns the parameter's first value associated with the given parameterKey.
     *
     * @param       key     the key associated of the searched value.
     * @return      the first parameter's value associated with the given parameterKey, or
     *              null if no parameter with this key exist.
     */
    public Object getRedirectParameterFirstValue(String key){
        // A null key gives null without calling the parameters object.
        if(redirectParameters == null || key == null)
            return null;
        return redirectParameters.getParameterFirstValue(key);
    }
    
    /**
     * Sets the redirect parameters to the new value.
     *
     * @param redirectParameters the values to be set for the redirect parameters.
     */
    public void setRedirectParameters(RequestParameters redirectParameters) {
        this.redirectParameters = redirectParameters;
    }

    /**
     * Gets the HTTP Headers of the request.
     * @return the httpHeaders
     */
    public Hashtable getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Sets the HTTP Headers of the request.
     * @param httpHeaders the httpHeaders to set
     */
    public void setHttpHeaders(Hashtable httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * Gets the URL Path/URI path of the request.
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the URL Path of the request.
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the application's root path.
     * @return the rootPath
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Sets the application's root path.
     * @param rootPath the rootPath to set
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}//end FreemarkerRequest class
