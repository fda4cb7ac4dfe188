package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.prefs.FilterPrefs;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.util.List;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements an "url rewritting module" request handler loaded through
 * a "WebContext" object, using filters and navigation sessions.
 *
 */
public class WebModuleRewrittenRequestType2 extends WebModuleRewrittenRequest implements WebModuleRewrittenRequestType2MBean {

    /**
     * The filters applied to navigation sessions for this module.
     */
    private Filters filters = null ;

     /**
     * The navigation session configuration for this module.
     */
    private NavigationSessionConfiguration navigationSessionConfiguration = null;

    public static final int DEFAULT_MAX_SUBSEQUENT_CLIENTS = 0;

    /**
     * The mbean registration path
     */
    private String mBeanRegistrationName = null;
    
    /**
     * Creates a new instance of WebModuleRewrittenRequestType2
     */
    public WebModuleRewrittenRequestType2(WebContext parentContext){
        super (parentContext);
        filters = new Filters(this) ;
        navigationSessionConfiguration = new NavigationSessionConfiguration(this);
        setWebModuleLoaderXml(new WebModuleRewrittenRequestType2LoaderXml(this));
    }


    /**
     * Returns the filters for this module.
     */
    public Filters getFilters(){

        return filters ;
    }



    /**
     * Sets the filters for this module.
     */
    public void setFilters(Filters f){

        filters = f ;
    }



    /**
     * @see WebModuleRewrittenRequestType2MBean#getFiltersConfigurationFile()
     *
     */
    @Override
    public String getFiltersConfigurationFile() {

        return filters.getFiltersConfiguration().getConfigurationPath() ;
    }



    /**
     * Returns the navigation session configuration for this module.
     */
    public NavigationSessionConfiguration getNavigationSessionConfiguration() {

        return navigationSessionConfiguration;
    }



    /**
     * @see WebModuleRewrittenRequestType2MBean#getNavigationSessionConfigurationFile()
     *
     */
    @Override
    public String getNavigationSessionConfigurationFile() {

        return navigationSessionConfiguration.getConfigurationFilePath();
    }



    @Override
    public int getMaxSubsequentClients() {
    
        // The value is read from the proxy-wide MuseProxy options rather than from this module, so
        // every instance reports the same number and the setter below changes it for all of them.
        return MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS") ;
    }


    @Override
    public void setMaxSubsequentClients(int value) {
    
        
        // Equal values return before validation and before any write, so setting the current value
        // never rewrites the option.
        long currentValue = getMaxSubsequentClients();
    
        if (currentValue == value) {
            return; // nothing has to be changed
        }
        
        // only values greater or equal to -1 are accepted
        if (value < -1){ 
            // -1 is the lowest accepted value. The XML loader checks the same range first, so it
            // can report the element path instead of this unchecked exception.
            throw new RuntimeException("The input value defines an invalid integer value '" + value + "'." +
                                       " Only values greater or equal to '-1' are allowed.");
        }
        
        // change the value
        MuseProxy.getOptions().putString("MAX_SUBSEQUENT_CLIENTS", "" + value);
    
    }



    /**
     * Overloaded "clone" from the super-class "WebModuleRewrittenRequest".
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2 = (WebModuleRewrittenRequestType2) super.clone();

        // The clone receives this module's Filters object itself, not a new one, so filter state
        // is shared with the original.
        webModuleRewrittenRequestType2.setFilters( filters ) ;

        return webModuleRewrittenRequestType2;
    }



    
    /**
     * Registers this module, its filters configuration, navigation session
     * configuration and the enabled filter preferences as MBeans.
     *
     * @param mbeanServer "MBeanServer"
     * @param rootObjectName String
     * @exception Exception
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        
        // The name is kept in a field because unregisterMBean needs the same string. Calling
        // unregisterMBean before this method leaves the name null. For example, root "a=b" and
        // identifier "m1" give "a=b,name=m1".
        this.mBeanRegistrationName = rootObjectName + ",name=" + getIdentifier();
        
        ProxyMBeanUtil.registerModelMBean(mbeanServer,                                                                      // mbean server
                                          WebModuleRewrittenRequestType2MBean.mBeanInfo,                                    // mBeanInfo
                                          this,                                                                             // resource object
                                          mBeanRegistrationName);                                                                   // registration name

        // register the internal filter configuration
        filters.getFiltersConfiguration().registerMBean(mbeanServer, mBeanRegistrationName);

        // register the internal navigation manager configuration
        navigationSessionConfiguration.registerMBean(mbeanServer, mBeanRegistrationName);
        
        // register the current global filter preferences 
        Prefs currentFilterPrefs = null;
        // The enabled filters come from the global filter manager, not from this module. Their
        // preferences are registered beneath this module's registration name.
        List <FilterFactory> lastEnabledFilters = MuseProxy.getFilterManager().getEnabledFilters();
        for (FilterFactory currentEnabledFilterFactory : lastEnabledFilters) {
          
            currentFilterPrefs = currentEnabledFilterFactory.getPrefs();    
            if (currentFilterPrefs == null) {
                continue;   // there's no preferences for this filter, keep going with the next one
            }
            
            // Preferences that are not FilterPrefs are skipped silently and nothing is registered
            // for them.
            try{
            
                // we catch the ClassCastException in case the enabled filter configuration is not a FilterPrefs object
                FilterPrefs filterPrefs = (FilterPrefs)currentFilterPrefs;
            
                // register the current filter prefs 
                filterPrefs.registerMBean(mbeanServer, mBeanRegistrationName + ",  type=FiltersPreferences");
            } catch(ClassCastException classCastException) {
                continue;
            }
        }
        
        // Logged at level 4, only after every registration above has succeeded.
        MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
    }



    /**
     * Unregisters the MBeans registered by this module.
     *
     * @param mbeanServer "MBeanServer"
     * @exception Exception
     */
    @Override
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        
        // The enabled filter list is queried again here rather than reused from registration. Only
        // the filters enabled at this moment are unregistered.
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);

        // unregister the internal filter configuration        
        filters.getFiltersConfiguration().unregisterMBean(mbeanServer);

        // unregister the internal navigation manager configuration
        navigationSessionConfiguration.unregisterMBean(mbeanServer);

        // unregister the current global filter preferences 
        Prefs currentFilterPrefs = null;
        List <FilterFactory> lastEnabledFilters = MuseProxy.getFilterManager().getEnabledFilters();
        for (FilterFactory currentEnabledFilterFactory : lastEnabledFilters) {
          
            currentFilterPrefs = currentEnabledFilterFactory.getPrefs();    
            if (currentFilterPrefs == null) {
                 continue;      // there's no preferences for this filter, keep going with the next one
            }
            
            try{
            
                // we catch the ClassCastException in case the enabled filter configuration is not a FilterPrefs object
                FilterPrefs filterPrefs = (FilterPrefs)currentFilterPrefs;

                // unregister the current filter prefs 
                filterPrefs.unregisterMBean(mbeanServer);
                
            } catch(ClassCastException classCastException) {
                continue;
            }
        }
    }


    /**
     * Updates the "MAX_SUBSEQUENT_CLIENTS" parameter with the current value before saving.
     *
     * @param configurationDocument
     * @param parametersElement
     */
    @Override
    protected void updateDocumentForSaveToDiskAction(Document configurationDocument, Element parametersElement) {

        super.updateDocumentForSaveToDiskAction(configurationDocument, parametersElement);
        
        // Only the first MAX_SUBSEQUENT_CLIENTS element (index 0) is rewritten. If the element is
        // absent, none is created and the value is not saved.
        Element maximumNumberOfClientsElement = ICEXmlUtil.getElementByTagName(parametersElement, "MAX_SUBSEQUENT_CLIENTS", 0);

        if (maximumNumberOfClientsElement != null) {
            NodeList values = maximumNumberOfClientsElement.getChildNodes();
            // the node list is live, so remove from the end
            for (int i = values.getLength() - 1 ; i >= 0; i--) {
                maximumNumberOfClientsElement.removeChild(values.item(i));
            }  
            // All previous children are replaced by one text node holding the current global
            // value. For example, a saved "5" becomes "3" after the option was set to 3.
            maximumNumberOfClientsElement.appendChild(configurationDocument.createTextNode("" + getMaxSubsequentClients()));
        }
    }
}
