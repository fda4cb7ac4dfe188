/*
 * Builds one URLClassLoader for each CLASSPATH element of an XML configuration file and keeps them
 * in a map keyed by the element's id attribute. The constructor and every refresh go through
 * readConfiguration, which parses the file, resolves each semicolon-separated entry to file URLs
 * and parents the new loaders on the class loader of the proxy's source-modules manager, or on a
 * caller-given parent. The refresh methods close the loaders they replace by reflection, either
 * the one for a single id or all of them, and are synchronized with each other. getClassLoader
 * reads the volatile map without locking.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClassLoaderManager {
    /**
     * Volatile so that getClassLoader, which takes no lock, sees the whole new map once
     * refresh(ClassLoader) swaps it. refresh(String) puts into this map in place, which the
     * concurrent map allows while readers are active.
     */
    private volatile Map<String, ClassLoader> classLoaders = null;
    private String configFile = null;

    public ClassLoaderManager(String configFile) {
        this.configFile = configFile;
        classLoaders = readConfiguration(null, MuseProxy.getProxySourceModulesManager().getClassLoader());
    }

    /**
     * Parses the whole file on each call; when onlyId is non-null, only CLASSPATH elements with
     * that id are turned into loaders. Elements with an empty text or an empty id are skipped. If
     * two elements share an id, the later one replaces the earlier in the result. Any failure is
     * logged rather than thrown, so the caller gets whatever was built before it, and an empty map
     * if configFile is null or unreadable.
     */
    private Map<String, ClassLoader> readConfiguration(String onlyId, ClassLoader parent) {
        Map<String, ClassLoader> result = new ConcurrentHashMap<String, ClassLoader>();
        if (configFile != null) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(configFile);
                Document xmlDocument = ICEXmlUtil.createXmlDocument(in, false);
                Element rootElement = xmlDocument.getDocumentElement();
                Node currentNode;
                for (currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
                    if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                        String currentNodeName = currentNode.getNodeName();
                        if ("CLASSPATH".equals(currentNodeName)) {
                            String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode).trim();
                            String id = ((Element) currentNode).getAttribute("id");
                            if (currentNodeValue.length() > 0 && !id.isEmpty() && (onlyId == null || onlyId.equals(id))) {
                                // Example: the text "/opt/x/ ; /opt/y", where /opt/y is a
                                // directory holding a.jar and b.jar, yields file:/opt/x/,
                                // file:/opt/y/a.jar and file:/opt/y/b.jar.
                                String[] resources = currentNodeValue.split(";"); 
                                List<URL> lres = new ArrayList<URL>();
                                for (String resource : resources) {
                                    resource = resource.trim();
                                    //resource can be a directory or files
                                    resource = ICEConfiguration.resolveVariables(resource);
                                    // A trailing slash makes URLClassLoader treat the URL as a
                                    // directory of classes, so it is added as is, without checking
                                    // the file system.
                                    if (resource.endsWith("/")) {
                                        try {
                                            lres.add(new URL("file:" + resource));
                                        } catch (MalformedURLException ex) {
                                            MuseProxy.log(1, this, "Classpath resource "+resource+" corresponding to id="+id+" cannot be loaded: "+ex.getMessage());
                                        }
                                    } else {
                                        File maybeDir = new File(resource);
                                        // For an existing directory written without a trailing
                                        // slash, each entry it lists is added as its own URL,
                                        // without any trailing slash, so each is loaded as a jar
                                        // file. Subdirectories are included as well.
                                        if (maybeDir.isDirectory()){    
                                             String[] items = maybeDir.list();
                                             for (String item: items){
                                                 try {
                                                    lres.add(new URL("file:" + resource+"/"+item));
                                                } catch (MalformedURLException ex) {
                                                    MuseProxy.log(1, this, "Classpath resource "+resource+"/"+item+" corresponding to id="+id+" cannot be loaded: "+ex.getMessage());
                                                }
                                             }
                                        } else {
                                            try {
                                                lres.add(new URL("file:" + resource));
                                            } catch (MalformedURLException ex) {
                                                MuseProxy.log(1, this, "Classpath resource "+resource+" corresponding to id="+id+" cannot be loaded: "+ex.getMessage());
                                            }
                                        }
                                    }
                                }
                                // An id whose entries all failed to form URLs gets no loader, so
                                // getClassLoader returns null for it.
                                if (lres.size() > 0) {
                                    result.put(id, new URLClassLoader(lres.toArray(new URL[lres.size()]), parent));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                MuseProxy.log(1, this, "Unexpected exception while loading classpath:" + MuseProxyServerUtils.getStackTrace(t));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {}
                }
            }
        }
        return result;
    }

    public ClassLoader getClassLoader(String ref) {
        return classLoaders.get(ref);
    }

    /**
     * Rebuilds the loader for one id only. If the file no longer has a usable entry for ref, the
     * current loader is kept and left open. The old loader is closed only after the new one
     * exists. A loader without a public close method, or a close that fails, is passed over
     * silently. The method always returns null.
     */
    public synchronized ClassLoader refresh(String ref) {

        Map<String, ClassLoader> onlyOne = readConfiguration(ref, MuseProxy.getProxySourceModulesManager().getClassLoader());
        ClassLoader newCl = onlyOne.get(ref);
        if (newCl != null) {
            ClassLoader oldCl = classLoaders.get(ref);
            if (oldCl != null) {
                try {
                    Method m = oldCl.getClass().getMethod("close");
                    m.invoke(oldCl);
                } catch (Throwable t) {}

            }
            classLoaders.put(ref, newCl);
        }
        return null;
    }

    /**
     * Closes every current loader first and then replaces the whole map. Ids that are gone from
     * the file disappear. Between the closes and the swap, getClassLoader can still hand out a
     * loader that is already closed.
     */
    public synchronized void refresh(ClassLoader parent) {
        Set<Map.Entry<String, ClassLoader>> entries = classLoaders.entrySet();
        for (Map.Entry<String, ClassLoader> entry : entries) {
            ClassLoader cl = entry.getValue();
            if (cl != null) {
                try {
                    Method m = cl.getClass().getMethod("close");
                    m.invoke(cl);
                } catch (Throwable t) {}
            }
        }
        classLoaders = readConfiguration(null, parent);
    }

    public void refresh() {
        refresh(MuseProxy.getProxySourceModulesManager().getClassLoader());
    }

    /**
     * Lists the ids of CLASSPATH elements that have a non-empty text and id, in file order.
     * Duplicates are kept. An id listed here is not checked against URL building, so it may still
     * have no loader in getClassLoader.
     */
    public List<String> getAvailableIds() {
        List<String> result = new ArrayList<String>();
        if (configFile != null) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(configFile);
                Document xmlDocument = ICEXmlUtil.createXmlDocument(in, false);
                Element rootElement = xmlDocument.getDocumentElement();
                Node currentNode;
                for (currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
                    if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                        String currentNodeName = currentNode.getNodeName();
                        if ("CLASSPATH".equals(currentNodeName)) {
                            String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode).trim();
                            String id = ((Element) currentNode).getAttribute("id");
                            if (currentNodeValue.length() > 0 && !id.isEmpty()) {
                                result.add(id);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                MuseProxy.log(1, this, "Unexpected exception while loading available classpath ids:" + MuseProxyServerUtils.getStackTrace(t));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {}
                }
            }
        }
        return result;
    }

}
