/*
 * Builds the JVM administration page. An optional "gc" action requests garbage collection and adds
 * an OPERATION_SUCCESS flag. A VM element then records memory figures, MUSE_HOME, the other system
 * properties and, when HttpSocketFactory provides them, the supported and default cipher lists.
 * The document is transformed with the VM stylesheet. The result is kept as text and encoded to
 * UTF-8 only when getPage is called.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Displays the administration page for VM.
 *
 */
public class VirtualMachine extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminVM.xsl";
    /**
     * Null until constructPage runs, in which case getPage also returns null.
     */
    private String pageContent = null;

    //------------------------------------------------------------------------------
    //
    /** Creates and initializes a new <CODE>VirtualMachine</CODE> page object.
     *
     * @param webModuleAdministrator a reference to the <CODE>WebModuleAdministrator</CODE>
     * @param handledRequest the <CODE>Request</CODE> to be handled
     */
    public VirtualMachine(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    /** Constructs the page's content in XML format, applies the XSL
     * transformation and saves the result internally.
     */
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/advanced/VM"));
        String action = null;
        List<String> actionValues = handledRequest.getParameter("action", true);
        if (actionValues != null && !actionValues.isEmpty()) {
            action = actionValues.get(0);
        }
        // "gc" is handled before the VM element is built, so the memory figures are read after
        // System.gc() returns. The success flag is added without condition, because System.gc()
        // only requests a collection and reports nothing back.
        if(action != null && action.equals("gc")) {
            System.gc();
            Element operationSuccess = adminPageDocument.createElement("OPERATION_SUCCESS");
            operationSuccess.appendChild(adminPageDocument.createTextNode("true"));
            adminNode.appendChild(operationSuccess);
        }
        adminNode.appendChild(vm(adminPageDocument));
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * @see com.soldetix.muse.proxy.handler.web.context.administrator.pages.WebModuleAdministratorPage#getPage()
     */
    public byte[] getPage() {
        if (pageContent == null) {
            return null;
        } else {
            // Encodes anew on each call rather than caching the bytes.
            return pageContent.getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * Returns a detached VM element that the caller appends. RUNTIME holds the memory numbers in
     * bytes, and each PROPERTY element carries its key in the "id" attribute and its value as
     * text.
     */
    private Node vm(Document doc) {
        Node vmNode = doc.createElement("VM");
        Node runtimeNode = doc.createElement("RUNTIME");
        // Runtime options
        Runtime rt = Runtime.getRuntime();
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "freeMemory", String.valueOf(rt.freeMemory())));
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "totalMemory", String.valueOf(rt.totalMemory())));
        // Derived rather than read from the runtime: with totalMemory 536870912 and freeMemory
        // 209715200 it reports 327155712.
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "usedMemory", String.valueOf(rt.totalMemory() - rt.freeMemory())));
        vmNode.appendChild(runtimeNode);

        // MUSE_HOME is added first, on its own, and is excluded from the loop below so it does not
        // appear twice.
        Element  property = (Element) ProxyUtil.createXmlNode(doc, "PROPERTY", System.getProperty("MUSE_HOME"));
        property.setAttribute("id", "MUSE_HOME");
        vmNode.appendChild(property);


        Properties properties = System.getProperties();
        Enumeration e = properties.keys();

        // Four home-style keys are skipped. Any entry whose key or value fails the String cast
        // throws, and the empty catch skips just that entry.
        while (e.hasMoreElements()) {
            try {
                String key = (String) e.nextElement();
                // skip MUSE_HOME (already added) and the other home properties
                if(key.equals("MUSE_HOME") || key.equals("USE_HOME") || key.equals("ICE_HOME") || key.equals("MODULES_HOME"))
                    continue;
                String value = (String) properties.get(key);
                property = (Element) ProxyUtil.createXmlNode(doc, "PROPERTY", value);
                property.setAttribute("id", key);
                vmNode.appendChild(property);
            } catch (Exception ex) {};
        }

        //print supported and default ciphers when available
        String[] allCiphers = HttpSocketFactory.getSupportedCiphers();
        // Each list appears only when the factory returns a non-null array; its entries are joined
        // with semicolons, so {"A", "B"} becomes "A;B".
        if (allCiphers != null) {
            Element cipherEl = (Element) ProxyUtil.createXmlNode(doc, "SUPPORTED_CIPHERS", Arrays.stream(allCiphers).collect(Collectors.joining(";")));
            vmNode.appendChild(cipherEl);
        }
        String[] defaultCiphers = HttpSocketFactory.getDefaultCiphers();
        if (defaultCiphers != null) {
            Element defaultCipherEl = (Element) ProxyUtil.createXmlNode(doc, "DEFAULT_CIPHERS", Arrays.stream(defaultCiphers).collect(Collectors.joining(";")));
            vmNode.appendChild(defaultCipherEl);
        }

        return vmNode;
    }

}
