/*
 * Authenticates a request against a single authentication group. authenticate() builds the
 * configured groups handler by class name, passes it the configuration parameters, the parent web
 * context and the groupID request parameter, and lets filter() fill a new
 * AuthenticationGroupsData. The first group in that list supplies the ordered login module
 * entries. Each module class is loaded through the proxy login modules class loader, built by
 * reflection, given its data handler and asked to log in. The results are combined by level
 * (optional, required, requisite, sufficient) into one outcome, and on failure the module blamed
 * for it is logged.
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
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Default request authentication manager, authenticating a request against
 * the login modules of the selected authentication group.
 */
public class RequestAuthenticationManagerDefault extends RequestAuthenticationManager
{
    /**
     * Constructor for the RequestAuthenticationManagerDefault object
     *
     * @param requestParameters                     The request parameters
     * @param request                               The request
     * @param sharedData                            The shared data
     * @param authenticationSubject                 The authentication subject
     * @param parentContext                         The parent web context
     * @param authenticationGroupsDataModuleMap     The authentication groups module map
     */
    public RequestAuthenticationManagerDefault(RequestParameters requestParameters, Request request, SharedData sharedData, AuthenticationSubject authenticationSubject, WebContext parentContext, DataModuleMap authenticationGroupsDataModuleMap)
    {
        super(requestParameters, request, sharedData, authenticationSubject, parentContext, authenticationGroupsDataModuleMap);
    } //end constructor

    /**
     * @return true or false after the authentication process
     * @exception Exception if a handler or login module cannot be loaded or instantiated
     */
    @Override
    public boolean authenticate() throws Exception
    {
        // A missing request or missing parameters gives false without an exception.
        if((requestParameters == null)||(request == null)) return false;

        // groupID may be null; it is handed on unchanged as AUTHENTICATION_GROUP_IDENTIFIER.
        String authenticationGroupId = (String)requestParameters.getParameter("groupID");
        // isAuthenticated records any success that counts, while isFatalAuthenticationFail, set
        // only by a required or requisite failure, overrides it at the end.
        boolean isAuthenticated = false;
        boolean isFatalAuthenticationFail = false;

        if(authenticationGroupsDataModuleMap == null) return false;

        String className = authenticationGroupsDataModuleMap.getClassName();
        // A null or blank handler class name gives false.
        if((className == null) || (className.trim().length() == 0)) return false;

        // instantiates the authentication groups data
        authenticationGroupsData = new AuthenticationGroupsData();

        Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;
        AuthenticationGroupsHandler authenticationGroupsHandler = null;
        try
        {
            // The groups handler is loaded with Class.forName, while login modules below use the
            // login modules manager's class loader.
            authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>)Class.forName(className);
        }
        catch(ClassNotFoundException exc)
        {
          throw new Exception("Authentication Groups Handler class '"+className+"' cannot be loaded: " + exc.getMessage());
        }

        // instantiates the authentication groups handler
        try
        {
            // The handler needs a public constructor taking AuthenticationGroupsData; it gets the
            // very instance held in the field, which filter() fills and which is read afterwards.
            Class[] intArgsClass = new Class[] { AuthenticationGroupsData.class };
            Object[] initHandlerParameters = new Object[] { authenticationGroupsData };

            Constructor intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);

            authenticationGroupsHandler = (AuthenticationGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);
        }
        catch(Exception exc)
        {
            // Any failure here, including a missing constructor, is wrapped into one Exception
            // naming the class.
            throw new Exception("Authentication Groups Handler class '"+className+"' cannot be instantiated: " + exc.getMessage());
        }

        // sets the authentication configuration parameters
        authenticationGroupsHandler.setConfigurationParameters(authenticationGroupsDataModuleMap.getConfigurationParameters());

        // sets the authentication groups handler parameters
        authenticationGroupsHandler.setParentWebContext(parentContext);
        // The group identifier must be in the action parameters before filter() runs.
        authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", authenticationGroupId);

        // authentication groups handler parameters filtering 
        authenticationGroupsHandler.filter();

        // checks the authentication group data created
        if((authenticationGroupsData == null) || (authenticationGroupsData.getAuthenticationGroupDataList().size() == 0)) return false;

        // Only the first group produced by filter() is used; any further groups are ignored.
        AuthenticationGroupData authenticationGroup = (AuthenticationGroupData)(authenticationGroupsData.getAuthenticationGroupDataList().get(0));
        if((authenticationGroup == null) || (authenticationGroup.getIdentifier() == null)) return false;

        MuseProxy.log(4, this, "[connection.id="+parentContext.getParentRequestHandler().getParentHandler().getId()+"][authenticationGroup.id="+authenticationGroup.getIdentifier()+"] Assigned AuthenticationGroup for authentication.");

        // gets the authentication modules data
        List<AuthenticationData> authenticationDataList = authenticationGroup.getAuthenticationDataList();

        // an authentication group without authentication modules accepts the request
        if((authenticationDataList == null) || (authenticationDataList.size() == 0)) return true;

        // Names the module blamed in the failure log. Optional and sufficient failures set it only
        // while it is empty. Required and requisite failures overwrite it unless a fatal failure
        // came earlier, so the first fatal failure wins over earlier non-fatal ones.
        AuthenticationData guiltyForAuthenticationFailureData = null;

        // for each authentication module data
        for(int i = 0; i < authenticationDataList.size(); i++)
        {
            // Modules are tried in list order, which decides where requisite and sufficient stop
            // the loop.
            AuthenticationData currentAuthenticationData = (AuthenticationData)authenticationDataList.get(i);

            // instantiates the login module class
            Class<ProxyLoginModule> proxyLoginModuleClass = null;
            ProxyLoginModule proxyLoginModule = null;

            //gets the class loader
            ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
            //load the specified class name class
            try
            {
                // A missing login module class becomes an Exception naming the configured class
                // name.
                proxyLoginModuleClass = (Class<ProxyLoginModule>)classLoader.loadClass(currentAuthenticationData.getClassName());
            }
            catch(ClassNotFoundException exc)
            {
                throw new Exception("Proxy Login Module class '"+currentAuthenticationData.getClassName()+"' cannot be loaded: " + exc.getMessage());
            }

            // instantiates the proxy login module
            try
            {
                // The module class needs a public constructor with these six parameter types in
                // this order; loginModulesConfigurationParameters is passed as the Map argument.
                Class[] intArgsClass = new Class[] { RequestParameters.class, Request.class, SharedData.class, AuthenticationSubject.class, AuthenticationData.class, Map.class};
                Object[] initHandlerParameters = new Object[] { requestParameters, request, sharedData, authenticationSubject, currentAuthenticationData, loginModulesConfigurationParameters };
            
                Constructor intArgsConstructor = proxyLoginModuleClass.getConstructor(intArgsClass);

                proxyLoginModule = (ProxyLoginModule)intArgsConstructor.newInstance(initHandlerParameters);
            }
            catch(Exception exc)
            {
                throw new Exception("Proxy Login Module class '"+proxyLoginModuleClass+"' cannot be instantiated: " + exc.getMessage());
            }

            // loads the login module data handler
            proxyLoginModule.loadLoginModuleDataHandler();

            // gets the login module authentication result
            boolean isModuleAuthenticated = proxyLoginModule.login();

            // jaas constraints checking
            if(currentAuthenticationData.getLevel() == AuthenticationLevel.optional)
            {
                // An optional success counts toward the result, but an optional failure is never
                // fatal.
                isAuthenticated = isAuthenticated || isModuleAuthenticated;

                if(!isModuleAuthenticated)
                {
                    if(guiltyForAuthenticationFailureData == null)
                    {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                }
            }
            else if(currentAuthenticationData.getLevel() == AuthenticationLevel.required)
            {
                // A required failure is fatal, but the loop goes on, so later modules still run.
                if(!isModuleAuthenticated)
                {
                    if(!isFatalAuthenticationFail)
                    {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                    isFatalAuthenticationFail = true;
                }
                else
                {
                    isAuthenticated = true;
                }
            }
            else if(currentAuthenticationData.getLevel() == AuthenticationLevel.requisite)
            {
                if(!isModuleAuthenticated)
                {
                    if(!isFatalAuthenticationFail)
                    {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                    isFatalAuthenticationFail = true;
                    // A requisite failure is fatal and ends the loop at once.
                    break;
                }
                else
                {
                    isAuthenticated = true;
                }
            }
            else if(currentAuthenticationData.getLevel() == AuthenticationLevel.sufficient)
            {
                if(isModuleAuthenticated)
                {
                    isAuthenticated = true;
                    // A sufficient success ends the loop, yet an earlier fatal failure still makes
                    // the result false: [required fails, sufficient succeeds] gives false, while
                    // [optional fails, sufficient succeeds] gives true.
                    break;
                }
                else
                {
                    if(guiltyForAuthenticationFailureData == null)
                    {
                        guiltyForAuthenticationFailureData = currentAuthenticationData;
                    }
                }
            }
        }

        // Entries whose level matches none of the four checks are skipped without effect, so a
        // list made only of them ends here with false and nobody blamed.
        if((isFatalAuthenticationFail)||(!isAuthenticated))
        {
            if(guiltyForAuthenticationFailureData != null)
            {
                String shortClassName = guiltyForAuthenticationFailureData.getClassName();
                // The blamed class name is cut after its last dot for the log: "x.y.Module"
                // becomes "Module", and a name without a dot is kept whole.
                int i = shortClassName.lastIndexOf(".");
                if(i != -1)
                {
                    shortClassName = shortClassName.substring(i+".".length());
                }

                MuseProxy.log(1, this, "[connection.id="+parentContext.getParentRequestHandler().getParentHandler().getId()+"][authenticationGroup.id="+authenticationGroup.getIdentifier()+"][authenticationModule.className="+shortClassName+"][authenticationModule.id="+guiltyForAuthenticationFailureData.getIdentifier()+"] Authentication failed.");
            }
            // False is returned whether or not a module was blamed and logged.
            return false;
        }
        else
        {
            return true;
        }
    } //end authenticate()
} //end RequestAuthenticationManagerDefault
