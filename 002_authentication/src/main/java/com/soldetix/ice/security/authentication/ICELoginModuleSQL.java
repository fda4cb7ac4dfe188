/*
 * Authenticates a JAAS login by running a configured SQL query: a returned row means the user is
 * accepted. login() obtains the ICE subject, a log and a parameter table through one ICECallback,
 * then parses an XML file that names the JDBC driver, URL, credentials, SQL statement and
 * INPUT/OUTPUT parameter mappings. INPUT mappings copy values from the callback parameters or the
 * JAAS shared state into the statement's positional placeholders. OUTPUT mappings copy columns of
 * the first result row back into one of those two maps. initialize() must run before login(), and
 * commit() reports success only after login() completed.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.security.ICEGroupPrincipal;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.security.authentication.exceptions.ICEUserFailedLoginException;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Performs a authentication against a database.
 */
public class ICELoginModuleSQL implements LoginModule {

    /**
     * Path taken from the "config" option in initialize; it may contain variables, which
     * parseConfigFile resolves through ICEConfiguration before opening the file.
     */
    private String configurationFile = null;

    private String userID = null;

    private String userGroup = null;

    /**
     * Obtained from the callback in login; if it already carries a JAAS Subject that one replaces
     * the field below, otherwise it is given the Subject passed to initialize.
     */
    private ICESubject iceSubject = null;

    private Subject subject = null;

    private CallbackHandler callbackHandler = null;

    /**
     * JAAS map shared by the modules of one login context; one of the two places INPUT values are
     * read from and OUTPUT values are written to.
     */
    private Map sharedState = null;

    private Map options = null;

    /**
     * Set by login only after the query returned a row and the outputs were saved; commit and
     * abort branch on it.
     */
    private boolean succeeded = false;

    private boolean commitSucceeded = false;

    private ICEUserPrincipal userPrincipal = null;

    private ICEGroupPrincipal groupPrincipal = null;

    /**
     * Supplied by the callback during login, so it is null before the callback runs; log() drops
     * messages while it is null.
     */
    private ICELog log = null;

    /**
     * Prefixes of a parameter name that select callback parameters or shared state; the prefix is
     * stripped before the map lookup.
     */
    private static String CALLBACK_SOURCE = "callback.";

    private static String SHARED_STATE_SOURCE = "sharedState.";

    private ResourceBundle resourceBundle = null;

    private String databaseDriver = null;

    private String databaseURL = null;

    /**
     * Empty by default, so a configuration without DATABASE_USER_NAME or DATABASE_USER_PASSWORD
     * connects with empty credentials instead of failing validation.
     */
    private String databaseUserName = "";

    private String databaseUserPassword = "";

    private String sqlStatement = null;

    /**
     * Keys are INPUT PARAM ids, the 1-based SQL placeholder index as text; values are source
     * names, optionally prefixed with "callback." or "sharedState.".
     */
    private Map<String, String> inputParamsMap;

    /**
     * Keys are destination names with an optional prefix; values are column labels of the result
     * row.
     */
    private Map<String, String> outputParamsMap;

    private Map<String, Object> userLocalProperties;

    //This method should properly initialize this LoginModule to begin the authentication process.
    public final void initialize(Subject subject, CallbackHandler callbackHandler,
                                 Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        // With no "config" option this stays null and parseConfigFile fails the login with a
        // FailedLoginException.
        configurationFile = (String) options.get("config");
        userLocalProperties = new LinkedHashMap<String, Object>();
    } //initialize()

    @Override
    public boolean login() throws LoginException {
        // Fetched on every login; every localized exception message below is built from it.
        resourceBundle = ICECore.getICEResourceBundle();

        // Without a handler there is no way to obtain the subject, log or parameters, so the login
        // cannot proceed.
        if (callbackHandler == null) {
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, null, BundleConstants.ERROR_LOGIN_NOCALLBACK,
                    new String[]{"CallbackHandler"}));
        }

        // A single ICECallback is offered; the handler is expected to fill it with the subject,
        // log and parameter table read back below.
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new ICECallback();

        ICECallback iceCallback = null;

        //Call ICECallbackHandler to process callback
        try {
            callbackHandler.handle(callbacks);
            iceCallback = (ICECallback) callbacks[0];
            iceSubject = iceCallback.getSubject();
            log = iceCallback.getLog();

            // Keeps the two subjects in step: whichever side already has a Subject wins and the
            // other is aligned to it.
            if (iceSubject.getSubject() != null) {
                subject = iceSubject.getSubject();
            } else {
                iceSubject.setSubject(subject);
            }
        } catch (IOException ioe) {
            // If handle threw, log may still be null here and this message is silently dropped;
            // the exception is still raised.
            log(1, ioe.toString());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                    new String[]{"Login", ioe.toString()}));
        } catch (UnsupportedCallbackException uce) {
            log(1, "Login failed: " + uce.getCallback().toString() +
                    " not available to gather authentication information from the user.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_NOCALLBACK,
                    new String[]{uce.getCallback().toString()}));
        }

        // The file is reread on every login, so database settings and mappings always reflect its
        // current content.
        parseConfigFile(configurationFile);

        // Reset before the risky steps: any exception from retrieveData, attemptAuthentication or
        // saveData leaves it false, so commit returns false.
        succeeded = false;
        Hashtable callbackParameters = iceCallback.getParameters();
        Map<Integer, Object> sqlParamsMap = retrieveData(inputParamsMap, callbackParameters, sharedState);
        Map<String, Object> userProperties = attemptAuthentication(sqlParamsMap);
        // Writes selected columns into the table returned by getParameters or into sharedState,
        // making them visible to the callback's owner or later modules.
        saveData(outputParamsMap, userProperties, callbackParameters, sharedState);
        succeeded = true;
        return succeeded;
    } //login()

    /**
     * Does no work beyond checking phase one; it returns false when login did not succeed and
     * otherwise marks phase two as done.
     */
    @Override
    public final boolean commit()
            throws LoginException {

        if (succeeded == false) {
            log(8, "Authentication failed. Cannot proceed to phase 2");
            return false;
        } else {

            log(8, "Phase 1 of authentication succeeded. Proceeding to phase 2.");

            commitSucceeded = true;

            log(8, "Phase 2 of authentication succeeded. Proceeding...");
            log(4, "Authentication succeeded.");
            return true;
        }

    } //commit()

    /**
     * Three cases: login failed returns false; login succeeded but commit was not reached clears
     * the state; both succeeded falls through to logout. Every case except the first returns true.
     */
    @Override
    public final boolean abort()
            throws LoginException {

        if (!succeeded) {
            log(8, "Login failed. Aborting...");
            return false;
        } else if (succeeded == true && commitSucceeded == false) {

            log(8, "Authentication failed. Aborting...");

            succeeded = false;
            userPrincipal = null;

        } else {

            log(8, "Authentication succeeded, but someone else commit failed... Logout.");
            logout();
        }

        return true;

    } //abort()

    /**
     * Ends with succeeded equal to commitSucceeded and always returns true.
     */
    @Override
    public final boolean logout()
            throws LoginException {
        log(8, "Log out.");

        succeeded = false;
        succeeded = commitSucceeded;

        return true;
    } //logout()

    /**
     * Reads the direct children of the root element; unknown elements are ignored and a repeated
     * element overwrites the value of an earlier one.
     */
    private void parseConfigFile(String configurationFile) throws LoginException {

        if (configurationFile == null) {

            log(1, "The configuration file for login module is not set in jaas.config.");
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        }

        // Resolves variables in the configured path before building the File.
        String configurationLocation = ICEConfiguration.resolveVariables(configurationFile);

        log(8, "Parse login module configuration file location: " + configurationLocation);

        Document xmlDocument = null;

        try {

            xmlDocument = ICEXmlUtil.createXmlDocument(new File(configurationLocation), false);

        } catch (IOException ioe) {

            log(1, "Parsing login module configuration file [" + configurationLocation +
                    "] error: " + ioe.getLocalizedMessage());
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_GENERAL,
                    new String[]{"Login", ioe.getLocalizedMessage()}));

        } catch (SAXException saxe) {
            // A SAXException may wrap an underlying exception; its message is preferred because it
            // usually names the real cause.
            String errorMessage = (saxe.getException() != null ? saxe.getException().getLocalizedMessage()
                    : saxe.getLocalizedMessage());
            log(1, "Parsing login module configuration file [" + configurationLocation +
                    "] error: " + errorMessage);
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        }

        Element rootElement = xmlDocument.getDocumentElement();
        if (rootElement == null) {

            log(1, "Invalid module configuration file: [" + configurationLocation +
                    "]. Missing root element from login module configuration file");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        }
        Element inputParamsElement = null;
        Element outputParamsElement = null;
        // Empty by default so the backward-compatibility loop below adds nothing when USED_PARAMS
        // is absent.
        String[] params = new String[]{};


        for (Node currentNode = rootElement.getFirstChild(); currentNode != null;
             currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();

                if ("DATABASE_DRIVER".equals(currentNodeName)) {
                    databaseDriver = ICEXmlUtil.getNodeValue(currentNode).trim();
                } else if ("DATABASE_URL".equals(currentNodeName)) {
                    databaseURL = ICEXmlUtil.getNodeValue(currentNode).trim();
                } else if ("DATABASE_USER_NAME".equals(currentNodeName)) {
                    databaseUserName = ICEXmlUtil.getNodeValue(currentNode).trim();
                } else if ("DATABASE_USER_PASSWORD".equals(currentNodeName)) {
                    databaseUserPassword = ICEXmlUtil.getNodeValue(currentNode).trim();
                } else if ("USED_PARAMS".equals(currentNodeName)) {
                    params = ICEXmlUtil.getChildrenValues((Element) currentNode, "PARAM");
                } else if ("INPUT".equals(currentNodeName)) {
                    inputParamsElement = (Element) currentNode;
                } else if ("OUTPUT".equals(currentNodeName)) {
                    outputParamsElement = (Element) currentNode;
                } else if ("SQL_STATEMENT".equals(currentNodeName)) {
                    sqlStatement = ICEXmlUtil.getNodeValue(currentNode).trim();
                }
            }
        }
        // Both mappings are rebuilt on each parse, so no mapping from an earlier login survives.
        inputParamsMap = getParametersMapping(inputParamsElement);
        outputParamsMap = getParametersMapping(outputParamsElement);

        //if 'INPUT' element is not defined (for backward compatibility), the 'USED_PARAMS' values must be sequentially added into inputParamsMap 
        if (inputParamsMap.isEmpty()) {
            for (int i = 0; i < params.length; i++) {
                inputParamsMap.put(Integer.toString(i + 1), params[i]);
            }
        }

        //validate configuration data  parsed   
        if (databaseDriver == null || databaseDriver.isEmpty()) {
            log(1, "Invalid module configuration file: [" + configurationLocation +
                    "]. The DATABASE_DRIVER is empty.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        } else if (databaseURL == null || databaseURL.isEmpty()) {
            log(1, "Invalid module configuration file: [" + configurationLocation +
                    "].The DATABASE_URL is empty.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        } else if (sqlStatement == null || sqlStatement.isEmpty()) {
            log(1, "Invalid module configuration file: [" + configurationLocation +
                    "]. The SQL_STATEMENT is empty.");
            throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                    new String[]{}));
        }

    }

    /**
     * Collects only direct children named PARAM, which skips text and comment nodes. DOM
     * getAttribute returns "" for an absent attribute, so a PARAM without source maps id to
     * itself. A repeated id replaces the earlier source but keeps its first position in the
     * LinkedHashMap.
     */
    private static Map<String, String> getParametersMapping(Element parametersElement) {
        Map<String, String> paramsMap = new LinkedHashMap<String, String>();
        if (parametersElement != null) {
            NodeList paramsNodeList = parametersElement.getChildNodes();
            int n = paramsNodeList.getLength();

            for (int i = 0; i < n; i++) {
                Node paramNode = paramsNodeList.item(i);
                if (paramNode.getNodeName().equals("PARAM")) {
                    Element paramElement = (Element) paramNode;
                    String key = paramElement.getAttribute("id");
                    String source = paramElement.getAttribute("source");
                    //the name of source attribute is optional
                    if (source == null || source.isEmpty()) {
                        source = key;
                    }
                    paramsMap.put(key, source);
                }
            }
        }
        return paramsMap;
    }

    /**
     * Attempts to authenticate the user. If the authentication fails, then a FailedLoginException is thrown.
     */
    private Map<String, Object> attemptAuthentication(Map<Integer, Object> sqlParamsMap) throws LoginException {
        // Column label to value of the single row read; returned to login for saveData.
        Map<String, Object> dbUserProperties = new LinkedHashMap<String, Object>();

        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            // Loads the driver class by name so a driver that registers itself with DriverManager
            // when loaded becomes available to getConnection.
            Class.forName(databaseDriver);
            connection = DriverManager.getConnection(databaseURL, databaseUserName, databaseUserPassword);
            preparedStatement = connection.prepareStatement(sqlStatement);

            //fill parameters in statement with values from map 
            Iterator<Integer> iterator = sqlParamsMap.keySet().iterator();
            // Keys are the 1-based placeholder indexes from retrieveData. An index the statement
            // lacks makes the driver throw SQLException, which the catch below turns into a
            // FailedLoginException.
            while (iterator.hasNext()) {
                Integer paramIndex = iterator.next();
                Object sqlParamValue = sqlParamsMap.get(paramIndex);

                if (sqlParamValue instanceof String) {
                    preparedStatement.setString(paramIndex, (String) sqlParamValue);
                } else {
                    preparedStatement.setObject(paramIndex, sqlParamValue);
                }
            }
            log(8, "Execute Query: " + sqlStatement);
            resultSet = preparedStatement.executeQuery();

            // Only the first row is read, and its existence alone authenticates the user; if two
            // columns share a label the later value overwrites the earlier.
            if (resultSet.next()) {
                log(4, "User succesfully authenticated with ICELoginModuleSQL!");
                ResultSetMetaData rsMetaData = resultSet.getMetaData();
                int columnCount = rsMetaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    dbUserProperties.put(rsMetaData.getColumnLabel(i), resultSet.getObject(i));
                }
            } else {
                // No row means the query matched nothing for the supplied parameters.
                log(8, "Authentication failed. No such user.");
                throw new ICEUserFailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log,
                        BundleConstants.ERROR_AUTHENTICATION_FAILED, new String[]{""}));
            }

        } catch (ClassNotFoundException cne) {
            // Each failure is logged with its detail and reported to the caller only as a generic
            // ERROR_LOGIN message.
            log(1, "Login fail. The JDBC driver class " + databaseDriver + " not found: " + cne.getMessage() + ".");
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[]{""}));
        } catch (SQLException sqle) {
            log(1, "Login fail. Error occured when execute SQL statement: " + sqle.getMessage() + ".");
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[]{""}));
        } catch (Exception e) {
            log(1, "Login fail. Error occured when find user: " + e.getMessage());
            throw new FailedLoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN, new String[]{""}));
        } finally {
            // Runs on success and on every failure path, so the connection is released even when
            // the query throws.
            closeQuietlyDatabaseResources(resultSet, preparedStatement, connection);
        }
        return dbUserProperties;
    }

    /**
     * Closes in reverse order of opening; each close has its own try so a failure closing one
     * resource does not stop the others from closing.
     */
    private void closeQuietlyDatabaseResources(ResultSet resultSet, Statement statement, Connection connection) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Maps each INPUT PARAM to a SQL index and value. Example: id "2" with source
     * "sharedState.pwd" gives index 2 and the value of sharedState key "pwd". A name with neither
     * prefix reads the callback parameters. A missing key yields "" rather than null, and a stored
     * value that is not a String makes the cast throw ClassCastException.
     */
    private Map<Integer, Object> retrieveData(Map<String, String> inputParamsMap, Hashtable callbackParameters,
                                              Map sharedState) throws LoginException {

        log(8, "Begin retrieving the parameters used in SQL query.");
        Map<Integer, Object> sqlParamsMap = new LinkedHashMap<Integer, Object>();
        //For each input parameter apply the mapping
        // PARAM element has two attributes 'id' and 'source', where id represent SQL index parameter and the source represent the callback or sharesState key name
        // here take the value of the callback parameter or sharres state parameter 
        Set<String> keys = inputParamsMap.keySet();
        Iterator<String> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            String paramDestination = keyIterator.next();
            String paramSource = inputParamsMap.get(paramDestination);
            //convert id attribute of PARAM element to a integer, then it will be used as parameter index in SQL query
            Integer paramIndex = null;
            try {
                // parseInt also accepts "0" or negative ids; these pass here and fail later when
                // the statement parameter is set.
                paramIndex = Integer.parseInt(paramDestination);
            } catch (NumberFormatException ne) {
                log(1, "Invalid module configuration file: [" + configurationFile +
                        "]. The INPUT/PARAM/@id must be a pozitive integer: " + paramDestination + ".");
                throw new LoginException(ICEResourceFactory.getMessage(resourceBundle, log, BundleConstants.ERROR_LOGIN_CONFIG,
                        new String[]{}));
            }

            log(8, "Begin extracting value for parameter " + paramSource + " and put as SQL parameter at index " + paramIndex + ".");
            //extract the value of parameter 
            boolean useCallback = true;
            // useCallback starts true, so only the "sharedState." prefix switches the lookup to
            // shared state.
            if (paramSource.startsWith(CALLBACK_SOURCE)) {
                useCallback = true;
                paramSource = paramSource.substring(CALLBACK_SOURCE.length());
            } else if (paramSource.startsWith(SHARED_STATE_SOURCE)) {
                useCallback = false;
                paramSource = paramSource.substring(SHARED_STATE_SOURCE.length());
            }
            Map source = sharedState;//by default
            if (useCallback) {
                source = callbackParameters;
            }
            String paramValue = "";
            if (source.containsKey(paramSource)) {
                paramValue = (String) source.get(paramSource);
            }
            sqlParamsMap.put(paramIndex, paramValue);
            log(8, "Set SQL parameter " + paramIndex + ".");
        }


        log(8, "End retrieving the parameters used in SQL query.");
        return sqlParamsMap;

    }

    /**
     * For each OUTPUT entry, looks up the column label in userProperties and stores its string
     * form. Example: destination "callback.fullName" with source "FULL_NAME" puts the column value
     * under "fullName" in callbackParameters. Unprefixed destinations go to sharedState, and the
     * label lookup is case-sensitive.
     */
    public void saveData(Map<String, String> outputParamsMap, Map<String, Object> userProperties,
                         Hashtable callbackParameters, Map sharedState) {

        Set<String> outputKeys = outputParamsMap.keySet();
        Iterator<String> outputKeyIterator = outputKeys.iterator();
        while (outputKeyIterator.hasNext()) {
            String paramDestination = outputKeyIterator.next();
            String paramSource = outputParamsMap.get(paramDestination);
            log(4, "Retrieve SQL collumn " + paramSource + " and put to " + paramDestination + ".");


            //check if destination parameter will be saved into the callbackParameters or sharedState
            boolean toSharedState = true;
            // toSharedState starts true, so only the "callback." prefix redirects the write to the
            // callback parameters.
            if (paramDestination.startsWith(CALLBACK_SOURCE)) {
                toSharedState = false;
                paramDestination = paramDestination.substring(CALLBACK_SOURCE.length());
            } else if (paramDestination.startsWith(SHARED_STATE_SOURCE)) {
                toSharedState = true;
                paramDestination = paramDestination.substring(SHARED_STATE_SOURCE.length());
            }

            //select the map to put the parameter
            Map destination = sharedState;
            if (toSharedState == true) {
                destination = sharedState;
            } else {
                destination = callbackParameters;
            }

            Object rawValue = userProperties.get(paramSource);
            // toString gives every column type, numbers and dates included, a string form for the
            // parameter maps.
            String theValue = (rawValue == null ? null : rawValue.toString());

            // A column that is absent from the result and a column that is SQL NULL are treated
            // alike, and both leave the destination untouched. A non-null value is stored in its
            // string form.
            if (theValue == null) {
                continue;
            }
            // Overwrites any value already stored under this name.
            destination.put(paramDestination, theValue);
            log(8, "Set login parameter " + paramDestination + " to " + theValue);

        }

    }

    /**
     * Forwards to the ICE log with this module as the source. Levels used here are 1 for errors, 4
     * for notable events and 8 for tracing. Calls made before the callback has supplied a log do
     * nothing.
     */
    private void log(int level, String message) {

        if (log == null) {
            return;
        }
        log.log(level, this, message);
    } //log()
} //ICELoginModuleSQL.java
