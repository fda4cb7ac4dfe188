/*
 * Builds the sources list page for the sources group that the session authenticated into, and
 * sends it as the reply. run() finds the session's group authentication for this web module. It
 * then loads the configured SourcesGroupsHandler class by reflection and filters it to that
 * group's ID. Next it picks a FreeMarker template, either the given relative path or the
 * configured or default sources.html. It merges request parameters with interface-option defaults,
 * then hides, filters, sorts and pages the first group's sources into the inherited response
 * before rendering a 200 reply. IOExceptions become a NotFoundReplyException whose path is made
 * relative by constructFileRelativePath, and other failures are rethrown with a localized
 * construction message.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations.SortDirections;
import com.soldetix.muse.proxy.handler.web.context.application.actions.enumerations.SortTypes;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.InterfaceOptionsHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application action that builds the sources list page for the authenticated sources group.
 */
public class ApplicationActionSources extends ApplicationAction {

	/**
	 * Raw request parameters kept as strings; run() overwrites sortBy, sortDirection, perPage and
	 * displayType with normalized values, so the fields hold those values after a run.
	 */
	private String sortDirection = null;
	private String sortBy = null;
	private String start = null;
	private String perPage = null;
	private String responseTemplateRelativePath = null;
	private String filterBy = null;
	private String displayType = null;

	/**
	 * Only stores the parameters; every check and default is applied later in run().
	 */
	public ApplicationActionSources(WebModuleApplication webModule, String responseTemplateRelativePath, String authenticationGroupIdentifier, String sortBy, String sortDirection, String start, String perPage, String displayType, String filterBy) {

		super(webModule, authenticationGroupIdentifier);
		this.sortBy = sortBy;
		this.sortDirection = sortDirection;
		this.start = start;
		this.perPage = perPage;
		this.responseTemplateRelativePath = responseTemplateRelativePath;
		this.filterBy = filterBy;
		this.displayType = displayType;

	};

	@Override
	public void run() throws Exception {

		ClientSession requestClientSession = webModule.getHandledRequest().getSession();
		if (requestClientSession == null)
			throw new Exception("No ClientSession for request in the authentication process.");

		WebContextAuthentication webContextAuthentication = null;
		// The lookup holds the monitor of the session's web contexts metadata, so it cannot
		// interleave with other code synchronizing on that same object.
		synchronized (requestClientSession.getWebContextsMetadata()) {

			webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
		}
		if (webContextAuthentication == null)
			throw new Exception("The WebContextAuthentication object is \"null\".");

		// These checks run outside the big try below, so their exceptions, including a
		// ClassCastException from this cast, leave run() without the localized wrapping.
		ApplicationAuthentications applicationAuthentications = ((ApplicationAuthentications) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("APPLICATION_AUTHENTICATIONS"));
		byte pageContent[] = null;

		if (applicationAuthentications == null)
			throw new Exception("The ApplicationAuthentications object is \"null\".");

		if (authenticationGroupIdentifier == null)
			throw new Exception("The Authentication Group ID is \"null\".");

		GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(authenticationGroupIdentifier);
		if (groupAuthentication == null)
			throw new Exception("The GroupAuthentication object is \"null\".");

		DataModuleMap selectedGroupsHandler = null;
		DataModuleMap selectedSourcesHandler = null;

		// Each map lookup is wrapped separately so the message says which map failed; a null
		// result is checked on its own further down.
		try {
			selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
		}catch(Exception e) {
			throw new Exception("Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage());
		}

		try {
			selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
		}catch(Exception e) {
			throw new Exception("Fail to get the Selected Sources Data Module Map: " + e.getMessage());
		}

		if (selectedGroupsHandler == null)
			throw new Exception("Fail to get the Selected Sources Groups Data Module Map: \"null\".");

		if (selectedSourcesHandler == null)
			throw new Exception("Fail to get the Selected Sources Data Module Map: \"null\".");

		String className = selectedGroupsHandler.getClassName();
		if (className == null || className.trim().length() == 0)
			throw new Exception("The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\".");

		SourcesGroupsData sourcesGroups = new SourcesGroupsData();
		SourcesGroupsHandler sourcesGroupsHandler = null;
		Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;
		
		try {
			// Class.forName does not check the type, so a class that is not a SourcesGroupsHandler
			// only fails at the cast after construction and is reported as not instantiable.
			sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>)Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
		}

		try {
			// getConstructor finds only a public constructor taking exactly (SourcesGroupsData,
			// DataModuleMap); the same sourcesGroups instance is read after filter() to obtain the
			// groups.
			Class<?>[] intArgsClass = new Class[] {SourcesGroupsData.class, DataModuleMap.class};
			Object[] initHandlerParameters = new Object[] {sourcesGroups, selectedSourcesHandler};
			Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
			sourcesGroupsHandler = (SourcesGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);
		} catch (Exception e) {
			throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
		}

		// filter() is called only after the configuration parameters, parent web context and
		// SOURCES_GROUP_ID action parameter are set.
		sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());
		sourcesGroupsHandler.setParentWebContext(webModule.getParentWebContext());

		sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID());

		sourcesGroupsHandler.filter();

		String freemarkerTemplate = null;
		String relativeTemplate = null;

		try {
			//load freemarker template
			if (responseTemplateRelativePath != null && responseTemplateRelativePath.trim().length() > 0) {
				File freemarkerTemplateFile = null;
				WebContextFileSetType fileSetType = null;

				freemarkerTemplate = responseTemplateRelativePath;
				relativeTemplate = responseTemplateRelativePath;

				// Each failed check throws a bare IOException, which the outer handler turns into
				// a not-found reply; only PUBLIC, AUTHENTICATED or AUTHENTICATION_FLOW file sets
				// may be served.
				freemarkerTemplateFile = webModule.getResourceFile(responseTemplateRelativePath);
				if (freemarkerTemplateFile == null)
					throw new IOException();

				fileSetType = webModule.getParentWebContext().getFileSetTypeForResource(responseTemplateRelativePath);
				if (fileSetType == null)
					throw new IOException();

				if (!WebContextFileSetType.PUBLIC.equals(fileSetType) && !WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && !WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType))
					throw new IOException();

				// An explicit false sends the file without FreeMarker processing and returns at
				// once; null counts as processing enabled.
				Boolean preProcessing = webModule.getParentWebContext().isPreProcessingForResource(relativeTemplate);
				if (preProcessing != null && !preProcessing) {
					reply = webModule.constructTransparentReplyWFMError(freemarkerTemplateFile);
					return;
				}

				// freemarkerTemplate becomes an absolute path for the reply, while
				// relativeTemplate keeps the relative form used for rendering and error messages.
				if (webModule.getParentWebContext().isUseCanonicalPath())
					freemarkerTemplate = freemarkerTemplateFile.getCanonicalPath();
				else
					freemarkerTemplate = freemarkerTemplateFile.toPath().toAbsolutePath().normalize().toString();
			}

			// Fallback when no template path was given: the context's configured sources path,
			// else WEB_CONTEXT_HOME/www/sources.html; the doubled slash disappears when the path
			// is canonicalized or normalized.
			if (freemarkerTemplate == null) {
				relativeTemplate = "/sources.html";
				freemarkerTemplate = ((WebContextApplication)webModule.getParentWebContext()).getSourcesPath();
				if (freemarkerTemplate == null) {
					freemarkerTemplate = webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www//sources.html");
					if (webModule.getParentWebContext().isUseCanonicalPath())
						freemarkerTemplate = new File(freemarkerTemplate).getCanonicalPath();
					else
						freemarkerTemplate = new File(freemarkerTemplate).toPath().toAbsolutePath().normalize().toString();
				}
			}

			initFreemarker();

			// Interface options are loaded from the module's configuration file on every run; they
			// supply the defaults below and go into the response.
			InterfaceOptionsData interfaceOptionsData = new InterfaceOptionsData();
			InterfaceOptionsHandlerXml interfaceOptionsHandlerXml = new InterfaceOptionsHandlerXml(interfaceOptionsData);
			interfaceOptionsHandlerXml.setConfigurationFile(webModule.getInterfaceOptionsConfigurationFile());
			interfaceOptionsHandlerXml.setParentWebContext(webModule.getParentWebContext());
			interfaceOptionsHandlerXml.load();

			response.setInterfaceOptions(interfaceOptionsData);

			// Only "none" and "name" are accepted; for example sortBy "date" is replaced by the
			// configured default.
			if (sortBy == null || sortBy.trim().length() == 0 ||
					(!sortBy.equals("none") && !sortBy.equals("name")))
				sortBy = interfaceOptionsData.getDefaultSortBy();

			if (sortDirection == null || sortDirection.trim().length() == 0 ||
					(!sortDirection.equals("ascending") && !sortDirection.equals("descending")))
				sortDirection = interfaceOptionsData.getDefaultSortDirection();

			// Only a blank perPage is replaced here; non-numeric values are handled during paging.
			if (perPage == null || perPage.trim().length() == 0)
				perPage = interfaceOptionsData.getDefaultPerPage();

			if (displayType == null || displayType.trim().length() == 0 ||
					(!displayType.equals("detail") && !displayType.equals("brief")))
				displayType = interfaceOptionsData.getDefaultDisplayType();


			try {
				// Only the first group is used, since the handler was filtered to the
				// authenticated group's ID; an empty list is reported as an unknown group.
				List<SourcesGroupData> sourcesGroupsList = sourcesGroups.getGroups();
				if (sourcesGroupsList == null || sourcesGroupsList.size() <= 0)
					throw new Exception("The sources group identifier cannot be found in the list of sources groups identifiers.");

				SourcesGroupData sourcesGroupData = sourcesGroupsList.get(0);
				session.setSourcesGroupIdentifier(sourcesGroupData.getIdentifier());
				session.setSourcesGroupName(sourcesGroupData.getName());

				// If the group has no sources list, none of the list fields are set, but the page
				// is still rendered.
				SourcesData sourcesData = sourcesGroupsList.get(0).getSources();
				if (sourcesData != null && sourcesData.getSourcesList() != null) {

					response.setAreas(sourcesData.getAreas());
					response.setDefaultArea(sourcesData.getDefaultArea());
					response.setCategoryForm(sourcesData.getCategoryForm());
					response.setMainForm(sourcesData.getMainForm());

					//filtering
					boolean isSortDirectionAscending = true;
					// Only a value matching SortDirections.descending gives descending order;
					// anything else, including an unusual default, is forced to ascending.
					if (sortDirection != null && SortDirections.descending.toString().equals(sortDirection)) {

						isSortDirectionAscending = false;
					}
					if (isSortDirectionAscending)
						sortDirection = SortDirections.ascending.toString();

					List<SourceData> sourceDataList = sourcesData.getSourcesList();
					
					List<SourceData> tmpSourceDataList = null;
					// The copy is made only at the first hidden source, so the loop iterates the
					// original list while removing from the copy, which avoids a
					// ConcurrentModificationException.
					for (SourceData sourceData:sourceDataList) {
						
						if (sourceData.isHide()) {
								
							if (tmpSourceDataList == null)
								tmpSourceDataList = new ArrayList<SourceData>(sourceDataList);
							tmpSourceDataList.remove(sourceData);
						}
					}
					if (tmpSourceDataList != null)
						sourceDataList = tmpSourceDataList;

					// The total count is taken after hiding but before the name filter.
					response.setSourceRecordsNumber(sourceDataList.size());

					// Case-insensitive substring match, so "lib" keeps "Library"; sources with a
					// null name are dropped.
					if (filterBy != null && filterBy.trim().length() > 0) {

						List<SourceData> sourceDataListTemp = new ArrayList<SourceData>();
						for (int i = 0; i < sourceDataList.size(); i ++) {

							String sourceName = sourceDataList.get(i).getName();
							if (sourceName != null && sourceName.toUpperCase().contains(filterBy.toUpperCase()))
								sourceDataListTemp.add(sourceDataList.get(i));
						}
						sourceDataList = new ArrayList<SourceData>(sourceDataListTemp);
					}

					//ordering
					if (sortBy != null &&
							SortTypes.name.toString().equals(sortBy)) {

						// Exchange sort using String.compareTo, which is case-sensitive: ascending
						// ["b","A","a"] becomes ["A","a","b"]. A null name throws, and that
						// exception is wrapped below.
						for (int i = 0; i < sourceDataList.size() - 1; i ++) {
							for (int j = i + 1; j < sourceDataList.size(); j ++) {

								if ((isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) > 0) ||
										(!isSortDirectionAscending && sourceDataList.get(i).getName().compareTo(sourceDataList.get(j).getName()) < 0)) {

									SourceData tmp = sourceDataList.get(i);
									sourceDataList.set(i, sourceDataList.get(j));
									sourceDataList.set(j, tmp);
								}
							}
						}

					} else {

						// Any value other than name becomes none; descending then just reverses
						// the existing order.
						sortBy = SortTypes.none.toString();

						if (!isSortDirectionAscending)
							Collections.reverse(sourceDataList);
					}

					//limiting
					int startInt = 0;
					try {
						// start is 1-based: "3" gives index 2, while null, non-numeric or values
						// below 1 give index 0.
						startInt = Integer.parseInt(start) - 1;
						if (startInt < 0)
							startInt = 0;
					} catch(Exception e) {
						startInt = 0;
					}

					int perPageInt = 0;
					// "all" leaves perPageInt at 0, meaning no limit; a negative or invalid value
					// falls back to the default, and an invalid default also gives 0.
					if (!perPage.equals("all")) {
						try {
							perPageInt = Integer.parseInt(perPage);
							if (perPageInt < 0)
								throw new Exception();
						} catch(Exception e) {
							try {
								perPageInt = Integer.parseInt(interfaceOptionsData.getDefaultPerPage());
								if (perPageInt < 0)
									perPageInt = 0;
							} catch(Exception ex) {
								perPageInt = 0;
							}
						}
					}

					// With 10 sources, start 3 and perPage 5 give subList(2, 7); start 11 gives
					// startInt 10, which is not above the size, so subList(10, 10) returns an
					// empty page.
					if (startInt > sourceDataList.size())
						response.setSourcesList(new ArrayList<SourceData>());
					else {

						if (perPageInt == 0)
							response.setSourcesList(sourceDataList);
						else {

							if (sourceDataList.size() < (startInt + perPageInt))
								response.setSourcesList(sourceDataList.subList(startInt, sourceDataList.size()));
							else
								response.setSourcesList(sourceDataList.subList(startInt, startInt + perPageInt));
						}
					}

					// The filtered count is the size after the name filter, not the size of the
					// returned page.
					response.setFilteredSourceRecordsNumber(sourceDataList.size());

					//set displayType parameter for response
					if (displayType == null ||
							(!displayType.trim().equals("brief") &&
									!displayType.trim().equals("detail")))
						displayType = "detail";
					response.setDisplayType(displayType);

					// Values are echoed in their normalized form, with start converted back to
					// 1-based.
					if (perPageInt == 0)
						response.setPerPage("all");
					else
						response.setPerPage("" + perPageInt);

					response.setSortBy(sortBy);
					response.setSortDirection(sortDirection);
					response.setStart("" + (startInt + 1));
				}
			} catch (Exception e) {

				// This wrapper is not an IOException, so it reaches the general handler below, not
				// the not-found one.
				throw new Exception("Unable to retrieve the sources list from the sources group \"" + groupAuthentication.getSourcesGroupID() + "\" : " + e.getMessage());
			}

			// Rendering uses the relative template, while the reply is given the absolute path.
			pageContent = applyFreemarker(relativeTemplate, "");
			constructReply(200, "Ok", pageContent, freemarkerTemplate, "UTF-8");

		} catch (IOException ioe) {

			// The relative path is preferred; when it is null, it is derived from the absolute
			// path so the not-found message shows a path under the web root.
			String tmpFreeMarkerTemplate = relativeTemplate;
			if (tmpFreeMarkerTemplate == null)
				tmpFreeMarkerTemplate = constructFileRelativePath(freemarkerTemplate);

			tmpFreeMarkerTemplate = webModule.normalizeNotFoundPath(tmpFreeMarkerTemplate);
			String messageKey = "RESOURCE_PAGE_NOT_FOUND";
			String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, freemarkerTemplate, ioe.getMessage());
			String displayMessage = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, tmpFreeMarkerTemplate, "");
			throw new NotFoundReplyException(message, displayMessage, messageKey, tmpFreeMarkerTemplate);

		} catch (Exception e) {

			// Falls back to "/" when no relative template had been chosen yet.
			String tmpFreeMarkerTemplate = relativeTemplate;
			if (tmpFreeMarkerTemplate == null)
				tmpFreeMarkerTemplate = "/";

			String messageKey = "RESOURCE_PAGE_CONSTRUCTION_EXCEPTION";
			String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey, tmpFreeMarkerTemplate, e.getMessage());
			throw new Exception(message);
		}
	}

	/**
	 * Strips the web context resources directory from an absolute path, so
	 * "/srv/ctx/www/sources.html" with that home becomes "/sources.html"; a null or empty path, or
	 * one outside the home, gives "/".
	 */
	private String constructFileRelativePath(String fullFilePath) {

		String resultFilePath = "/";
		if (fullFilePath == null || fullFilePath.length() == 0)
			return resultFilePath;

		String tmpWebContextHome = null;
		// A failure while resolving the home leaves tmpWebContextHome null and is ignored here.
		try {

			if (webModule.getParentWebContext().isUseCanonicalPath())
				tmpWebContextHome = webModule.getParentWebContext().getResourcesDirectoryCanonicalPath();
			else
				tmpWebContextHome = new File(webModule.getParentWebContext().resolveVariables("${WEB_CONTEXT_HOME}/www")).toPath().toAbsolutePath().normalize().toString();
		} catch (Exception e) {
		}

		resultFilePath = fullFilePath;
		if (MuseProxyServerUtils.startsWith(resultFilePath, tmpWebContextHome, 0, false)) {

			resultFilePath = resultFilePath.substring(tmpWebContextHome.length());
			// Backslashes become forward slashes, and a leading slash is added, so the result is
			// always a URL-style path.
			resultFilePath = resultFilePath.replace("\\", "/");
			if (!resultFilePath.startsWith("/"))
				resultFilePath = "/" + resultFilePath;

		} else
			resultFilePath = "/";

		return resultFilePath;
	}
}
