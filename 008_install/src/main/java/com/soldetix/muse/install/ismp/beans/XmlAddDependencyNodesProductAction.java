/*
 * At build time, reads the current text of each XPath-selected node from the XML file under
 * MUSE_HOME and keeps those strings in dependencyNodesValues. At install or replace, parses the
 * installed copy of the file at the same relative path and writes value i as text into the first
 * node matched by path i, only if that node is empty, then rewrites the whole file.
 * dependencyNodes and dependencyNodesValues are parallel arrays, so index i of one belongs to
 * index i of the other. The static serializer is built on the first write and reused after that.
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Add a new node at the end of an existing node in the desired xml file
 */

public class XmlAddDependencyNodesProductAction extends ProductAction
{
    /**
     * Appended directly to the install location with no separator added, so it must carry its own
     * leading separator, e.g. "/center/tasks/HarvestingTasks.tsk".
     */
    private String xmlPathAtInstall = "";//relative to absoluteInstallLocation
    private String [] dependencyNodes = {""};//relative path from the root node to the desired node
    /**
     * Parallel to dependencyNodes; filled by build from getNodesValues and read by install at the
     * same index.
     */
    private String [] dependencyNodesValues = null;

     /**
     * Get the path of the xml file
     * @return the path of the xml file
     */
    public String getXmlPathAtInstall()
    {               
        return xmlPathAtInstall;
    }
    /**
     * Set the path of the xml file from installLocation
     * @param xmlPathAtInstall the path
     */
    public void setXmlPathAtInstall( String xmlPathAtInstall)
    {               
        this.xmlPathAtInstall = xmlPathAtInstall;
    }

    public void build( ProductBuilderSupport support )
    {
        try
        {
            Util.addRequiredClass( this, support, Util.class.getName() );
            // Captures the values at build time so install can write them into the freshly
            // installed file.
            dependencyNodesValues = getNodesValues();
        }
        catch( Exception e )
        {
            Util.processException( getServices(), this, e, "err");
        }
    }

    public void install( ProductActionSupport support ) throws ProductException
    {
        try
        {
        	String museHome = resolveString( "$P(absoluteInstallLocation)" );
        	String xmlFile = museHome + xmlPathAtInstall;
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
        	Document xmlDocument = xmlDocumentBuilder.parse(new File(xmlFile) );
        	String rootTAG = xmlDocument.getDocumentElement().getNodeName();
        	// getElementsByTagName on the Document lists matches in document order, so item(0) is
        	// the document element itself.
        	NodeList listOfRecords = xmlDocument.getElementsByTagName(rootTAG);
            Node rootNode = listOfRecords.item(0);
            for(int i=0;i<dependencyNodes.length;i++)
			{
				String nodePath = dependencyNodes[i];
				NodeIterator nl = XPathAPI.selectNodeIterator( rootNode, nodePath );
				Node appendedNode = null;
				// Only the first match is used, and it is left alone if it already has any child;
				// e.g. an empty BUILD_FILE element gets the text, but one that already holds text
				// keeps it.
				if( (appendedNode = nl.nextNode()) != null && appendedNode.getFirstChild() == null)
				{
					// Index i of the values array must exist for every path, which getNodesValues
					// provides when it completes without error.
					Text textNode = xmlDocument.createTextNode(dependencyNodesValues[i]);
					appendedNode.appendChild(textNode);
			   	}
		   	}
		   writeXML( xmlDocument, xmlFile );
        }
        catch( Exception e )
        {
            // Errors are wrapped with the relative path and passed to Util.processException rather
            // than thrown from here.
            Util.processException( getServices(), this, new Exception("Failed at " + xmlPathAtInstall, e) , "err");
        }
    }

	public static void writeXML(Document xmlDoc,String fileName) throws FileNotFoundException
	{
		// Merges adjacent text nodes before output.
		xmlDoc.normalize();
   		try
   		{
   				 if( serializer == null)
   				 {
   					 TransformerFactory transformerFactory = TransformerFactory.newInstance();
   					 serializer = transformerFactory.newTransformer();
   					 serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
   				 }
   				 // Opening the file truncates it; a FileNotFoundException here propagates to the
   				 // caller, while transformer errors below are only printed.
   				 FileOutputStream out = new FileOutputStream(fileName);
   				 try
   				 {
   					 serializer.transform(new DOMSource(xmlDoc), new StreamResult(out));
   				 }
   				 finally
   				 {
   					 try
   					 {
   						 out.close();
   					 }
   					 catch(IOException ioe)
   					 {
   						 ioe.printStackTrace();
   					 }
   				 }
		}
		catch(TransformerConfigurationException tce)
		{
			tce.printStackTrace();
		}
		catch(TransformerException te)
		{
			te.printStackTrace();
		}

	}

	public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException
	{
		// Replacing an older action simply reruns the install step on the current file.
		install( support );
	}

	public String [] getDependencyNodes()
	{
		return dependencyNodes;
	}

	public void setDependencyNodes(String [] depNodes)
	{
		dependencyNodes = depNodes;
	}

	/** Reads the current values of the dependency nodes from the xml file under MUSE_HOME. */
	public String [] getNodesValues()
	{
		ArrayList nodeValues = new ArrayList(); 
		try
    	{
    		// Fallback base path kept when resolving MUSE_HOME throws anything.
    		String muse_home = "c:\\tmp\\muse";
    		try
    		{
    			muse_home = resolveString("$A(MUSE_HOME)");
    		}
    		catch(Throwable e)
    		{
    			//nothing to do;
    		}
    		Document document = XMLUtils.parseXML(muse_home+xmlPathAtInstall);
    		
    		for(int i=0;i<dependencyNodes.length;i++)
			{
				// Paths are evaluated from the document element, the same starting node that
				// install uses.
				NodeIterator nl = XPathAPI.selectNodeIterator( document.getDocumentElement(), dependencyNodes[i]);
				Node n;
				if( (n = nl.nextNode())!=null)
				{
					String nodeValue = XMLUtils.getXMLElementValue(n);
					nodeValues.add(nodeValue);
				}
				else
				{
					// An empty string for an unmatched path keeps the list aligned with
					// dependencyNodes.
					nodeValues.add("");
				}
			}
    	}
    	catch(Exception e)
    	{
        	Util.processException( getServices(), this, e, "err");
    	}
    	// If an exception stopped the loop, the array holds only the values gathered before it.
    	String [] strNodesValues = new String[nodeValues.size()];
    	nodeValues.toArray(strNodesValues);
    	return strNodesValues;
	}
	
	public static void main(String [] argc) throws Exception
	{
		XmlAddDependencyNodesProductAction test = new XmlAddDependencyNodesProductAction();
		test.xmlPathAtInstall = "/center/tasks/HarvestingTasks.tsk";
		test.dependencyNodes[0] = "TASKS/TASK[@name=\"Media Downloader [Harvesting]\"]/BUILD_FILE";
		test.dependencyNodesValues[0] = "test value";
		test.install(null);
		
	}

	/**
	 * Shared by all instances of this class and created lazily by writeXML.
	 */
	public static Transformer serializer = null;

	public String[] getDependencyNodesValues()
	{
		return dependencyNodesValues;
	}
	public void setDependencyNodesValues(String[] values)
	{
		dependencyNodesValues = values;
	}

}
