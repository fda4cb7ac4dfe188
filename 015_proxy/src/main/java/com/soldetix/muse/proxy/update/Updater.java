/*
 * Locates a package jar and reads its version through MuseProxyServerUtils, reporting problems as
 * text in a buffer the caller supplies instead of throwing. Each call opens its own class loader
 * over the jar and closes it afterwards.
 */
package com.soldetix.muse.proxy.update;

import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Reports the version of an installed package, a jar of ${MUSE_HOME}/proxy/lib.
 */
public class Updater {

    private final String name;
    private final File jar;

    public Updater(String name, File jar) {
        this.name = name;
        this.jar = jar;
    }

    public String getName() {
        return name;
    }

    /**
     * The version written in the jar's journal; null, with the reason in errors, when the
     * package is not installed or carries no version.
     */
    public String getGlobalPackageVersion(StringBuilder errors) {
        // The errors buffer must not be null; messages are appended without separators, so reusing
        // one buffer across calls runs them together.
        if (!jar.isFile()) {
            errors.append("The package \"").append(name).append("\" is not installed (").append(jar.getPath()).append(").");
            return null;
        }
        // The null parent stops the loader from delegating to the application class path, so only
        // the jar and bootstrap classes are visible; try-with-resources closes it and releases the
        // jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            String version = MuseProxyServerUtils.getJarVersion(loader, jar.getPath());
            if (version == null || version.length() == 0) {
                errors.append("The package \"").append(name).append("\" carries no version.");
                return null;
            }
            return version;
        } catch (Exception e) {
            // Any failure, including one from closing the loader, becomes a null result with the
            // exception message appended.
            errors.append(e.getMessage());
            return null;
        }
    }
}
