package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finish panel
 */
public class ProxyCustomisedFinishPanel extends WizardPanel {


	private int proxyPort = -1;
	private String pathToMuseProxyXml = "";
	private String description = "";
	
	
	/*
	 * Keeps information about execution.
	 */
	boolean commited = false;
	
	
	
	public ProxyCustomisedFinishPanel() {
		super();
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	public void build(WizardBuilderSupport builder) {
		super.build(builder);
	}
	/**
	 * Reads the given port from the proxy configuration; -1 when it is disabled or unreadable.
	 */
	public int getProxyPortGeneric(String portType) {
		
		int port = -1;
		
		try {
			try {
				// The resolved path is stored back, so later calls reuse it. If resolving fails,
				// parsing goes on with the path as it was.
				pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
			} catch (Throwable t) {
				
			}
			Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
			Node cfgNode = IPUtils.getConfigurationNode(museProxyXML, portType);
			
 			Element attr = (Element) cfgNode;
			String enabledPort = attr.getAttribute("enabled");
			// Only the exact value "true" counts as enabled. A missing attribute reads as an empty
			// string and leaves the port at -1.
			if (enabledPort.equals("true")) {
				port = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
			}
		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
		return port;
	
	}
	
	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {

		// PORT wins over SSL_PORT. For example, PORT disabled and SSL_PORT 8443 gives 8443. If
		// both are -1, the earlier value is kept, which is -1 unless setProxyPort was called.
		int port = getProxyPortGeneric("PORT");
		int ssl_port = getProxyPortGeneric("SSL_PORT");
		
		if (port != -1) {
			proxyPort = port;
		} else if (port == -1 && ssl_port != -1) {
			proxyPort = ssl_port;
		}
		return proxyPort;
	}
	/**
	 * @return the pathToMuseProxyXml
	 */
	public String getPathToMuseProxyXml() {
		return pathToMuseProxyXml;
	}
	/**
	 * @param pathToMuseProxyXml the pathToMuseProxyXml to set
	 */
	public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
		this.pathToMuseProxyXml = pathToMuseProxyXml;
	}
	public boolean queryEnter(WizardBeanEvent arg0) {
		// Cleared on each entry so execute can tell whether this visit ended through queryExit.
		commited = false;
		return super.queryEnter(arg0);
	}
	public boolean queryExit(WizardBeanEvent arg0) {
		commited = true;
		return true;
	}
	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public void execute(WizardBeanEvent arg0) {
		
		if (!commited && !Util.isBuildTime()) {
		
			/*
		 	 * The panel was not exited normally, so commit it here.
		 	 */
		
			queryExit(null);
		}
		super.execute(arg0);
		
	}
	
}
