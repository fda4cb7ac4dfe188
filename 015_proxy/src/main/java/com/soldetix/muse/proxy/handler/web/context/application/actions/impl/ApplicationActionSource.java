/*
 * Resolves one source for the current request, from the sourceID parameter or else from a url or
 * qurl parameter, and hands the request to a request source manager whose reply becomes this
 * action's reply. The web context authentication comes from the client session, or from the
 * request's "WCA" attribute if the session has none, and supplies the group authentication named
 * by the constructor's identifier. A sources groups handler, whose class is named by the selected
 * sources groups data module map, is built by reflection and filtered to fill a SourcesGroupsData;
 * only its first group is searched for the source. A source that cannot be found ends in
 * ApplicationSourcesNFException with a localized message and a statistics entry; other failures
 * are thrown as plain Exception.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesNFException;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.lang.reflect.Constructor;

/** Defines the application action for the "Source" application web module.
*/

public class ApplicationActionSource extends ApplicationAction
{
    /**
     * The group identifier is not checked here; run rejects a null one before it looks up the
     * group authentication.
     */
    public ApplicationActionSource(WebModuleApplication webModule, String authenticationGroupIdentifier)
    {
        super(webModule, authenticationGroupIdentifier);
    }

    /**
    * Runs the action.
    */
    @Override
    public void run() throws Exception
    {
        // the client session
        ClientSession requestClientSession = webModule.getHandledRequest().getSession();

        // Without a session there is no web context metadata to search, so this is the first
        // check.
        if ( requestClientSession == null) throw new Exception("No ClientSession for request in the authentication process.");

        WebContextAuthentication webContextAuthentication = null;

        // gets the authentication for the current Web Context
        synchronized(requestClientSession.getWebContextsMetadata())
        {
            // The lookup holds the metadata object's lock, so it is serialized with other code
            // that synchronizes on that same object.
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
        }

        // The request attribute is the fallback and is read only when the session holds no
        // authentication for this module.
        if ( webContextAuthentication == null)
           webContextAuthentication = (WebContextAuthentication) webModule.getHandledRequest().getAttribute("WCA");

        // no web context authentication found in the session or in the request
        if ( webContextAuthentication == null) throw new Exception("The WebContextAuthentication object is \"null\".");

        // The cast assumes the "APPLICATION_AUTHENTICATIONS" property holds an
        // ApplicationAuthentications; a null property is rejected just below.
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("APPLICATION_AUTHENTICATIONS");

        if ( applicationAuthentications == null) throw new Exception("The ApplicationAuthentications object is \"null\".");

        if ( authenticationGroupIdentifier == null) throw new Exception("The Authentication Group ID is \"null\".");

        // gets the identified Group Authentication
        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(authenticationGroupIdentifier);

        if ( groupAuthentication == null) throw new Exception("The GroupAuthentication object is \"null\".");

        // sourceID takes priority over any url parameter; a value of only whitespace counts as
        // missing.
        String sourceIdentifier = (String)webModule.getRequestParameters().getParameterFirstValue("sourceID");
        String url = null;

        if ( (sourceIdentifier == null) || (sourceIdentifier.trim().length() == 0) )
        {
            // A blank identifier such as "  " is reset to null, so later steps test one "no
            // identifier" state and take the URL path.
            sourceIdentifier = null;

            // url is read first; qurl is consulted only when url is missing or blank.
            url = (String)webModule.getRequestParameters().getParameterFirstValue("url");
            if ((url == null) || (url.trim().length() == 0))
                url = (String)webModule.getRequestParameters().getParameterFirstValue("qurl");

            // At least one of sourceID, url or qurl must be non-blank.
            if ( (url == null) || (url.trim().length() == 0) ) throw new Exception("The Source Identifier or url parameter for the current Source request is \"null\".");
        }

        // gets the Selected Sources Groups and Selected Sources handlers

        DataModuleMap selectedGroupsHandler = null, selectedSourcesHandler = null;

        try
        {
            // Each map lookup is wrapped so the message says which map failed; only the cause's
            // message is kept, not its type.
            selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
        } catch (Exception e)
        {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage());
        }

        try
        {
            selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
        } catch (Exception e)
        {
            throw new Exception("Fail to get the Selected Sources Data Module Map: " + e.getMessage());
        }

        if ( selectedGroupsHandler == null) throw new Exception("Fail to get the Selected Sources Groups Data Module Map: \"null\".");
        if ( selectedSourcesHandler == null) throw new Exception("Fail to get the Selected Sources Data Module Map: \"null\".");

        // The groups map names the handler class, while the sources map is passed to that
        // handler's constructor.
        String className = selectedGroupsHandler.getClassName();

        if ( (className == null) || (className.trim().length() == 0) ) throw new Exception("The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\".");

        // This container starts empty; the handler is given it at construction and filter() fills
        // it, and its groups are read back after filtering.
        SourcesGroupsData sourcesGroups = new SourcesGroupsData();

        SourcesGroupsHandler sourcesGroupsHandler = null;
        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;

        try
        {
            // loads the selected Sources Groups Handler
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>) Class.forName(className);
        } catch( ClassNotFoundException e )
        {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
        }

        try
        {
            // creates a new instance of the selected Sources Groups Handler
            Class<?> intArgsClass[] = new Class[] { SourcesGroupsData.class, DataModuleMap.class };
            Object initHandlerParameters[] = new Object[] { sourcesGroups, selectedSourcesHandler };
            // getConstructor finds only a public constructor taking exactly (SourcesGroupsData,
            // DataModuleMap); any other signature fails here and is reported as an instantiation
            // error.
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);

            sourcesGroupsHandler = (SourcesGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);
        } catch (Exception e)
        {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
        }

        // use the same configuration parameters
        sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());
        // inits the Web Context

        sourcesGroupsHandler.setParentWebContext(webModule.getParentWebContext());

        // inits Sources Groups Handler Action Parameters

        // uses the authentication GroupID
        sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID());

        // Records that the identifier was derived from the URL, so a found source can later be
        // marked as a shortcut.
        boolean sourceIdentifierWasNull = false;
        if (sourceIdentifier == null)
        {
            sourceIdentifierWasNull = true;
            try
            {
                // A null result does not throw here; it skips SOURCE_ID and ends in
                // SOURCE_NOT_FOUND_BY_URL after filtering. Statistics code 264 is logged only when
                // an identifier is found.
                sourceIdentifier = webModule.getShortcutSourceIDTryUR(url);
                if (sourceIdentifier != null)
                    MuseProxy.getStatistics().log(200, this, "264", requestClientSession.getSessionID(), webModule.getParentWebContext().getIdentifier(), sourceIdentifier, url);
            }
            catch(Exception ex)
            {
                // Any exception from the URL lookup is logged with code 262 and replaced by a
                // not-found exception; the original exception is discarded.
                MuseProxy.getStatistics().log(200, this, "262", requestClientSession.getSessionID(), webModule.getParentWebContext().getIdentifier(), url);
               String messageKey = "SOURCE_NOT_FOUND_BY_URL_EXCEPTION";
               String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey);
               throw new ApplicationSourcesNFException(message, messageKey);
            }
        }

        // uses the requested Source ID
        if (sourceIdentifier != null)
            sourcesGroupsHandler.getActionParameters().put("SOURCE_ID", sourceIdentifier);

        // filter() must run after the action parameters are set and before the groups are read,
        // since it is what fills sourcesGroups.
        sourcesGroupsHandler.filter();

        // the sources groups list
        if (sourcesGroups.getGroups() == null || sourcesGroups.getGroups().size() == 0) throw new Exception("The Sources Groups list from the configuration is empty.");

        // Only the first group is searched; any further groups the filter returns are ignored.
        SourcesGroupData sourcesGroup = (SourcesGroupData)sourcesGroups.getGroups().get(0);

        if (sourcesGroup == null) throw new Exception("The Sources Group cannot be identified.");

        SourceData source = null;

        // Reached only when the URL lookup returned null; the check comes after filtering, so
        // filter() ran without a SOURCE_ID.
        if(sourceIdentifier == null)
        {
            MuseProxy.getStatistics().log(200, this, "261", requestClientSession.getSessionID(), webModule.getParentWebContext().getIdentifier(), url);
            String messageKey = "SOURCE_NOT_FOUND_BY_URL";
            String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey);
            throw new ApplicationSourcesNFException(message, messageKey);
        }
        // gets the source
        for(int i=0; i< sourcesGroup.getSources().getSourcesList().size(); i++)
        {
           // The scan is linear and the first source whose identifier equals the requested one
           // exactly (case-sensitive) wins.
           SourceData currentSource = (SourceData)sourcesGroup.getSources().getSourcesList().get(i);
           if ( (sourceIdentifier.equals(currentSource.getIdentifier())) )
           {
               source = currentSource;
               break;
           }
        }

        // if the source is missing
        if (source == null)
        {
            // Code 263 logs the searched group's identifier together with the identifier that was
            // not in it.
            MuseProxy.getStatistics().log(200, this, "263", requestClientSession.getSessionID(), webModule.getParentWebContext().getIdentifier(), sourcesGroup.getIdentifier(), sourceIdentifier);
           String messageKey = "SOURCE_NOT_FOUND";
           String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, sourceIdentifier);
           throw new ApplicationSourcesNFException(message, messageKey);
        }
        // Applies only to URL-derived identifiers: the module is flagged as a shortcut and
        // sourceID is written back into the request parameters before they reach the manager. If
        // the source has no module, neither step happens.
        if(sourceIdentifierWasNull && source.getModule() != null)
        {
            source.getModule().setShortcutURL(true);
            webModule.getRequestParameters().setParameter("sourceID", (String)sourceIdentifier, true);
        }
        // loads the request source manager

        RequestSourceManager requestSourceManager = null;
        Class<RequestSourceManager> requestSourceManagerClass = null;

        // The manager class is also loaded by name; a load failure, a missing constructor or a
        // failed construction are all reported as one loading error.
        String requestSourceManagerClassName = webModule.getRequestSourceManagerClassName();

        try
        {
            requestSourceManagerClass = (Class<RequestSourceManager>) Class.forName(requestSourceManagerClassName);

            // The manager needs a public constructor with exactly these six parameter types in
            // this order, matching the argument array below.
            Class<?> intArgsClass[] = new Class[] { RequestParameters.class, SourceData.class, WebContext.class, ClientSession.class, WebModule.class, GroupAuthentication.class };
            Object initHandlerParameters[] = new Object[] { webModule.getRequestParameters(), source, webModule.getParentWebContext(), webModule.getHandledRequest().getSession(), webModule, groupAuthentication };
            Constructor<?> intArgsConstructor = requestSourceManagerClass.getConstructor(intArgsClass);

            requestSourceManager =  (RequestSourceManager)intArgsConstructor.newInstance(initHandlerParameters);
        } catch (Exception e)
        {
            throw new Exception("Fail while loading \"" + requestSourceManagerClassName + "\" class: " + e.getMessage());
        }

        // process() must run before getReply(), and any exception it throws propagates unwrapped.
        requestSourceManager.process();

        // reply is set only when every earlier step succeeded; any failure leaves it unchanged.
        reply = requestSourceManager.getReply();
    }
}
