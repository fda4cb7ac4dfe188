/*
 * Serves a proxy web module that either reports on stored tiny URLs or creates new ones from a
 * posted request. constructReply hands off to constructTinyURLReply, which branches on the request
 * URL. If the query carries showID=, it builds an HTML list of each id's rewritten URL, POST data
 * and remaining lifetime, read from the shared tiny URL manager. Otherwise it checks that the
 * request is a POST with a body and passes it to the manager's parseRequest. A
 * TinyURLConfiguration must be set before the report path or registerMBean runs, since both
 * dereference it; registerMBean also records the name that unregisterMBean later reuses.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

public class WebModuleTinyURLGenerator extends WebModuleServices implements WebModuleTinyURLGeneratorMBean{

    public static final String DEFAULT_TINY_URLS_DIRECTORY = "tmp/TinyURL";
    public static final long DEFAULT_TINY_URLS_TIMEOUT = 1800000L;
    public static final long DEFAULT_RWP_STATE_LINGER = 1000L;
    /**
     * Supplies the timeout used to compute expiry in the report and is registered as a child MBean
     * under this module's name; stays null until setTinyURLConfiguration is called.
     */
    private TinyURLConfiguration tinyURLConfiguration = null;

    /**
     * Written by registerMBean and read by unregisterMBean, so unregistering before registering
     * passes null to the MBean utility.
     */
    private String mBeanRegistrationName = null;

    //OBJECT METHODS:
      //CONSTRUCTOR:
        /**
         * Constructor used for building a new instance of the WebModuleTinyURLGenerator class.
         *
         * @param      parentContext    WebContext the parent web context of the web module.
         */
        public WebModuleTinyURLGenerator(WebContext parentContext){

            // The parent constructor runs first, so the loader XML set below replaces whatever
            // default the parent may hold.
            super( parentContext );

            //sets the default value for the web module loader xml:
            setWebModuleLoaderXml( new WebModuleTinyURLGeneratorLoaderXml( this ) );
        
        }//end WebModuleTinyURLGenerator() method
        
      //CONSTRUCTOR.

      //CLASS/INSTANCE ABSTRACT METHODS IMPLEMENTATION:
        /**
         * Constructs the reply to send to the client regarding the tiny URL generator services.
         *
         * @return      the reply to be send back to the client.
         */
        @Override
        protected Reply constructReply(  ){

            // constructs the tiny url generator reply:
            return constructTinyURLReply(  );
        
        }//end constructReply() method

        private Reply constructTinyURLReply( ) {
            Reply reply = new Reply();
            TinyURLContext urlContext = null;
            addDefaultHeadersToReply(reply);
            String requestURL = handledRequest.getURL();
            boolean requestOK = false;
            int first = -1;
            int last = -1;
            // The assignment inside the condition leaves first at the start of the showID= text;
            // both the ? and showID= are searched across the whole URL string.
            if (requestURL.indexOf("?") != -1 && (first = requestURL.indexOf("showID="))!= -1) {
                // For "/m?showID=ab,cd&x=1", first moves past the = sign, last stops at the &, and
                // the substring "ab,cd" splits into ["ab","cd"]; with no &, the ids run to the end
                // of the URL.
                first += ("showID=").length();
                last = requestURL.indexOf("&", first);
                if(last == -1)
                    last = requestURL.length();
                String[] ids = requestURL.substring(first, last).split(",");
                StringBuffer content = new StringBuffer();
                if(ids != null){
                    // Only the first id is checked, case-insensitively, for "all"; when it
                    // matches, any further ids are ignored.
                    if(ids[0].equalsIgnoreCase("all")){
                        content.append("<HTML><BODY>Not implemented!" );
                        content.append("</BODY></HTML>");
                    } else {
                        content.append("<HTML><BODY>Information about requested TinyURLs:" );
                        content.append("<OL>");
                        String url;

                        // The timeout is read once per request and used for every id in the loop
                        // below.
                        int timeout = (int)tinyURLConfiguration.getTinyURLsTimeout();
                        for(int i=0 ; i<ids.length; i++){
                            // An unknown or evicted id leaves the placeholder text, no POST data
                            // and a last access time of 0.
                            urlContext = MuseProxy.getTinyURLManager().getURLContext(ids[i]);
                            url = "Not available or expired";
                            String postData = null;
                            long lastAccessedTime = 0;
                            if(urlContext != null){
                                url = urlContext.getURL(false);
                                lastAccessedTime = urlContext.getLastAccessedTime();
                                postData = urlContext.getPostData();
                            }
                            // Ids, URLs and POST data are escaped so characters such as < or &
                            // show as text in the page rather than as markup.
                            content.append("<LI>TinyURL ID: " + escapeHtml(ids[i]));
                            content.append("<UL>");
                            content.append("<LI>Original rewritten URL: " + escapeHtml(url) + "</LI>");
                            if(postData != null)
                                content.append("<LI>POST Data: " + escapeHtml(postData) + "</LI>");
                            // Remaining seconds are (timeout − time since last access) / 1000.
                            // With a 1800000 timeout and a last access 600000 ms ago, this gives
                            // 1200. A last access time of 0 makes the elapsed time the whole clock
                            // value, so the result is negative and the entry shows EXPIRED.
                            long expirationPeriod = (timeout - (System.currentTimeMillis() - lastAccessedTime))/1000;
                            String expires = "EXPIRED";
                            if(expirationPeriod > 0){
                                // Splits the seconds into zero-padded hh:mm:ss, so 1200 gives
                                // "00:20:00". Hours are not capped, so 100 hours prints as "100".
                                long hh = expirationPeriod/3600;
                                expirationPeriod %= 3600;
                                long mm = expirationPeriod/60;
                                long ss = expirationPeriod % 60;
                                expires =   (hh < 10? "0" + hh : "" + hh ) + ":"  +
                                            (mm < 10? "0" + mm : "" + mm ) + ":"  +
                                            (ss < 10? "0" + ss : "" + ss );                                
                            }
                            content.append("<LI>Expires in: " + expires + "</LI>");
                            content.append("</UL>");
                            content.append("</LI>");
                        }
                        content.append("</OL>");
                        content.append("</BODY></HTML>");
                    }
                    // The report is never cached, and a Content-Type is added only when the
                    // default headers did not already supply one.
                    reply.setStatusLine("HTTP/1.0 200 OK");
                    reply.setContent(new ByteArrayInputStream(content.toString().getBytes()));
                    reply.setHeaderField("Pragma", "no-cache");
                    reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
                    reply.setHeaderField("Expires","0");
                    String contentTypeHeader = reply.getHeaderField("Content-Type");
                    if(contentTypeHeader == null || contentTypeHeader.length() == 0){
                        contentTypeHeader = "text/html;charset=UTF-8";
                        reply.setHeaderField("Content-Type", contentTypeHeader);
                    }
                }
            } else {
                // These status and no-cache headers apply only on success. When validation fails,
                // the reply is replaced by the error reply built below.
                reply.setStatusLine("HTTP/1.0 200 Ok");
                reply.setHeaderField("Pragma", "no-cache");
                reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
                reply.setHeaderField("Expires", "0");

                String content = null;
                TinyURLGeneratorRequestValidationResult validationResult = validateTinyURLGeneratorRequest();
                if(validationResult != TinyURLGeneratorRequestValidationResult.VALID){
                    HttpError error = null;
                    if(TinyURLGeneratorRequestValidationResult.NO_POST.equals(validationResult)){
                        // ROOT_PATH is handed to the error construction along with a localized
                        // message, giving a 405 status for a request that is not a POST or has no
                        // body.
                        Map<String, String> customParameters = new HashMap<String, String>(1);
                        customParameters.put("ROOT_PATH", this.rootPath);
                        String messageKey = "TINY_URL_MANAGER_INVALID_POST_REQUEST";
                        String message = ResourceBundleUtil.getGlobalLocalizedMessage(messageKey);
                        error = constructHttpError(405, message, messageKey, customParameters);
                    }
                    reply = error.getReply();
                    reply.setContent( new ByteArrayInputStream( error.getContent().getBytes() ) );
                    // The TinyURLGenerator-Status header tells the caller whether generation
                    // succeeded, independent of the page content.
                    reply.setHeaderField("TinyURLGenerator-Status", "Failed");
                } else {
                    try{
                        // parseRequest produces the response body. Any exception is logged at
                        // level 1 with its cause, class and stack trace, and the client receives a
                        // fixed failure text instead.
                        content = MuseProxy.getTinyURLManager().parseRequest(handledRequest);
                        reply.setContent(new ByteArrayInputStream(content.getBytes() ) );
                        reply.setHeaderField("TinyURLGenerator-Status", "Success");
                    } catch(Exception e){
                        MuseProxy.log(1, this, "Exception occurred:" + Constants.CRLF + "Cause: " + e.getCause() + Constants.CRLF + "Message: " + e.getMessage() + Constants.CRLF + "Class: " + e.getClass() + Constants.CRLF + "StackTrace: " + MuseProxyServerUtils.getStackTrace(e));
                        content = "Tiny URL generation process failed.";
                        reply.setContent(new ByteArrayInputStream(content.getBytes() ) );
                        reply.setHeaderField("TinyURLGenerator-Status", "Failed");
                    }
                    // Sets the content and Success status again only when content exists and the
                    // status is not already Failed.
                    if(content != null && !"Failed".equals(reply.getHeaderField("TinyURLGenerator-Status"))){
                        reply.setContent(new ByteArrayInputStream(content.getBytes() ) );
                        reply.setHeaderField("TinyURLGenerator-Status", "Success");
                    }
                }
            }
            return reply;
        }

        /**
         * Escapes the HTML special characters of the given text.
         *
         * @param      text    the text to escape.
         * @return     the escaped text, or null if text is null.
         */
        private static String escapeHtml( String text ){
            // A null input yields null, which the string concatenation in the report prints as
            // "null".
            if(text == null)
                return null;
            // & is replaced first, so the ampersands introduced by the later replacements are not
            // escaped again; "<" becomes "&lt;" rather than "&amp;lt;".
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                       .replace("\"", "&quot;").replace("'", "&#39;");
        }
      //CLASS/INSTANCE ABSTRACT METHODS IMPLEMENTATION.
        
      //CLASS/INSTANCE METHODS:
        /**
         * Gets the name of the service.
         *
         * @return      a String containing the name of the service.
         */
        @Override
        public String getServiceName(  ){  return  "Tiny URL Generator"; }//getServiceName() method

        public TinyURLConfiguration getTinyURLConfiguration() { return tinyURLConfiguration; }

        public void setTinyURLConfiguration(TinyURLConfiguration tinyURLConfiguration) { this.tinyURLConfiguration = tinyURLConfiguration; }
        
        /**
         * Returns an empty string rather than null when no configuration has been set.
         */
        @Override
        public String getTinyURLConfigurationFile() { return tinyURLConfiguration == null ? "" : tinyURLConfiguration.getConfigurationPath(); }
        
      //CLASS/INSTANCE METHODS.

    //WebModuleTinyURLGeneratorMBean INTERFACE METHODS:
        /**
         * Register the tiny URL manage service with underlying MBean server.
         * @param mbServer MBeanServer the MBean server.
         * @param rootName the JMX root name.
         */
        @Override
        public void registerMBean(MBeanServer mbServer, String rootName) throws Exception
        {
            // The object name is the JMX root name with ",name=" and this module's identifier
            // appended, and it is kept for unregistering.
            mBeanRegistrationName = rootName + ",name=" + getIdentifier();
            ProxyMBeanUtil.registerModelMBean( mbServer,
                WebModuleTinyURLGeneratorMBean.mBeanInfo,
                this,
                mBeanRegistrationName);
            // The configuration registers itself under this module's name, so it must be set
            // before this call.
            tinyURLConfiguration.registerMBean(mbServer, mBeanRegistrationName);
            MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
        }

        /**
         * Unregister the tiny URL manager  service from the underlying MBean server.
         * @param mbServer MBeanServer the MBean server.
         */
        @Override
        public void unregisterMBean(MBeanServer mbServer) throws Exception
        {
            // Removes this module's MBean using the name recorded at registration, then lets the
            // configuration remove its own.
            ProxyMBeanUtil.unregisterModelMBean(mbServer, mBeanRegistrationName);
            tinyURLConfiguration.unregisterMBean(mbServer);
            MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
        }
    //WebModuleTinyURLGeneratorMBean INTERFACE METHODS.
      
      //REQUEST VALIDATION:

        public static enum TinyURLGeneratorRequestValidationResult {
            VALID, NO_POST}
        /**
         * Returns NO_POST when the command is missing, empty or not POST, or when the request body
         * is null or empty; otherwise it returns VALID, and it never returns null.
         */
        public TinyURLGeneratorRequestValidationResult validateTinyURLGeneratorRequest(){
            TinyURLGeneratorRequestValidationResult result = null;
            String requestCommand = handledRequest.getCommand();
            if(requestCommand == null || requestCommand.length() == 0 || !MuseProxyServerUtils.equals(requestCommand, "POST", true)){
                result = TinyURLGeneratorRequestValidationResult.NO_POST;
            } else {
                String requestData = handledRequest.getData();
                if(requestData == null || requestData.length() == 0){
                    result = TinyURLGeneratorRequestValidationResult.NO_POST;
                } else {
                    result = TinyURLGeneratorRequestValidationResult.VALID;
                }
            }
            return result;
        }
      //REQUEST VALIDATION.
    
}//end WebModuleTinyURLGenerator class
