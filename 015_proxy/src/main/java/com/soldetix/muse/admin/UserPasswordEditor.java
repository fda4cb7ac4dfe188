/*
 * Loads a passwords XML file into a DOM once, in the constructor, and lets callers look up, add
 * and remove USER elements under its root. Every change lives only in memory until save() rewrites
 * the whole file. Lookups go through findUserNode, which matches a USER by the text of its ID
 * child. New entries must be built on the document from getDocument(), since DOM rejects appending
 * a node owned by another document.
 */
package com.soldetix.muse.admin;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Edits a passwords file (&lt;USERS&gt;&lt;USER&gt;...&lt;/USER&gt;&lt;/USERS&gt;) in memory; save() writes it back.
 */
public class UserPasswordEditor {

    private Document xmlDocument = null;
    private String passwordsFile = null;

    /**
     * @param passwordsFile the name of the passwords file to edit
     */
    public UserPasswordEditor(String passwordsFile) throws IOException {
        this.passwordsFile = passwordsFile;
        try {
            xmlDocument = ICEXmlUtil.createXmlDocument(new File(passwordsFile), false);
        } catch (SAXException saxe) {
            // Only the parser message is kept; the SAXException itself is not attached as the
            // cause.
            throw new IOException(saxe.getMessage());
        }
    }

    public Document getDocument() {
        return xmlDocument;
    }

    public boolean userExists(String userID) {
        return findUserNode(userID) != null;
    }

    /**
     * @return the ID of the added user
     */
    public String addUser(UserPasswordEntry entry) throws Exception {
        if (userExists(entry.getUserID())) {
            throw new Exception("User already exists in [" + passwordsFile + "].");
        }
        // The new entry is appended after the last existing child of the root element.
        xmlDocument.getDocumentElement().appendChild(entry.getNodeEntry());
        return entry.getUserID();
    }

    /**
     * @return the ID of the deleted user, or null when the user is not in the file
     */
    public String deleteUser(String userID) {
        Node node = findUserNode(userID);
        if (node == null) {
            return null;
        }
        node.getParentNode().removeChild(node);
        return userID;
    }

    /**
     * @return the user's entry, or null when the user is not in the file
     */
    public UserPasswordEntry getUserPasswordEntry(String userID) {
        Node node = findUserNode(userID);
        return node == null ? null : new UserPasswordEntry(node);
    }

    /**
     * Writes the document back to the passwords file.
     */
    public void save() throws Exception {
        // The stream opens with truncation, so the file is rewritten from the whole in-memory
        // document each time.
        try (OutputStream out = new FileOutputStream(passwordsFile)) {
            ICEXmlUtil.serialize(xmlDocument, out);
        }
    }

    private Node findUserNode(String userID) {
        for (Node node = xmlDocument.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children of the root are searched, and a null userID never matches, so
            // userExists(null) is false. The first USER with that ID wins.
            if (node instanceof Element && "USER".equals(node.getNodeName()) && userID != null && userID.equals(ICEXmlUtil.getChildValue((Element) node, "ID"))) {
                return node;
            }
        }
        return null;
    }
}
