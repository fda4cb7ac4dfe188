/*
 * Builds the proxy's request handlers from an XML list and hands out copies of them for each
 * connection. load parses the file and creates a RequestHandlerWeb or a RequestHandlerProxy for
 * each REQUEST_HANDLER element. It has every handler read its own file, and only after all of them
 * succeed does it swap the new list in. getAvailableRequestHandlers is empty until load has
 * succeeded once, and a failed reload leaves the earlier handlers in place.
 */
package com.soldetix.muse.proxy.handler;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.proxy.RequestHandlerProxy;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the request handlers listed in the handlers file (REQUEST_HANDLERS_CONFIGURATION_FILE):
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;REQUEST_HANDLER&gt;
 *     &lt;TYPE&gt;WEB&lt;/TYPE&gt;
 *     &lt;DESCRIPTION&gt;...&lt;/DESCRIPTION&gt;
 *     &lt;CONFIGURATION_FILE&gt;${MUSE_HOME}/proxy/modules/handlers/RequestHandlerWeb.xml&lt;/CONFIGURATION_FILE&gt;
 *   &lt;/REQUEST_HANDLER&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * TYPE names a RequestHandlerType. A request goes to the first handler, in file order, that can
 * handle it.
 */
public class RequestHandlersManager {

    private final String configurationFilePath;
    private final Vector<RequestHandler> availableRequestHandlers = new Vector<RequestHandler>();

    public RequestHandlersManager(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * Reads the file and loads every handler's own configuration; any failure is raised with a
     * message naming the file.
     */
    public void load() throws Exception {
        // isFile also rejects a directory, not only a path that does not exist.
        if (configurationFilePath == null || !new File(configurationFilePath).isFile()) {
            throw new Exception("Invalid request handlers configuration file: '" + configurationFilePath + "'.");
        }
        Document document = ICEXmlUtil.createXmlDocument(new File(configurationFilePath), false);
        Vector<RequestHandler> handlers = new Vector<RequestHandler>();
        // Only direct children of the root are scanned, in document order, which sets the handler
        // priority. Text, comments and other element names are skipped.
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE || !"REQUEST_HANDLER".equals(node.getNodeName())) {
                continue;
            }
            Element element = (Element) node;
            String typeName = ICEXmlUtil.getChildValue(element, "TYPE");
            String description = ICEXmlUtil.getChildValue(element, "DESCRIPTION");
            String file = ICEXmlUtil.getChildValue(element, "CONFIGURATION_FILE");
            // Variables such as ${MUSE_HOME} are expanded after trimming. Without a
            // CONFIGURATION_FILE element the handler receives null.
            file = file == null ? null : ICEConfiguration.resolveVariables(file.trim());
            RequestHandlerType type;
            try {
                // valueOf is exact and case-sensitive, so "WEB" works but "web" does not. A
                // missing TYPE is tried as "" and ends in the exception below.
                type = RequestHandlerType.valueOf(typeName == null ? "" : typeName.trim());
            } catch (IllegalArgumentException e) {
                throw new Exception("Unknown request handler TYPE '" + typeName + "' in '" + configurationFilePath + "'.");
            }
            // Every type other than WEB builds a proxy handler, and with only two constants that
            // means PROXY.
            RequestHandler handler = (type == RequestHandlerType.WEB) ? new RequestHandlerWeb(type, description, file) : new RequestHandlerProxy(type, description, file);
            // A handler that fails to load stops the whole method. Handlers listed after it are
            // never created, and the field keeps its old contents.
            handler.load();
            handlers.add(handler);
            MuseProxy.log(4, this, "Loaded the " + type.getIdentifier() + " request handler.");
        }
        // The field is rebuilt only once every entry has loaded, so a broken file never leaves a
        // half-filled list behind.
        availableRequestHandlers.clear();
        availableRequestHandlers.addAll(handlers);
    }

    /**
     * A copy of each loaded handler, so that every connection works on its own request state.
     */
    public Vector<RequestHandler> getAvailableRequestHandlers() {
        Vector<RequestHandler> copies = new Vector<RequestHandler>();
        for (RequestHandler handler : availableRequestHandlers) {
            try {
                // Each call returns fresh clones, so per-request state set on one connection's
                // handler does not leak into another's.
                copies.add((RequestHandler) handler.clone());
            } catch (CloneNotSupportedException e) {
                // A handler that refuses cloning is shared rather than copied, so every connection
                // then uses that same instance.
                copies.add(handler);
            }
        }
        return copies;
    }
}
