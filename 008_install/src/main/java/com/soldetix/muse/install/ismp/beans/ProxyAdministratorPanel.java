/*
 * A wizard panel that sets one password on the user accounts of an XML passwords file. At build
 * time, build registers the helper classes, the regexp package and the password-utility archive,
 * and copies every ID value from the default passwords file into passwordsXmlEntries. At install
 * time, queryExit (or execute, when not at build time) checks that password is non-blank and
 * equals confirmPassword. updateAllUsersPasswords then parses the installed passwordsFile, sets
 * the PWD text of each matching record, and writes the file back. When encryption is set, the
 * password is first encoded by reflection. The port helpers read the proxy configuration XML so
 * the console panel can show the admin URL.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.CustomXmlEntry;
import com.soldetix.muse.install.configurations.documents.CustomXmlParser;
import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProxyAdministratorPanel extends WizardPanel {
    /**
     * Holds a placeholder path that build expands with resolveString before parsing the file.
     */
    private String passwordsFileAtBuild = "$A(MUSE_HOME)/proxy/passwords.xml.default";
    /**
     * These element names describe the passwords file layout, and every lookup below reads these
     * fields rather than literals. main swaps all three for a different layout.
     */
    private String userRecordElemName = "USER_RECORD";
    private String userIDElemName = "ID";
    private String userPwdElemName = "PWD";
    /**
     * Both stay null until initializeCustomClassLoader obtains the loader and the utility class.
     */
    private ClassLoader customClassLoader = null;
    private Class customICEPasswordUtilClass = null;
    /**
     * Holds the last result of getProxyPort. It starts at -1 and keeps its previous value when
     * neither port is found.
     */
    int proxyPort = -1;
    private String password = "";
    private String confirmPassword = "";
    private String passwordsFile = "";
    private String pathToMuseProxyXml = "";
    /**
     * Holds the algorithm name passed to encode, which is also written as the PWD encryption
     * attribute. When it is empty, the password is stored exactly as typed.
     */
    private String encryption = "";
    /**
     * Holds the ID values snapshotted by build. It is null until build allocates it.
     */
    private String[] passwordsXmlEntries = null;
    private String passwordPanelDescription  = "";
    /**
     * path and user form the admin URL that the console panel prints.
     */
    private String path = "/admin";
    private String user = "administrator";
    /**
     * When true, getUsersFromPassFile returns at most user, so only that account's password is
     * changed.
     */
    private boolean onlyForUser = false;
    

    public static final String PASSWORD_LABEL_NAME = "Password:";
    public static final String CONFIRM_PASSWORD_LABEL_NAME = "Confirm:";

    /**
     * These classes are handed to Util.addRequiredClass in build.
     */
    private static String [] requiredClassNames = 
            {Util.class.getName(),
             CustomURLClassLoader.class.getName(), 
             CustomXmlParser.class.getName(),
             CustomXmlEntry.class.getName(),
            };

    /**
     * build overwrites each entry with its resolved path. initializeCustomClassLoader adds each
     * entry, via its short path, to the custom class loader.
     */
    public static final String [] requiredArchiveNames = 
            {"$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar"
             };
    
    /**
     * Next is disabled while the check and update run, and re-enabled whatever the outcome.
     * Returning false keeps the wizard on this panel.
     */
    public boolean queryExit(WizardBeanEvent event) {

        propertyChanged("disable_next_button");
        boolean value = customQueryExit( event );
        propertyChanged("enable_next_button");
        return value;
    }

   /**
    * A whitespace-only password or a mismatched confirmation shows a warning, selects the password
    * field and returns false before any file is touched. Any exception from the update, including
    * the RuntimeException thrown by updateAllUsersPasswords, becomes an error message and false.
    * event is never read, so execute can pass null.
    */
   private boolean customQueryExit(WizardBeanEvent event) {
        try{
            if(password.trim().equals(""))
            {    
            	Util.showMessage(getServices(), "WARNING", "Empty passwords or blank spaces are not allowed. Please enter a password.");
            	selectImplField("password");
            	return false;
             }

            if(!password.equals(confirmPassword))
            {   
              Util.showMessage(getServices(), "WARNING", "The password and confirmation you have typed does not match. Please type a new password and confirm it.");
              selectImplField("password");
              return false;
            }
            
            // This step is reached only after both checks pass.
            updateAllUsersPasswords(); 
            
        }catch(Exception ex)
            {
                Util.showMessage(getServices(), "ERROR", "Password could not be updated");
                return false;
            }
        
        return true;
    }

    /**
     * Finds the configuration node named portType in the proxy XML. A non-empty external attribute
     * wins. Otherwise the element's text is used only when its enabled attribute parses as true.
     * For example, external="8443" gives 8443, while no external attribute with enabled="false"
     * gives -1. Any lookup or parse failure is reported and returns -1.
     */
    public int getProxyPortGeneric(String portType){
        int port = -1;
        try{
       
             
             try{  
                // A resolution failure keeps the path unchanged. The resolved value replaces the
                // field, so later calls start from it.
                pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
               }catch(Throwable t){}

             Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
             Node cfgNode = IPUtils.getConfigurationNode(museProxyXML, portType);
             Element elemWithAttr = (Element) cfgNode;
             String extPort = elemWithAttr.getAttribute("external");
             if (extPort.isEmpty()) {
                 String enabledPort = elemWithAttr.getAttribute("enabled");
                 if (Boolean.parseBoolean(enabledPort))
                     port = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
             } else
                 port = Integer.parseInt(extPort);
        }catch(Exception e)
          {
            Util.processException(getServices(), this, e, "err");
       }
       return port;
   }

   /**
    * Builds the port suffix for a URL. For example, 8443 gives ":8443", while -1 and the default
    * 443 both give an empty string.
    */
   public String getProxySSLPortStr() {
        int sslPort = getProxyPortGeneric("SSL_PORT");
        if (sslPort != -1 && sslPort != 443)
            return ":" + sslPort;
        else
            return "";
   }

   /**
    * Prefers the plain port and falls back to the SSL port. For example, PORT disabled with
    * SSL_PORT 8443 gives 8443. With both missing, the earlier proxyPort value is returned.
    */
   public int getProxyPort(){
       int port = getProxyPortGeneric("PORT");
       int ssl_port = getProxyPortGeneric("SSL_PORT");

        if(port != -1)
          proxyPort = port;
        else if(port == -1 && ssl_port != -1)
          proxyPort = ssl_port;
       return proxyPort;
   }

    /**
     * Copying password into confirmPassword first means only the blank-password check can fail in
     * customQueryExit. Outside build time, the validation and update then run with their boolean
     * result discarded.
     */
    public void execute(WizardBeanEvent event){
        setConfirmPassword(password);
        super.execute(event);

        if(!Util.isBuildTime()){
          customQueryExit( null );
        }
    }


    /**
     * Does nothing once customClassLoader is set. If a failure occurs before the loader is
     * obtained, both fields stay null and a later call tries again. A failure while loading the
     * class leaves the loader set and the class null.
     */
    protected void initializeCustomClassLoader() {
        if (customClassLoader == null) {
            try {
                WizardServices ws = getWizard().getServices();
                for (int i = 0; i < requiredArchiveNames.length; i++) {
                        Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                    }
                
                customClassLoader = Util.getCustomClassLoader();
                // Initializes the class through the custom loader so it comes from the archive
                // added above.
                customICEPasswordUtilClass = Class.forName("com.soldetix.ice.util.ICEPasswordUtil", true, customClassLoader);
            }
            catch (Exception ex) {
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, ex, "err");
            }
        }
    }

    
    /**
     * Returns the trimmed text of every ID element in document order, duplicates included. A
     * missing file gives an empty Vector. With onlyForUser, it stops at the first ID equal to user
     * and returns only that one, or an empty Vector if there is none. SAX and IO errors from
     * parsing propagate to the caller.
     */
    public Vector getUsersFromPassFile(String filePath) throws SAXException, IOException {
        Vector usersList = new Vector();
        String pwdFilePath = resolveString(filePath);
        File pwdFile = new File(resolveString(pwdFilePath));
        
        if (pwdFile.exists()) {
            Document doc = XMLUtils.parseXML(pwdFilePath);
            NodeList userList = doc.getElementsByTagName(userIDElemName);
            for (int i = 0; i < userList.getLength(); i++) {
                Node n = userList.item(i);
                String userVal = n.getTextContent().trim();
                if (userVal != null) {
                    // The user comparison is exact and case-sensitive, after trimming.
                    if(onlyForUser)
                    {
                        if(userVal.equals(user))
                        {
                            usersList.add(userVal);
                            return usersList;
                        }
                    }   
                    else
                        usersList.add(userVal);
                } 
            } 
        }
        return usersList;
    }
    
    /**
     * Returns the build-time default IDs that are absent from the installed file, in default
     * order. For example, defaults [administrator, guest] with installed [administrator] give
     * [guest]. A null or empty default list gives an empty result. With onlyForUser set, the
     * installed list holds at most user, so every other default ID counts as missing.
     */
    public Vector getNewUsersFromPassFile() throws SAXException, IOException {
        Vector newUsersListDefault = new Vector();
        Vector newUsersListInstalled = new Vector();
        Vector newUsersList = new Vector();
        
        if (passwordsXmlEntries != null) {
            for (int j = 0; j < passwordsXmlEntries.length; j++) {
                newUsersListDefault.add(passwordsXmlEntries[j]);
            }
        }
        newUsersListInstalled = getUsersFromPassFile(passwordsFile);
        
        for (int i = 0; i < newUsersListDefault.size(); i++) {
            String currentID = (String) newUsersListDefault.get(i);
            if(newUsersListInstalled != null)
            {
                if (!(newUsersListInstalled.contains(currentID)))
                newUsersList.add(currentID);
            }
            else
                newUsersList = newUsersListDefault;
        }
        return newUsersList;
    }
    
    /**
     * Sets the panel password on every ID found in the installed file (only the configured user
     * when onlyForUser is set), then rewrites the whole file. Failures are reported and rethrown
     * as unchecked exceptions, so callers can tell that the write did not happen.
     */
    public void updateAllUsersPasswords() {
        try {
            // The document is parsed once and all changes are made in memory, so the file is
            // written a single time at the end.
            Document passwordDoc = XMLUtils.parseXML(resolveString(passwordsFile));
            // These IDs come from the same file and are already filtered by onlyForUser.
            Vector newUserList = getUsersFromPassFile(passwordsFile);      
            
            for (int i = 0; i < newUserList.size(); i++) {
                String newUserID = (String) newUserList.get(i);
                NodeList idList = passwordDoc.getElementsByTagName(userIDElemName);

                for (int j = 0; j < idList.getLength(); j++) {
                    Node n = idList.item(j);
                    String val = n.getTextContent().trim();
                    // Calls the String overload, which re-encodes password and rewrites the first
                    // record with this ID. It runs once for each ID element holding the value.
                    if(val != null && val.equals(newUserID))
                    {
                        //user is found -- update password
                        updateUserPassword(passwordDoc, val, password);
                    }
                } 
            }
            //write updated passwordDoc to passwordsFile
            XMLUtils.writeXML(passwordDoc, resolveString(passwordsFile));
        }catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Chosen over the String overload because the argument is a Node. It takes the first PWD
     * element under the record, sets its encryption attribute to the current encryption value, and
     * stores encodedPassword. An existing first child has its value replaced; otherwise a new text
     * node is appended. A record with no PWD element is left unchanged.
     */
    private void updateUserPassword(Document document, Node currentElement, String encodedPassword) {
        NodeList pwdList = ((Element) currentElement).getElementsByTagName(userPwdElemName);
        Element tempChildElement = null;
        if(pwdList.getLength() > 0)
        {
            tempChildElement = (Element) pwdList.item(0);
        }
        if (tempChildElement != null) {
             tempChildElement.setAttribute("encryption",encryption);
             if (tempChildElement.hasChildNodes())
                tempChildElement.getFirstChild().setNodeValue(encodedPassword);
             else {
                Text tempTextNode = document.createTextNode(encodedPassword);
                tempChildElement.appendChild(tempTextNode);
                                    }
        }
    }

    /**
     * When encryption is set, newPassword is encoded through ICEPasswordUtil.encode(password,
     * algorithm, true), called by reflection. Only the first USER_RECORD whose first ID child's
     * first node value exactly equals userName, with no trimming, is updated. If encoding fails,
     * the error is reported and rethrown, and no record is updated.
     */
    protected void updateUserPassword(Document document, String userName, String newPassword) throws Exception {
        // Runs even when encryption is empty, so a failed load is reported here on every call.
        initializeCustomClassLoader();

        String encodedPassword = null;
        if (encryption.length() > 0) {
            try {

                // encode is static, hence the null receiver. Its byte result is decoded as UTF-8
                // to give the stored text.
                byte[] encodedPasswordCharArray =  (byte[])customICEPasswordUtilClass.getMethod("encode", new Class[] {String.class, String.class, boolean.class}).invoke(null, new Object[] {newPassword, encryption, Boolean.TRUE});
                encodedPassword = new String(encodedPasswordCharArray, "UTF8");
            } catch (Exception ex) {
                Util.processException(getServices(), this, ex, "err");
                throw ex;
            }
        } else {
                    // Stores the password field. The only caller in this class passes that same
                    // field as newPassword.
                    encodedPassword = password;
        }

        Node currentElement = null;
        boolean userFound = false;
        // getElementsByTagName on the root element searches its descendants only, never the root
        // itself.
        NodeList userRecordList =     document.getDocumentElement().getElementsByTagName(userRecordElemName);
        for (int i=0; i < userRecordList.getLength(); i++) {
            // After the first match, later records are skipped, so a duplicated ID updates only
            // its first record.
            if (userFound == false) {
                currentElement = userRecordList.item(i);

                        NodeList idList = ((Element)  currentElement).getElementsByTagName(userIDElemName);
                        Element childElement = null;
                        if(idList.getLength() > 0)
                        {
                          childElement = (Element) idList.item(0);
                        }
                        // Compares the untrimmed first child's value. A record whose first ID
                        // element has no children is skipped.
                        if (childElement != null && childElement.hasChildNodes() && childElement.getFirstChild().getNodeValue().equals(userName)) {
                    userFound = true;
                    updateUserPassword(document, currentElement, encodedPassword);
                }
            }
        }
    }

    
    /**
     * Runs when the installer is built. It registers the required classes, the regexp package and
     * each archive, resolving the archive paths in place. It then snapshots every ID in the
     * default passwords file. A parse failure is reported as a warning and logged, and
     * passwordsXmlEntries keeps its previous value.
     */
    public void build( WizardBuilderSupport support ){
        super.build(support);
        for (int i = 0; i < requiredClassNames.length; i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
        
        Util.addRequiredPackage(this, support, "org.apache.regexp");
        
        for (int i = 0; i < requiredArchiveNames.length; i++) {
            requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }
        
        //read all user accounts from the passwords.xml file and store them
        //in an array of Strings - passwordsXmlEntries
        try {
            passwordsFileAtBuild = resolveString(passwordsFileAtBuild);
            File origPassFile = new File(passwordsFileAtBuild);
                  
            Document doc = XMLUtils.parseXML(passwordsFileAtBuild);
            NodeList nl  = doc.getElementsByTagName(userIDElemName);
            int len = nl.getLength();
            passwordsXmlEntries = new String[len];

            for (int i = 0; i < len; i++) {
                Node n = nl.item(i);
                // Trimmed so these values compare equal to those returned by getUsersFromPassFile.
                String val = n.getTextContent().trim();
                passwordsXmlEntries[i] = val;
            }
        }catch (Exception ex) {
            Util.processException(getServices(), this, ex, "wrn");
            support.logEvent(this, "err", ex);
        }
        
        
    }

    /**
     * Builds the -W beanId.password= line for an options file. valueType 1 writes the template
     * placeholder. Any other value writes the current password in double quotes, so a password abc
     * gives -W id.password="abc".
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries( int valueType ){

        String title= "Set Password";
        String documentation= "Set Password for Muse Proxy Users.";

        String option = "-W "+getBeanId()+".password=";
        if( valueType == 1 ){
            option += getOptionsFileTemplateValueStr();
        }
        else
        {
            option +=  "\""+ getPassword() + "\"";
        }

        return new OptionsTemplateEntry[] { 
            new OptionsTemplateEntry( title, documentation, option)
        };
    }

    public String getPassword(){
        return password;
    }
    public void setPassword(String password){
        this.password = password;
    }

    public String getConfirmPassword(){
        return confirmPassword;
    }
    public void setConfirmPassword(String confirmPassword){
        this.confirmPassword = confirmPassword;
    }


    public void setPasswordPanelDescription(String passwordPanelDescription){
        this.passwordPanelDescription  = passwordPanelDescription ;
    }
    public String getPasswordPanelDescription(){
        return passwordPanelDescription;
    }
    
    
    public void setEncryption(String encryption){
        this.encryption = encryption;
    }
    
    public String getEncryption(){
        return encryption;
    }

    
    public void setPasswordsFile(String passwordsFile){
        this.passwordsFile = passwordsFile;
    }
    
    public String getPasswordsFile(){
        return passwordsFile;
    }
    
    public void setPathToMuseProxyXml(String pathToMuseProxyXml){
        this.pathToMuseProxyXml = pathToMuseProxyXml;
    }
    
    public String getPathToMuseProxyXml(){
        return pathToMuseProxyXml;
    }
       
    public String getPasswordsFileAtBuild(){
        return passwordsFileAtBuild;
    }
    
    public void setPasswordsFileAtBuild(String passwordsFileAtBuild){
        this.passwordsFileAtBuild = passwordsFileAtBuild;
    }
    
    
     /**
      * A manual driver. It sets another element layout with SHA-256 and updates every account in a
      * local file, then runs CustomXmlParser, AdministratorPanel and CustomXmlEntry against other
      * local files. File, IO and SAX exceptions are printed; other exceptions leave main.
      */
     public static void main(String[] args){
        
        try {
        
        ProxyAdministratorPanel proxyAdminPanel = new ProxyAdministratorPanel();
        proxyAdminPanel.setUserRecordElemName("USER_ACCOUNT");
        proxyAdminPanel.setUserIDElemName("USER_NAME");
        proxyAdminPanel.setUserPwdElemName("USER_PASSWORD");
        proxyAdminPanel.setPasswordsFile("C:\\Program Files\\muse\\proxy\\webcontexts\\Applications\\MKPF\\profiles\\login\\ProxyLoginModuleUserPassword.xml");
        proxyAdminPanel.setPassword("abc");
        proxyAdminPanel.setEncryption("SHA-256");
        proxyAdminPanel.updateAllUsersPasswords();
        

                        
        Hashtable<String, String []> password = new Hashtable<String, String []>();
                
          CustomXmlParser parser = new CustomXmlParser("c:/muse/proxy/passwords.xml", "USER_RECORD", "ID");
          parser.load("default"); 
          password.put("default", parser.toArray());

          parser = new CustomXmlParser("c:/muse/proxy/passwords.xml", "USER_RECORD", "ID");
          parser.load("administrator");  
          password.put("administrator", parser.toArray());  

          AdministratorPanel adminPanel = new AdministratorPanel();
         
          
          try {
             adminPanel.updateUserPassword("c:/muse/proxy/passwords.xml", "guest","somepass");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
         
         
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setIgnoringElementContentWhitespace(true);
           factory.setValidating(false);
           factory.setNamespaceAware(true);
           // keep external entities and DTDs from being resolved
           try {
             // If any setFeature call throws, the exception is ignored and the remaining features
             // in this block are not set.
             factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           } catch (ParserConfigurationException e) {
           }
           factory.setExpandEntityReferences(false);
           DocumentBuilder builder = null;
           try {
             builder = factory.newDocumentBuilder();
           } catch (ParserConfigurationException e) {
           }
           // A failure in newDocumentBuilder leaves builder null here.
           Document document = builder.parse(new InputSource(new FileInputStream(new File("c:/muse/proxy/passwords1.xml"))));
        
     
        // Looks up the parsed entries by key and takes the first string as the entry to add.
        CustomXmlEntry        customXmlEntry = CustomXmlEntry.parseEntry(((String[]) password.get("guru1"))[0], "USER_RECORD", "ID");
        
        customXmlEntry.addEntry(document);  
        
        Element docElement = document.getDocumentElement();
        try {
                // normalize merges adjacent text nodes before writing. NoSuchMethodError is caught
                // for DOM implementations that lack the method.
                docElement.normalize();
               } catch (NoSuchMethodError e) {
               }
        
        // Overwrites the same file that was parsed above.
        FileOutputStream tempFileOutputStream=new FileOutputStream("c:/muse/proxy/passwords1.xml");
                
                XMLUtils.writeUTF8Document(document, tempFileOutputStream);
                
                tempFileOutputStream.flush();
                tempFileOutputStream.close();
        
     
         } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (SAXException e) {
        e.printStackTrace();
    }
       
     }
 
        
    /**
     * Read and written as a hidden bean property holding the build-time ID snapshot.
     */
    public String[] getPasswordsXmlEntries(){
        return passwordsXmlEntries;
    }
    public void setPasswordsXmlEntries(String[] passwordsXmlEntries){
        this.passwordsXmlEntries = passwordsXmlEntries;
    }
    
    public String getUserRecordElemName(){
        return userRecordElemName;
    }
    public void setUserRecordElemName(String userRecordElemName){
        this.userRecordElemName = userRecordElemName;
    }
    
    public String getUserIDElemName(){
        return userIDElemName;
    }
    public void setUserIDElemName(String userIDElemName){
        this.userIDElemName = userIDElemName;
    }
    
    public String getUserPwdElemName(){
        return userPwdElemName;
    }
    public void setUserPwdElemName(String userPwdElemName){
        this.userPwdElemName = userPwdElemName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * See getUsersFromPassFile for how this flag narrows which accounts are updated.
     */
    public boolean isOnlyForUser() {
        return onlyForUser;
    }

    public void setOnlyForUser(boolean onlyForUser) {
        this.onlyForUser = onlyForUser;
    }
    
}
