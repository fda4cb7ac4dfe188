/*
 * Runs a JAAS login for one user. The caller sets the context name, the credentials and the
 * optional connection details, then calls authenticateUser. That builds a LoginContext over the
 * shared Configuration and answers the modules' callbacks from these fields. On success the
 * authenticated Subject is wrapped in an ICESubject and stored in the result. The Configuration is
 * parsed once per version of the JAAS file and shared by all instances under a class lock.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallback;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.JaasConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Logs a user in through a JAAS login context of the JAAS_CONFIG_FILE (variables such as
 * ${MUSE_HOME} resolved). The login modules get the user name and password through the standard
 * callbacks, and the other details through an ICECallback.
 */
public class Authenticator {

    /**
     * The key of the authenticated ICESubject in the AuthenticationResult.
     */
    public static final String AUTHENTICATION_PROPERTY_ICE_SUBJECT = "AUTHENTICATION_PROPERTY_ICE_SUBJECT";

    /**
     * Shared cache: the last parsed configuration, and the path-plus-timestamp key it was built
     * from.
     */
    private static Configuration configuration = null;
    private static String configurationKey = null;

    private String jaasContext = null;
    private String userName = null;
    private String userPassword = null;
    /**
     * Extra details handed to the modules through the ICECallback, keyed by fixed names such as
     * CONNECTION_ID.
     */
    private final Hashtable<String, String> parameters = new Hashtable<String, String>();

    public void setJaasContext(String jaasContext) {
        this.jaasContext = jaasContext;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setConnectionId(String connectionId) {
        put("CONNECTION_ID", connectionId);
    }

    public void setUserAddress(String userAddress) {
        put("USER_ADDRESS", userAddress);
    }

    public void setUserGroup(String userGroup) {
        put("USER_GROUP", userGroup);
    }

    public void setRemotePort(String remotePort) {
        put("REMOTE_PORT", remotePort);
    }

    public void setUid(String uid) {
        put("UID", uid);
    }

    public void setAuthenticationTokenId(String authenticationTokenId) {
        put("AUTHENTICATION_TOKEN_ID", authenticationTokenId);
    }

    private void put(String key, String value) {
        // A Hashtable rejects null values, so details that are not set are left out instead.
        if (value != null) {
            parameters.put(key, value);
        }
    }

    /**
     * The result of the login; never null. A failed or impossible login is not authenticated.
     */
    public AuthenticationResult authenticateUser() {
        // Starts as not authenticated, so any failure below still returns a result and never null.
        AuthenticationResult result = new AuthenticationResult(false);
        ICESubject iceSubject = new ICESubject();
        Subject subject = new Subject();
        try {
            // The lambda captures iceSubject, so modules that receive the ICECallback fill the
            // same object that is returned.
            LoginContext loginContext = new LoginContext(jaasContext, subject, callbacks -> handle(callbacks, iceSubject), getConfiguration());
            loginContext.login();
            // Takes the subject from the context after login, so principals the modules added are
            // included.
            iceSubject.setSubject(loginContext.getSubject());
            result.setAuthenticated(true);
            result.setAuthenticationProperty(AUTHENTICATION_PROPERTY_ICE_SUBJECT, iceSubject);
        } catch (LoginException | IOException e) {
            MuseProxy.log(4, this, "[connection.id=" + parameters.get("CONNECTION_ID") + "] Authentication of \"" + userName + "\" in the \"" + jaasContext + "\" JAAS context failed: " + e.getMessage());
        }
        return result;
    }

    private void handle(Callback[] callbacks, ICESubject iceSubject) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Each ICECallback gets a fresh copy of parameters, so a module that changes its copy
            // does not affect this Authenticator.
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(userName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(userPassword == null ? new char[0] : userPassword.toCharArray());
            } else if (callback instanceof ICECallback) {
                ((ICECallback) callback).setSubject(iceSubject);
                ((ICECallback) callback).setLog(MuseProxy.getLog());
                ((ICECallback) callback).setParameters(new Hashtable<String, String>(parameters));
            } else {
                // Any other callback type aborts the login with UnsupportedCallbackException.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * The login configuration, read again when the file changes.
     */
    static synchronized Configuration getConfiguration() throws IOException {
        String fileName = MuseProxy.getOptions().getString("JAAS_CONFIG_FILE");
        File file = new File(fileName);
        // Example: /conf/jaas.conf modified at 12345 gives "/conf/jaas.conf:12345". Editing the
        // file changes the timestamp, so the next call reparses it.
        String key = file.getAbsolutePath() + ":" + file.lastModified();
        if (configuration != null && key.equals(configurationKey)) {
            return configuration;
        }
        JaasConfiguration jaasConfiguration = new JaasConfiguration();
        // Variables such as ${MUSE_HOME} are replaced in the raw UTF-8 text before it is parsed.
        jaasConfiguration.load(ICEConfiguration.resolveVariables(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        Map<String, AppConfigurationEntry[]> entries = new HashMap<String, AppConfigurationEntry[]>();
        for (Map.Entry<String, LinkedList<JaasConfiguration.ModuleConfigurationEntry>> entry : jaasConfiguration.getConfiguration().entrySet()) {
            List<AppConfigurationEntry> modules = new ArrayList<AppConfigurationEntry>();
            for (JaasConfiguration.ModuleConfigurationEntry module : entry.getValue()) {
                modules.add(new AppConfigurationEntry(module.getLoginModuleName(), controlFlag(module.getControlFlag()), module.getOptions()));
            }
            // Each context name maps to its modules in file order, which JAAS uses as the order
            // the modules run in.
            entries.put(entry.getKey(), modules.toArray(new AppConfigurationEntry[0]));
        }
        configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // An unknown context name returns null, which LoginContext rejects with a
                // LoginException, logged as a failed authentication.
                return entries.get(name);
            }
        };
        // The key is written only after parsing has succeeded, so a failed parse leaves the
        // previous configuration and key in place.
        configurationKey = key;
        return configuration;
    }

    private static LoginModuleControlFlag controlFlag(String flag) {
        // Matching ignores case. Any unrecognised flag, a misspelling included, becomes REQUIRED.
        switch (flag.toLowerCase()) {
            case "requisite":
                return LoginModuleControlFlag.REQUISITE;
            case "sufficient":
                return LoginModuleControlFlag.SUFFICIENT;
            case "optional":
                return LoginModuleControlFlag.OPTIONAL;
            default:
                return LoginModuleControlFlag.REQUIRED;
        }
    }
}
