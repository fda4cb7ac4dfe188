/*
 * Holds the navigation session settings for one WebModuleRewrittenRequestType2 and exposes them as
 * a JMX MBean, keeping the values in a NavigationSessionOptions object that it also publishes in
 * the global MuseProxy options. The string setters for ON_EXPIRY, ON_MISSING_ID and
 * ON_URL_MATCH_FAIL parse enum constant names and pass the result to enum setters that skip
 * unchanged values and log real changes. At startup the companion loader fills these values from
 * XML through this class's setters. saveToDisk writes the current values back into the existing
 * file through a cloned saver. registerMBean has to run before unregisterMBean, because
 * unregistering uses the name that registering builds.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavigationSessionConfiguration implements NavigationSessionConfigurationMBean {
    private WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2= null;
    private String configurationFilePath= null;
    private NavigationSessionOptions navigationSessionOptions= null;

    /**
     * Both helpers are given this instance; the loader writes every parsed value back through this
     * class's public setters instead of touching the options object directly.
     */
    private NavigationSessionConfigurationLoaderXml navigationSessionConfigurationLoaderXml= new NavigationSessionConfigurationLoaderXml(this);
    private NavigationSessionConfigurationSaverXml navigationSessionConfigurationSaverXml= new NavigationSessionConfigurationSaverXml(this);
    /**
     * Built by registerMBean and null until then; unregisterMBean passes whatever is stored here.
     */
    private String mBeanRegistrationName= null;

    /**
     * Constructor.
     * @param webModuleRewrittenRequestType2 WebModuleRewrittenRequestType2 instance.
     */
    public NavigationSessionConfiguration(WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2) {
        super();
        this.webModuleRewrittenRequestType2= webModuleRewrittenRequestType2;

        // Every getter and setter below delegates to this single options object, so it has to
        // exist before any of them is called.
        this.navigationSessionOptions= new NavigationSessionOptions();

        // The options object is published under a fixed key in the global MuseProxy options as
        // soon as it is created, before any setting has been loaded into it.
        MuseProxy.getOptions().put("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS", this.navigationSessionOptions);
    }

    /**
     * Returns the Navigation session configuration file path.
     * @return The file path for the Navigation session configuration file.
     */
    public String getConfigurationFilePath() {
        return this.configurationFilePath;
    }

    /**
     * Sets the Navigation session configuration file path. 
     * @param configurationFilePath The configuration file path.
     */
    public void setConfigurationFilePath(String configurationFilePath) {
        // Only saveToDisk uses this path, and it resolves variables first; the loader keeps its
        // own path field and uses that one as given.
        this.configurationFilePath= configurationFilePath;
    }

    /**
     * Returns the Navigation session configuration Loader.
     * @return the Navigation session configuration Loader.
     */
    public NavigationSessionConfigurationLoaderXml getNavigationSessionConfigurationLoaderXml() {
        return navigationSessionConfigurationLoaderXml;
    }

    /**
     * Returns the Navigation session configuration Saver.
     * @return the Navigation session configuration Saver.
     */
    public NavigationSessionConfigurationSaverXml getNavigationSessionConfigurationSaverXml() {
        return navigationSessionConfigurationSaverXml;
    }
    
    /**
     * Saves the current configuration values into the configuration file.
     */
    @Override
    public void saveToDisk() {
        // A null or empty path turns saving into a silent no-op rather than an error.
        if(this.configurationFilePath == null || this.configurationFilePath.length() == 0) {
            return;
        }

        // Variables in the stored path are resolved through the parent web context on every save,
        // so the path is rebuilt each time.
        final String configurationFilePath_resolved= webModuleRewrittenRequestType2.getParentWebContext().resolveVariables(this.configurationFilePath);

        final File configurationFile= new File(configurationFilePath_resolved);
        // Saving only updates a file that already exists; it never creates one.
        if(!configurationFile.exists()) {
            throw new RuntimeException("Invalid Navigation Session configuration file: \"" + configurationFilePath_resolved + "\".");
        }

        final Document savedConfigurationDocument= ICEXmlUtil.createXmlDocument();

        NavigationSessionConfigurationSaverXml cloneOfNavigationSessionConfigurationSaverXml= null;
        try {
            // The clone is used so that giving it a new document does not change the saver held in
            // the field.
            cloneOfNavigationSessionConfigurationSaverXml= (NavigationSessionConfigurationSaverXml) navigationSessionConfigurationSaverXml.clone();
        }
        catch(final CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save Navigation Session configuration:  \"" + cnse.getMessage() + "\".");
        }
        // The saver writes into this fresh, empty document rather than into the file on disk.
        cloneOfNavigationSessionConfigurationSaverXml.setDocument(savedConfigurationDocument);

        try {
            cloneOfNavigationSessionConfigurationSaverXml.save();
        }
        catch(final Exception e) {
            throw new RuntimeException("Cannot save Navigation Session configuration:  \"" + e.getMessage() + "\".");
        }

        final Element filtersConfigurationElement= cloneOfNavigationSessionConfigurationSaverXml.getSavedElement();
        // The saved element becomes the root of the temporary document, so that each setting can
        // then be found in it by tag name.
        savedConfigurationDocument.appendChild(filtersConfigurationElement);

        Document document= null;
        try {
            document= ICEXmlUtil.createXmlDocument(configurationFile, false);
        }
        catch(final Exception e) {
            throw new RuntimeException("Invalid \"" + configurationFilePath_resolved + "\" Navigation Session configuration file: \"" + e.getMessage() + "\".");
        }

        // The file on disk is read again and only the element children of its first ICE-CONFIG
        // element are rewritten, so comments, unknown elements and element order stay as they are.
        final Element iceConfig= ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);

        final NodeList childs= iceConfig.getChildNodes();
        for(int i= 0; i < childs.getLength(); i++) {
            final Node node1= childs.item(i);
            if (node1.getNodeType() == Node.ELEMENT_NODE) {
                final String nodeName= node1.getNodeName();

                // Each element in the file is matched by name to the first element with the same
                // name in the freshly saved document.
                final Element newValueElement= ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
                final String newValue= ICEXmlUtil.getNodeValue(newValueElement);
                // If the saved counterpart has null or empty text, the element in the file is left
                // exactly as it was.
                if(newValue == null || newValue.length() == 0) {
                    continue;
                }

                final NodeList values= node1.getChildNodes();

                // Children are removed from the last one backwards because the NodeList is live;
                // with three children, removing forwards would delete item 0, then read index 1
                // (originally item 2), and skip the original item 1.
                for (int j= values.getLength() - 1; j >= 0; j--) {
                    node1.removeChild(values.item(j));
                }

                // All old children have been removed, so the element now holds only the new text.
                node1.appendChild(document.createTextNode(newValue));
                // attributes such as loExclude of ON_URL_MATCH_FAIL
                final NamedNodeMap attributes= newValueElement.getAttributes();
                // Saved attributes overwrite attributes of the same name in the file, while
                // attributes that exist only in the file are kept.
                for (int j= 0; j < attributes.getLength(); j++) {
                    ((Element) node1).setAttribute(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
            }
        }

        boolean successfullySaved= false;

        try {
            // A failed write, whether it returns false or throws, is reported as a RuntimeException.
            successfullySaved= MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
        }
        catch(final Exception e1) {
            throw new RuntimeException("Cannot save Navigation Session configuration file:  \"" + e1.getMessage() + "\".");
        }

        if(successfullySaved) {
            MuseProxy.log(4, this, "Navigation Session configuration file \"" + configurationFile.getAbsolutePath() + "\" was successfully saved.");
        }
        else {
            // A false return from saveToDisk also fails the call, so the caller never gets a
            // silent partial save.
            throw new RuntimeException("Cannot save Navigation Session configuration file: \"" + configurationFilePath_resolved + "\".");
        }
    }
    
 

    /**
     * Returns the navigationSessionTimeout in milliseconds.
     * @return the navigationSessionTimeout in milliseconds.
     */
    @Override
    public long getNavigationSessionTimeout() {
        return navigationSessionOptions.getNavigationSessionTimeout();
    }

    /**
     * Sets the navigationSessionTimeout in milliseconds. Validations are applied for this property.
     * @param navigationSessionTimeout the navigationSessionTimeout in milliseconds.
     */
    @Override
    public void setNavigationSessionTimeout(long navigationSessionTimeout) {
        long atTimeout= MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
        // The token timeout must exceed the new value by at least 120000 ms. For example, with a
        // token timeout of 1800000, a value of 1680000 is accepted (1800000 < 1800000 is false),
        // but 1700000 is rejected.
        if (atTimeout < navigationSessionTimeout + 120*1000) {
            MuseProxy.log(1, this, 
                "Trying to set navigationSessionTimeout (" + navigationSessionTimeout + 
                ") to an incorrect value. AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml (" + atTimeout + ") must be " +
                "significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml.");
            // A rejection is only logged at level 1: the previous timeout stays in place and the
            // caller is not told through an exception.
            return;
        }

        this.navigationSessionOptions.setNavigationSessionTimeout(navigationSessionTimeout);
    }

    /**
     * Sets the navigationSessionTimeout in milliseconds and does not validate this value.
     * @param navigationSessionTimeout the navigationSessionTimeout in milliseconds.
     */
    public void setNavigationSessionTimeoutNoValidation(long navigationSessionTimeout) {
        // The loader stores file values through this method, so those values skip the
        // token-timeout check.
        this.navigationSessionOptions.setNavigationSessionTimeout(navigationSessionTimeout);
    }

    /**
     * Getter for onExpiry property.
     * @return The onExpiry property.
     */
    public NavigationSessionProcessor.OnExpiry getOnExpiryEnum() {
        return navigationSessionOptions.getOnExpiry();
    }

    /**
     * Setter for onExpiry property.
     * @param parOnExpiry The onExpiry property.
     */
    public void setOnExpiryEnum(NavigationSessionProcessor.OnExpiry parOnExpiry) {
        final NavigationSessionProcessor.OnExpiry oldValue= this.navigationSessionOptions.getOnExpiry();
        // Setting the current value again returns here without a log entry.
        if(oldValue != null && oldValue.equals(parOnExpiry)) {
            return;
        }

        // A null parameter also reaches this line, because oldValue.equals(null) is false, so it
        // clears the value.
        this.navigationSessionOptions.setOnExpiry(parOnExpiry);

        // The very first assignment (when the old value is null) is not logged; only a replacement
        // of an existing value is.
        if(oldValue != null) {
            MuseProxy.log(4, this, "The value for the Navigation Session ON_EXPIRY property was changed from \"" + oldValue + "\" to \"" + parOnExpiry + "\".");
        }
    }

    /**
     * Getter for onExpiry property.
     * @return The onExpiry property.
     */
    @Override
    public String getOnExpiry() {
        final NavigationSessionProcessor.OnExpiry onExpiry= getOnExpiryEnum();
        // If no value has been set yet, onExpiry is null and toString throws a
        // NullPointerException.
        return onExpiry.toString();
    }

    /**
     * Setter for onExpiry property.
     * @param onExpiry The onExpiry property.
     */
    @Override
    public void setOnExpiry(String onExpiry) {
        if(onExpiry == null || onExpiry.length() == 0) {
            // A null or empty name is ignored and the current value is kept. The loader relies on
            // this, so an empty ON_EXPIRY element does not fail.
            return;
        }

        try {
            // valueOf needs the exact, case-sensitive constant name; any failure, including one
            // from setOnExpiryEnum, is rethrown with the list of allowed names.
            setOnExpiryEnum(NavigationSessionProcessor.OnExpiry.valueOf(onExpiry));
        }
        catch(final Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_EXPIRY property: '" + onExpiry + "'. One of the following values were expected: " + NavigationSessionProcessor.OnExpiry.valuesToString() + ".");
        }
    }

    /**
     * Getter for onMissingID property.
     * @return The onMissingID property.
     */
    public NavigationSessionProcessor.OnMissingID getOnMissingIDEnum() {
        return navigationSessionOptions.getOnMissingID();
    }

    /**
     * Setter for onMissingID property.
     * @param parOnMissingID The onMissingID property.
     */
    public void setOnMissingIDEnum(NavigationSessionProcessor.OnMissingID parOnMissingID) {
        final NavigationSessionProcessor.OnMissingID oldValue= this.navigationSessionOptions.getOnMissingID();
        // Works like setOnExpiryEnum: an equal value is skipped, null clears the value, and only a
        // change from a non-null value is logged.
        if(oldValue != null && oldValue.equals(parOnMissingID)) {
            return;
        }

        this.navigationSessionOptions.setOnMissingID(parOnMissingID);

        if(oldValue != null) {
            MuseProxy.log(4, this, "The value for the Navigation Session ON_MISSING_ID property was changed from \"" + oldValue + "\" to \"" + parOnMissingID + "\".");
        }
    }

    /**
     * Getter for onMissingID property.
     * @return The onMissingID property.
     */
    @Override
    public String getOnMissingID() {
        final NavigationSessionProcessor.OnMissingID onMissingID= getOnMissingIDEnum();
        // Throws a NullPointerException when no value has been set, just as getOnExpiry does.
        return onMissingID.toString();
    }

    /**
     * Setter for onMissingID property.
     * @param onMissingID The onMissingID property.
     */
    @Override
    public void setOnMissingID(String onMissingID) {
        if(onMissingID == null || onMissingID.length() == 0) {
            return;
        }

        try {
            // Parsing works as in setOnExpiry: null or empty input is ignored, and an unknown name
            // becomes a RuntimeException that lists the allowed values.
            setOnMissingIDEnum(NavigationSessionProcessor.OnMissingID.valueOf(onMissingID));
        }
        catch(final Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_MISSING_ID property '" + onMissingID + "'. One of the following values were expected: " + NavigationSessionProcessor.OnMissingID.valuesToString() + ".");
        }
    }

    /**
     * Getter for onUrlMatchFail property.
     * @return The onUrlMatchFail property.
     */
    public NavigationSessionProcessor.OnUrlMatchFail getOnUrlMatchFailEnum() {
        return navigationSessionOptions.getOnUrlMatchFail();
    }

    /**
     * Setter for onUrlMatchFail property.
     * @param parOnUrlMatchFail The onUrlMatchFail property.
     */
    public void setOnUrlMatchFailEnum(NavigationSessionProcessor.OnUrlMatchFail parOnUrlMatchFail) {
        final NavigationSessionProcessor.OnUrlMatchFail oldValue= this.navigationSessionOptions.getOnUrlMatchFail();
        // Same change-detection and logging rules as the other two enum setters.
        if(oldValue != null && oldValue.equals(parOnUrlMatchFail)) {
            return;
        }

        this.navigationSessionOptions.setOnUrlMatchFail(parOnUrlMatchFail);

        if(oldValue != null) {
            MuseProxy.log(4, this, "The value for the Navigation Session ON_URL_MATCH_FAIL property was changed from \"" + oldValue + "\" to \"" + parOnUrlMatchFail + "\".");
        }
    }

    /**
     * Getter for onUrlMatchFail property.
     * @return The onUrlMatchFail property.
     */
    @Override
    public String getOnUrlMatchFail() {
        // Reads the options directly rather than through getOnUrlMatchFailEnum; the result is the
        // same, including the NullPointerException when no value is set.
        final NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail= this.navigationSessionOptions.getOnUrlMatchFail();
        return onUrlMatchFail.toString();
    }

    /**
     * Setter for onUrlMatchFail property.
     * @param onUrlMatchFail The onUrlMatchFail property.
     */
    @Override
    public void setOnUrlMatchFail(String onUrlMatchFail) {
        if(onUrlMatchFail == null || onUrlMatchFail.length() == 0) {
            return;
        }

        try {
            // An unknown name becomes a RuntimeException listing the allowed values; null or empty
            // input has already returned.
            setOnUrlMatchFailEnum(NavigationSessionProcessor.OnUrlMatchFail.valueOf(onUrlMatchFail));
        }
        catch(Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_URL_MATCH_FAIL property '" + onUrlMatchFail + "'. One of the following values were expected: " + NavigationSessionProcessor.OnUrlMatchFail.valuesToString() + ".");
        }
    }

    /**
     * Flag to use or not  Content Encoding General Header Field
     * @return flag value
     */
    @Override
    public boolean isUseContentEncoding() {
        return this.navigationSessionOptions.isUseContentEncoding();
    }

    /**
     * Set flag to use or not Content Encoding General Header Field
     * @param useContentEncoding flag value
     */
    @Override
    public void setUseContentEncoding(boolean useContentEncoding) {
        this.navigationSessionOptions.setUseContentEncoding(useContentEncoding);
    }

    public void setUseTmpFileStreamAfter(long value) {
        // Stored without any range check; the loader feeds it from USE_TMP_FILE_STREAM_AFTER.
        this.navigationSessionOptions.setUseTmpFileStreamAfter(value);
    }

    public long getUseTmpFileStreamAfter() {
        return this.navigationSessionOptions.getUseTmpFileStreamAfter();
    }

    /**
     * Returns the loExclude flag.
     * @return flag value
     */
    @Override
    public boolean isLoExclude() {
        
        return this.navigationSessionOptions.isLoExclude();
    }

    /**
     * Sets the loExclude flag.
     * @param loExclude flag value
     */
    @Override
    public void setLoExclude(boolean loExclude) {
        // The loader sets this from the loExclude attribute of ON_URL_MATCH_FAIL, and saveToDisk
        // copies attributes back onto that element.
        this.navigationSessionOptions.setLoExclude(loExclude);
    }

    public void setExpiryError(Map<String, String> expiryErrorPatterns, Map<String, Pattern> expiryErrorHeader) {
        // Both maps are handed over as the loader built them, one entry per method and one regex
        // per header name.
        navigationSessionOptions.setExpiryError(expiryErrorPatterns, expiryErrorHeader);
    }

    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // The name is the root name followed by ", type=NavigationSessionConfiguration"; for
        // example, the root "muse:name=proxy" gives "muse:name=proxy,
        // type=NavigationSessionConfiguration".
        this.mBeanRegistrationName= rootObjectName + ", type=NavigationSessionConfiguration";

        ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, mBeanRegistrationName);

        MuseProxy.log(4, this, "Registered JMX monitoring for the \"NavigationSessionConfiguration\" MBean.");
    }

    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        // Uses the name stored by registerMBean; before registration that name is still null.
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);

        MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"NavigationSessionConfiguration\" MBean.");
    }

}
