/*
 * Adds attributes to the nodes of an installed XML file that match an XPath expression. On install
 * it parses the file at the install location joined with xmlFilePath and selects nodes through
 * XPathAPI. On each node it sets every name/value pair from the two parallel arrays when the
 * attribute is missing or overwrite is true. The file is rewritten as UTF-8 only if some attribute
 * was set, and a missing file is skipped without error. Uninstall does nothing beyond the
 * framework's default.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Adds attributes to the nodes selected by an XPath expression in an XML file
 * of the installation.
 */

public class AddAttributesToXMLNode extends ProductAction {


	String muse_home = null;
	private String xmlFilePath = null;
	private String xpathToNodeStr = null;
	/**
	 * attributesNames[i] pairs with attributesValues[i], so the values array needs at least as
	 * many elements as the names array.
	 */
	private String attributesNames[] = { "" };
	private String attributesValues[] = { "" };
	
	private boolean overwrite = false;
	
	public String getXmlFilePath() {
		return xmlFilePath;
	}
	public void setXmlFilePath(String xmlFilePath) {
		this.xmlFilePath = xmlFilePath;
	}
	public String getXpathToNodeStr() {
		return xpathToNodeStr;
	}
	public void setXpathToNodeStr(String xpathToNodeStr) {
		this.xpathToNodeStr = xpathToNodeStr;
	}
	public boolean getOverwrite() {
		return overwrite;
	}
	public void setOverwrite(boolean overwite) {
		this.overwrite = overwite;
	}
	public String[] getAttributesNames() {
		return attributesNames;
	}
	public void setAttributesNames(String[] attributesNames) {
		this.attributesNames = attributesNames;
	}
	public String[] getAttributesValues() {
		return attributesValues;
	}
	public void setAttributesValues(String[] attributesValues) {
		this.attributesValues = attributesValues;
	}
	
	public void build(ProductBuilderSupport support) {
		
		try {
			muse_home = resolveString("$A(MUSE_HOME)");  	
		} catch (Throwable e) {
		}
		super.build(support);
	}
	
	public void install(ProductActionSupport support) throws ProductException {
 
		try {
			muse_home = resolveString("$P(absoluteInstallLocation)");
		} catch (Throwable e) {
		}

		try {
			// xmlFilePath is appended after a separator, so it is taken as relative to the install
			// location.
			String xmlFileStr = muse_home + File.separator + xmlFilePath;
			if (new File(xmlFileStr).exists()){
				Document xmlDoc = XMLUtils.parseXML(xmlFileStr);
				boolean updateFile = false;
				
				NodeIterator node = XPathAPI.selectNodeIterator(xmlDoc, xpathToNodeStr);
				Node n = null;
				while ((n = node.nextNode()) != null) {
				    NamedNodeMap attributes = n.getAttributes();
				    	for ( int i = 0; i < attributesNames.length; i++) {
			    			// With overwrite false, existing attributes are kept. For example,
			    			// names {"path","reloadable"} on a Context node that already has a
			    			// path attribute add only reloadable.
			    			if (attributes.getNamedItem(attributesNames[i]) == null || overwrite) {
			    				Attr id = xmlDoc.createAttribute(attributesNames[i]);
			    				id.setValue(attributesValues[i]);
			    				attributes.setNamedItem(id);
								updateFile = true;
							}
						}
				}
				
				// Skips writing when nothing changed, which leaves the file's original formatting
				// in place.
				if (updateFile ) {	
					writeXML(xmlDoc, xmlFileStr);
				}			
			}
		} catch (Exception e) {
			// Parse, XPath or index errors are reported and the install continues.
			Util.processException(getServices(), this, e, "err");
		}
		
		super.install(support);
	}

	public void replace(ProductAction oldAction, ProductActionSupport support)
			throws ProductException {
		
		super.replace(oldAction, support);
		// A replace reapplies the attributes to the newly installed file.
		install(support);
	}
	
	
	public void uninstall(ProductActionSupport support) throws ProductException {

		super.uninstall(support);
	}

	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {

		Transformer serializer = null;
		
		// Merges adjacent text nodes before serializing.
		xmlDoc.normalize();

		try {
			// create serializer if needed 
			if (serializer == null) {
				// A default TransformerFactory transformer copies the DOM unchanged into the file;
				// only the encoding is set.
				TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory
				.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(
						OutputKeys.ENCODING,
					"UTF-8"
				);                             				
			}


			// Only FileNotFoundException from opening the file reaches the caller. Transformer
			// errors are printed and the method returns normally.
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				serializer.transform(
						new DOMSource(xmlDoc), 
						new StreamResult(out)
				);
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sets the fields directly and calls install with a null support object.
	 */
	public static void main(String[] args) throws Exception{
		AddAttributesToXMLNode test = new AddAttributesToXMLNode();
		test.xmlFilePath = "/tomcat/conf/server.xml";
		test.attributesNames[0] = "attrName";
		test.attributesValues[0] = "attrVal123";
		test.xpathToNodeStr = "Server/Service/Engine/Host/Context";
		test.overwrite = false;
		test.install(null);
	}
}
