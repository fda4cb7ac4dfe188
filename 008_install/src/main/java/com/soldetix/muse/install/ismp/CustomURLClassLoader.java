/*
 * Makes URLClassLoader's protected addURL public, so jars can be added to the search path after
 * construction; the parent loader is still asked first.
 */
package com.soldetix.muse.install.ismp;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the jars bundled with the installer, which are added while the wizard runs.
 */
public class CustomURLClassLoader extends URLClassLoader {

    public CustomURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addURL(URL url) {
        super.addURL(url);
    }
}
