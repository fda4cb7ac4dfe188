/*
 * Stores, fetches and swaps the loaded map configuration as one entry in Options under
 * IP_MAP_CONFIGURATION_NAME. saveConfig builds it from an ICEConfiguration through the XML loader.
 * refreshIpMapConfiguration copies it from newly loaded options into the options in use.
 * getGloballyIPMapConfiguration reads it back from MuseProxy's options.
 */
package com.soldetix.muse.proxy.core.ipmap;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;

public interface IPMapConfigurationLoader {
    String IP_MAP_CONFIGURATION_NAME = "IP_MAP_CONFIGURATION";

    IPMapConfiguration load();

    /**
     * Returns null when the entry is missing or holds a value of another type.
     */
    static IPMapConfiguration getGloballyIPMapConfiguration() {
        Object ipMapConfiguration = MuseProxy.getOptions().get(IP_MAP_CONFIGURATION_NAME);

        if (ipMapConfiguration instanceof IPMapConfiguration) {
            return (IPMapConfiguration) ipMapConfiguration;
        }

        return null;
    }

    /**
     * A null result from load, meaning no mappings and no fallbacks, is passed to options.put as
     * it is.
     */
    static void saveConfig(Options options, ICEConfiguration configuration) {
        IPMapConfigurationLoader ipMapConfigLoader = new IPMapConfigurationLoaderXML(configuration);
        IPMapConfiguration ipMapConfig = ipMapConfigLoader.load();

        options.put(IP_MAP_CONFIGURATION_NAME, ipMapConfig);
    }

    /**
     * Removing the entry when the new options lack it stops an earlier configuration from
     * outliving a reload that dropped it.
     */
    static void refreshIpMapConfiguration(Options usedOptions, Options loadedOptions) {
        Object ipMapConfiguration = loadedOptions.get(IP_MAP_CONFIGURATION_NAME);
        
        if (ipMapConfiguration != null) {
            usedOptions.put(IP_MAP_CONFIGURATION_NAME, ipMapConfiguration);
        } else {
            usedOptions.remove(IP_MAP_CONFIGURATION_NAME);
        }
    }
}
