/*
 * Loads a user and password login profile and answers lookups against it. load must run before the
 * other methods: it fills usedParameters from USED_PARAMS, reads LOG_USER_ID, and indexes every
 * USER's PASSWORD element by name. getRequestParameterName then resolves the form fields, and
 * checkPassword encodes the given password the way the stored element says before comparing.
 */
package com.soldetix.muse.proxy.authentication;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the login profile of ProxyLoginModuleUserPassword from the CONFIGURATION_FILE handler
 * parameter:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;USED_PARAMS&gt;
 *     &lt;PARAM id="USER_NAME" source="request parameter with the user name"/&gt;
 *     &lt;PARAM id="USER_PASSWORD" source="request parameter with the password"/&gt;
 *   &lt;/USED_PARAMS&gt;
 *   &lt;LOG_USER_ID&gt;true&lt;/LOG_USER_ID&gt;
 *   &lt;USERS&gt;
 *     &lt;USER&gt;&lt;NAME&gt;...&lt;/NAME&gt;&lt;PASSWORD encoding="SHA-256"&gt;Base64 digest&lt;/PASSWORD&gt;&lt;/USER&gt;
 *   &lt;/USERS&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * A PASSWORD without an encoding attribute holds the password itself.
 */
public class ProxyLoginModuleUserPasswordDataHandlerXml extends ProxyLoginModuleDataHandlerXml {

	public static final String USER_NAME_PARAM = "USER_NAME";
	public static final String USER_PASSWORD_PARAM = "USER_PASSWORD";

	/** parameter id to request parameter name **/
	private Map<String, String> usedParameters = new LinkedHashMap<String, String>();

	/** user name to PASSWORD element **/
	private Map<String, Element> users = new LinkedHashMap<String, Element>();

	/**
	 * Stays true when the profile has no LOG_USER_ID element.
	 */
	private boolean logUserID = true;

	public ProxyLoginModuleUserPasswordDataHandlerXml(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {
		super(authenticationIdentifier, authenticationModuleHandlerParametersData);
	}

	public void load() throws Exception {
		if (getConfigurationFilePath() == null) {
			throw new IOException("The CONFIGURATION_FILE parameter of the \"" + authenticationIdentifier + "\" authentication is missing.");
		}
		File file = new File(getConfigurationFilePath());
		// isFile is false for a missing path and for a directory, so both fail with the same
		// message.
		if (!file.isFile()) {
			throw new IOException("The login profile \"" + getConfigurationFilePath() + "\" cannot be found.");
		}
		Document document = ICEXmlUtil.createXmlDocument(file, false);
		Element root = document.getDocumentElement();

		Element usedParams = ICEXmlUtil.getChild(root, USED_PARAMS_NODE);
		if (usedParams != null) {
			usedParameters.putAll(parseAndGetParameters(usedParams));
		}
		String logUserIDValue = ICEXmlUtil.getChildValue(root, LOG_USER_ID_NODE);
		if (logUserIDValue != null) {
			logUserID = Boolean.parseBoolean(logUserIDValue.trim());
		}
		// The XPath is relative to the root element.
		for (Element user : ICEXmlUtil.getXPathNodes("USERS/USER", root)) {
			String name = ICEXmlUtil.getChildValue(user, "NAME");
			Element password = ICEXmlUtil.getChild(user, "PASSWORD");
			// A USER lacking NAME or PASSWORD is skipped silently.
			if (name != null && password != null) {
				// Stored names are trimmed, but the name given to checkPassword is used as sent,
				// and lookups are case-sensitive. A repeated name keeps its last PASSWORD.
				users.put(name.trim(), password);
			}
		}
	}

	/**
	 * @return the request parameter that carries the given parameter id; the id itself when the
	 * profile does not map it
	 */
	public String getRequestParameterName(String parameterId) {
		String source = usedParameters.get(parameterId);
		// Example: with no USER_NAME mapping, the request parameter named USER_NAME itself is
		// read.
		return source == null ? parameterId : source;
	}

	public boolean isLogUserID() {
		return logUserID;
	}

	/**
	 * @return true when the profile has the user and the password is his
	 */
	public boolean checkPassword(String userName, String password) throws Exception {
		Element expected = users.get(userName);
		// An unknown user and a null password both fail the same way, so the two cases cannot be
		// told apart.
		if (expected == null || password == null) {
			return false;
		}
		// getAttribute returns an empty string when the attribute is absent, which selects the
		// plain comparison.
		String encoding = expected.getAttribute("encoding");
		// With encoding="SHA-256" the given password is encoded with that algorithm and the result
		// must equal the trimmed element text. An unknown algorithm makes encodeToString throw out
		// of checkPassword.
		String given = encoding.isEmpty() ? password : ICEPasswordUtil.encodeToString(password, encoding, true);
		return ICEXmlUtil.getNodeValue(expected).trim().equals(given);
	}
}
