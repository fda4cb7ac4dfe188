/*
 * Decides whether a proxied request is authenticated. A groups handler class named in the module
 * map is loaded and used to filter the configured authentication groups, and only the first
 * remaining group is used. That group's pre-authentication rules run first; then each of its login
 * modules is instantiated by reflection, run, and its result combined by level (optional,
 * required, requisite, sufficient). On success the request gets a sources group id and
 * configuration properties and the user is checked for suspension; on failure request attributes
 * and a log line record why. The filtered groups are held in the inherited
 * authenticationGroupsData field, so filterAuthenticationGroupHandler must run before the helpers
 * that read it.
 */
package com.soldetix.muse.proxy.authentication.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.ProxyLoginModule;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.manager.RequestAuthenticationManager;
import com.soldetix.muse.proxy.authentication.rules.AuthenticationRulesManager;
import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRulesData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.util.limits.SuspendedUsersManager;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Default request authentication manager; holds no fields of its own and works entirely on the
 * state kept by RequestAuthenticationManager.
 */
public class RequestAuthenticationManagerDefault extends RequestAuthenticationManager {

    /**
     * Passes every argument unchanged to the superclass, which holds them as the fields read by
     * authenticate and its helpers.
     */
    public RequestAuthenticationManagerDefault(
            RequestParameters requestParameters,
            Request request,
            SharedData sharedData,
            AuthenticationSubject authenticationSubject,
            WebContext parentContext,
            WebModule parentWebModule,
            DataModuleMap authenticationGroupsDataModuleMap) {
        super(requestParameters, request, sharedData, authenticationSubject, parentContext, parentWebModule,
                authenticationGroupsDataModuleMap);
    } // end of RequestAuthenticationManagerDefault(RequestParameters, Request, SharedData,
      // AuthenticationSubject, WebContext, WebModule, DataModuleMap)

    // ================= methods ===========================================================================================
    @Override
    public boolean authenticate() throws Exception {
        // process the authentication
        if (requestParameters == null || request == null) {
            // Missing parameters or request count as a failed authentication, not an error.
            return false;
        } // end of if
        // The first groupID value may be null; it is handed to the groups handler as the
        // AUTHENTICATION_GROUP_IDENTIFIER action parameter.
        String authenticationGroupId = (String) requestParameters.getParameterFirstValue("groupID");
        AuthenticationGroupData authenticationGroup = null;
        AuthenticationData currentAuthenticationData = null;
        List<AuthenticationData> authenticationDataList = null;
        boolean isAuthenticated = false;
        boolean isFatalAuthenticationFail = false;
        AuthenticationRulesData preAuthRulesData = null;
        // Without a groups module map or a handler class name there is nothing to authenticate
        // against, and the request is rejected.
        if (authenticationGroupsDataModuleMap == null) {
            return false; // return false, because of not having any authentication
        } // end of if
        String className = authenticationGroupsDataModuleMap.getClassName();
        if (className == null || className.trim().isEmpty()) {
            return false; // return false, because of not having any authentication group handler
        } // end of if

        // filter authentication groups and authentication modules
        filterAuthenticationGroupHandler(authenticationGroupId, className);
        // The handler fills a freshly created groups object; an empty list means no group matched
        // the request, which is treated as failure.
        if (authenticationGroupsData == null
                || authenticationGroupsData.getAuthenticationGroupDataList().isEmpty()) {
            return false;
        } // end of if

        // Any groups after the first one in the filtered list are ignored.
        authenticationGroup = (AuthenticationGroupData) authenticationGroupsData.getAuthenticationGroupDataList().get(0);
        if (authenticationGroup == null || authenticationGroup.getIdentifier() == null) {
            return false;
        } // end of if
        MuseProxy.log(4, this, "[connection.id=" + parentContext.getParentRequestHandler().getParentHandler()
                .getId()
                + "][authenticationGroup.id=" + authenticationGroup.getIdentifier()
                + "] " + "Assigned AuthenticationGroup for authentication.");

        // A group with a null or empty module list falls through to the final else and is accepted
        // without running any module.
        authenticationDataList = authenticationGroup.getAuthenticationDataList();
        if (authenticationDataList != null && !authenticationDataList.isEmpty()) {
            // A request marked with the LO attribute skips pre-authentication and all login
            // modules and is accepted.
            if (isLinkOut(request)) { // if it is linkout authentication group, it would not be authenticated
                return true;
            }
            // Pre-authentication rules are checked only for non-recursive requests that have rules
            // configured; a recursive request goes straight to the login modules.
            preAuthRulesData = authenticationGroup.getPreAuthenticationRulesData();

            // for recursive requests pre authentication is considered spent
            if (isNotRecursive(request) && Objects.nonNull(preAuthRulesData)) {
                // Iterate through all pre-authentication rules.
                boolean isAuthenticatedRequestValidated = new AuthenticationRulesManager(preAuthRulesData)
                        .authenticate(request, requestParameters);

                // Failing the rules stops here, before any login module runs, and leaves
                // preConFailed and, when configured, errorMessage on the request for later
                // handling.
                if (!isAuthenticatedRequestValidated) {
                    request.setAttribute("preConFailed", "true");
                    String errorMessage = preAuthRulesData.getErrorMessage();
                    if (errorMessage != null && !errorMessage.trim().isEmpty()) {
                        request.setAttribute("errorMessage", errorMessage);
                        // The same variable is reused to build the log suffix after the raw
                        // message has been stored on the request.
                        errorMessage = " with the error message: [" + errorMessage + "].";
                    } else {
                        errorMessage = ".";
                    }
                    MuseProxy.log(2, this, "[connection.id=" + parentContext.getParentRequestHandler()
                            .getParentHandler().getId()
                            + "][authenticationGroup.id=" + authenticationGroup.getIdentifier()
                            + "] Pre authentication failed" + errorMessage);
                    // halts further preconditions testing
                    return false;
                }
            }

            // The first holds the module blamed in the failure log, the second the module whose
            // configuration is applied to the request after a successful login.
            AuthenticationData guiltyForAuthenticationFailureData = null;
            AuthenticationData lastSuccessfullAuthenticationData = null;

            // Parameter names are collected from every module that ran and removed only after the
            // loop, so later modules still see the original parameters.
            List<String> params2Remove = new ArrayList<>();

            for (Iterator<AuthenticationData> iterator = authenticationDataList.iterator(); iterator.hasNext();) {
                currentAuthenticationData = iterator.next();
                // A new module instance is built for every entry on every call; loading or
                // construction failures propagate as exceptions out of authenticate.
                ProxyLoginModule proxyLoginModule = loadProxyLoginModule(currentAuthenticationData);

                proxyLoginModule.loadLoginModuleDataHandler();

                boolean isModuleAuthenticated = proxyLoginModule.login();

                params2Remove.addAll(proxyLoginModule.getParams2Remove());

                // An optional module never makes the attempt fail on its own; one successful
                // optional module is enough when no required or requisite module failed.
                if (currentAuthenticationData.getLevel() == AuthenticationLevel.optional) {
                    // when one module is authenticated, then the user is authenticated
                    isAuthenticated = isAuthenticated || isModuleAuthenticated;

                    // Only the first failing module is blamed among optional and sufficient
                    // failures, so later ones do not replace it.
                    if (!isModuleAuthenticated && guiltyForAuthenticationFailureData == null) {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                    if (isModuleAuthenticated) {
                        lastSuccessfullAuthenticationData = currentAuthenticationData;
                    }
                } else if (currentAuthenticationData.getLevel() == AuthenticationLevel.required) {
                    // when the module is authenticated, continue
                    if (!isModuleAuthenticated) {
                        // A required failure replaces an earlier optional blame unless a fatal
                        // failure was already recorded. Example: optional A fails (blame A),
                        // required B fails (blame B), requisite C fails (blame stays B).
                        if (!isFatalAuthenticationFail) {
                            guiltyForAuthenticationFailureData = currentAuthenticationData;
                        } // end if
                        // when module is not authenticated, then the user is not authenticated
                        isFatalAuthenticationFail = true;
                    } else {
                        lastSuccessfullAuthenticationData = currentAuthenticationData;
                        isAuthenticated = true;
                    }
                } else if (currentAuthenticationData.getLevel() == AuthenticationLevel.requisite) {
                    // when the module is authenticated, continue
                    if (isModuleAuthenticated) {
                        // A requisite success only sets the flag; it cannot clear an earlier fatal
                        // failure.
                        lastSuccessfullAuthenticationData = currentAuthenticationData;
                        isAuthenticated = true;
                    } else {
                        // Unlike a required failure, a requisite failure stops the loop at once,
                        // so later modules are never run.
                        if (!isFatalAuthenticationFail) {
                            guiltyForAuthenticationFailureData = currentAuthenticationData;
                        } // end if
                        // when authentication module is not authenticated, then the user is not authenticated
                        isFatalAuthenticationFail = true;

                        // finish the loop
                        break;
                    } // else
                } else if (currentAuthenticationData.getLevel() == AuthenticationLevel.sufficient) {
                    // A sufficient module that fails is blamed only if nothing was blamed before,
                    // and the loop continues.
                    if (!isModuleAuthenticated) {
                        if (guiltyForAuthenticationFailureData == null) {
                            guiltyForAuthenticationFailureData = currentAuthenticationData;
                        } // end if
                    } else {
                        // Success ends the loop, but a required failure seen earlier still leaves
                        // isFatalAuthenticationFail set, so the overall result is failure.
                        lastSuccessfullAuthenticationData = currentAuthenticationData;
                        isAuthenticated = true;

                        // finish the loop
                        break;
                    } // end else
                }

            }

            // Each collected name has its first value removed; a name collected twice removes two
            // values.
            params2Remove.forEach(requestParameters::removeParameterFirstValue);

            // Success needs at least one successful module and no required or requisite failure.
            // Example: optional A fails, optional B succeeds gives true; required A fails,
            // sufficient B succeeds gives false.
            if (!isFatalAuthenticationFail && isAuthenticated) {
                // adds the sources group identifier and the configuration properties to the request
                processRequestAttributes(lastSuccessfullAuthenticationData);

                // Suspension is checked only after login succeeded and the request attributes were
                // set, using the logUserID request attribute.
                if (checkIfUserIsSuspended()) {
                    MuseProxy
                            .log(2, this, "[connection.id=" + parentContext.getParentRequestHandler()
                                    .getParentHandler().getId()
                                    + "][authenticationGroup.id=" + authenticationGroup.getIdentifier()
                                    + "] Authentication failed. User " + getLogUserID() + " is suspended.");
                    String messageKey = "USAGE_LIMITS_EXCEEDED";
                    // The localized text is used when the resource bundle has the key; otherwise
                    // the fixed English text below is used.
                    String message = ResourceBundleUtil.getLocalizedMessage(parentWebModule, messageKey);
                    if (message == null) {
                        message = "Enforced usage limits exceeded. Please try again later or contact your system administrator.";
                    }
                    // Both the message and its key are left on the request so that later handling
                    // can report the suspension.
                    request.setAttribute("RwpSuspended", message);
                    request.setAttribute("RwpSuspendedKey", messageKey);
                    return false;
                } else {
                    return true;
                }
            } else {
                // Blame stays null only when no module with one of the four handled levels failed,
                // for example when every module has some other level.
                if (guiltyForAuthenticationFailureData != null) {
                    String externalAuthentication = (String) request
                            .getAttribute("ExtAuth");
                    // A missing ExtAuth attribute yields false, so the failure is logged; only a
                    // true value suppresses the log.
                    boolean extAuth = Boolean.valueOf(externalAuthentication);
                    if (extAuth == false) {
                        String shortClassName = guiltyForAuthenticationFailureData.getClassName();
                        // Example: "a.b.LoginX" has its last dot at index 3 and becomes "LoginX";
                        // a name without a dot is logged whole.
                        int i = shortClassName.lastIndexOf(".");
                        if (i != -1) {
                            shortClassName = shortClassName.substring(i + ".".length());
                        }
                        MuseProxy.log(1, this,
                                "[connection.id="
                                        + parentContext.getParentRequestHandler().getParentHandler().getId()
                                        + "][authenticationGroup.id=" + authenticationGroup.getIdentifier()
                                        + "][authenticationModule.className=" + shortClassName
                                        + "][authenticationModule.id="
                                        + guiltyForAuthenticationFailureData.getIdentifier()
                                        + "] Authentication failed.");
                    }
                }
                // Every non-success path returns false after the optional log.
                return false;
            }
        } else {
            // There is no authentication module defined into the authentication group
            return true;
        } // end if - else
    } // end of authenticate()

    /**
     * Boolean.parseBoolean returns false for a missing (null) attribute, and it is
     * case-insensitive, so "TRUE" also counts.
     */
    private static boolean isLinkOut(Request request) {
        return Boolean.parseBoolean((String) request.getAttribute("LO"));
    }

    /**
     * A missing recursive attribute parses as false, so such requests count as non-recursive and
     * get pre-authentication.
     */
    private static boolean isNotRecursive(Request request) {
        return !Boolean.parseBoolean((String) request.getAttribute("recursive"));
    }

    /**
     * Called only after a successful login, with the last module that succeeded.
     */
    private void processRequestAttributes(AuthenticationData authenticationData) {
        setSourcesGroupIdentifier(authenticationData);
        setCfgProps(authenticationData);
    }

    /**
     * A sourcesGroupID already on the request wins over the module's configured value; the result
     * is stored on the first filtered group, not on the request.
     */
    private void setSourcesGroupIdentifier(AuthenticationData authenticationData) {
        String sourcesGroupID = (String) request.getAttribute("sourcesGroupID");
        if (Objects.isNull(sourcesGroupID)
                && Objects.nonNull(authenticationData)
                && authenticationData.isSourcesGroupIdentifierConfigured()) {
            sourcesGroupID = authenticationData.getSourcesGroupIdentifier();
        }
        // When neither source supplies an id, the group keeps whatever identifier it already had.
        if (Objects.nonNull(sourcesGroupID)) {
            ((AuthenticationGroupData) authenticationGroupsData.getAuthenticationGroupDataList().get(0))
                    .setSourcesGroupIdentifier(sourcesGroupID);
        }
    }

    /**
     * Module cfgProps are copied to the request only when the attribute is absent or an empty
     * array; a non-empty value already there is never overwritten.
     */
    private void setCfgProps(AuthenticationData authenticationData) {
        Pair<String, String>[] cfgProps = (Pair<String, String>[]) request.getAttribute("cfgProps");
        if ((Objects.isNull(cfgProps) || cfgProps.length == 0)
                && Objects.nonNull(authenticationData)
                && authenticationData.hasAnyCfgPropsConfigured()) {
            cfgProps = authenticationData.getCfgProps();
            // A null array from the module leaves the request attribute unset.
            if (Objects.nonNull(cfgProps)) {
                request.setAttribute("cfgProps", cfgProps);
            }
        }
    }

    /**
     * Replaces authenticationGroupsData with an empty object that the handler is built with;
     * authenticate then reads the groups from this same object, so the handler has to fill the
     * instance it received.
     */
    private void filterAuthenticationGroupHandler(String authenticationGroupId, String className) throws Exception {

        authenticationGroupsData = new AuthenticationGroupsData();

        AuthenticationGroupsHandler authenticationGroupsHandler = null;
        Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;

        try {
            // The handler class is resolved with Class.forName, not with the login-module class
            // loader used for login modules.
            authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("Authentication Groups Handler class '" + className + "' cannot be loaded: " +
                    e.getMessage());
        } // end of try-catch

        // The handler must have a public constructor taking exactly AuthenticationGroupsData.
        try {
            // instantiate AuthenticationGroups Handler
            Class<?>[] intArgsClass = new Class[] { AuthenticationGroupsData.class };
            Object[] initHandlerParameters = new Object[] { authenticationGroupsData };

            Constructor<?> intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
            authenticationGroupsHandler = (AuthenticationGroupsHandler) intArgsConstructor
                    .newInstance(initHandlerParameters);
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown inside the constructor, is
            // rewrapped with only its message, so the original stack trace is dropped.
            throw new Exception("Authentication Groups Handler class '" + className +
                    "' cannot be instantiated: " + e.getMessage());
        } // end of try-catch

        // set the parameters for the action handlers
        authenticationGroupsHandler.setConfigurationParameters(
                authenticationGroupsDataModuleMap.getConfigurationParameters());

        // Configuration parameters, parent context and the requested group id must all be set
        // before filter() is called.
        authenticationGroupsHandler.setParentWebContext(parentContext);

        // A null group id from the request is stored as is.
        authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER",
                authenticationGroupId);

        // filter the AuthenticationGroupsData
        authenticationGroupsHandler.filter();
    } // end of filterAuthenticationGroupHandler(String, String)

    /**
     * Loads the module class through the login-module manager's class loader and builds it with a
     * public six-argument constructor, passing this manager's request state, the module's own
     * AuthenticationData and the inherited loginModulesConfigurationParameters.
     */
    private ProxyLoginModule loadProxyLoginModule(AuthenticationData authenticationData)
            throws Exception {
        // load the proxy login module class at runtime
        Class<ProxyLoginModule> proxyLoginModuleClass = null;
        // The class loader comes from MuseProxy's proxy login modules manager rather than from
        // this class's own loader.
        ICEClassLoader classLoader = null;
        classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();

        try {
            proxyLoginModuleClass = (Class<ProxyLoginModule>) classLoader.loadClass(authenticationData.getClassName());
        } catch (ClassNotFoundException e) {
            throw new Exception("Proxy Login Module class '" + authenticationData.getClassName() +
                    "' cannot be loaded: " + e.getMessage());
        } // end of try-catch

        try {
            // instantiate Proxy Login Module
            Class<?>[] intArgsClass = new Class[] { RequestParameters.class, Request.class, SharedData.class,
                    AuthenticationSubject.class, AuthenticationData.class, Map.class };
            Object[] initHandlerParameters = new Object[] { requestParameters, request, sharedData,
                    authenticationSubject, authenticationData, loginModulesConfigurationParameters };

            // A class without this exact public constructor fails with NoSuchMethodException,
            // which is wrapped below.
            Constructor<?> intArgsConstructor = proxyLoginModuleClass.getConstructor(intArgsClass);
            return (ProxyLoginModule) intArgsConstructor
                    .newInstance(initHandlerParameters);
        } catch (Exception e) {
            // The Class object is printed, so the message reads "class " followed by the full
            // name.
            throw new Exception("Proxy Login Module class '" + proxyLoginModuleClass +
                    "' cannot be instantiated: " + e.getMessage());
        } // end of try-catch
    }

    /**
     * Reports no suspension when MuseProxy has no SuspendedUsersManager; otherwise asks it about
     * the logUserID user within the parent context's identifier.
     */
    private boolean checkIfUserIsSuspended() {
        boolean isSuspended = false;
        SuspendedUsersManager suspendedUsersManager = MuseProxy.getSuspendedUsersManager();
        if (suspendedUsersManager != null) {
            String userName = getLogUserID();
            String applicationID = this.parentContext.getIdentifier();
            isSuspended = suspendedUsersManager.isSuspended(applicationID, userName, true);
        }
        return isSuspended;
    } // end of checkIfUserIsSuspended()

    /**
     * Returns null when no logUserID attribute is set on the request.
     */
    private String getLogUserID() {
        return (String) request.getAttribute("logUserID");
    }

} // end of RequestAuthenticationManagerDefault
