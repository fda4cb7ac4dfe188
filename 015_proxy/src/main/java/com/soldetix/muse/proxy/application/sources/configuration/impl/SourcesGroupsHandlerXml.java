/*
 * Builds sources groups from an XML file whose groups refer to sources by identifier. Both load()
 * and filter() go through read(), which checks and parses the groups file. It then loads the full
 * sources list with a new SourcesHandler built from the sources data module map. Each SOURCE_GROUP
 * that passes the filters gets the shared area and form values, every listed source identifier is
 * looked up, and the finished group is added to sourcesGroupsData.
 */
package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sources groups handler over the XML file named by the CONFIGURATION_FILE parameter:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;SOURCES_GROUPS&gt;
 *     &lt;SOURCES_GROUP&gt;
 *       &lt;IDENTIFIER/&gt; &lt;NAME/&gt;
 *       &lt;SOURCES&gt;&lt;SOURCE_ID&gt;source identifier&lt;/SOURCE_ID&gt;...&lt;/SOURCES&gt;
 *     &lt;/SOURCES_GROUP&gt;
 *   &lt;/SOURCES_GROUPS&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * The sources of a group keep the order in which the group lists them.
 */
public class SourcesGroupsHandlerXml extends SourcesGroupsHandler {

	public SourcesGroupsHandlerXml(SourcesGroupsData sourcesGroupsData, DataModuleMap sourcesDataModuleMap) {
		super(sourcesGroupsData, sourcesDataModuleMap);
	}

	@Override
	public void load() throws Exception {
		read(null, null);
	}

	@Override
	public void filter() throws Exception {
		// Absent parameters come back null, which read() treats as no filter; present values must
		// be Strings or the cast fails.
		read((String) actionParameters.get("SOURCES_GROUP_ID"), (String) actionParameters.get("SOURCE_ID"));
	}

	/**
	 * Reads the groups with the given identifier (all when null), each with its sources or only
	 * the one with the given identifier (all when null).
	 */
	private void read(String groupIdentifier, String sourceIdentifier) throws Exception {
		String configurationFilePath = configurationParameters.get("CONFIGURATION_FILE");
		if (configurationFilePath == null) {
			throw new IOException("Invalid Sources Groups configuration file: \"null\".");
		}
		// The parent web context must be set first; variables in the path are expanded before the
		// file check.
		configurationFilePath = parentWebContext.resolveVariables(configurationFilePath);
		File configurationFile = new File(configurationFilePath);
		if (!configurationFile.isFile()) {
			throw new IOException("The Sources Groups configuration file: \"" + configurationFilePath + "\" cannot be found.");
		}
		Document document = null;
		try {
			document = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			throw new IOException("Invalid \"" + configurationFilePath + "\" XML Sources Groups configuration file: " + e.getMessage());
		}

		// This runs on every read, so the sources file is parsed again for each load() or
		// filter().
		SourcesData allSources = SourcesHandler.createAndLoad(sourcesDataModuleMap, parentWebContext).getSourcesData();

		Element[] groupElements = ICEXmlUtil.getXPathNodes("SOURCES_GROUPS/SOURCES_GROUP", document.getDocumentElement());
		for (Element groupElement : groupElements) {
			SourcesGroupData group = new SourcesGroupData();
			group.setIdentifier(trim(ICEXmlUtil.getChildValue(groupElement, "IDENTIFIER")));
			group.setName(trim(ICEXmlUtil.getChildValue(groupElement, "NAME")));
			// The check comes before the identifier filter, so a group without IDENTIFIER fails
			// the read even when another group was asked for.
			if (group.getIdentifier() == null || group.getIdentifier().isEmpty()) {
				throw new IOException("The 'ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER' is missing in the \"" + configurationFilePath + "\" configuration file.");
			}
			// Example: with SOURCES_GROUP_ID "g1" only groups whose trimmed identifier equals "g1"
			// are kept; the comparison is exact and case-sensitive.
			if (groupIdentifier != null && !groupIdentifier.equals(group.getIdentifier())) continue;

			SourcesData groupSources = group.getSources();
			// Every group gets the areas, default area and forms of the full sources list; only
			// its source list differs.
			groupSources.getAreas().addAll(allSources.getAreas());
			groupSources.setDefaultArea(allSources.getDefaultArea());
			groupSources.setCategoryForm(allSources.getCategoryForm());
			groupSources.setMainForm(allSources.getMainForm());
			for (Element sourceIdElement : ICEXmlUtil.getXPathNodes("SOURCES/SOURCE_ID", groupElement)) {
				String id = ICEXmlUtil.getNodeValue(sourceIdElement).trim();
				// With SOURCE_ID "s2" only that entry is looked up; a group that does not list s2
				// is still added, with no sources.
				if (sourceIdentifier != null && !sourceIdentifier.equals(id)) continue;
				SourceData source = findSource(allSources, id);
				if (source == null) {
					// An identifier that is not in the sources file aborts the read, and groups
					// added before this point stay in sourcesGroupsData.
					throw new IOException("The sources group \"" + group.getIdentifier() + "\" names the unknown source \"" + id + "\" in the \"" + configurationFilePath + "\" configuration file.");
				}
				// The same SourceData object as in the full list is shared, not copied, and a
				// repeated SOURCE_ID adds it twice.
				groupSources.addSource(source);
			}
			sourcesGroupsData.addGroup(group);
		}
	}

	private static SourceData findSource(SourcesData sourcesData, String identifier) {
		for (SourceData source : sourcesData.getSourcesList()) {
			if (identifier.equals(source.getIdentifier())) return source;
		}
		return null;
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}
