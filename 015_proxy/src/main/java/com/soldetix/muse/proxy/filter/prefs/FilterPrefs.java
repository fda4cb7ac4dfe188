/*
 * Per-filter preference objects built on Prefs: a factory picks the subclass from the filter name,
 * saveToDisk writes the stored values back into the filter's XML configuration file, and the MBean
 * methods expose the object over JMX. saveToDisk finds its file through the filter manager by
 * filterName, so the name must be set first; the factory sets it for every non-null name.
 * registerMBean keeps the ObjectName it used in mBeanRegistrationName, which unregisterMBean later
 * reads, so registration has to come before unregistration.
 */
package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.jmx.NavigationPrefsMBean;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FilterPrefs extends Prefs {

	/**
	 * Empty by default; registerMBean and unregisterMBean do nothing while it is null or empty.
	 */
	private String filterName = "";
	/**
	 * Set only by registerMBean for the two filter names it handles; otherwise it stays null and
	 * unregisterMBean passes null on.
	 */
	private String mBeanRegistrationName = null;

	
	/**
	 * A null name gives a plain FilterPrefs with an empty filterName, the two known names get
	 * their dedicated subclasses, and any other name gets a plain FilterPrefs tagged with that
	 * name. Matching is exact and case-sensitive, so "navigation" takes the last branch.
	 */
	public static FilterPrefs createFilterPrefs(String filter) {
	
		FilterPrefs fp = null;

		if(filter == null) {
			fp = new FilterPrefs();
		}else
		if(filter.equals("Navigation")) {
			fp = new NavigationPrefs();
			fp.setFilterName(filter);
		}
		else
		if(filter.equals("MuseProxyAuthenticationToken")) {
			fp = new MuseProxyAuthenticationTokenPrefs();
			fp.setFilterName(filter);
		}
		else {
			fp = new FilterPrefs();
			fp.setFilterName(filter);
		}
	
		return fp;
	}
	

	/**
	 * Get the name of the <code>MuseFilter</code> corresponding to this preference class.
	 * @return the name of the <code>MuseFilter</code> corresponding to this preference class.
	 */
	public String getFilterName() {
		return filterName;
	}

	/**
	 * Set the name of the <code>MuseFilter</code> corresponding to this preference class.
	 * @param filterName the name of the <code>MuseFilter</code> corresponding to this preference class.
	 */
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	/**
	 * Will save this preference object to the disk.
 	 */
	public void saveToDisk() {

		String configurationFile = MuseProxy.getFilterManager().getConfigFile(filterName);
		// Filters without a configuration file have nothing to save.
		if(configurationFile == null || configurationFile.length() == 0) return;	
		Document document = null;

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream (new FileInputStream(configurationFile));
			// On a parse or read error the document stays null and the method returns below
			// without writing anything.
			document = ICEXmlUtil.createXmlDocument(bufferedInputStream, false);  
		}
		catch(SAXException e) {
			MuseProxy.log(1, getClass().getName(), "Could not load configuration file "+configurationFile+": "+e.getMessage());
		}
		catch(IOException e) {
			MuseProxy.log(1, getClass().getName(), "Could not load configuration file "+configurationFile+": "+e.getMessage());
		}
		finally {
			// The stream is closed whether or not parsing succeeded; a close failure is only
			// logged.
			try {
				if(bufferedInputStream != null)
					bufferedInputStream.close();
			}
			catch(IOException e) {
				MuseProxy.log(8, getClass().getName(), "Could not close "+configurationFile+": "+e.getMessage());
			}
		}

		if(document == null) return;

		// Only direct element children of ICE-CONFIG are considered; each one whose tag name has a
		// non-empty stored value gets its content replaced, e.g. a stored "60" turns
		// <TIMEOUT>30</TIMEOUT> into <TIMEOUT>60</TIMEOUT>.
		Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
        
		NodeList childs = iceConfig.getChildNodes();		
		for(int i=0; i<childs.getLength(); i++) {
			
			Node node = childs.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)	continue;

			String nodeName = node.getNodeName();
			String newValue = getRawString(nodeName);
			// Elements with no stored value, or an empty one, keep their existing content, so a
			// value cannot be cleared through this path.
			if(newValue == null || newValue.length() == 0) continue;

			NodeList values = node.getChildNodes();
			// Children are removed from last to first because the NodeList is live; walking
			// forward would skip nodes as indices shift.
			for(int j=values.getLength()-1; j>=0; j--) {
				node.removeChild(values.item(j));
			}
			node.appendChild(document.createTextNode(newValue));
		}

		// The text is written in two stages via the TEMPORARY_DIRECTORY option, using the encoding
		// declared in the loaded file; a false result is not logged here.
		boolean saved = MuseProxyServerUtils.twoStageSaveToDisk(new File(configurationFile),
					new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")), 
							ICEXmlUtil.documentToString(document, false), document.getXmlEncoding());
		if(saved)
			MuseProxy.log(4, getClass().getName(), "FilterPrefs file \""+configurationFile+"\" was successfully saved.");
	}

	
	/**
	 * Registers this preference object as an MBean.
	 * @param mbeanServer the MBean server to register in
	 * @param rootObjectName the desired MBean name.
 	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) 
		throws Exception {

		if(filterName == null || filterName.length() == 0) return;	

		// Only the two filters with MBean interfaces are registered, each with its own mBeanInfo;
		// any other name leaves mBeanRegistrationName null.
		if(filterName.equals("Navigation")) {
			// The filter name becomes a key property appended to rootObjectName; the spaces after
			// the comma are part of the string.
			mBeanRegistrationName = rootObjectName + ",   name=" + filterName;
			ProxyMBeanUtil.registerModelMBean(mbeanServer, NavigationPrefsMBean.mBeanInfo, this, mBeanRegistrationName);
			MuseProxy.log(4, getClass().getName(), "Registered JMX monitoring for the \""+filterName+"\" filter MBean.");
		}
		else
		if(filterName.equals("MuseProxyAuthenticationToken")) {
			mBeanRegistrationName = rootObjectName + ",   name=" + filterName;
			ProxyMBeanUtil.registerModelMBean(mbeanServer, MuseProxyAuthenticationTokenPrefs.mBeanInfo, this, mBeanRegistrationName);
			MuseProxy.log(4, getClass().getName(), "Registered JMX monitoring for the \""+filterName+"\" filter MBean.");
		}
	}

	/**
	 * Unregisters this preference object's MBean in the specified <code>mbeanServer</code>.
	 * @param mbeanServer the MBean server implementation.
 	 */
	public void unregisterMBean(MBeanServer mbeanServer) 
		throws Exception {

		if(filterName == null || filterName.length() == 0) return;	

		// Relies on the name stored by registerMBean.
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
		MuseProxy.log(4, this, "Unregistered JMX monitoring for the \""+filterName+"\" filter MBean.");

	}

}
