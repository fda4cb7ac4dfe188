/*
 * Creates one ICEClassLoader per manager, with an empty URL array and this class's own loader as
 * parent, and getClassLoader hands out that same instance every time.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;

import java.net.URL;

/**
 * Holds the class loader through which the login modules named in the configuration are loaded;
 * they come from the proxy's own class path.
 */
public class ProxyLoginModulesManager {

    private final ICEClassLoader classLoader = new ICEClassLoader(new URL[0], ProxyLoginModulesManager.class.getClassLoader());

    public ICEClassLoader getClassLoader() {
        return classLoader;
    }
}
