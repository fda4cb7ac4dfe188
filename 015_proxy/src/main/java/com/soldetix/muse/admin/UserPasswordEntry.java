/*
 * Wraps one USER element and reads or writes its child elements through setChild, which reuses an
 * existing child of that name or appends a new one. The creating constructor builds a detached
 * element in the passwords document and fills its children in the order ID, PWD, NAME, HOME,
 * GROUP, ACCOUNT_EXPIRY. That element becomes part of the file only once it is appended, as
 * UserPasswordEditor.addUser does.
 */
package com.soldetix.muse.admin;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One USER entry of a passwords file:
 * <pre>
 * &lt;USER&gt;&lt;ID/&gt;&lt;PWD encryption="SHA"&gt;base64 digest&lt;/PWD&gt;&lt;NAME/&gt;&lt;HOME/&gt;&lt;GROUP/&gt;&lt;ACCOUNT_EXPIRY/&gt;&lt;/USER&gt;
 * </pre>
 * The setters change the entry node in place.
 */
public class UserPasswordEntry {

    private Element userElement = null;

    /**
     * Wraps an entry that is already in a passwords document.
     */
    public UserPasswordEntry(Node userNode) {
        // Throws ClassCastException for a node that is not an Element.
        this.userElement = (Element) userNode;
    }

    /**
     * Creates a new entry owned by the given passwords document.
     * @param encodePassword true to store the digest of the password with the given encryption
     */
    public UserPasswordEntry(Document document, String userID, String password, String encryption, String name, String home, String group, String accountExpiry, boolean encodePassword) throws Exception {
        this.userElement = document.createElement("USER");
        setUserID(userID);
        // With encodePassword false the encryption is dropped, so the password is stored as given
        // with no encryption attribute.
        setPassword(password, encodePassword ? encryption : null);
        setName(name);
        setHome(home);
        setGroup(group);
        setAccountExpiry(accountExpiry);
    }

    public Node getNodeEntry() {
        return userElement;
    }

    public String getUserID() {
        return ICEXmlUtil.getChildValue(userElement, "ID");
    }

    public void setUserID(String userID) {
        setChild("ID", userID);
    }

    /**
     * Stores the password; with an encryption (such as SHA or MD5) its Base64 digest is stored and the
     * algorithm is kept in the encryption attribute.
     */
    public void setPassword(String password, String encryption) throws Exception {
        // An empty encryption string counts as none, exactly like null.
        Element pwd = setChild("PWD", (encryption == null || encryption.isEmpty()) ? password : ICEPasswordUtil.encodeToString(password, encryption, true));
        if (encryption == null || encryption.isEmpty()) {
            // Clears an attribute left by an earlier encoded password, so a plain value is never
            // left marked with an algorithm.
            pwd.removeAttribute("encryption");
        } else {
            pwd.setAttribute("encryption", encryption);
        }
    }

    public void setName(String name) {
        setChild("NAME", name);
    }

    public void setHome(String home) {
        setChild("HOME", home);
    }

    public void setGroup(String group) {
        setChild("GROUP", group);
    }

    public void setAccountExpiry(String accountExpiry) {
        setChild("ACCOUNT_EXPIRY", accountExpiry);
    }

    private Element setChild(String name, String value) {
        Element child = ICEXmlUtil.getChild(userElement, name);
        if (child == null) {
            child = userElement.getOwnerDocument().createElement(name);
            userElement.appendChild(child);
        }
        // A null value is written as empty text, so the child element always exists after a setter
        // runs.
        ICEXmlUtil.setNodeValue(child, value == null ? "" : value);
        return child;
    }
}
