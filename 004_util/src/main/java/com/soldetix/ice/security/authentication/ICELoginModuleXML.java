/*
 * JAAS calls initialize, then login, then commit or abort, and later logout. login gets the
 * credentials through the handler, reads the passwords file afresh each time and keeps only the
 * matched user name; commit turns that name into a principal on the subject, and abort and logout
 * take it off again, so the subject gains nothing unless both login and commit succeed.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JAAS login module checking a user name and password (NameCallback, PasswordCallback) against
 * a passwords XML file, named by the "passwords" option (variables resolved):
 * <pre>
 * &lt;USERS&gt;&lt;USER&gt;&lt;ID&gt;admin&lt;/ID&gt;&lt;PWD encryption="SHA"&gt;base64 digest&lt;/PWD&gt;&lt;/USER&gt;&lt;/USERS&gt;
 * </pre>
 * A PWD with no encryption attribute holds the password itself; otherwise it holds the Base64
 * digest made with that algorithm. On commit the subject gets an ICEUserPrincipal.
 */
public class ICELoginModuleXML implements LoginModule {

	private Subject subject = null;
	private CallbackHandler callbackHandler = null;
	private String passwordsFile = null;
	private String user = null;
	private ICEUserPrincipal principal = null;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		// Kept unresolved; its variables are resolved again at each login.
		this.passwordsFile = (String) options.get("passwords");
	}

	public boolean login() throws LoginException {
		if (callbackHandler == null || passwordsFile == null) {
			throw new LoginException("ICELoginModuleXML needs a CallbackHandler and the passwords option.");
		}
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			callbackHandler.handle(new Callback[] {name, password});
		} catch (Exception e) {
			throw new LoginException("Cannot get the user name and password: " + e.getMessage());
		}
		// A missing password becomes an empty string, which still has to match a stored PWD.
		String given = password.getPassword() == null ? "" : new String(password.getPassword());
		// The handler's char array is wiped once copied.
		password.clearPassword();
		Element root;
		try {
			root = ICEXmlUtil.createXmlDocument(new File(ICEConfiguration.resolveVariables(passwordsFile)), false).getDocumentElement();
		} catch (Exception e) {
			throw new LoginException("Cannot read the passwords file " + passwordsFile + ": " + e.getMessage());
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children of the root are checked; if a matching ID has the wrong
			// password the scan goes on, so a later USER with the same ID can still succeed.
			if (n instanceof Element && name.getName() != null && name.getName().equals(ICEXmlUtil.getChildValue((Element) n, "ID"))) {
				Element pwd = ICEXmlUtil.getChild((Element) n, "PWD");
				// The stored text is trimmed, and getAttribute gives an empty string for a missing
				// encryption attribute, which matches treats as plain text.
				if (pwd != null && matches(given, ICEXmlUtil.getNodeValue(pwd).trim(), pwd.getAttribute("encryption"))) {
					user = name.getName();
					return true;
				}
			}
		}
		// An unknown user and a wrong password end the same way.
		throw new FailedLoginException("Invalid user name or password.");
	}

	private static boolean matches(String given, String stored, String algorithm) throws LoginException {
		if (algorithm == null || algorithm.isEmpty()) {
			return stored.equals(given);
		}
		try {
			// Example: with SHA the 20-byte digest becomes 28 Base64 characters ending in one "=",
			// and that text is compared with the stored one.
			return stored.equals(ICEPasswordUtil.encodeToString(given, algorithm, true));
		} catch (Exception e) {
			throw new LoginException("Unknown password encryption " + algorithm);
		}
	}

	public boolean commit() throws LoginException {
		// False tells JAAS to ignore this module, since login did not succeed.
		if (user == null) {
			return false;
		}
		principal = new ICEUserPrincipal(user);
		subject.getPrincipals().add(principal);
		return true;
	}

	public boolean abort() throws LoginException {
		// Reports whether there was a login to undo.
		boolean succeeded = user != null;
		logout();
		return succeeded;
	}

	public boolean logout() throws LoginException {
		if (principal != null) {
			subject.getPrincipals().remove(principal);
		}
		principal = null;
		user = null;
		return true;
	}
}
