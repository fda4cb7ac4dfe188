/*
 * Links a Filters object to its configuration path, its XML loader and a JMX model MBean. The
 * MBean publishes the path through getConfigurationPath. registerMBean records the object name
 * that unregisterMBean later uses.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.MBeanServer;

/**
 * The filters configuration file of a rewriting module: its path, kept with its variables, and
 * the loader that reads it into the Filters.
 */
public class FiltersConfiguration implements FiltersConfigurationMBean {

    private Filters filters = null;

    private String configurationPath = null;

    private FiltersConfigurationLoaderXml filtersConfigurationLoaderXml = null;

    /**
     * Set by registerMBean; calling unregisterMBean before it passes null.
     */
    private String mBeanRegistrationName = null;

    public FiltersConfiguration(Filters filters) {
        this.filters = filters;
        this.filtersConfigurationLoaderXml = new FiltersConfigurationLoaderXml(this);
    }

    public Filters getFilters() {
        return filters;
    }

    @Override
    public String getConfigurationPath() {
        return configurationPath;
    }

    public void setConfigurationPath(String configurationPath) {
        // Stores only the path shown over JMX. The loader's own path is set separately through
        // setConfigurationFilePath.
        this.configurationPath = configurationPath;
    }

    public FiltersConfigurationLoaderXml getFiltersConfigurationLoaderXml() {
        return filtersConfigurationLoaderXml;
    }

    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // The name is the root plus a type key; for example, root "muse:name=x" gives
        // "muse:name=x, type=FiltersConfiguration".
        this.mBeanRegistrationName = rootObjectName + ", type=FiltersConfiguration";
        // Uses the mBeanInfo constant from FiltersConfigurationMBean.
        ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, mBeanRegistrationName);
        MuseProxy.log(4, this, "Registered JMX monitoring for the \"FiltersConfiguration\" MBean.");
    }

    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);
        MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"FiltersConfiguration\" MBean.");
    }
}
