package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Edits an in-memory DOM of the hosts file. save() writes nothing, so added and deleted users
 * exist only in this object.
 */
public class HostsEditor {

    private Document xmlDocument = null;
    private String   hostsFile = null;

    /**
   * Creates a new HostsEditor
   * @param hostsFile the name of the hosts file to edit
   */
    public HostsEditor(String hostsFile) throws IOException{
        this.hostsFile = hostsFile;
        this.load(this.hostsFile);
    }

    /**
  * Function that returns true if a user already exists in the
  * list of valid users
  */
    public boolean userExists(String userID)
    {
        return (findUserNode(userID) != null);
    }

    /**
   * Loads a hosts file. The previous document object is lost.
   * @param fileName the name of the hosts file
   */
    public void load(String fileName) throws IOException {
        // Parse errors are rethrown as IOException carrying only the message. On failure, the
        // previous document is kept.
        try{
            xmlDocument = ICEXmlUtil.createXmlDocument(new File(fileName), false);
        } catch (SAXException saxe){
            throw new IOException(saxe.getMessage());
        }
    }

    /**
   * Does nothing; changes are not written back to the hosts file.
   */
    public void save() throws FileNotFoundException, SecurityException, IOException
    {
    }

    /**
   * Adds a user to the list of valid users
   * @param userID the user
   * @param rules  the rules to filter the communication with the user
   * @throws UserException if this user already exists
   */
    public void addUser(String userID, Vector rules) throws UserException {
        // Entries are unique by ID, so adding an ID that is already present throws instead of
        // appending.
        if (!userExists(userID)){
            UserRulesEntry userEntry = new UserRulesEntry(userID,rules);
            xmlDocument.getDocumentElement().appendChild(userEntry.toXMLNode(xmlDocument));
        }else{
            throw new UserException("User already exists in [" + hostsFile + " ].");
        }
    }

    /**
   * Deletes a user from the hosts file
   * @param userID the user
   * @throws UserException if the user was not found
   */
    public void deleteUser(String userID) throws UserException{
        Node node = findUserNode(userID);
        if (node != null){
            Node currentElement = node;
            // Removes the node from its own parent, which may sit below the root because the
            // search covers all descendants.
            node = node.getParentNode();
            node.removeChild(currentElement);
        }else{
            throw new UserException ("User " + userID + " not found in [" + hostsFile + " ].");
        }
    }

    /**
   * Finds and returns a user's entry
   * @param userID the user
   * @returns the user's entry in the hosts file
   */
    public UserRulesEntry getUserRulesEntry(String userID){
        Node node = findUserNode(userID);
        return (node == null)? null:new UserRulesEntry(node);
    }

    /**
   * Finds and returns a user's entry in the
   * list of valid users
   * @param userID the user ID
   * @returns the user entry node. If the user is not found, then null is returned.
   */
    public Node findUserNode(String userID){
        // Searches every descendant USER_RULE element, and the first exact, case-sensitive ID
        // match wins. Entries without an ID are skipped. A null userID throws once an entry with
        // an ID is compared.
        NodeList rulesNodeList = xmlDocument.getDocumentElement().getElementsByTagName("USER_RULE");
        int n = rulesNodeList.getLength();
        for (int k = 0; k < n; k++){
            Element userRuleElement = (Element) rulesNodeList.item(k);
            String currentUserID = ICEXmlUtil.getChildValue(userRuleElement, "ID");
            if(currentUserID != null && currentUserID.compareTo(userID) == 0){
                return userRuleElement;
            }
        }
        return null;
    }


}
