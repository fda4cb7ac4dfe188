/*
 * Keeps a table of string properties that are read from XML made of PROPERTY elements, each with
 * NAME and VALUE children. setInSession parses such a document and stores each complete pair under
 * the key "_rwpParam." plus the name. deleteFromSession parses a document of the same shape and
 * removes the matching prefixed keys. getSessionProperty looks up the key exactly as given, so
 * callers must include the prefix themselves.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebContextSesssionProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Hashtable rejects null keys and values, which is why setInSession stores a pair only when
     * both name and value are non-null.
     */
    private Hashtable<String, String> sessionProperties = null;


    public WebContextSesssionProperties( ) {
        sessionProperties = new Hashtable<String, String>();
    }

    /**
     * Blank or null input is ignored. For example,
     * <PROPERTY><NAME>lang</NAME><VALUE>en</VALUE></PROPERTY> stores "_rwpParam.lang" -> "en". A
     * later PROPERTY with the same NAME overwrites the earlier value.
     */
    public void setInSession( String parametersDocString) throws Exception {

        if( parametersDocString == null || parametersDocString.trim().length() == 0) {
            return;
        }

        Document parametersDoc = null;

        try {
            parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
        } catch(Exception e) {
            // The parse error becomes an IOException whose message holds the whole input string
            // and the cause's message; the original exception is not attached as the cause.
            throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
        }
                
        // getElementsByTagName finds PROPERTY elements at any depth, in document order, not only
        // those directly under the root.
        NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
        Node currentPropertyNode = null;
        NodeList propertyChildNodes = null;
        Node currentPropertyChildNode = null;
        String propertyName = null;
        String propertyValue = null;

        int n = propertyNodes.getLength();
        int m = 0;

        for( int i = 0 ; i < n; i++) {

            currentPropertyNode = propertyNodes.item(i);
            propertyChildNodes  = currentPropertyNode.getChildNodes();
            m = propertyChildNodes.getLength();

            // These are reset for each PROPERTY so that a NAME or VALUE from the previous element
            // cannot pair with this one.
            propertyName = null;
            propertyValue = null;

            for( int j = 0; j < m; j++) {
                currentPropertyChildNode = propertyChildNodes.item(j);

                // 1 is the DOM constant Node.ELEMENT_NODE, so text, whitespace and comment
                // children are skipped.
                if(  1 == currentPropertyChildNode.getNodeType()) {

                    // If a PROPERTY holds several NAME (or VALUE) children, the last one read
                    // wins.
                    if( "NAME".equals(currentPropertyChildNode.getNodeName())) {
                        propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
                    } else if( "VALUE".equals(currentPropertyChildNode.getNodeName())) {
                        propertyValue = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
                    }

                }

            }

           // A blank name skips the pair, but an empty value is stored as given.
           if( propertyName != null && propertyValue != null && propertyName.trim().length() != 0) {
               sessionProperties.put("_rwpParam." + propertyName, propertyValue);
           }

       }

    }

    /**
     * Parses the same PROPERTY/NAME structure as setInSession but ignores VALUE children. Removing
     * a key that is not present has no effect.
     */
    public void deleteFromSession( String parametersDocString) throws Exception {

        if( parametersDocString == null || parametersDocString.trim().length() == 0) {
            return;
        }

        Document parametersDoc = null;

        try {
            parametersDoc = ICEXmlUtil.createXmlDocument(parametersDocString, false);
        } catch(Exception e) {
            throw new IOException("The session properties XML parameter value:  \"" + parametersDocString + "\" is invalid: " + e.getMessage());
        }

        NodeList propertyNodes = parametersDoc.getElementsByTagName("PROPERTY");
        Node currentPropertyNode = null;
        NodeList propertyChildNodes = null;
        Node currentPropertyChildNode = null;
        String propertyName = null;

        int n = propertyNodes.getLength();
        int m = 0;

        for( int i = 0 ; i < n; i++) {

            currentPropertyNode = propertyNodes.item(i);
            propertyChildNodes  = currentPropertyNode.getChildNodes();
            m = propertyChildNodes.getLength();

            propertyName = null;

            for( int j = 0; j < m; j++) {
                currentPropertyChildNode = propertyChildNodes.item(j);

                if(  1 == currentPropertyChildNode.getNodeType()) {

                    if( "NAME".equals(currentPropertyChildNode.getNodeName())) {
                        propertyName = ICEXmlUtil.getNodeValue(currentPropertyChildNode);
                    }

                }

            }

           if( propertyName != null && propertyName.trim().length() != 0) {
               sessionProperties.remove("_rwpParam." + propertyName);
           }

       }

    }

    /**
     * The key is used as given, with no "_rwpParam." prefix added; for example,
     * getSessionProperty("_rwpParam.lang") returns "en" after the setInSession example.
     */
    public String getSessionProperty( String propertyName) {
        if(  propertyName == null) {
            return null;
        }
        
        return sessionProperties.get(propertyName);
    }

    /**
     * Returns the live table, not a copy, so changes the caller makes are seen by this object.
     */
    public Hashtable<String, String> getSessionProperties( ) {
        return sessionProperties;
    }

}
