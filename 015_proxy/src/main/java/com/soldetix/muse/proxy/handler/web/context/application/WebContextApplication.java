/*
 * An application-type web context that adds an integer code, a resolved path to the sources page,
 * and JMX registration for itself and its web modules. sourcesPath stays null until
 * initSourcesPath succeeds. registerMBean stores the object name that unregisterMBean later looks
 * up, so registration must come first.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

public class WebContextApplication extends WebContext implements WebContextApplicationMBean {

    private String mBeanRegistrationName = null;

    private int code = 0;

    private String sourcesPath = null;

    
    public WebContextApplication(String identifier, File configurationFile ) throws Exception {
        super( identifier, configurationFile );
    }


    public int getCode() {
        return code;
    }

    
    public void setCode(int code) {
        this.code = code;
    }

    
    public void initSourcesPath() {
        try {
            // The file constant already starts with a slash, so the joined path has two, and File
            // collapses them into one. If any step throws, sourcesPath keeps its previous value.
            File srcFile = new File(resolveVariables(ApplicationConstants.APPLICATION_WWW_ROOT_PATH + "/" +
                                                     ApplicationConstants.SOURCES_WWW_FILE_PATH));
            // The canonical form also resolves symbolic links. The other branch only makes the
            // path absolute and removes "." and ".." segments, without reading the file system.
            if (isUseCanonicalPath()) {
                this.sourcesPath = srcFile.getCanonicalPath();
            } else {
                this.sourcesPath = srcFile.toPath().toAbsolutePath().normalize().toString();
            }
        } catch (Throwable e) {
            // ignore
        }
    }


    public String getSourcesPath() {
        return this.sourcesPath;
    }


    @Override
    public void registerMBean(MBeanServer pMBeanServer, String pRootName) throws Exception {
        // Kept in a field so that unregisterMBean can find this MBean. The web modules MBean is
        // registered under the same name with ",  type=WebModules" appended.
        mBeanRegistrationName = pRootName + "type=applications, type=" + getIdentifier();

        ProxyMBeanUtil.registerModelMBean(pMBeanServer, WebContextApplicationMBean.mBeanInfo, this, mBeanRegistrationName);

        getConfiguration().getWebModules().registerMBean(pMBeanServer, mBeanRegistrationName + ",  type=WebModules");

        MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Application Web Context MBean.");
    }


    @Override
    public void unregisterMBean(MBeanServer pMBeanServer) throws Exception {
        boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(pMBeanServer, mBeanRegistrationName);

        // If this MBean was not unregistered, the web modules MBean stays registered and nothing
        // is logged.
        if (!mbeanUnregistered) {
            return;
        }

        getConfiguration().getWebModules().unregisterMBean(pMBeanServer);

        MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Application Web Context MBean.");
    }
    
}
