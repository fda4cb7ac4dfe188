/*
 * Rebuilds an applications XML file at install time from its ".default" template while keeping
 * data from the earlier file. If the target exists it is first backed up to ".bak"; the template
 * is then copied over the target, and merge combines the two. The merge removes applications
 * listed in skipNewApps from the new file, replaces each kept application's DIRECTORY element with
 * the old one when both files have one, and appends old applications whose IDENTIFIER is absent
 * from the new file. An application is the parent element of an IDENTIFIER, keyed by that
 * element's trimmed text. skipNewS must be filled from skipNewApps before merge runs; install and
 * main both do this.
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMergeProxyApplications extends ProductAction {

	String xmlPathAtInstall = "";//relative to absoluteInstallLocation

	/**
	 * For example "A;B" becomes the set {"A", "B"} in install.
	 */
	String skipNewApps = "";//Delimited by ; such as: XXXX;YYYY
    /**
     * Stays empty until install splits skipNewApps, so a direct call to merge without that step
     * skips nothing.
     */
    Set<String> skipNewS = Collections.emptySet();

	public void build( ProductBuilderSupport support ) {

		try {
			Util.addRequiredClass( this, support, Util.class.getName() );
		} catch( Exception e ) {
			Util.processException( getServices(), this, e, "err");
		}

	}

	public void install( ProductActionSupport support ) throws ProductException {

		try {
			String museHome = resolveString( "$P(absoluteInstallLocation)" );

			File xmlFile = new File(museHome + xmlPathAtInstall);
			boolean newFile=false;
			// With no earlier file there is nothing to keep, so an empty file is created,
			// overwritten by the template and not merged.
			if (!xmlFile.exists()) {
				xmlFile.createNewFile();
				newFile=true;
			}else{

				Util.copyFile(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}
			// The template is copied over the target in both cases; the old content survives only
			// in the ".bak" copy.
			Util.copyFile(museHome + xmlPathAtInstall + ".default", museHome + xmlPathAtInstall);
			if (!newFile) {
                // An empty skipNewApps leaves skipNewS empty.
                if (!skipNewApps.isEmpty()) {
                    String [] sk = skipNewApps.split(";");
                    skipNewS = new HashSet<String>(Arrays.asList(sk));
                }
				// The first argument is the new file (template content) and is the one
				// overwritten; the second is the backup read for old data.
				merge(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}

            try {
                // The template is deleted only once the target exists; any exception from this
                // cleanup is ignored so it cannot fail the install.
                if ((new File(museHome + xmlPathAtInstall)).exists()) {
                    Thread.sleep(10);
                    System.gc();
                    (new File(museHome + xmlPathAtInstall + ".default")).delete();
                }
            } catch (Exception e) { }

		} catch( Exception e ) {
			Util.processException(getServices(), this, new Exception("Failed at " + xmlPathAtInstall, e) , "err");
		}

	}

    public void skipApplications(Document document) {
        try {
            NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
            // Nodes are collected first and removed afterwards because the NodeList is live, and
            // removing during the loop would shift indices and skip entries.
            List<Node> toRemove = new ArrayList<Node>();
            for (int i = 0, n = keyNodes.getLength(); i < n; ++i) {
                Node identifierReqMap = keyNodes.item(i);
                // The identifier is the value of the IDENTIFIER element's first child; an
                // IDENTIFIER without a child throws, and since removal happens only after the
                // loop, nothing is removed in that case.
                String identifierReqMapName = identifierReqMap.getFirstChild().getNodeValue().trim();
                if (skipNewS.contains(identifierReqMapName)) {
                    toRemove.add((Element)identifierReqMap.getParentNode());
                }
            }
            //remove them
            for (Node node : toRemove) {
                node.getParentNode().removeChild(node);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Maps each identifier to the first DIRECTORY node of its application, if any.
     */
    public Hashtable<String, Node> getTableNodeParameters(Document document)
    {
        // Applications without a DIRECTORY element get no entry; a repeated identifier keeps the
        // DIRECTORY of its last occurrence.
        NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
        Hashtable<String, Node> parametersHash = new Hashtable<String, Node>();

        for (int i = 0, n = keyNodes.getLength(); i < n; ++i)
        {
          Node identifierReqMap = keyNodes.item(i);
          String identifierReqMapName = identifierReqMap.getFirstChild().getNodeValue().trim();
          Element parentReqMap = (Element)identifierReqMap.getParentNode();
          // getElementsByTagName on an element searches all descendants, not only direct children.
          NodeList  parametersList = parentReqMap.getElementsByTagName("DIRECTORY");
          if(parametersList.item(0) != null)// add in parameters if exists
          {
            parametersHash.put(identifierReqMapName, parametersList.item(0));
          }
        }

        return parametersHash;
    }

    /**
     * Swaps the first DIRECTORY element of every application whose identifier matches for a deep
     * copy of newNode.
     */
    public void setParameters(Document document, String identifier, Node newNode)
    {
        NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");

        for (int i = 0; i < keyNodes.getLength(); i++)
        {
          Node identifierReqMap = keyNodes.item(i);
          String identifierReqMapName = identifierReqMap.getTextContent().trim();
          if(identifierReqMapName.equals(identifier))
          {
              Element parentReqMap = (Element)identifierReqMap.getParentNode();
              NodeList  parametersList = parentReqMap.getElementsByTagName("DIRECTORY");
              // Assumes a DIRECTORY exists and is a direct child of the application; merge calls
              // this only for identifiers that had a DIRECTORY in the new document.
              parentReqMap.removeChild(parametersList.item(0));//remove old parameters
              // The node comes from the other document, so it must be imported before it can be
              // appended here; the copy goes at the end of the application's children.
              Node newParametersNode = document.importNode(newNode, true);
              parentReqMap.appendChild(newParametersNode);//add old parameters
          }
        }
    }

     public void merge(String xmlFile1, String xmlFile2) throws Exception
    {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();

        Document xmlDocumentNew = xmlDocumentBuilder.parse(new File(xmlFile1));
        Document xmlDocumentOld = xmlDocumentBuilder.parse(new File(xmlFile2));
        
        // Skipping runs first, so removed applications neither receive old parameters nor count as
        // present in the new file.
        skipApplications(xmlDocumentNew);

        Hashtable<String,Node> newParametersHash = new Hashtable<String,Node>();
        Hashtable<String,Node> oldParametersHash = new Hashtable<String,Node>();
        /**Merge Parameter */
        //add old parameters in parameters file(identifierMap)
        newParametersHash = getTableNodeParameters(xmlDocumentNew);
        oldParametersHash = getTableNodeParameters(xmlDocumentOld);

    
        // For each identifier with a DIRECTORY in both files, e.g. "A", the new file's DIRECTORY
        // for "A" becomes a copy of the old file's.
        Enumeration keyEn = newParametersHash.keys();

        while(keyEn.hasMoreElements())
        {
            String key = (String)keyEn.nextElement();
            if(oldParametersHash.containsKey(key))
            {
              Node oldParameters = oldParametersHash.get(key);
              setParameters(xmlDocumentNew, key, oldParameters);
            }
        }

        /**Merge Nodes*/
        //add old nodes in the new file
        LinkedHashMap<String,Node> oldNodesHash = new LinkedHashMap<String,Node>();
        // get the old nodes keyed by identifier
        oldNodesHash = getApplicationsByIdentifier(xmlDocumentOld);

        // The map keeps old applications in document order, so missing ones are appended in the
        // order they had in the old file.
        Set keyEnOld = oldNodesHash.keySet();
        Iterator it = keyEnOld.iterator();
        // Taken after skipApplications, so identifiers removed there count as absent.
        Set<String> newIdentifiers = getApplicationsByIdentifier(xmlDocumentNew).keySet();

        while(it.hasNext())
        {
          String key = (String)it.next();
          // Presence is judged by every application identifier in the new file, with or without a
          // DIRECTORY.
          if(!newIdentifiers.contains(key) )
          addOldNodesInNewFile(xmlDocumentNew, oldNodesHash.get(key));
        }
        // write the new file

        writeXML(xmlDocumentNew,xmlFile1);
       
    }

    /**
     * Maps trimmed identifier text to the IDENTIFIER's parent element; a repeated identifier keeps
     * its first position in iteration order but maps to its last element.
     */
    public LinkedHashMap<String,Node> getApplicationsByIdentifier(Document document)
    {
        NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
        LinkedHashMap<String,Node> reqMapHash = new LinkedHashMap<String,Node>();
          
        for (int i = 0; i < keyNodes.getLength(); i++)
        {

          Node identifierReqMap = keyNodes.item(i);
          String identifierReqMapName = identifierReqMap.getFirstChild().getNodeValue().trim();
          Element parentReqMap = (Element)identifierReqMap.getParentNode();
          reqMapHash.put(identifierReqMapName,parentReqMap);


        }

        return reqMapHash;
    }
    /**this method add nodes in the new file*/
    public void addOldNodesInNewFile(Document document, Node newNode)
    {
        NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
        Node newReqMapNode = document.importNode(newNode, true);
        Node parentReqMap = null;
        // Ends with the parent of the last IDENTIFIER in document order; the document must hold at
        // least one IDENTIFIER, since the container is found through it.
        for (int i = 0; i < keyNodes.getLength(); i++)
        {
            Node identifierReqMap = keyNodes.item(i);
            //need to find the last values.
            parentReqMap = identifierReqMap.getParentNode();
        }
        // Appending to that application's parent places the copied application after the existing
        // ones.
        parentReqMap.getParentNode().appendChild(newReqMapNode);
    }

	/**
	 * Shared by all instances of this class and created lazily by writeXML.
	 */
	public static Transformer serializer = null;

	public static void writeXML(Document xmlDoc,String fileName) throws FileNotFoundException
	{
		xmlDoc.normalize();
   		try
   		{
   			 if( serializer == null)
   			 {
   				 TransformerFactory transformerFactory = TransformerFactory.newInstance();
   				 serializer = transformerFactory.newTransformer();
   				 serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
   			 }
   			 // The document element is first turned into a string and then re-parsed through the
   			 // transformer, rather than transforming the DOM directly.
   			 String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(), false);
   			 FileOutputStream out = new FileOutputStream(fileName);
   			 try
   			 {
   				 // A FileNotFoundException from opening the file propagates, while transformer
   				 // errors are only printed.
   				 serializer.transform(new StreamSource(new StringReader(docToString)), new StreamResult(out));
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

	public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException {

		// Replacing an older action reruns the full install, including the backup and merge.
		install( support );

	}

	public String getXmlPathAtInstall() {

		return xmlPathAtInstall;

	}

	public void setXmlPathAtInstall( String xmlPathAtInstall ) {

		this.xmlPathAtInstall = xmlPathAtInstall;

	}

	public String getSkipNewApps() {

		return skipNewApps;

	}

	public void setSkipNewApps( String skipNewApps ) {

		this.skipNewApps = skipNewApps;

	}

    /**
     * Builds the skip set the same way install does, then merges two fixed files directly.
     */
    public static void main(String [] args) {

        XmlMergeProxyApplications xma = new XmlMergeProxyApplications();
        xma.skipNewApps = "MKPF";

        if (!xma.skipNewApps.isEmpty()) {
            String [] sk = xma.skipNewApps.split(";");
            xma.skipNewS = new HashSet<String>(Arrays.asList(sk));
        }

        try {
            xma.merge("D:/work/Applications.xml", "D:/work/Applications.xml.bak");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
