/*
 * Builds an Updater for a package name on request; the stored configuration file name is only
 * returned, never read here.
 */
package com.soldetix.muse.proxy.update;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;

/**
 * Gives the Updater of each installed package, by name ("museproxyfilters" for
 * ${MUSE_HOME}/proxy/lib/museproxyfilters.jar). Packages are installed by hand; this manager
 * fetches nothing, so its thread ends at once.
 */
public class UpdatesManager implements Runnable {

    private final String configurationFileName;

    public UpdatesManager(String configurationFileName) {
        this.configurationFileName = configurationFileName;
    }

    public String getConfigurationFileName() {
        return configurationFileName;
    }

    public Updater getUpdater(String name) {
        // Variables are resolved at each call; the jar is not checked here, and Updater reports a
        // missing one.
        return new Updater(name, new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/lib/" + name + ".jar")));
    }

    @Override
    public void run() {
    }
}
