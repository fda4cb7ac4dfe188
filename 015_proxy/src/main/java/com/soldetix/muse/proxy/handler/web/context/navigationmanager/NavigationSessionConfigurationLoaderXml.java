/*
 * Reads the navigation session XML file and applies each recognised setting to the
 * NavigationSessionConfiguration it was built with. setConfigurationFilePath has to be called
 * before load. load parses the file, walks the root element's direct children in document order,
 * and dispatches on the tag name to one method per setting. Each of these methods converts the
 * text and calls the matching setter on the configuration. Unknown tags are ignored. The first
 * failing setting stops the walk, and load rethrows it with an "Invalid Navigation Sessions
 * configuration file" prefix; settings applied before that point stay applied.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NavigationSessionConfigurationLoaderXml {

    private NavigationSessionConfiguration navigationSessionConfiguration= null;
    /**
     * This path is kept apart from the configuration object's own path and is opened as given,
     * with no variable resolution.
     */
    private String configurationFilePath= null;

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath= configurationFilePath;
    }

    public NavigationSessionConfigurationLoaderXml(NavigationSessionConfiguration navigationSessionConfiguration) {
        super();
        this.navigationSessionConfiguration= navigationSessionConfiguration;
    }

    public void load() throws Exception {
        if(configurationFilePath == null) {
            throw new IOException("Invalid Navigation Sessions configuration file name: 'null'.");
        }

        File configurationFile= new File(configurationFilePath);
        if(configurationFile == null || !configurationFile.exists()) {
            throw new IOException("Invalid Navigation Sessions configuration file: \"" + configurationFilePath + "\".");
        }

        Document configurationDocument= null;
        try {
            configurationDocument= ICEXmlUtil.createXmlDocument(configurationFile, false);
        }
        catch(Exception e) {
            throw new IOException("Invalid \"" + configurationFilePath + "\" XML Navigation Sessions configuration file: " + e.getMessage());
        }

        // The root element's name is not checked here; its children are read whatever the root is
        // called.
        Element documentRootElement= configurationDocument.getDocumentElement();

        try {
            // Setters run as each element is read, so a failure part-way through leaves the
            // earlier settings already applied.
            loadRootElement(documentRootElement);  
        }
        catch(Exception e) {
            throw new Exception("Invalid Navigation Sessions configuration file: " + e.getMessage());
        }
    }

    private void loadRootElement(Element rootElement) throws Exception {

        Node currentNode= rootElement.getFirstChild();

        // Only direct children of the root are visited; a setting that appears twice is applied
        // twice in document order.
        while(currentNode != null) {

            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName= currentNode.getNodeName();

                if("NAVIGATION_SESSION_TIMEOUT".equals(currentNodeName)) {
                    // Each dispatched method casts the node to Element, which is valid because
                    // only ELEMENT_NODE children get this far.
                    loadNavigationSessionTimeout((Element) currentNode);
                }
                else if("ON_EXPIRY".equals(currentNodeName)) {
                    loadOnExpiry((Element) currentNode);
                }
                else if("ON_MISSING_ID".equals(currentNodeName)) {
                    loadOnMissingID((Element) currentNode);
                }
                else if("ON_URL_MATCH_FAIL".equals(currentNodeName)) {
                    loadOnUrlMatchFail((Element) currentNode);
                }
                else if("USE_CONTENT_ENCODING".equals(currentNodeName)) {
                    loadUseContentEncoding((Element)currentNode);
                }
                else if ("USE_TMP_FILE_STREAM_AFTER".equals(currentNodeName)) {
                    loadUseTmpFileStreamAfter((Element)currentNode);
                }
                else if("EXPIRY_ERROR".equals(currentNodeName)) {
                    loadExpiryError((Element)currentNode);
                }
            }

            currentNode= currentNode.getNextSibling();
        }
    }

    private void loadNavigationSessionTimeout(Element navigationSessionTimeoutElement) throws Exception {
        final String navigationSessionTimeoutString= ICEXmlUtil.getNodeValue(navigationSessionTimeoutElement);

        // An element with no text fails here. Text that is not a whole number, such as "30m",
        // fails in parseLong below.
        if(navigationSessionTimeoutString == null) {
            throw new Exception("'/ICE-CONFIG/NAVIGATION_SESSION_TIMEOUT' contains an invalid long value: '" + navigationSessionTimeoutString + "'.");
        }

        try {
            // The no-validation setter is used, so the token-timeout rule in
            // setNavigationSessionTimeout does not apply to file values.
            navigationSessionConfiguration.setNavigationSessionTimeoutNoValidation(Long.parseLong(navigationSessionTimeoutString));
        }
        catch(final NumberFormatException e) {
            throw new Exception("'/ICE-CONFIG/NAVIGATION_SESSION_TIMEOUT' contains an invalid long value: '" + navigationSessionTimeoutString + "'.");
        }
    }

    private void loadOnExpiry(Element onExpiryElement) throws Exception {
        final String onExpiryString= ICEXmlUtil.getNodeValue(onExpiryElement);

        if(onExpiryString == null) {
            throw new Exception("'/ICE-CONFIG/ON_EXPIRY' contains an invalid value: '" + onExpiryString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnExpiry.valuesToString() +".");
        }

        try {
            // An empty string passes both checks and keeps the previous value, because setOnExpiry
            // ignores empty input.
            navigationSessionConfiguration.setOnExpiry(onExpiryString);
        }
        catch(Exception e) {
            throw new Exception("'/ICE-CONFIG/ON_EXPIRY' contains an invalid value: '" + onExpiryString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnExpiry.valuesToString() +".");
        }
    }

    private void loadOnMissingID(Element onMissingIDElement) throws Exception {
        final String onMissingIDString= ICEXmlUtil.getNodeValue(onMissingIDElement);

        if(onMissingIDString == null) {
            throw new Exception("'/ICE-CONFIG/ON_MISSING_ID' contains an invalid value: '" + onMissingIDString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnMissingID.valuesToString() +".");
        }

        try {
            // An unknown name thrown by setOnMissingID is replaced here by a message that names
            // the XML path.
            navigationSessionConfiguration.setOnMissingID(onMissingIDString);
        }
        catch(Exception e) {
            throw new Exception("'/ICE-CONFIG/ON_MISSING_ID' contains an invalid value: '" + onMissingIDString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnMissingID.valuesToString() +".");
        }
    }

    private void loadOnUrlMatchFail(Element onUrlMatchFailElement) throws Exception {
        if (onUrlMatchFailElement != null) {
            // DOM getAttribute returns "" when the attribute is absent, so a missing loExclude
            // leaves the flag unchanged.
            String loExclude = onUrlMatchFailElement.getAttribute("loExclude");
            if (!loExclude.isEmpty()) {
                // Only "true" in any letter case sets the flag; any other non-empty text clears
                // it. This happens before the element text is checked, so it takes effect even
                // when the text is then rejected.
                navigationSessionConfiguration.setLoExclude(Boolean.parseBoolean(loExclude));
            }
        }
        final String onUrlMatchFailString= ICEXmlUtil.getNodeValue(onUrlMatchFailElement);

        if(onUrlMatchFailString == null) {
            throw new Exception("'/ICE-CONFIG/ON_URL_MATCH_FAIL' contains an invalid value: '" + onUrlMatchFailString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnUrlMatchFail.valuesToString() +".");
        }

        try {
            navigationSessionConfiguration.setOnUrlMatchFail(onUrlMatchFailString);
        }
        catch(Exception e) {
            throw new Exception("'/ICE-CONFIG/ON_URL_MATCH_FAIL' contains an invalid value: '" + onUrlMatchFailString + "'. One of the following values were expected: " + NavigationSessionProcessor.OnUrlMatchFail.valuesToString() +".");
        }
    }

    private void loadUseContentEncoding(Element useContentEncoding) throws Exception {
        final String useContentEncodingString = ICEXmlUtil.getNodeValue(useContentEncoding);
        if(useContentEncodingString == null) {
            throw new Exception ("'/ICE-CONFIG/USE_CONTENT_ENCODING' contains an invalid boolean value: '" + useContentEncoding + "'.");
        }

        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes", gives false. Only missing text fails.
        navigationSessionConfiguration.setUseContentEncoding(Boolean.valueOf(useContentEncodingString));
    }

    private void loadUseTmpFileStreamAfter(Element useTmpFileStreamAfter) throws Exception {
        final String useTmpFileStreamAfterString= ICEXmlUtil.getNodeValue(useTmpFileStreamAfter);

        if(useTmpFileStreamAfterString == null) {
            throw new Exception("'/ICE-CONFIG/USE_TMP_FILE_STREAM_AFTER' contains an invalid long value: '" + useTmpFileStreamAfterString + "'.");
        }

        try {
            // Long.valueOf is unboxed to the long parameter; text that is not a number fails with
            // the same message as missing text.
            navigationSessionConfiguration.setUseTmpFileStreamAfter(Long.valueOf(useTmpFileStreamAfterString));
        }
        catch (NumberFormatException ex) {
            throw new Exception("'/ICE-CONFIG/USE_TMP_FILE_STREAM_AFTER' contains an invalid long value: '" + useTmpFileStreamAfterString + "'.");
        }
    }

    private void loadExpiryError(Element expiryErrorElement) throws Exception {
        // New maps are built for each EXPIRY_ERROR element and handed over in one call at the end.
        Map<String, String> tmpExpiryErrorPatterns = new HashMap<>();
        Map<String, Pattern> tmpExpiryErrorHeaders = new HashMap<>();

        Node currentNode = expiryErrorElement.getFirstChild();

        while (currentNode != null) {

            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName= currentNode.getNodeName();

                if ("PATTERNS".equals(currentNodeName)) {
                    // A PATTERNS element without a method attribute is stored under the empty key;
                    // when the same method appears twice, the later value wins.
                    String pMethod = ((Element)currentNode).getAttribute("method");
                    String pValue = ICEXmlUtil.getNodeValue((Element)currentNode).trim();
                    // Patterns that are blank after trimming are skipped and never stored.
                    if (!pValue.isEmpty()) {
                        tmpExpiryErrorPatterns.put(pMethod, pValue);
                    }
                } else if ("HEADER".equals(currentNodeName)) {
                    String hName = ((Element)currentNode).getAttribute("name");
                    String hValue = ICEXmlUtil.getNodeValue((Element)currentNode);
                    // A header entry needs both a non-empty name and non-empty text; anything else
                    // is skipped without an error.
                    if (!hName.isEmpty() && hValue != null && !hValue.isEmpty()) {
                        try {
                            // Each regex is compiled while loading, so an invalid expression fails
                            // the whole load here instead of later at match time.
                            tmpExpiryErrorHeaders.put(hName, Pattern.compile(hValue));
                        }
                        catch(Exception ex) {
                            throw new Exception("'/ICE-CONFIG/EXPIRY_ERROR/HEADER[@name=\"" + hName + "\"]' contains an invalid regex value: '" + hValue + "' [" + ex.getMessage() + "]");
                        }
                    }
                }
            }
            currentNode= currentNode.getNextSibling();
        }
        // Once the loop ends, both maps go to the configuration together, even when they are
        // empty.
        navigationSessionConfiguration.setExpiryError(tmpExpiryErrorPatterns, tmpExpiryErrorHeaders);
    }
}
