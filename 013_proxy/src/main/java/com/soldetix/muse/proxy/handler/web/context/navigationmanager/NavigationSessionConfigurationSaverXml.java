package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a Save Mechanism.<br>
 * Through this class it is realized the saving in XML format of the navigation session configuration.
 */

public class NavigationSessionConfigurationSaverXml implements Cloneable {

    // the navigation session configuration
    private NavigationSessionConfiguration navigationSessionConfiguration = null;

    // the document to save in
    private Document document = null;

    // the saved element
    private Element savedElement  = null;

    /**
     * Constructor.
     *
     * @param navigationSessionConfiguration the <code>NavigationSessionConfiguration</code> used to access the object to be saved
     */
    public NavigationSessionConfigurationSaverXml(NavigationSessionConfiguration navigationSessionConfiguration) {

        this.navigationSessionConfiguration = navigationSessionConfiguration;

    } // NavigationSessionConfigurationSaverXml(NavigationSessionConfiguration)

    /**
     * This method is used to set the document in which the navigation session configuration is to be saved.
     *
     * @param document <code>org.w3c.dom.Document</code> the XML document
     */
    public void setDocument(Document document) {

        this.document = document;

    } // setDocument(Document)

    /**
     * This method retrieves the Element created in the current document.
     *
     * @return <code>org.w3c.dom.Element</code>
     */
    public Element getSavedElement() {

        return savedElement;

    } // getSavedElement()

    /**
     * This method creates the saved element which could be saved in a XML format.
     */
    public void save() throws Exception {

        // Requires setDocument first; with no document set this throws NullPointerException. Each
        // call builds a fresh ICE-CONFIG element and replaces any earlier one. createElement
        // leaves the element detached, so the caller must append getSavedElement() to the
        // document. The order of the children below is the order they appear in the XML.
        savedElement = document.createElement("ICE-CONFIG");

        Element navigationSessionTimeoutElement = document.createElement("NAVIGATION_SESSION_TIMEOUT");
        savedElement.appendChild(navigationSessionTimeoutElement);
        // Concatenating with an empty string writes the timeout as decimal text, e.g. 1800000 for
        // the 30-minute default.
        navigationSessionTimeoutElement.appendChild(document.createTextNode(""+navigationSessionConfiguration.getNavigationSessionTimeout()));

        Element onExpiryElement = document.createElement("ON_EXPIRY");
        savedElement.appendChild(onExpiryElement);
        onExpiryElement.appendChild(document.createTextNode(navigationSessionConfiguration.getOnExpiry()));

        Element onMissingIDElement = document.createElement("ON_MISSING_ID");
        savedElement.appendChild(onMissingIDElement);
        onMissingIDElement.appendChild(document.createTextNode(navigationSessionConfiguration.getOnMissingID()));

        Element onUrlMatchFail = document.createElement("ON_URL_MATCH_FAIL");
        savedElement.appendChild(onUrlMatchFail);
        onUrlMatchFail.appendChild(document.createTextNode(navigationSessionConfiguration.getOnUrlMatchFail()));
        onUrlMatchFail.setAttribute("loExclude", "" + navigationSessionConfiguration.isLoExclude());

        Element useContentEncodingElement = document.createElement("USE_CONTENT_ENCODING");
        savedElement.appendChild(useContentEncodingElement);
        useContentEncodingElement.appendChild(document.createTextNode("" + navigationSessionConfiguration.isUseContentEncoding()));

    } // save()

    /**
     * Clone this instance excepting the Document which must be set again.
     *
     * @return Object the caller object clone
     */
    protected Object clone() throws CloneNotSupportedException {

         // The clone shares the same configuration object but starts with no document and no saved
         // element, so setDocument must be called on it before save().
         NavigationSessionConfigurationSaverXml clone = new NavigationSessionConfigurationSaverXml(this.navigationSessionConfiguration);
         return clone;

    } // clone()

    /**
     * This method is used to clean this instance.
     */
    public void reset() {

        // Leaves the document and the configuration in place, so save() can run again on the same
        // document.
        savedElement = null;

    } // reset()

}
