/*
 * Carries out the password-file actions of the administration pages (add, delete, update, show a
 * user, and create a TOTP secret) from request parameters. Each action opens the passwords XML
 * file through a new UserPasswordEditor, changes it and saves it when needed. It then reports the
 * outcome as children of an ICE-PASSWORD element that the constructor appends under the root of
 * the shared admin document. Add, delete, update and edit write STATUS (OK or FAIL), an optional
 * MESSAGE and, where there is one, an imported copy of the user entry, then serialize the whole
 * document into pageContent. The caller builds one instance per request, calls one action and then
 * reads getPageContent.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages.util;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.admin.UserPasswordEditor;
import com.soldetix.muse.admin.UserPasswordEntry;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jboss.aerogear.security.otp.api.Base32;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PasswordsXmlManager {
	
	Reply reply = null;

	private String pageContent = null;
	
    private Document adminPageDocument = null;
	
    private Map<String,List<String>> parametersList = null;
    
    /**
     * Read once per instance from the PASSWORDS_FILE option; every action reopens the file at this
     * path, so each one works on the current saved contents.
     */
    private String passwordsXMLPath = MuseProxy.getOptions().getString("PASSWORDS_FILE");
    
    /**
     * The ICE-PASSWORD element; every action writes its result nodes here.
     */
    private Node parentResponseNode = null;
	
	public PasswordsXmlManager(Reply reply,Document adminPageDocument,Map<String,List<String>> parametersList) {
		this.reply = reply;
		this.adminPageDocument = adminPageDocument;
		this.parametersList = parametersList;
		// The reply is marked as XML here, before any action runs.
		this.reply.setHeaderField("Content-Type", "text/xml");
		
		Element adminRootElement= this.adminPageDocument.getDocumentElement();
		parentResponseNode = this.adminPageDocument.createElement("ICE-PASSWORD");
		adminRootElement.appendChild(parentResponseNode);
    }	
	
	public void addEntry() {
		String errorMessage = null;
		String submittedUserID = null;
		String userID = getParameterValue("userID");
		String password = getParameterValue("password");
		String encryption = getParameterValue("encryption");
		String name = getParameterValue("name");
		String home = getParameterValue("home");
		String group = getParameterValue("group");
		String accountExpiry = getParameterValue("accountExpiry");			
		
		boolean encodePassword = false;
		
		Node importedEntryNode = null;
		
		// encodePassword becomes true for "md5" in any letter case or any value starting with
		// "SHA", such as "sha256"; null or any other value leaves it false.
		if (encryption != null && ("md5".equalsIgnoreCase(encryption) || encryption.toUpperCase(Locale.ROOT).startsWith("SHA"))) {
			encodePassword = true;
		}
		
		try {
			// Checks run in this order and the first one that fails ends the action, so only that
			// one message is reported.
			if (userID==null || userID.length()==0) {
				throw new Exception("The \"User ID\" must not be empty!");
			}
			if (userID.contains(" ")) {
				throw new Exception("The \"User ID\" must not contain spaces!");
			}
			if (name==null || name.length()==0) {
				throw new Exception("The \"Name\" must not be empty!");
			}
			if (password==null || password.length()==0) {
				throw new Exception("The \"New Password\" must not be empty!");
			}
			if (group==null || group.length()==0) {
				throw new Exception("The \"Group\" must not be empty!");
			}
			if (group.contains(" ")) {
				throw new Exception("The \"Group\" must not contain spaces!");
			}
			if (accountExpiry!=null && accountExpiry.length()>0) {
				// A default SimpleDateFormat is lenient and parse accepts trailing text, so
				// out-of-range values such as month 13 pass; only text that does not start with
				// digits, a slash, digits, a slash and digits is rejected.
				SimpleDateFormat isoFormat = new SimpleDateFormat("MM/dd/yyyy");

				try
				{
				  isoFormat.parse(accountExpiry);
				}
				catch(Exception e)
				{
				  throw new Exception("The \"Expiry Date\" must have the \"mm/dd/yyyy\" format!");
				}
			}
							
			UserPasswordEditor upeditor = null;

			upeditor = new UserPasswordEditor(passwordsXMLPath);
			// Adding an existing user ID fails before any entry is built, so the file is not
			// changed.
			if (upeditor.userExists(userID)) {
				throw new Exception("The \"User ID\" already exist!");
			}
			UserPasswordEntry upentry = new UserPasswordEntry(upeditor.getDocument(),userID,password,encryption,name,home,group,accountExpiry,encodePassword);
			// A null or empty returned ID counts as failure below even without an exception, and
			// then STATUS FAIL is written without a MESSAGE.
			submittedUserID = upeditor.addUser(upentry);			
			upeditor.save();
			
			Node entryNode = upentry.getNodeEntry();
			if (entryNode == null) {
				throw new Exception("Unexpected Error: The user entry cannot be extracted!");
			} else {
				// The entry belongs to the editor's document, so a deep importNode copy is needed;
				// appending the node directly would raise a DOM WRONG_DOCUMENT_ERR.
				importedEntryNode = adminPageDocument.importNode(entryNode, true);
			}
				
		} catch (Exception e) {
			// The file may already be saved when a later step throws, so FAIL does not always mean
			// the file is unchanged.
			errorMessage = e.getMessage();
		}
	
		if (errorMessage!=null || submittedUserID == null || submittedUserID.length() == 0) {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
			parentResponseNode.appendChild(status);
			if (errorMessage!=null) {
				Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
				parentResponseNode.appendChild(message);				
			}
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		} else {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
			parentResponseNode.appendChild(status);
			parentResponseNode.appendChild(importedEntryNode);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		}
	}
	

	public void deleteEntry() {
		String errorMessage = null;
		String userID = getParameterValue("userID");
		try {
			if (userID == null || userID.length() == 0) {
				throw new Exception("The \"User ID\" must not be empty!");
			}
	
			UserPasswordEditor upeditor = null;

			upeditor = new UserPasswordEditor(passwordsXMLPath);
			// deleteUser returns null when nothing was removed; the file is saved only when it
			// returns an ID.
			String deletedUserID = upeditor.deleteUser(userID);
			if (deletedUserID == null) {
				throw new Exception("The \"User ID\" was not successfully deleted!");
			} else {
				upeditor.save();
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
		} 
	
		if (errorMessage!=null) {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
			parentResponseNode.appendChild(status);
			Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
			parentResponseNode.appendChild(message);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		} else {
			// A successful delete reports only STATUS OK, with no entry node.
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
			parentResponseNode.appendChild(status);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		}
	}

	
	public void updateEntry() {
		String errorMessage = null;
		String userID = getParameterValue("userID");
		String password = getParameterValue("password");
		String encryption = getParameterValue("encryption");
		String name = getParameterValue("name");
		String home = getParameterValue("home");
		String group = getParameterValue("group");
		String accountExpiry = getParameterValue("accountExpiry");			
		
		Node importedEntryNode = null;		
		
		try {
			// Password is not required here, unlike in addEntry, because an empty password keeps
			// the stored one.
			if (userID==null || userID.length()==0) {
				throw new Exception("The \"User ID\" must not be empty!");
			}
			if (userID.contains(" ")) {
				throw new Exception("The \"User ID\" must not contain spaces!");
			}
			if (name==null || name.length()==0) {
				throw new Exception("The \"Name\" must not be empty!");
			}
			if (group==null || group.length()==0) {
				throw new Exception("The \"Group\" must not be empty!");
			}
			if (group.contains(" ")) {
				throw new Exception("The \"Group\" must not contain spaces!");
			}
			if (accountExpiry!=null && accountExpiry.length()>0) {
				SimpleDateFormat isoFormat = new SimpleDateFormat("MM/dd/yyyy");

				try
				{
				  isoFormat.parse(accountExpiry);
				}
				catch(Exception e)
				{
				  throw new Exception("The \"Expiry Date\" must have the \"mm/dd/yyyy\" format!");
				}
			}
	
			UserPasswordEditor upeditor = null;

			upeditor = new UserPasswordEditor(passwordsXMLPath);
			UserPasswordEntry upentry = upeditor.getUserPasswordEntry(userID);
			if (upentry == null) {
				throw new Exception("The \"User ID\" does not exist. You must perform an \"Add\" action for adding new users!");
			}

			// The user must already exist; a missing ID is an error and never creates a new user.
			upentry.setUserID(userID);
			if (password!=null && password.length()>0) {			
				// Uses the same encryption rule as addEntry; any other value passes null as the
				// encryption.
				if (encryption !=null && ("md5".equalsIgnoreCase(encryption) || encryption.toUpperCase(Locale.ROOT).startsWith("SHA"))) {
					
					upentry.setPassword(password,encryption);
				} else {
					upentry.setPassword(password,null);
				}
			}						
			// These fields are always overwritten from the request, so an omitted home or expiry
			// is passed on as null.
			upentry.setHome(home);
			upentry.setName(name);
			upentry.setAccountExpiry(accountExpiry);
			upentry.setGroup(group);
			// Saved before the entry node is read, so a failure at the next step still leaves the
			// update on disk.
			upeditor.save();
			
			Node entryNode = upentry.getNodeEntry();
			if (entryNode == null) {
				throw new Exception("Unexpected Error: The user entry cannot be extracted!");
			} else {
				importedEntryNode = adminPageDocument.importNode(entryNode, true);
			}			

		} catch (Exception e) {
			errorMessage = e.getMessage();
		} 
	
		if (errorMessage!=null || importedEntryNode == null) {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
			parentResponseNode.appendChild(status);
			Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
			parentResponseNode.appendChild(message);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		} else {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
			parentResponseNode.appendChild(status);
			parentResponseNode.appendChild(importedEntryNode);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		}
	}
	
	
	/**
	 * Read-only: loads one user and returns a copy of its entry, for example to fill an edit form;
	 * nothing is saved.
	 */
	public void editEntry() {
		String errorMessage = null;
		Node importedEntryNode = null;		
		String userID = getParameterValue("userID");

		try {
			if (userID == null || userID.length() == 0) {
				throw new Exception("The \"User ID\" must not be empty!");
			} 
	
			UserPasswordEditor upeditor = null;			                  

			upeditor = new UserPasswordEditor(passwordsXMLPath);
			UserPasswordEntry upentry = upeditor.getUserPasswordEntry(userID);
			if (upentry == null) {
				throw new Exception("The \"User ID\" does not exist. You must perform an \"Add\" action for adding new users!");
			} 
				
			Node entryNode = upentry.getNodeEntry();
			if (entryNode == null) {
				throw new Exception("Unexpected Error: The user entry cannot be extracted!");
			} else {
				importedEntryNode = adminPageDocument.importNode(entryNode, true);
			}

		} catch (Exception e) {
			errorMessage = e.getMessage();
		} 
	
		if (errorMessage!=null || importedEntryNode == null) {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "FAIL");
			parentResponseNode.appendChild(status);
			if (errorMessage!=null) {
				Node message = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", errorMessage);
				parentResponseNode.appendChild(message);				
			}
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		} else {
			Node status = ProxyUtil.createXmlNode(adminPageDocument, "STATUS", "OK");
			parentResponseNode.appendChild(status);
			parentResponseNode.appendChild(importedEntryNode);
			
			pageContent = ICEXmlUtil.documentToString(adminPageDocument);
		}
	}
	
          
    /**
     * Creates the TOTP secret for a specific user.
     */
    public void editTOTPSecretEntry()
    {       
        String errorMessage = null;
	String userID = getParameterValue("userID");
	String secret = "";

	try {
	    if (userID == null || userID.length() == 0) {
		throw new Exception("The \"User ID\" must not be empty!");
	    } 
	    UserPasswordEditor upeditor = new UserPasswordEditor(passwordsXMLPath);
	    UserPasswordEntry upentry = upeditor.getUserPasswordEntry(userID);
	    if (upentry == null) {
		throw new Exception("The \"User ID\" does not exist. You must perform an \"Add\" action for adding new users!");
	    } 
				
	    Node entryNode = upentry.getNodeEntry();
	    if (entryNode == null) {
		throw new Exception("Unexpected Error: The user entry cannot be extracted!");
	    } else {
		// A new random Base32 secret is made on every call and replaces any earlier one, so
		// previously enrolled authenticators stop matching.
		secret = Base32.random();
		Element totpElement = ICEXmlUtil.getChild((Element)entryNode, "TOTP_SECRET");
		// Reuses an existing TOTP_SECRET child when there is one, or else appends a new one, so an
		// entry never ends up with two.
		if (totpElement != null) {//updated elem
		    ICEXmlUtil.setNodeValue(totpElement, secret);
		} else {//new elem
		    totpElement = ICEXmlUtil.createElement(upeditor.getDocument(), "TOTP_SECRET", secret);
		    entryNode.appendChild(totpElement);
		}
		upeditor.save();
	    }
	} catch (Exception e) {
	    errorMessage = e.getMessage();
	    // Some exceptions have no message, so a fixed text keeps the failure visible in the
	    // response.
	    if (errorMessage == null){
		errorMessage = "Unexpected error while editing the TOTP Secret.";
	    }
	}
	
	// Unlike the other actions this writes ERROR or TOTP_SECRET with no STATUS, and it does not
	// update pageContent; the result is only in the shared document.
	if (errorMessage!=null) {
	    Node message = ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage);
	    parentResponseNode.appendChild(message);
	} else {
	    Node totpSecret = ProxyUtil.createXmlNode(adminPageDocument, "TOTP_SECRET", secret);
	    parentResponseNode.appendChild(totpSecret);	    
	}
    }

	        
	public String getPageContent() {
		return pageContent;
	}
    
    /**
     * Returns only the first value of a repeated parameter; a blank name, an empty map or a
     * missing key all give null.
     */
    private String getParameterValue(String parameterName) {
    	if (parameterName==null || parameterName.trim().length() == 0) {
    		return null;
    	}
    	
    	if (parametersList==null || parametersList.size() == 0) {
    		return null;
    	}
    	
    	List<String> parameterList = parametersList.get(parameterName);
		if (parameterList==null || parameterList.size() == 0) {
    		return null;
    	}
		
		return parameterList.get(0);
    }
	
}
