/*
 * A web context that registers itself, and its configured web modules, as JMX model MBeans.
 * registerMBean must run before unregisterMBean, because unregistering uses the object name built
 * during registration.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

public class WebContextAdministrator extends WebContext implements WebContextAdministratorMBean {

    private String mBeanRegistrationName = null;

    public WebContextAdministrator(String identifier, File directory) throws Exception {
        super( identifier, directory);
    }

    public void registerMBean( MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // rootObjectName is joined directly to "type=" with no separator. For example, "muse:"
        // with identifier "admin" gives "muse:type=admin", and the modules are registered under
        // "muse:type=admin, name=WebModules".
        mBeanRegistrationName = rootObjectName + "type=" + getIdentifier();

        ProxyMBeanUtil.registerModelMBean( mbeanServer, mBeanInfo, this, mBeanRegistrationName);

        this.getConfiguration().getWebModules().registerMBean( mbeanServer, mBeanRegistrationName+", name=WebModules");
        
        MuseProxy.log( 4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
    }

    public void unregisterMBean( MBeanServer mbeanServer) throws Exception {
        boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean( mbeanServer, mBeanRegistrationName);
		
        // If the context's own MBean was not unregistered, the modules' MBeans are left alone and
        // nothing is logged.
        if( !mbeanUnregistered) {
            return;
        }

        this.getConfiguration().getWebModules().unregisterMBean( mbeanServer);
        
        MuseProxy.log( 4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
    }


    /**
     * Only delegates to the superclass; this class makes no changes of its own to the saved
     * document.
     */
    protected void updateDocumentForSaveToDiskAction( Document configurationDocument) {
        super.updateDocumentForSaveToDiskAction( configurationDocument);
    }

}
