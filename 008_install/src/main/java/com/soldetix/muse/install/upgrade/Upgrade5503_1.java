/*
 * Updates the Root web context's web.xml so that the SAML web module's admin paths become a fixed
 * list of six PATH patterns. If the file is missing, nothing happens. Otherwise it is first copied
 * to web.xml.bak.1, then parsed with XMLUtils. The first WEB_MODULE whose IDENTIFIER is
 * WebModuleSAML has its first ADMIN_PATHS element swapped for a newly built one. The document is
 * then written back through writeXML, which reuses one static Transformer set to UTF-8 output.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;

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

public class Upgrade5503_1 extends UpgradeBase{

    @Override
    public void upgradeStep() throws Exception {
        try {
            String filePath = muse_home + "/proxy/webcontexts/Root/WEB-INF/web.xml";
            File fileXML = new File(filePath);
            // An installation without this web.xml needs no change, so the step returns before any
            // backup or log entry.
            if (!fileXML.exists()) {
                return;
            }

            // backup web.xml
            copy(filePath, filePath+".bak.1");

            Document doc = XMLUtils.parseXML(filePath);   // parse web.xml
            Node ap = null;
            // getElementsByTagName searches all descendants, not only direct children of the root.
            NodeList webModules = doc.getDocumentElement().getElementsByTagName("WEB_MODULE");
            int count = webModules.getLength();

            for(int i=0; i<count; i++){

                Element wm = (Element)webModules.item(i);
                if ("WebModuleSAML".equals(XMLUtils.getChildValue(wm,"IDENTIFIER"))){
                    NodeList adminPathsList = wm.getElementsByTagName("ADMIN_PATHS");
                    int m = adminPathsList.getLength();
                    if (m> 0){
                        ap = adminPathsList.item(0);
                    }
                    // The loop stops at the first SAML module, even if it has no ADMIN_PATHS. In
                    // that case ap stays null and the file is left unchanged.
                    break;
                }
            }
            // The instanceof check also covers the null case, so no edit is made when no SAML
            // admin paths were found.
            if (ap instanceof Element){
                Element apEl = (Element)ap;
                Element parametersEl = (Element)apEl.getParentNode();
                Element newApEl = doc.createElement("ADMIN_PATHS");

                String[] paths = new String[]{
                    "/ssoRWP/saml/web(/.*)?",
                    "/ssoRWP/user.jsp.*",
                    "/ssoRWP/UserDetails.*",
                    "/ssoRWP2/refresh.jsp.*",
                    "/ssoRWP3/refresh.*",
                    "/ssoRWP3/keygen.*"
                };
                for(int i=0; i<paths.length; i++){
                    Element pEl = doc.createElement("PATH");
                    pEl.appendChild(doc.createTextNode(paths[i]));
                    newApEl.appendChild(pEl);
                }
                if (parametersEl != null){
                    // replaceChild keeps the new element in the old one's position. Existing PATH
                    // entries are discarded, not merged.
                    parametersEl.replaceChild(newApEl, apEl);
                    writeXML(doc, filePath);
                }
            }
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String[] args) throws Exception{
        try{
            UpgradeBase up=new Upgrade5503_1();
            up.execute();
        } catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Shared across calls and created lazily on first use, so later callers get the same UTF-8
     * output setting.
     */
    public static Transformer serializer = null;

    public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
      
      // normalize merges adjacent text nodes before serializing.
      xmlDoc.normalize();
      
      try {
         // prepare transformer
         if (serializer == null) {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            serializer = transformerFactory.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
          }

         // prepare input
         String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(), false);

         // write
         serializer.transform( new StreamSource(new StringReader(docToString)),
                               new StreamResult(new FileOutputStream(fileName)));
      }
      catch (TransformerConfigurationException e) {
         // Transformer errors are only printed, not thrown, so upgradeStep still completes as if
         // the write had succeeded.
         e.printStackTrace();
      } catch (TransformerException e) {
         e.printStackTrace();
      }
    }
}
