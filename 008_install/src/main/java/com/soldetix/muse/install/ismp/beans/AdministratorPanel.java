/*
 * Loads the passwords file, changes one user's password through the inherited panel logic and
 * writes the document back to the same file.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.utils.XMLUtils;

import org.w3c.dom.Document;

/**
 * Sets the password of one account in a passwords file, outside the wizard.
 */
public class AdministratorPanel extends ProxyAdministratorPanel {

    public void updateUserPassword(String passwordsFile, String userName, String newPassword) throws Exception {
        Document document = XMLUtils.parseXML(passwordsFile);
        setPassword(newPassword);
        updateUserPassword(document, userName, newPassword);
        // Written only after the update succeeds, so a parse or update failure leaves the file as
        // it was.
        XMLUtils.writeXML(document, passwordsFile);
    }
}
