/*
 * Handles the administrator's HTTPS key store actions: creating a key store with a new certificate
 * from form fields, serving a certificate signing request, importing certificates and keys,
 * uploading key store files, and adding, editing or deleting IP-to-key-store entries.
 * KeyStoresManager does all storage and certificate work. constructPage reads the "action"
 * parameter, runs one branch, and leaves the response body in pageContent and its headers on the
 * Reply. getPage later returns that body, so constructPage must run first. Validation helpers
 * collect messages in validationMessage, and checkValidation turns any message into an exception
 * that the catch in constructPage reports as a JSON validation reply.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.util.KeyStoresManager;
import com.soldetix.muse.proxy.handler.web.context.administrator.request.MultipartRequest;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * The key stores actions page is used for modifying data about the key store used in HTTPS
 *
 */
public class KeyStoresActions extends WebModuleAdministratorPage {

    /**
     * Stylesheet used to render the full admin page when the request carries no "action"
     * parameter.
     */
    private static String PAGE_STYLESHEET = "ProxyAdminKeyStoresActions.xsl";

    /**
     * Response body produced by constructPage: the rendered page, a JSON message, or CSR text. It
     * stays null when the action matches no branch, and getPage then returns null.
     */
    private String pageContent = null;
    /**
     * Kept so each action branch can set the Content-Type and download headers that match the body
     * it writes to pageContent.
     */
    private Reply reply = null;
    /**
     * One manager per page instance. Every action branch and calculateNotAfter delegate their
     * file, key store and date work to it.
     */
    private KeyStoresManager keyStoresManager = new KeyStoresManager();

    /**
     * These fields are filled only by the save action's readers. A field whose parameter is
     * missing or rejected keeps its default here (null or 0).
     */
    private String keyStoreName = null;
    private String keyStorePassword = null;
    /**
     * Stays 0 unless the parameter parses to a positive integer; calculateNotAfter adds this many
     * units of certificateValidityType.
     */
    private int certificateValidity = 0;
    /**
     * Expected to be "year", "month" or "day"; calculateNotAfter treats any other non-null value
     * as one year.
     */
    private String certificateValidityType = null;
    private String certificateSignatureAlgorithm = null;
    /**
     * Any integer that parses is accepted; no range check is made here.
     */
    private int keySize = 0;
    private String encryptionAlgorithm = null;
    private String alias = null;

    /**
     * Collects field errors from the readers and from validateFields. It is never cleared, so
     * messages build up for the life of the instance. When it is non-empty, createMessage reports
     * the whole list instead of the error text it is given.
     */
    private List<String> validationMessage = new ArrayList<>();

    /**
     * The Reply is stored, not used, at construction; headers are set on it later by constructPage
     * and createMessage.
     */
    public KeyStoresActions(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
        super(webModuleAdministrator, handledRequest);
        this.reply = reply;
    }

    /**
     * Adds the ACTIVE_TAB node first so the stylesheet rendering can mark the key store actions
     * tab. It then either renders the page (no action) or runs exactly one action branch. Any
     * exception thrown inside a branch is logged and turned into a JSON error or validation reply.
     * A branch that catches its own failure, like download-csr, bypasses that JSON path.
     */
    @Override
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/keyStore/actions"));

        List<String> actionParameters = handledRequest.getParameter("action", true);
        // No action parameter means a plain page view, so the XSL output becomes the body and no
        // JSON is produced.
        if (actionParameters == null || actionParameters.isEmpty()) {
            pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        } else {
            final String action = actionParameters.get(0);
            try {
                // The save flow runs in order: read and validate fields into the instance fields
                // and certificateParams, stop through checkValidation if any message was
                // collected, compute the expiry, then create the key store. Each later step relies
                // on the fields the readers set.
                if (action.equals("save")) {
                    Map<String, String> certificateParams = new HashMap<String, String>();
                    readAndValidatePOSTParameters(handledRequest.getParameters(true), certificateParams);
                    // Throws an exception with no message when validation failed; the catch below
                    // sees validationMessage non-empty and replies with the validation list, not
                    // the exception text.
                    this.checkValidation();
                    final Date notAfter = calculateNotAfter(certificateValidity, certificateValidityType);
                    // this.alias was set from the common name without any wildcard prefix, so the
                    // entry alias stays the plain name even for wildcard certificates.
                    keyStoresManager.createKeyStore(certificateParams, notAfter, this.alias, this.keyStoreName, this.keyStorePassword, encryptionAlgorithm, certificateSignatureAlgorithm, keySize);

                    createMessage("The keystore with name " + this.keyStoreName + " was succesfully created.", false);
                } else if (action.equals("download-csr")) {
                    final List<String> ipParameters = handledRequest.getParameter("ip", true);
                    final List<String> pathParameters = handledRequest.getParameter("path", true);
                    final List<String> aliasParameters = handledRequest.getParameter("alias", true);
                    String alias = null;
                    String path = null;
                    String ip = null;
                    if (ipParameters != null && !ipParameters.isEmpty()) {
                        ip = ipParameters.get(0).trim();
                    }
                    if (aliasParameters != null && !aliasParameters.isEmpty()) {
                        alias = aliasParameters.get(0).trim();
                    }
                    if (pathParameters != null && !pathParameters.isEmpty()) {
                        path = pathParameters.get(0).trim();
                    }

                    // This inner catch keeps CSR failures out of the outer handler, so an error
                    // comes back as a text/html message, not as JSON.
                    try {
                        pageContent = keyStoresManager.getCSR(ip, path, alias);
                        reply.setHeaderField("Content-Type", "text/plain");
                        reply.setHeaderField("Content-Disposition", "attachment; filename=\"" + alias + ".csr\"");
                        // Declares the length from the String the manager returned, which getPage
                        // later encodes as UTF-8.
                        reply.setHeaderField("Content-Length", Long.toString(pageContent.length()));
                    } catch (Exception e) {
                        reply.setHeaderField("Content-Type", "text/html");
                        pageContent = "Cannot generate the CSR: " + e.getLocalizedMessage();
                    }
                } else if (action.equals("import")) {

                    // The import and upload forms are multipart, so their fields are read through
                    // MultipartRequest, not through handledRequest.getParameter.
                    MultipartRequest multipartRequest = new MultipartRequest(this.handledRequest);
                    multipartRequest.readMultipartPOSTData();

                    byte[] certificateDER = null;
                    byte[] privateKeyDER = null;
                    String privateKeyPEM = null;
                    String certificatePEM = null;

                    Map<String, MultipartRequest.MultipartRequestParameter> parameters = multipartRequest.getReadParameters();
                    final MultipartRequest.MultipartRequestParameter keystoreNameParameter = parameters.get("key-store-name");
                    final MultipartRequest.MultipartRequestParameter keystorePasswordParameter = parameters.get("key-store-password");
                    final MultipartRequest.MultipartRequestParameter aliasParameter = parameters.get("alias");
                    final MultipartRequest.MultipartRequestParameter certificatePEMParameter = parameters.get("certificate");
                    final MultipartRequest.MultipartRequestParameter certificateDERParameter = parameters.get("certificate-der");
                    final MultipartRequest.MultipartRequestParameter privateKeyPEMParameter = parameters.get("key");
                    final MultipartRequest.MultipartRequestParameter privateKeyDERParameter = parameters.get("key-der");

                    // Name, password and alias must all be present; the certificate and key parts
                    // are optional at this point and are checked by importCertificate.
                    if (keystoreNameParameter != null && keystorePasswordParameter != null && aliasParameter != null) {
                        // PEM wins over DER. DER bytes are read only when the matching PEM part is
                        // absent; if both are sent, only the PEM value reaches importCertificate.
                        if (certificateDERParameter != null && certificatePEMParameter == null) {
                            certificateDER = certificateDERParameter.getValueBytes();
                        }
                        if (privateKeyDERParameter != null && privateKeyPEMParameter == null) {
                            privateKeyDER = privateKeyDERParameter.getValueBytes();
                        }
                        if (privateKeyPEMParameter != null) {
                            privateKeyPEM = privateKeyPEMParameter.getValue();
                        }
                        if (certificatePEMParameter != null) {
                            certificatePEM = certificatePEMParameter.getValue();
                        }
                        final String keyStoreName = keystoreNameParameter.getValue();
                        final String keyStorePassword = keystorePasswordParameter.getValue();
                        final String alias = aliasParameter.getValue();

                        String savedKeyStorePath = keyStoresManager.importCertificate(keyStoreName, keyStorePassword, alias, certificatePEM, privateKeyPEM, certificateDER, privateKeyDER);
                        createMessage("The keystore was uploaded successfully at the following path \"" + savedKeyStorePath + "\".", false);
                    } else {
                        createMessage("Keystore details fields and alias are required.", true);
                    }
                } else if (action.equals("upload")) {
                    MultipartRequest multipartRequest = new MultipartRequest(this.handledRequest);
                    multipartRequest.readMultipartPOSTData();

                    Map<String, MultipartRequest.MultipartRequestParameter> parameters = multipartRequest.getReadParameters();
                    final MultipartRequest.MultipartRequestParameter fileParameter = parameters.get("file");
                    final MultipartRequest.MultipartRequestParameter fileNameParameter = parameters.get("keystore-file-name");
                    final MultipartRequest.MultipartRequestParameter passwordParameter = parameters.get("keystore-password");

                    if (fileParameter != null && fileNameParameter != null && passwordParameter != null) {
                        // The uploaded key store bytes are wrapped in an in-memory stream for the
                        // manager. The file name is trimmed, but the password is passed exactly as
                        // sent.
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileParameter.getValueBytes());
                        String savedKeyStorePath = keyStoresManager.uploadKeyStore(byteArrayInputStream, passwordParameter.getValue(), fileNameParameter.getValue().trim());
                        createMessage("The keystore was uploaded successfully at the following path \"" + savedKeyStorePath + "\".", false);
                    } else {
                        createMessage("All fields are required.", true);
                    }
                } else if (action.equals("add-new-ip")) {
                    final List<String> ipParameters = handledRequest.getParameter("ip", true);
                    final List<String> pathParameters = handledRequest.getParameter("fullPath", true);
                    final List<String> passwordParameters = handledRequest.getParameter("password", true);

                    String ip = null;
                    String fullPath = null;
                    String password = null;

                    if (ipParameters != null && !ipParameters.isEmpty()) {
                        ip = ipParameters.get(0).trim();
                    }
                    if (pathParameters != null && !pathParameters.isEmpty()) {
                        fullPath = pathParameters.get(0).trim();
                    }
                    if (passwordParameters != null && !passwordParameters.isEmpty()) {
                        password = passwordParameters.get(0).trim();
                    }

                    // Passing false skips the new-ip check, since this branch has no new IP.
                    validateFields(ip, null, password, fullPath, false);

                    keyStoresManager.addNewKeyStoreWithIP(ip, fullPath, password);
                    createMessage("Your request was processed successfully.", false);
                } else if (action.equals("edit-ip")) {
                    final List<String> ipParameters = handledRequest.getParameter("ip", true);
                    final List<String> newIPParameters = handledRequest.getParameter("new-ip", true);
                    final List<String> pathParameters = handledRequest.getParameter("fullPath", true);
                    final List<String> passwordParameters = handledRequest.getParameter("password", true);

                    String ip = null;
                    String newIP = null;
                    String fullPath = null;
                    String password = null;

                    if (ipParameters != null && !ipParameters.isEmpty()) {
                        ip = ipParameters.get(0).trim();
                    }
                    if (newIPParameters != null && !newIPParameters.isEmpty()) {
                        newIP = newIPParameters.get(0).trim();
                    }
                    if (pathParameters != null && !pathParameters.isEmpty()) {
                        fullPath = pathParameters.get(0).trim();
                    }
                    if (passwordParameters != null && !passwordParameters.isEmpty()) {
                        password = passwordParameters.get(0).trim();
                    }

                    // validateFields throws when ip is null or empty, so the ip.equals call below
                    // never sees a null ip.
                    validateFields(ip, newIP, password, fullPath, true);

                    boolean checkIPDuplicates = false;
                    if(!ip.equals(newIP)){
                        checkIPDuplicates = true;
                    }

                    keyStoresManager.editKeyStoreForIP(ip, newIP, fullPath, password, checkIPDuplicates);
                    createMessage("The keystore assigned for \"" + ip + "\" ip was successfully edited.", false);
                } else if (action.equals("delete-configuration")) {
                    final List<String> ipParameters = handledRequest.getParameter("ip", true);
                    String ip = null;
                    if (ipParameters != null && !ipParameters.isEmpty()) {
                        ip = ipParameters.get(0).trim();
                    }
                    // An empty or missing IP is reported as a JSON error without calling the
                    // manager.
                    if (ip != null && !ip.isEmpty()) {
                        keyStoresManager.deleteSSLKeystoreFileEntry(ip);
                        createMessage("The entry with \"" + ip + "\" ip was successfully deleted.", false);
                    } else {
                        createMessage("The IP value is missing from request.", true);
                    }

                } else if (action.equals("delete-file")) {
                    final List<String> fileNameParameters = handledRequest.getParameter("fileName", true);
                    String fileName = null;
                    if (fileNameParameters != null && !fileNameParameters.isEmpty()) {
                        fileName = fileNameParameters.get(0).trim();
                    }
                    // The name is trimmed before the empty check, so a name of only spaces counts
                    // as missing.
                    if (fileName != null && !fileName.isEmpty()) {
                        keyStoresManager.deleteKeyStoreFile(fileName);
                        createMessage("The keystore with name " + fileName + " was successfully deleted.", false);
                    } else {
                        createMessage("The file name is missing from request.", true);
                    }
                }

            } catch (Exception e) {
                MuseProxy.log(1, this, "Cannot process request: " + (MuseProxyServerUtils.getStackTrace(e)));
                createMessage("Cannot process request: " + (e.getLocalizedMessage()), true);
            }

        }
    }

    /**
     * Adds one message per bad field, then throws through checkValidation if any message exists,
     * including messages left from earlier in this instance. The callers have already trimmed the
     * values, so a password "  abc  " arrives as "abc" (length 3) and gets the six-character
     * message. A null password gets only the "Provide a password." message, because the length
     * check is guarded by the null test.
     */
    private void validateFields(String ip, String newIP, String password, String fullPath, boolean validateNewIP) throws Exception {
        if (ip == null || ip.isEmpty()) {
            validationMessage.add("Provide an IP.");
        }
        // The new-ip check uses the same text as the ip check, so a request missing both shows
        // "Provide an IP." twice.
        if (validateNewIP && (newIP == null || newIP.isEmpty())) {
            validationMessage.add("Provide an IP.");
        }
        if (password == null) {
            validationMessage.add("Provide a password.");
        }

        if (password != null && password.length() < 6) {
            validationMessage.add("The password must have at least 6 characters.");
        }

        if (fullPath == null || fullPath.isEmpty()) {
            validationMessage.add("Provide a valid path.");
        }
        this.checkValidation();
    }

    /**
     * Always marks the reply as JSON and replaces pageContent with one of three shapes:
     * {"validation": [...]} when isError is true and messages were collected, {"error": "..."}
     * when isError is true and the list is empty, or {"success": "..."} otherwise. Because of
     * that, a success message never reports collected validation messages.
     */
    private void createMessage(String message, boolean isError) {
        reply.setHeaderField("Content-Type", "application/json");
        if (isError) {
            if (validationMessage != null && !validationMessage.isEmpty()) {
                StringBuilder validation = new StringBuilder("{\"validation\": [");
                // The flag adds a comma before every entry except the first, so the messages
                // become a comma-separated JSON array.
                boolean first = true;
                for (String error : validationMessage) {
                    if (first) {
                        first = false;
                    } else {
                        validation.append(",");
                    }
                    // Entries are added without JSON escaping, which is why the reader messages
                    // already contain escaped quotes. The Java literal "The \\\"Key size\\\" ..."
                    // holds The \"Key size\" ..., which is a valid escaped quote inside this JSON
                    // string.
                    validation.append("\"" + error + "\"");
                }
                pageContent = validation.append("]}").toString();
            } else {
                pageContent = "{\"error\": \"" + StringEscapeUtils.escapeJson(message) + "\"}";
            }
        } else {
            pageContent = "{\"success\": \"" + StringEscapeUtils.escapeJson(message) + "\"}";
        }
    }

    /**
     * Reads the key store fields first, then the certificate fields. Only the first value of each
     * parameter is used. A missing parameter is skipped silently, while a present but blank one
     * adds a message. Subject values go into certificateParams under their X.500 attribute keys
     * (CN, O, OU, L, ST, C, E); blank optional ones are left out.
     */
    private void readAndValidatePOSTParameters(Map<String, List<String>> parameters, Map<String, String> certificateParams) {
        readAndValidateKeyStoreParameters(parameters);
        String tmp = null;
        final List<String> certificateValidityParameters = parameters.get("certificate-validity");
        if (certificateValidityParameters != null && !certificateValidityParameters.isEmpty()) {
            String certificateValidity = certificateValidityParameters.get(0);
            if (!certificateValidity.trim().isEmpty()) {
                try {
                    // Integer.valueOf is given the untrimmed text, so " 5" ends in the "must be a
                    // number" message even though the blank check trimmed it; zero or a negative
                    // number gets the positive-number message.
                    int tmp1 = Integer.valueOf(certificateValidity);
                    if (tmp1 > 0) {
                        this.certificateValidity = tmp1;
                    } else {
                        validationMessage.add("The \\\"Certificate validity\\\" must be a positive number!");
                    }
                } catch (Exception e) {
                    validationMessage.add("The \\\"Certificate validity\\\" must be a number!");
                }
            } else {
                validationMessage.add("The \\\"Validity period\\\" must be not empty!");
            }
        }
        final List<String> certificateValidityTypeParameters = parameters.get("certificate-validity-type");
        if (certificateValidityTypeParameters != null && !certificateValidityTypeParameters.isEmpty()) {
            String certificateValidityType = certificateValidityTypeParameters.get(0);
            if (!certificateValidityType.trim().isEmpty()) {
                this.certificateValidityType = certificateValidityType;
            } else {
                validationMessage.add("The \\\"Validity type\\\" must be not empty!");
            }
        }
        final List<String> certificateSignatureAlgorithmParameters = parameters.get("certificate-signature-algorithm");
        if (certificateSignatureAlgorithmParameters != null && !certificateSignatureAlgorithmParameters.isEmpty()) {
            String certificateSignatureAlgorithm = certificateSignatureAlgorithmParameters.get(0);
            if (!certificateSignatureAlgorithm.trim().isEmpty()) {
                this.certificateSignatureAlgorithm = certificateSignatureAlgorithm;
            } else {
                validationMessage.add("The \\\"Signature algorithm\\\" must be not empty!");
            }
        }
        final List<String> keySizeParameters = parameters.get("key-size");
        if (keySizeParameters != null && !keySizeParameters.isEmpty()) {
            String keySize = keySizeParameters.get(0);
            if (!keySize.trim().isEmpty()) {
                try {
                    int tmp1 = Integer.valueOf(keySize);
                    this.keySize = tmp1;
                } catch (Exception e) {
                    validationMessage.add("The \\\"Key size\\\" must be a number!");
                }
            } else {
                validationMessage.add("The \\\"Key size\\\" must be not empty!");
            }
        }
        final List<String> encryptionAlgorithmParameters = parameters.get("encryption-algorithm");
        if (encryptionAlgorithmParameters != null && !encryptionAlgorithmParameters.isEmpty()) {
            tmp = encryptionAlgorithmParameters.get(0);
            // The trimmed text must have at least two characters; an empty selection or a single
            // character is rejected, while the untrimmed value is what is stored.
            if (tmp.trim().length() >= 2) {
                this.encryptionAlgorithm = tmp;
            } else {
                validationMessage.add("Select a valid algorithm!");
            }
        }
        // The wildcard flag is read before the common name because it decides how CN is built;
        // only the exact value "on" turns it on.
        String wildcard = null;
        final List<String> certificateWildcardParameters = parameters.get("certificate-is-wildcard");
        if (certificateWildcardParameters != null && !certificateWildcardParameters.isEmpty()) {
            wildcard = certificateWildcardParameters.get(0);
        }

        final List<String> certificateCommonNameParameters = parameters.get("certificate-common-name");
        if (certificateCommonNameParameters != null && !certificateCommonNameParameters.isEmpty()) {
            String commonName = certificateCommonNameParameters.get(0);
            if (!commonName.trim().isEmpty()) {
                this.alias = commonName;
                // CN-ORIGINAL always keeps the name as typed. With the wildcard flag on,
                // "example.com" gives CN and CN-WILDCARD "*.example.com" and CN-ORIGINAL
                // "example.com"; without it, CN-WILDCARD is absent.
                certificateParams.put("CN", commonName);
                certificateParams.put("CN-ORIGINAL", commonName);
                if ("on".equals(wildcard)) {
                    final String wildcardCommonName = "*." + commonName;
                    certificateParams.put("CN", wildcardCommonName);
                    certificateParams.put("CN-WILDCARD", wildcardCommonName);
                }
            } else {
                validationMessage.add("The \\\"Common name\\\" must not be empty!");
            }
        }

        final List<String> certificateOrganizationNameParameters = parameters.get("certificate-organization-name");
        if (certificateOrganizationNameParameters != null && !certificateOrganizationNameParameters.isEmpty()) {
            String certificateOrganizationName = certificateOrganizationNameParameters.get(0);
            if (!certificateOrganizationName.trim().isEmpty()) {
                certificateParams.put("O", certificateOrganizationName);
            }
        }

        final List<String> certificateOrganizationUnitParameters = parameters.get("certificate-organization-unit");
        if (certificateOrganizationUnitParameters != null && !certificateOrganizationUnitParameters.isEmpty()) {
            String certificateOrganizationUnit = certificateOrganizationUnitParameters.get(0);
            if (!certificateOrganizationUnit.trim().isEmpty()) {
                certificateParams.put("OU", certificateOrganizationUnit);
            }
        }

        final List<String> certificateLocalityNameParameters = parameters.get("certificate-locality-name");
        if (certificateLocalityNameParameters != null && !certificateLocalityNameParameters.isEmpty()) {
            String certificateLocalityName = certificateLocalityNameParameters.get(0);
            if (!certificateLocalityName.trim().isEmpty()) {
                certificateParams.put("L", certificateLocalityName);
            }
        }

        final List<String> certificateStateNameParameters = parameters.get("certificate-state-name");
        if (certificateStateNameParameters != null && !certificateStateNameParameters.isEmpty()) {
            String certificateStateName = certificateStateNameParameters.get(0);
            if (!certificateStateName.trim().isEmpty()) {
                certificateParams.put("ST", certificateStateName);
            }
        }

        final List<String> certificateCountryCodeParameters = parameters.get("certificate-country-code");
        if (certificateCountryCodeParameters != null && !certificateCountryCodeParameters.isEmpty()) {
            String certificateCountry = certificateCountryCodeParameters.get(0);
            // The country is kept only when its trimmed text has exactly two characters; any other
            // length is dropped with no validation message.
            if (certificateCountry.trim().length() == 2) {
                certificateParams.put("C", certificateCountry);
            }
        }

        final List<String> certificateEmailParameters = parameters.get("certificate-email");
        if (certificateEmailParameters != null && !certificateEmailParameters.isEmpty()) {
            String certificateEmail = certificateEmailParameters.get(0);
            if (!certificateEmail.trim().isEmpty()) {
                certificateParams.put("E", certificateEmail);
            }
        }
    }

    /**
     * Sets keyStoreName and keyStorePassword, and then checks the retype field against the stored
     * password. The order matters: the password must be read first for the match check to run.
     */
    private void readAndValidateKeyStoreParameters(Map<String, List<String>> parameters) {
        final List<String> keyStoreNameParameters = parameters.get("key-store-name");
        if (keyStoreNameParameters != null && !keyStoreNameParameters.isEmpty()) {
            String keyStoreName = keyStoreNameParameters.get(0);
            if (!keyStoreName.trim().isEmpty()) {
                this.keyStoreName = keyStoreName;
            } else {
                validationMessage.add("The \\\"File name\\\" must not be empty!");
            }
        }

        final List<String> keyStorePasswordParameters = parameters.get("key-store-password");
        if (keyStorePasswordParameters != null && !keyStorePasswordParameters.isEmpty()) {
            String keyStorePassword = keyStorePasswordParameters.get(0);
            // The length rule uses the trimmed text, but the untrimmed password is stored and
            // later compared with the retyped one.
            if (keyStorePassword.trim().length() >= 6) {
                this.keyStorePassword = keyStorePassword;
            } else {
                validationMessage.add("The \\\"Password\\\" must not be empty and must have at least 6 characters!");
            }
        }
        String keyStoreRetypePassword = null;
        final List<String> keyStoreRetypePasswordParameters = parameters.get("key-store-retype-password");
        if (keyStoreRetypePasswordParameters != null && !keyStoreRetypePasswordParameters.isEmpty()) {
            keyStoreRetypePassword = keyStoreRetypePasswordParameters.get(0);
            // A short retype gets its own message. The match check runs only when the first
            // password was accepted; otherwise keyStorePassword is still null and no mismatch
            // message is added.
            if (keyStoreRetypePassword.trim().length() < 6) {
                validationMessage.add("The \\\"Retype Password\\\" must not be empty and must have at least 6 characters!");
            } else if (this.keyStorePassword != null && !keyStoreRetypePassword.equals(this.keyStorePassword)) {
                validationMessage.add("The passwords doesn't match!");
            }
        }
    }

    /**
     * Starts from the current time and adds certificateValidity years, months or days by type. Any
     * other type adds one year and ignores the count. For example, 18 with "month" gives a date 18
     * months ahead. The manager's getDifference between now and that date is then compared with
     * 25, and a larger result throws with a message about a 25-year maximum. That message reaches
     * the client as an "error" JSON reply.
     */
    private Date calculateNotAfter(int certificateValidity, String certificateValidityType) throws Exception {

        Calendar calendar = Calendar.getInstance();
        if (certificateValidityType.equals("year")) {
            calendar.add(Calendar.YEAR, certificateValidity);
        } else if (certificateValidityType.equals("month")) {
            calendar.add(Calendar.MONTH, certificateValidity);
        } else if (certificateValidityType.equals("day")) {
            calendar.add(Calendar.DATE, certificateValidity);
        } else {
            calendar.add(Calendar.YEAR, 1);
        }
        final Date expiryDate = calendar.getTime();
        long difference = keyStoresManager.getDifference(new Date(), expiryDate, false);
        if (difference > 25) {
            throw new Exception("The \"Certificate validity\" must have maximum 25 years.");
        }

        return expiryDate;
    }

    /**
     * Throws with no message on purpose; the caller's catch checks validationMessage and sends the
     * collected list, not the exception text.
     */
    private void checkValidation() throws Exception {
        if (!validationMessage.isEmpty()) {
            throw new Exception();
        }
    }

    /**
     * Returns null when constructPage left no content, for example with an unrecognised action.
     * Otherwise it returns the body encoded as UTF-8 bytes.
     */
    @Override
    public byte[] getPage() {

        if (pageContent == null) {
            return null;
        }

        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
