/*
 * Reads an XML interface-options file into the InterfaceOptionsData held by the parent handler,
 * then checks that the result is usable. load resolves variables in the path through the parent's
 * web context, checks that the file exists, parses it and passes the root element to
 * parseRootElement. That method walks the root's direct children. It stores each section's default
 * attribute and boolean flag, and fills the section lists through loadInterfaceOptionSection.
 * Values are appended to the lists the data object already holds, so nothing is cleared before
 * loading. After the walk it checks the required lists and the LAF naming rules, and throws on the
 * first violation.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InterfaceOptionsLoaderXml {

    /**
     * Supplies the web context used for variable substitution and the InterfaceOptionsData object
     * that parsing writes into; load dereferences it, so it has to be set before load is called.
     */
    private InterfaceOptionsHandlerXml parent = null;

    /** Constructor
     *  @param parent a reference to the parent object
     */
    public InterfaceOptionsLoaderXml(InterfaceOptionsHandlerXml parent) {
        this.parent = parent;
    }

    /**
     * Throws IOException for a null path, a missing file, a directory or unparseable XML. Throws a
     * plain Exception when the parsed content fails validation.
     */
    public void load(String configurationFilePath) throws Exception {
        if (configurationFilePath == null) {
            // A null path is rejected before substitution, so resolveVariables is never reached
            // with null.
            throw new IOException("Invalid Interface Options configuration file: \"null\".");
        }

        //make variables substitution
        configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);

        File configurationFile = new File(configurationFilePath);
        // Checking both conditions rejects a path that names a directory as well as one that does
        // not exist; the message shows the path after substitution.
        if (!configurationFile.exists() || !configurationFile.isFile()) {
            throw new IOException("Invalid Interface Options configuration file: \"" + configurationFilePath + "\".");
        }

        //parse the configuration file as an XML document
        Document configurationDocument = null;
        try {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            // Any parse failure is rewrapped as an IOException that names the file path, so
            // callers see one exception type for every file-level problem; only the message of the
            // original exception is carried over.
            throw new IOException("Invalid \"" + configurationFilePath + "\" XML Interface Options configuration file: " + e.getMessage());
        }

        //get the root element of the document
        Element documentRootElement = configurationDocument.getDocumentElement();

        // The substituted path is passed on only so that validation messages can name the file.
        parseRootElement(documentRootElement, configurationFilePath);

    }

    private void parseRootElement(Element element, String configurationFilePath) throws Exception {
        // The data object is fetched once and filled in place, so each setter call or list
        // addition is visible through the parent as soon as it runs.
        InterfaceOptionsData interfaceOptionsData = parent.getInterfaceOptionsData();

        // Only direct children of the root are visited, and text and comment nodes are skipped.
        // Element names are matched case-sensitively, so an unknown or differently cased element
        // is ignored without error.
        for (Node currentNode = element.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("DISPLAY_TYPE".equals(currentNodeName)) {
                    //check the 'default' attribute of the DISPLAY_TYPE node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    // The default attribute is optional. When it is absent the previous default
                    // stays, which is "default" for LAF and null for the other sections. If a
                    // section appears twice, the later attribute wins and the VALUE entries of
                    // both sections are added.
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultDisplayType(defautAttr.getNodeValue());
                    }

                    // The list getter returns the data object's own list, so
                    // loadInterfaceOptionSection adds straight into the stored configuration.
                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getDisplayTypes());
                } else if ("PER_PAGE".equals(currentNodeName)) {
                    //check the 'default' attribute of the PER_PAGE node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultPerPage(defautAttr.getNodeValue());

                    }

                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getPerPages());
                } else if ("SORT_BY".equals(currentNodeName)) {
                    //check the 'default' attribute of the SORT_BY node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultSortBy(defautAttr.getNodeValue());
                    }

                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getSortBy());
                } else if ("SORT_DIRECTION".equals(currentNodeName)) {
                    //check the 'default' attribute of the SORT_DIRECTION node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultSortDirection(defautAttr.getNodeValue());
                    }

                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getSortDirections());
                } else if ("SOURCES_DISPLAY_TYPE".equals(currentNodeName)) {
                    //check the 'default' attribute of the SOURCES_DISPLAY_TYPE node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultSourcesDisplayType(defautAttr.getNodeValue());
                    }

                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getSourcesDisplayTypes());
                } else if ("LAF".equals(currentNodeName)) {
                    //check the 'default' attribute of the LAF node
                    Node defautAttr = currentNode.getAttributes().getNamedItem("default");
                    if (defautAttr != null) {
                        interfaceOptionsData.setDefaultLAF(defautAttr.getNodeValue());
                    }

                    loadInterfaceOptionSection((Element)currentNode, interfaceOptionsData.getLaf());
                } else if ("SOURCES_DISPLAY_TYPE_ENABLED".equals(currentNodeName)) {
                    //get the 'SOURCES_DISPLAY_TYPE_ENABLED' element value
                    boolean sourcesDisplayTypeEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    // Boolean.parseBoolean gives true only for "true" in any letter case. So
                    // "TRUE" enables the flag, while "yes", "1" or an empty element disable it. If
                    // the element is absent, the flag keeps its initial default.
                    interfaceOptionsData.setSourcesDisplayTypeEnabled(sourcesDisplayTypeEnabled);
                } else if ("SOURCES_CATEGORIES_ENABLED".equals(currentNodeName)) {
                    //get the sources categories enabled option
                    boolean sourcesCategoriesEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    interfaceOptionsData.setSourcesCategoriesEnabled(sourcesCategoriesEnabled);
                } else if ("SOURCES_FILTER_ENABLED".equals(currentNodeName)) {
                    //get the sources filter enabled option
                    boolean sourcesFilterEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    interfaceOptionsData.setSourcesFilterEnabled(sourcesFilterEnabled);
                } else if ("SOURCES_SORT_ENABLED".equals(currentNodeName)) {
                    //get the sources sort enabled option
                    boolean sourcesSortEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    interfaceOptionsData.setSourcesSortEnabled(sourcesSortEnabled);
                } else if ("ADDITIONAL_HEADER_ENABLED".equals(currentNodeName)) {
                    //get the 'ADDITIONAL_HEADER_ENABLED' option
                    boolean additionalHeaderEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    interfaceOptionsData.setAdditionalHeaderEnabled(additionalHeaderEnabled);
                } else if ("TOOLS_ENABLED".equals(currentNodeName)) {
                    //get the sources tools enabled option
                    boolean toolsEnabled = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode).trim());

                    // As with the other flags, when an element is repeated the last occurrence
                    // decides the value.
                    interfaceOptionsData.setToolsEnabled(toolsEnabled);
                }
            }
        }

        //validate the display types
        List<String> displayTypes = interfaceOptionsData.getDisplayTypes();
        // Only these four lists must hold at least one value after parsing; the sources display
        // types and LAF lists may stay empty.
        if (displayTypes == null || displayTypes.isEmpty()) {
            throw new Exception("The 'ICE-CONFIG/DISPLAY-TYPE' node is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        //validate the "per page" options
        List<String> perPages = interfaceOptionsData.getPerPages();
        if (perPages == null || perPages.isEmpty()) {
            throw new Exception("The 'ICE-CONFIG/PER-PAGE' node is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        //validate the sortBy options
        List<String> sortBy = interfaceOptionsData.getSortBy();
        if (sortBy == null || sortBy.isEmpty()) {
            throw new Exception("The 'ICE-CONFIG/SORT-BY' node is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        //validate the sort direction options
        List<String> sortDirections = interfaceOptionsData.getSortDirections();
        if (sortDirections == null || sortDirections.isEmpty()) {
            throw new Exception("The 'ICE-CONFIG/SORT-DIRECTION' node is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        //validate the values of LAFs; a valid LAF name must not be "embed"
        List<String> lafs = interfaceOptionsData.getLaf();
        if (lafs != null) {
            for (String laf : lafs) {
                // String.matches requires the pattern to cover the whole value. For example,
                // "dark_1" passes and "dark-1" fails, while "embed" passes the pattern but is then
                // rejected as reserved. A null entry is reported through the else branch.
                if (laf != null && laf.matches("^([A-Za-z0-9_]+)$")) {
                    if ("embed".equals(laf)) {
                        throw new Exception("The 'ICE-CONFIG/LAF/VALUE' " + laf + " must not be embed as this one is reserved. \"" + configurationFilePath + "\" configuration file.");
                    }
                } else {
                    throw new Exception("The 'ICE-CONFIG/LAF/VALUE' " + laf + " must contain only letters, digits and underscore(_). \"" + configurationFilePath + "\" configuration file.");
                }
            }
        }

        //validate the attribute default of the laf element. A valid LAF name must not be "embed"
        String defaultLaf = interfaceOptionsData.getDefaultLAF();
        // Unlike the list entries, a null default fails here too, because null falls to the else
        // branch. The data object's initial value "default" passes, so a file without a LAF
        // default attribute is accepted. The default is not required to appear in the LAF list.
        if (defaultLaf != null && defaultLaf.matches("^([A-Za-z0-9_]+)$")) {
            if ("embed".equals(defaultLaf)) {
                throw new Exception("The 'ICE-CONFIG/LAF/@default' " + defaultLaf + " must not be embed as this one is reserved. \"" + configurationFilePath + "\" configuration file.");
            }
        } else {
            throw new Exception("The 'ICE-CONFIG/LAF/@default' " + defaultLaf + " must contain only letters, digits and underscore(_). \"" + configurationFilePath + "\" configuration file.");
        }

    }

    /**
     * Appends the trimmed text of each direct VALUE child to the given list in document order.
     * Other children are ignored, duplicates are kept and blank values are dropped. A section with
     * only blank VALUE elements therefore adds nothing, and a required section in that state later
     * fails validation.
     */
    private void loadInterfaceOptionSection(Element element, List<String> interfaceOptionSection) throws Exception {

        for (Node currentNode = element.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("VALUE".equals(currentNodeName)) {
                    String nodeValue = ICEXmlUtil.getNodeValue(currentNode).trim();
                    // Because the value is trimmed first, whitespace-only values count as empty
                    // and are skipped.
                    if (!nodeValue.isEmpty()) {//check for empty value
                        interfaceOptionSection.add(nodeValue);
                    }
                }
            }
        }

    }
}
