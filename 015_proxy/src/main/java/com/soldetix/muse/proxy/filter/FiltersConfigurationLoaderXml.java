/*
 * Parses the filters file into FilterDefinition objects and hands the finished list to the owning
 * Filters in one assignment. Loading fails before that assignment on a missing file or an invalid
 * FILTER, so a failed reload leaves the previous definitions in place. setConfigurationFilePath
 * must be called before load().
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a Navigation Manager filters configuration file:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;FILTERS&gt;
 *     &lt;FILTER enabled="true"&gt;
 *       &lt;NAME&gt;MuseUID&lt;/NAME&gt;
 *       &lt;CLASS&gt;com.soldetix.muse.proxy.filter.MuseUID&lt;/CLASS&gt;
 *       &lt;DESCRIPTION&gt;...&lt;/DESCRIPTION&gt;
 *       &lt;CONFIGURATION_FILE&gt;${WEB_CONTEXT_HOME}/...&lt;/CONFIGURATION_FILE&gt;
 *     &lt;/FILTER&gt;
 *   &lt;/FILTERS&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * NAME and CLASS are required; a missing enabled attribute means enabled. CONFIGURATION_FILE is
 * resolved against the variables of the module's web context.
 */
public class FiltersConfigurationLoaderXml {

    private FiltersConfiguration filtersConfiguration = null;

    private String configurationFilePath = null;

    public FiltersConfigurationLoaderXml(FiltersConfiguration filtersConfiguration) {
        this.filtersConfiguration = filtersConfiguration;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * Replaces the definitions of the Filters only when the whole file is valid.
     */
    public void load() throws Exception {
        // A null or missing path throws before anything is read or replaced.
        if (configurationFilePath == null || !new File(configurationFilePath).exists()) {
            throw new IOException("Invalid Navigation Manager filters configuration file: \"" + configurationFilePath + "\".");
        }
        Document document = ICEXmlUtil.createXmlDocument(new File(configurationFilePath), false);
        // Only the first FILTERS element is read. If there is none, the definitions become an
        // empty list.
        Element filtersElement = ICEXmlUtil.getElementByTagName(document, "FILTERS", 0);
        List<FilterDefinition> filterDefinitions = new ArrayList<FilterDefinition>();
        if (filtersElement != null) {
            for (Node node = filtersElement.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only direct FILTER element children count; text, comments and other tags are
                // skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE && "FILTER".equals(node.getNodeName())) {
                    // An exception here aborts the load before the definitions are replaced.
                    filterDefinitions.add(loadFilter((Element) node));
                }
            }
        }
        filtersConfiguration.getFilters().setFilterDefinitions(filterDefinitions);
    }

    private FilterDefinition loadFilter(Element filterElement) throws Exception {
        String name = ICEXmlUtil.getChildValue(filterElement, "NAME");
        String className = ICEXmlUtil.getChildValue(filterElement, "CLASS");
        // A NAME or CLASS that is missing or only whitespace rejects the whole file.
        if (name == null || name.trim().length() == 0 || className == null || className.trim().length() == 0) {
            throw new Exception("'/ICE-CONFIG/FILTERS/FILTER' needs a NAME and a CLASS.");
        }
        String description = ICEXmlUtil.getChildValue(filterElement, "DESCRIPTION");
        String configurationFile = ICEXmlUtil.getChildValue(filterElement, "CONFIGURATION_FILE");
        if (configurationFile != null && configurationFile.trim().length() > 0) {
            // The trimmed path has its variables resolved through the module's web context, so the
            // Filters needs a parent module here. A blank value becomes null.
            configurationFile = filtersConfiguration.getFilters().getParentWebModule().getParentWebContext().resolveVariables(configurationFile.trim());
        } else {
            configurationFile = null;
        }
        // A DOM attribute that is absent reads as the empty string, not null.
        String enabled = filterElement.getAttribute("enabled");
        // Absent means enabled; otherwise only "true" in any case enables, so enabled="yes" gives
        // false. Name and class are trimmed, and the description is stored as read.
        return new FilterDefinition(name.trim(), className.trim(), description, configurationFile,
                enabled.length() == 0 || Boolean.parseBoolean(enabled));
    }
}
