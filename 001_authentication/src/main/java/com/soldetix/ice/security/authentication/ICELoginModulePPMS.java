/*
 * Authenticates a user for a JAAS login by checking a stored XML personal profile that is read and
 * written through a PersonalProfileManager. The initialize method keeps the options, and login
 * gets the subject, log, resource bundle and request parameters from an ICECallback filled by the
 * callback handler. Login then loads the profile under a computed id, and from it creates or
 * updates the profile, runs password recovery by email, or compares passwords. The iceSubject,
 * resourceBundle and log fields are set in login and read later by the helpers, so those helpers
 * only work once the callback has been handled. The commit, abort and logout methods only log and
 * return true.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICEKeystoreFactory;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.ppms.PersonalProfileException;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManagerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class ICELoginModulePPMS implements LoginModule {

	/**
	 * This default is always overwritten in initialize by the xmldbLocation option, so without
	 * that option the field is null and login returns false whenever it must build its own
	 * manager.
	 */
	private final String XML_DB_LOCATION = "xmldb:exist:http://admin:@localhost:8000/xmldb/exist/xmlrpc";
	/**
	 * Default From and Reply-To address for recovery mail, used when the configuration file has no
	 * FROM or REPLY_TO entry.
	 */
	private final String SUPPORT_EMAIL = "support@vendor.example";
	private final String SMTP_HOST = "localhost";
	/**
	 * Default SMTP port, also used when the configured SMTP_PORT is not an integer.
	 */
	private static final int SMTP_PORT = 25;
	/**
	 * These three defaults apply when the configuration lacks USE_SSL, USE_TLS or USE_EHLO, or
	 * reading them throws.
	 */
	public static final boolean DEFAULT_USE_SSL = false;
	public static final boolean DEFAULT_USE_TLS = false;
	public static final boolean DEFAULT_USE_EHLO = true;
	/**
	 * Passed to the keystore factory when certificates are built, and handed to the mail helper
	 * along with the keystore.
	 */
	private static final String KEYSTORE_PASSWORD = "changeit";

	// initial state
	private Subject subject = null;
	private CallbackHandler callbackHandler = null;
	private Map sharedState = null;
	/**
	 * Comes from the callback in login; sendLostPassword reads its user properties and stylesheet
	 * location, so it must be set before recovery runs.
	 */
	private ICESubject iceSubject = null;
	private Map options = null;
	private ICELog log = null;
	private String xmlDBLocation = XML_DB_LOCATION;
	/**
	 * Path of the mail configuration; when null, every password recovery fails before any mail
	 * setting is read.
	 */
	private String configurationFileLocation = null;
	private ResourceBundle resourceBundle = null;
	/**
	 * Boolean.parseBoolean treats a missing option (null) as false, so both flags are off unless
	 * set to "true" in any letter case.
	 */
	private boolean autoCreate = false;
	private boolean autoUpdate = false;

	/**
	 * The options map must be non-null because it is read directly; options are read once here and
	 * kept for later login calls.
	 */
	public final void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;

		xmlDBLocation = (String)options.get("xmldbLocation");
		configurationFileLocation = (String)options.get("emailConfigFile");
		autoCreate = Boolean.parseBoolean((String)options.get("autoCreate"));
		autoUpdate = Boolean.parseBoolean((String)options.get("autoUpdate"));
	}


	public final boolean login() throws LoginException {
		// The global bundle is reloaded on each login and may then be replaced by the callback's
		// own bundle.
		resourceBundle = ICECore.getICEResourceBundle();
		if (callbackHandler == null){
			throw new LoginException(
			ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK,
									  new String[]{"CallbackHandler"})
			);
		}

		// The retrieveData hook is empty here and runs before the callback is built.
		retrieveData();

		// A single ICECallback is passed, and the handler is expected to fill it with subject,
		// log, parameters and optionally a manager.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new ICECallback();

		ICECallback iceCallback = null;
		Hashtable parameters = null;

		// Any failure while handling the callback makes the module return false, so it is ignored.
		// If the failure comes before the log is taken from the callback, the message is dropped
		// because log() does nothing while the field is null.
		try {
			this.callbackHandler.handle(callbacks);
			iceCallback = (ICECallback)callbacks[0];

			this.iceSubject = iceCallback.getSubject();
			// When the ICESubject already holds a Subject, that one replaces the subject from
			// initialize. Otherwise the JAAS subject is attached to it, so both always refer to
			// the same Subject afterwards.
			if (iceSubject.getSubject() != null){
				this.subject = iceSubject.getSubject();
			}
			else{
				iceSubject.setSubject(this.subject);
			}

			if (iceCallback.getResourceBundle() != null) {
				this.resourceBundle = iceCallback.getResourceBundle();
			}
			this.log = iceCallback.getLog();
			parameters = iceCallback.getParameters();
		} catch (Exception e) {
			log(1, e.getMessage());
			return false;
		}

		String personalID = (String)parameters.get("personalID");
		String userID = (String)parameters.get("userID");
		String wwwAuthID = (String)parameters.get("wwwAuthID");
		String wwwAuthPwd = (String)parameters.get("wwwAuthPwd");
		String email = (String)parameters.get("email");
		String userFullName = (String) parameters.get("applicationUserRealName");
		boolean create = false;

		// Boolean.valueOf of a missing parameter gives false. The email format and subject are
		// only read when recovery is asked for.
		boolean lostPassword = Boolean.valueOf((String)parameters.get("lostPassword")).booleanValue();
		String emailFormat = null;
		String emailSubject = null;
		if (lostPassword){
			emailFormat = (String)parameters.get("emailFormat");
			emailSubject = (String) parameters.get("emailSubject");
		}

		// When a personalID is given, the user, password and anonymous checks are all skipped and
		// create stays false.
		if (personalID == null) {
			if ((userID == null) || (wwwAuthID == null) || (userID.trim().length() == 0) ||
					(wwwAuthID.trim().length() == 0)) {
				throw new CredentialNotFoundException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[]{""}));
			}
			create = Boolean.valueOf((String)parameters.get("createNewUser")).booleanValue();

			// The anonymous user succeeds at once with no profile lookup. A request to create it
			// is refused as an existing user.
			if ("anonymous".equals(wwwAuthID)){
				if (!create){
					return true;
				}
				else{
					throw new AccountException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_USER_EXISTS, new String[]{""}));
				}
			}

			// A non-blank password is required unless this is a lost-password request, so a
			// whitespace-only password fails here.
			if ((!lostPassword) && ((wwwAuthPwd == null) || (wwwAuthPwd.trim().length() == 0))) {
				throw new CredentialNotFoundException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PARAM_EMPTY, new String[]{""}));
			}
		}

		log(4, "Trying to authenticate against an authorization entry from a central database " +
						  "using personal ID: " + personalID + " and user: " + userID);

		try{
			// A manager supplied through the callback takes precedence; only when none is given is
			// one built from xmlDBLocation.
			PersonalProfileManager ppmsManager = iceCallback.getPPMSManager();
			if (ppmsManager == null){
				try{
					if (this.xmlDBLocation == null){
						log(1, "XmlDB Location is not defined. Cannot continue.");
						return false;
					}

					log(8, "XmlDB Location: " + this.xmlDBLocation);

					// When the callback says the profile manager is not in use, the stub manager
					// class is chosen instead of the default class.
					String ppmsClass = !iceCallback.isUsePPMS() ? PersonalProfileManagerFactory.PROFILE_MANAGER_STUB_CLASS :
						  PersonalProfileManagerFactory.DEFAULT_PROFILE_MANAGER_CLASS;
					log(8, "PersonalProfileManager Class: " + ppmsClass);

					ppmsManager = PersonalProfileManagerFactory.createPersonalProfileManager(ppmsClass, this.xmlDBLocation);
				}
				catch (Throwable e){
					log (4, "Ignoring ICELoginModulePPMS module - could not create the PersonalProfileManager. Probably Licensing Access Denied.[" + e.getMessage() + "].");
					return false;
				}
			}

			// The id is computed either from personalID alone or from the userName and wwwAuthID
			// pair, never from a mix of both.
			Hashtable<String, String> ppmsParams = new Hashtable<String, String>();
			if (personalID != null){
				ppmsParams.put("personalID", personalID);
			}
			else{
				ppmsParams.put("userName", userID);
				ppmsParams.put("wwwAuthID", wwwAuthID);
			}

			String id = PersonalProfileManager.computePersonalID(ppmsParams);

			Document xmlDoc = null;
			boolean failed = false;
			try{
				xmlDoc = ppmsManager.loadPersonalProfile(id, true);
				// A missing profile is created at once when autoCreate is on; otherwise it is
				// marked failed so that a later step can decide.
				if (xmlDoc == null){
					if (autoCreate){
						createPersonalProfile(ppmsManager, id, wwwAuthID, wwwAuthPwd, userFullName, email);
						return true;
					}
					else{
						failed = true;
					}
				}
				else{
					// With autoUpdate on, an existing profile is synced and login returns true at
					// once, so on this path the stored password is not compared.
					if (autoUpdate){
						updatePersonalProfile(ppmsManager, id, xmlDoc, wwwAuthID, wwwAuthPwd, userFullName, email);
						return true;
					}
				}

				// Recovery needs a loaded profile with a stored email. sendLostPassword always
				// throws, so on this path nothing after it runs.
				if (lostPassword){
					if (xmlDoc == null){
						FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_WRONG_USER, new String[]{}));
						failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_USER_NOT_FOUND, new String[]{""})));
						throw failedException;
					}

					Element emailProp = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='email']", xmlDoc.getDocumentElement());
					String storedEmail = ICEXmlUtil.getNodeValue(emailProp);

					if (storedEmail == null){
						FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_NOT_FOUND, new String[]{}));
						failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_FORGOT_PASSWORD_EMAIL_CAUSE, new String[]{})));
						throw failedException;
					}

					sendLostPassword(storedEmail, emailSubject, emailFormat, xmlDoc);
				}

				// Asking to create a user whose profile already loaded is refused as a duplicate.
				if (create){
					if (!failed){
						throw new AccountException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_USER_EXISTS, new String[]{}));
					}
				}
			}
			catch (XMLDBException e){
				// A load error whose message contains this fragment, in either capital or small
				// first letter, counts as a missing profile. Any other XMLDBException leaves
				// xmlDoc null, so the check further down returns false.
				if ((e.getMessage() != null) && (e.getMessage().indexOf("ocument not found") != -1)){
					failed = true;
				}
			}

			// A profile found missing is created when the user asked for it; otherwise the login
			// fails with the generic message.
			if (failed){
				if (create){
					createPersonalProfile(ppmsManager, id, wwwAuthID, wwwAuthPwd, userFullName, email);
					return true;
				}
				else{
					throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{""}));
				}
			}

			// The profile can only be null here after an XMLDBException that was not a not-found
			// error.
			if (xmlDoc == null){
				log(1, "ICELoginModulePPMS: Cannot load user properties." );
				return false;
			}

			// For a personalID login, finding the profile is enough to succeed.
			if (personalID != null){
				// authenticated with personalID
				return true;
			}

			// A non-empty stored password must equal the submitted one exactly, with case counted.
			// With no stored password, only a null or empty submission passes, so stored "" and
			// submitted "x" fails.
			Element pass = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='password']", xmlDoc.getDocumentElement());
			String storedPass = ICEXmlUtil.getNodeValue(pass);

			if ((storedPass != null) && (!"".equals(storedPass))){
				if (storedPass.equals(wwwAuthPwd)){
					return true;
				}
				else{
					throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{""}));
				}
			}
			else{
				if ((wwwAuthPwd == null) || ("".equals(wwwAuthPwd))){
					return true;
				}
				else{
					throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN, new String[]{""}));
				}
			}
		} catch (SAXException e) {
			log(1, e.getMessage());
			return false;
		} catch (IOException e) {
			log(1, e.getMessage());
			return false;
		}
	}

	/**
	 * Commit adds no principals or credentials to the subject. It only logs and reports success.
	 */
	public final boolean commit() throws LoginException {
		log(8, "Phase 1 of authentication succeeded. Proceeding to phase 2.");
		log(8, "Phase 2 of authentication succeeded. Proceeding...");
		log(4, "Authentication succeeded.");
		return true;
	}

	public final boolean abort() throws LoginException {
		log(8, "Login failed. Aborting...");
		return true;
	}

	public final boolean logout() throws LoginException {
		log(8, "Log out.");
		return true;
	}

	/**
	 * These are empty hooks, and login calls only retrieveData.
	 */
	public void saveData() {
	}

	public void retrieveData() {
	}

	/**
	 * Messages are dropped while no log has come from the callback, so code run before the
	 * callback is handled logs nothing.
	 */
	private void log(int level, String message) {
		if (this.log != null) {
			this.log.log(level, this, message);
		}
	}

	public final String toString() {
		return "[" + this.getClass().getName() + "]";
	}

	/**
	 * Builds a PROPERTIES document that holds only a password property, and only when a password
	 * is given. The manager then stores it together with the user id, email and name. Callers
	 * ignore the returned document.
	 */
	private Document createPersonalProfile(PersonalProfileManager ppmsManager, String personalID, String wwwAuthID, String wwwAuthPwd, String userName, String email) throws FailedLoginException{
		Document userProfileDoc = ICEXmlUtil.createXmlDocument();
		Element props = userProfileDoc.createElement("PROPERTIES");
		userProfileDoc.appendChild(props);

		if (wwwAuthPwd != null){
			Element passElem = ICEXmlUtil.createNode(userProfileDoc, "PROPERTY", wwwAuthPwd);
			passElem.setAttribute("name", "password");
			// The attribute is only written into the document here, and the value stored is the
			// password as submitted.
			passElem.setAttribute("encryption", "DES");
			props.appendChild(passElem);
		}

	    log(8, "Try to create personal user [" + personalID + "].");

	    try{
		    userProfileDoc = ppmsManager.createPersonalProfile(personalID, wwwAuthID, email, userName, userProfileDoc, true);
		    log(8, "Created personal user [" + personalID + "].");
	    }
	    catch (Exception e){
		    log(1, "Cannot create personal profile for personal user [" + personalID + "]: " + e.getMessage());
			FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_CANNOT_SAVE_PROFILE, new String[]{}));
			// The original exception is kept as the cause only when it is a
			// PersonalProfileException caused by an AccountException. Otherwise a new exception
			// with the generic save message takes its place, and the original text reaches only
			// the log.
			if ((e instanceof PersonalProfileException) && ((e.getCause() != null) &&
					(e.getCause() instanceof AccountException))){
				failedException.initCause(e);
			}
			else{
				failedException.initCause(new PersonalProfileException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_CANNOT_SAVE_PROFILE, new String[]{})));
			}
		    throw failedException;
	    }

	    return userProfileDoc;
	}

	/**
	 * Sends the manager a delta document holding only changed properties, and nothing when none
	 * changed. For example, if only the real name differs from the stored value, the document
	 * holds that single PROPERTY.
	 */
	private void updatePersonalProfile(PersonalProfileManager ppmsManager, String personalID, Document userProfileDoc,
									   String wwwAuthID, String wwwAuthPwd, String userName, String userEmail) throws FailedLoginException{
		if (userProfileDoc == null){
			log(8, "Profile for personal user [" + personalID + "] is not changed.");
			return;
		}

		log(8, "Sync the personal profile for user [" + personalID +"]");
		Document newPropertiesDoc = ICEXmlUtil.createXmlDocument();
		Element newPropertiesElement = newPropertiesDoc.createElement("PROPERTIES");
		newPropertiesDoc.appendChild(newPropertiesElement);
		boolean needUpdate = false;

		if ((wwwAuthID != null) && wasChangedUserProperty(userProfileDoc, "applicationUserId", wwwAuthID)) {
			Element propertyElement = ICEXmlUtil.createNode(newPropertiesDoc, "PROPERTY", wwwAuthID);
			propertyElement.setAttribute("name", "applicationUserId");
			newPropertiesElement.appendChild(propertyElement);

			needUpdate = true;
		}

		if ((wwwAuthPwd != null) && wasChangedUserProperty(userProfileDoc, "password", wwwAuthPwd)) {
			Element passElem = ICEXmlUtil.createNode(newPropertiesDoc, "PROPERTY", wwwAuthPwd);
			passElem.setAttribute("name", "password");
			passElem.setAttribute("encryption", "DES");
			newPropertiesElement.appendChild(passElem);

			needUpdate = true;
		}

		if ((userName != null) && wasChangedUserProperty(userProfileDoc, "applicationUserRealName", userName)) {
			Element propertyElement = ICEXmlUtil.createNode(newPropertiesDoc, "PROPERTY", userName);
			propertyElement.setAttribute("name", "applicationUserRealName");
			newPropertiesElement.appendChild(propertyElement);

			needUpdate = true;
		}

		if ((userEmail != null) && wasChangedUserProperty(userProfileDoc, "email", userEmail)) {
			Element propertyElement = ICEXmlUtil.createNode(newPropertiesDoc, "PROPERTY", userEmail);
			propertyElement.setAttribute("name", "email");
			newPropertiesElement.appendChild(propertyElement);

			needUpdate = true;
		}

		// Failure handling matches createPersonalProfile: the cause is kept only for an
		// AccountException inside a PersonalProfileException.
		if (needUpdate){
			log (4, "Update profile for personal user [" + personalID + "]");
			try{
			    ppmsManager.savePersonalProperties(personalID, newPropertiesDoc, true);
			    log(8, "Updated personal user [" + personalID + "].");
		    }
		    catch (Exception e){
			    log(1, "Cannot update personal profile for personal user [" + personalID + "]: " + e.getMessage());
				FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_CANNOT_SAVE_PROFILE, new String[]{}));
				if ((e instanceof PersonalProfileException) && ((e.getCause() != null) &&
						(e.getCause() instanceof AccountException))){
					failedException.initCause(e);
				}
				else{
					failedException.initCause(new PersonalProfileException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_CANNOT_SAVE_PROFILE, new String[]{})));
				}
			    throw failedException;
		    }
		}
	}

	/**
	 * A null new value never counts as a change. A property missing from the profile counts as
	 * changed for any non-null value, since equals(null) is false.
	 */
	private static boolean wasChangedUserProperty(Document profileDoc, String propertyName, String newValue) {
		if (newValue == null)
			return false;

		String existingPropertyValue = getUserProperty(profileDoc, propertyName);
		if (newValue.equals(existingPropertyValue)) {
			return false;
		}

		return true;
	}

	/**
	 * Tracks folder depth over the path parts after turning backslashes into slashes, and rejects
	 * any path that climbs above its start or begins with a slash. Empty parts and "." are
	 * skipped. Example: "a/../b.xsl" goes to depth 1, then 0, then 1 and passes; "a/../../x"
	 * reaches -1 and fails.
	 */
	private static boolean staysInsideBaseFolder(String relativePath) {
		String normalized = relativePath.replace('\\', '/');
		if (normalized.startsWith("/")) {
			return false;
		}
		int depth = 0;
		for (String part : normalized.split("/")) {
			if ("..".equals(part)) {
				if (--depth < 0) {
					return false;
				}
			}
			else if ((part.length() > 0) && !".".equals(part)) {
				depth++;
			}
		}
		return true;
	}

	private static String getUserProperty(Document profileDoc, String name) {
		// The property name is joined into the path unescaped; callers pass only fixed names.
		Element propertyElement = ICEXmlUtil.goToSection("PROPERTIES/PROPERTY[@name='" + name + "']",
			profileDoc.getDocumentElement());

		return ICEXmlUtil.getNodeValue(propertyElement);
	}

	/**
	 * Sends the recovery mail and always ends by throwing a FailedLoginException, even after a
	 * successful send. The steps run in order: read the configuration, build the keystore, render
	 * the profile through a stylesheet, then send.
	 */
	private void sendLostPassword(String email, String emailSubject, String emailFormat, Document userProfile) throws FailedLoginException{
		if (configurationFileLocation == null){
			FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED, new String[0]));
			failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED_CAUSE, new String [0])));
			throw failedException;
		}

		//default values
		if (emailSubject == null){
			// Used when the request gives no subject; the other mail settings default below and
			// may be overridden from the configuration.
			emailSubject = "Your Lost Password";
		}
		ICEConfiguration configuration = null;
		String from = SUPPORT_EMAIL;
		String replyTo = SUPPORT_EMAIL;
		String contentType = null;
		String smtpHost = "mail.vendor.example";
		int smtpPort = SMTP_PORT;
		String recordFormat = null;
		String smtpUserName = null;
		String smtpPassword = null;

		boolean useSSL = DEFAULT_USE_SSL;
		boolean useTLS = DEFAULT_USE_TLS;
		boolean useEHLO = DEFAULT_USE_EHLO;

		String keyStorePass = KEYSTORE_PASSWORD;

		KeyStore keyStore = null;
		String certificates = null;
		String[] sslCertificates = null;

		try{
			configuration = ICEConfigurationFactory.makeConfiguration();
			// Bracketed variables in the configuration path are resolved from the user's
			// properties before the file is loaded.
			configuration.load(
					ICEConfiguration.resolveVariables(configurationFileLocation,
													  iceSubject.getUserProperties(), true, "[", "]")
					);
			from = configuration.getValue("FROM", from);
			replyTo = configuration.getValue("REPLY_TO", replyTo);
			smtpHost = configuration.getValue("SMTP_HOST", smtpHost);
			try{
                useSSL = Boolean.parseBoolean(configuration.getValue("USE_SSL", Boolean.toString(DEFAULT_USE_SSL)));
			}
			catch (Exception ex){
				useSSL = DEFAULT_USE_SSL;
			}
			try{
                useTLS = Boolean.parseBoolean(configuration.getValue("USE_TLS", Boolean.toString(DEFAULT_USE_TLS)));
			}
			catch (Exception ex){
				useTLS = DEFAULT_USE_TLS;
			}
			try{
                useEHLO = Boolean.parseBoolean(configuration.getValue("USE_EHLO", Boolean.toString(DEFAULT_USE_EHLO)));
			}
			catch (Exception ex){
				useEHLO = DEFAULT_USE_EHLO;
			}

			// Certificates are split on semicolons and each is resolved against user properties,
			// so "a.pem;b.pem" gives two entries.
			certificates = configuration.getValue("SSL_CERTIFICATES", null);
			if (certificates != null){
				Vector<String> sslCertificatesVec = new Vector<String>();
				StringTokenizer tokenizer = new StringTokenizer(certificates, ";");
				while (tokenizer.hasMoreTokens()){
					sslCertificatesVec.add(ICEConfiguration.resolveVariables(tokenizer.nextToken(),
													  iceSubject.getUserProperties()));
				}
				sslCertificates = sslCertificatesVec.toArray(new String[sslCertificatesVec.size()]);
			}

			// Without SMTP_PORT the default stays; a value such as "abc" also falls back to
			// SMTP_PORT.
			String smtpPortStr = configuration.getValue("SMTP_PORT");
			if (smtpPortStr != null){
				try{
					smtpPort = Integer.parseInt(smtpPortStr);
				}
				catch (NumberFormatException e){
					smtpPort = SMTP_PORT;
				}
			}
			smtpUserName = configuration.getValue("SMTP_USERNAME", smtpUserName);
			smtpPassword = configuration.getValue("SMTP_PASSWORD", smtpPassword);
		} catch (FileNotFoundException e) {
			log(1, "Login Module configuration file [" + configurationFileLocation + " ] not found.");
			FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED, new String [0]));
			failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_NOT_FOUND, new String [] {configurationFileLocation})));
			throw failedException;
		} catch (IOException e) {
			log(1, "Internal error: Error reading login module configuration file [" + configurationFileLocation + "]: " + e.getMessage());
			FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED, new String [0]));
			failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ, new String [] {configurationFileLocation, e.getMessage()})));
			throw failedException;
		} catch (Exception e) {
		}

		// The keystore is built only when certificates are listed. A null result is only logged,
		// and mail is then sent without a keystore.
		if (sslCertificates != null && sslCertificates.length > 0){
			try {
				keyStore = ICEKeystoreFactory.createKeystore(sslCertificates, keyStorePass, getClass().getClassLoader());
			} catch (FileNotFoundException e) {
				log(1, "SSL certificates for SMTP server not found: " + e.getMessage());
				FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED, new String [0]));
				failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ, new String [] {configurationFileLocation, e.getMessage()})));
				throw failedException;
			} catch (IOException e) {
				log(1, "Reading SSL certificates for SMTP server error: " + e.getMessage());
				FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_FAILED, new String [0]));
				failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_PASSWORD_RECOVERY_CONFIG_READ, new String [] {configurationFileLocation, e.getMessage()})));
				throw failedException;
			}
			if (keyStore == null){
				log(1, "Reading SSL certificates for SMTP server failed. Check if certificate files exists: " + certificates);
			}
		}

		// The whole profile is serialized and is the input to the email stylesheet.
		String profileXMLContent = ICEXmlUtil.documentToString(userProfile);
		String emailResponse = null;
		try {
			String emailFormatPath = null;
			if (emailFormat != null){
				// The requested stylesheet must stay inside the user's stylesheets folder and is
				// joined to it with a slash. Without a format, rendering is refused by throwing
				// FileNotFoundException, which becomes a format error.
				if (!staysInsideBaseFolder(emailFormat)){
					throw new FileNotFoundException("Formatting stylesheet [" + emailFormat + "] is outside the stylesheets location.");
				}
				emailFormatPath = this.iceSubject.getUserStyleSheetsLocation() + "/" + emailFormat;
			}
			if (emailFormatPath == null){
				throw new FileNotFoundException("No formatting stylesheet provided.");
			}
			// Variables in the stylesheet path are resolved before rendering, and no stylesheet
			// parameters are passed.
			emailResponse = ICEXslUtil.renderXmlDocument(profileXMLContent,
													 ICEConfiguration.resolveVariables(emailFormatPath),
													 new Hashtable()
													 );
		} catch (SAXException e) {
			log(1, "Login module error: An error occured when formating email response: " + e.getMessage());
			throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_FORMAT, new String [] {e.getMessage()}));
		} catch (FileNotFoundException e) {
			log(1, "Login module error: An error occured when formating email response: " + e.getMessage());
			throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_FORMAT, new String [] {e.getMessage()}));
		}

		// When rendering gives no text, the failure carries an empty-email cause instead of
		// sending.
		if (emailResponse != null){
			try {
				ICEMailUtil iceMailUtil = new ICEMailUtil(from, email, emailSubject, emailResponse, smtpHost);
				iceMailUtil.setCcRecipients(null);
				iceMailUtil.setBccRecipients(null);
				iceMailUtil.setReplyTo(replyTo);
				iceMailUtil.setBodyMessageHeader("");
				iceMailUtil.setBodyMessageFooter("");
				iceMailUtil.setSmtpPort(smtpPort + "");
				iceMailUtil.setMessageFormat(null);
				iceMailUtil.setAttachments(null);
				iceMailUtil.setIgnoreNotFoundAttachments(true);

				iceMailUtil.setSmtpUsername(smtpUserName);
				iceMailUtil.setSmtpPassword(smtpPassword);

				iceMailUtil.setUseSSL(useSSL);
				iceMailUtil.setUseEHLO(useEHLO);
				iceMailUtil.setUseTLS(useTLS);
				// The keystore and its password are handed over only when SSL or TLS is on and a
				// keystore was built.
				if ((useSSL || useTLS) && (keyStore != null)){
					iceMailUtil.setKeyStore(keyStore);
					iceMailUtil.setKeyStorePassword(keyStorePass);
				}

		        iceMailUtil.sendMail();
		        // A successful send is reported through a FailedLoginException carrying the
		        // password-sent status, with the recipient address in the cause. Only
		        // MessagingException is caught here, so this one passes up unchanged.
		        FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.STATUS_LOGIN_PASSWORD_SENT, new String [] {""}));
		        failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.STATUS_LOGIN_PASSWORD_SENT, new String [] {email})));
				throw failedException;
			} catch (MessagingException e) {
				// The deeper cause of the mail error is preferred and becomes the cause; the
				// MessagingException itself is used only when it has none.
				Throwable t = e.getCause();
				if (t == null){
					t = e;
				}
				FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_SEND, new String [] {}));
				failedException.initCause(t);
				throw failedException;
			}
		}
		else{
			log (1, "Login module error: The email response is empty.");
			FailedLoginException failedException = new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_LOGIN_EMAIL_RESPONSE_SEND, new String [] {}));
			failedException.initCause(new ICELoginRecoveryException(ICEResourceFactory.getMessage(resourceBundle, this.log, BundleConstants.ERROR_EMAIL_EMPTY, new String [] {})));
			throw failedException;
		}

	}
}
