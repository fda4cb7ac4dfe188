package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tiny URL settings exposed over JMX. The values are stored in the global MuseProxy options rather
 * than in fields, so every instance reads and writes the same settings.
 */
public class TinyURLConfiguration implements TinyURLConfigurationMbean {

	private WebModule parentWebModule = null;

	/**
	 * Kept with its variables unresolved. It is resolved only when saveToDisk needs the real file.
	 */
	private String configurationPathUnresolved = null;

	private TinyURLConfigurationLoaderXml tinyURLConfigurationLoaderXml = new TinyURLConfigurationLoaderXml(this);
	private TinyURLConfigurationSaverXml tinyURLConfigurationSaverXml = new TinyURLConfigurationSaverXml(this);

	//-------------------------------------------------------------------------------------------------
	// the parameter that follows are used to keep the JMX monitoring/managment data
	private String mBeanRegistrationName = null;

	public TinyURLConfiguration(WebModule parentWebModule) {
		this.parentWebModule = parentWebModule;
	}

	public void setConfigurationPath(String configurationPath) {
		configurationPathUnresolved = configurationPath;
	}

	public String getConfigurationPath() {
		return configurationPathUnresolved;
	}


	/**
	 * The options hold the resolved path. The value returned here has its variables reverted,
	 * ready for display or saving.
	 */
	public String getTinyURLsDirectory() {
		String tinyURLsDirectory = MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
		return parentWebModule.getParentWebContext().revertVariables(tinyURLsDirectory);
	}
	/**
	 * Takes a path that may contain variables and stores it resolved in the global options.
	 */
	protected void setTinyURLsDirectory(String tinyURLsDirectoryName) {

		String tinyURLsDirectoryNameResolved = parentWebModule.getParentWebContext().resolveVariables(tinyURLsDirectoryName);
		// The paths are compared with backslashes turned into slashes, so "C:\t" and "C:/t" count
		// as equal. A null on either side always leads to a write.
		String tinyURLsOldDirectoryNameResolved = MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");

		//do not change the parameter if the value is the same
		if (
				((tinyURLsDirectoryNameResolved != null) && (tinyURLsOldDirectoryNameResolved != null)) &&
				(tinyURLsDirectoryNameResolved.replace('\\', '/').equals(tinyURLsOldDirectoryNameResolved.replace('\\', '/')))) {
				return;
		}
		// The old value is read before the write so the log can show it. Nothing is logged when
		// there was no previous value.
		String oldUnresolvedValue = getTinyURLsDirectory();
		MuseProxy.getOptions().put("WEB_TINY_URLS_DIRECTORY", tinyURLsDirectoryNameResolved);
		if (oldUnresolvedValue != null) MuseProxy.log(4, this, "The value for the Tiny URL Configuration TINY_URLS_DIRECTORY property was changed from \"" + oldUnresolvedValue + "\" to \"" + tinyURLsDirectoryName + "\".");
	}

	public long getTinyURLsTimeout() {
		return MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT");
	}
	public void setTinyURLsTimeout(long	tinyURLsTimeout) {
		long oldValue = getTinyURLsTimeout();
		//do not change the parameter if the value is the same
		if (oldValue == tinyURLsTimeout) return;
		MuseProxy.getOptions().put("WEB_TINY_URLS_TIMEOUT", "" + tinyURLsTimeout);
		// An old value of -1 suppresses the log, so moving away from -1 is not reported as a
		// change. Negative and zero values are stored as given.
		if (oldValue != -1) MuseProxy.log(4, this, "The value for the Tiny URL Configuration TINY_URLS_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + tinyURLsTimeout + "\".");
	}

	public long getRwpStateLinger() {
		return MuseProxy.getOptions().getLong("WEB_RWP_STATE_LINGER");
	}
	public void setRwpStateLinger(long rwpStateLinger) {
		long oldValue = getRwpStateLinger();
		//do not change the parameter if the value is the same
		if (oldValue == rwpStateLinger) return;
		MuseProxy.getOptions().put("WEB_RWP_STATE_LINGER", "" + rwpStateLinger);
		if (oldValue != -1) MuseProxy.log(4, this, "The value for the Tiny URL Configuration RWP_STATE_LINGER property was changed from \"" + oldValue + "\" to \"" + rwpStateLinger + "\".");
	}

	public WebModule getParentWebModule() {
		return parentWebModule;
	}

	public TinyURLConfigurationLoaderXml getTinyURLConfigurationLoaderXml() {
		return tinyURLConfigurationLoaderXml;
	}

	public TinyURLConfigurationSaverXml getTinyURLConfigurationSaverXml() {
		return tinyURLConfigurationSaverXml;
	}


	/**
	 * <b>This method is exposed through JMX</b>
	 *
	 * Saves the current TinyURLs Configuration to disk.
	 *
	 */
	public void saveToDisk() {
		// Does nothing when no configuration path is set. A path that resolves to a missing file
		// throws.
		String configurationFilePath = getConfigurationPath();
		if ((configurationFilePath == null) || (configurationFilePath.length() == 0)) {return;}

		//get the location of configuration file
		configurationFilePath = parentWebModule.getParentWebContext().resolveVariables(configurationFilePath);

		File configurationFile = new File(configurationFilePath);
		if (!configurationFile.exists()) throw new RuntimeException("Invalid TinyURLs Configuration File: '" + configurationFilePath + "'.");

		//save current configuration to a temporary document
		Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

		TinyURLConfigurationSaverXml cloneOfTinyURLConfigurationSaverXml = null;
		try {
			// Works on a copy, so the setDocument call below does not repoint the shared saver.
			cloneOfTinyURLConfigurationSaverXml = (TinyURLConfigurationSaverXml)tinyURLConfigurationSaverXml.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException("Cannot save XML TinyURLs Configuration:  " + cnse.getMessage());
		}
		cloneOfTinyURLConfigurationSaverXml.setDocument(savedConfigurationDocument);

		try {
			cloneOfTinyURLConfigurationSaverXml.save();
		} catch (Exception e) {
			throw new RuntimeException("Cannot save XML TinyURLs Configuration:  " + e.getMessage());
		}

		Element savedConfigurationRootElement = cloneOfTinyURLConfigurationSaverXml.getSavedElement();
		savedConfigurationDocument.appendChild(savedConfigurationRootElement);

		//parse te current configuration file
		Document document = null;
		try {
			document = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			throw new RuntimeException("Invalid '" + configurationFilePath + "' XML TinyURLs Configuration File: " + e.getMessage());
		}

		// Only elements that already exist directly under ICE-CONFIG are updated. Saved values
		// with no matching element are not added, and an empty new value leaves the old text in
		// place.
		Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);

		String nodeName;
		NodeList childs = iceConfig.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node childNode = childs.item(i);
			if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
			nodeName = childNode.getNodeName();

			Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
			String newValue = ICEXmlUtil.getNodeValue(newValueElement);

			if ((newValue != null) && (newValue.length() != 0)) {
				//remove the old value for the current configuration parameter
				while (childNode.getFirstChild() != null) {
					childNode.removeChild(childNode.getFirstChild());
				}

				//add as child the new value for the current configuration parameter
				childNode.appendChild(document.createTextNode(newValue));
			}
		}

		//save the current configuration file on disk
		boolean successfullySaved = false;
		try {
			successfullySaved = MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
		} catch (Exception e) {
			throw new RuntimeException("Cannot save XML TinyURLs Configuration File '" + configurationFilePath + "': " + e.getMessage());
		}
		if (successfullySaved) MuseProxy.log(4, this, "TinyURL configuration file " + configurationFile.getAbsolutePath() + " was successfully saved.");
		else throw new RuntimeException("Cannot save XML TinyURLs Configuration File '" + configurationFilePath + "'.");
	}

	/**
	 * This method is used to register the JMX monitoring/managment data (i.e. <code>register ModelMBean</code>).
	 *
	 * @param	mbeanServer an MBeanServer object.
	 * @param	rootObjectName a root name used to register the JMX monitoring/managment data (i.e. <code>register ModelMBean</code>).
	 * @exception	Exception - throws any of the various exception that might occur during the registration.
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {

		//create the MBean's name
		mBeanRegistrationName = rootObjectName + ", type=TinyURLConfiguration";

		//register the MBean
		ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, mBeanRegistrationName);
		// unregisterMBean removes the name stored above, so registration must happen before
		// unregistration.
		MuseProxy.log(4, this, "Registered JMX monitoring for \"TinyURLConfiguration\" MBean.");

	}

	/**
	 * This method is used to unregister the JMX monitoring/managment data (i.e. <code>register ModelMBean</code>).
	 *
	 * @param	mbeanServer an MBeanServer object.
	 * @exception	Exception - throws any of the various exception that might occur during the unregistration.
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
		//unregister the MBean
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
		MuseProxy.log(4, this, "Unregistered JMX monitoring for \"TinyURLConfiguration\" MBean.");
	}
}
