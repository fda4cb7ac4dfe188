/*
 * Stops a running proxy from the command line by sending it an authenticated GET /admin/shutdown
 * request. The steps run in order: parse the options, load the proxy configuration, fill in
 * administrator credentials from the JAAS passwords XML, let command-line values override them,
 * then publish the options through MuseProxy. Next it picks a local address that fits -i and the
 * BINDADDRESS patterns, opens an HTTP or HTTPS connection with fallbacks, and sends the request
 * with the credentials as form data. Any failure ends the process with exit status 1 from the
 * finally block of shutdown.
 */
package com.soldetix.muse.proxy;

import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.core.ServersManager;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.JaasConfiguration;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.jboss.aerogear.security.otp.Totp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MuseProxyShutdown
{
    /**
     * Assigned once in shutdown and read by the connection and POST-data helpers, so those helpers
     * may only run after the configuration has loaded. A load failure calls System.exit, so the
     * helpers never see null.
     */
    Options options;
    
    /**
     * Printed in the startup banner and in the -h usage text through getVersion.
     */
    private static final String VERSION = "0.1.0.4";
    
    public static String getVersion()
    {
        return VERSION;
    }
    
    /**
     * Runs the whole shutdown from the raw arguments. Command-line values go into a separate Prefs
     * first and are copied into the options only after the configuration file and passwords XML
     * have been read, so command-line values always win.
     */
    public void shutdown(String[] argv)
    {
        System.out.println();
        System.out.println(Constants.getProperty("PRODUCT_NAME") + " Shutdown version " + getVersion());
        System.out.println("Copyright (c) 1998-2024 Example Software Ltd. All Rights Reserved.\n");
        
        // Unlike the later failures, this path returns without calling System.exit.
        if (!ICEJavaUtil.checkMinJavaVersion("1.8"))
        {
            System.err.println("This program requires Java 1.8 or newer. Program will now exit.");
            return;
        }
        
        boolean successfullShutDown = true;
        
        int c;
        // Holds only the values given on the command line, so that each one can later be copied
        // over the configuration values with an exists check.
        Prefs args = new Prefs();

        // In the option string, each letter followed by a colon takes an argument, so -h is the
        // only bare flag; -c selects the configuration file.
        Getopt g = new Getopt("MuseProxy", argv, "i:p:t:c:u:w:e:v:h");
       
        while ((c = g.getopt()) != -1) 
        {
            switch (c) 
            { 
                // Getopt returns '?' for an unknown option or a missing argument, and the run
                // stops with status 1 before anything is loaded.
                case '?': 
                    System.exit(1);
                    break; 
                // Prints the usage text and exits with status 0 before the configuration file is
                // read.
                case 'h': 
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " Shutdown version " + getVersion());
                    System.out.println("Copyright (c) 1998-2024 Example Software Ltd. All Rights Reserved.\n");
                    System.out.println("Usage: stopMuseProxy [options]\n");
                    System.out.println("Options:");
                    System.out.println(" -h display this message");
                    System.out.println(" -u [user]");
                    System.out.println(" -w [password]");
                    System.out.println(" -e [encryption]");
                    System.out.println(" -v [TOTP verification code]");
                    System.out.println(" -i [IP address or host name] default: 127.0.0.1");
                    System.out.println(" -p [port] default: 9797");
                    System.out.println(" -t [milliseconds] default: 0; -1: shutdown now, 0: waits forever");
                    System.exit(0);
                    break; 
                case 'i': 
                    args.putString("HOST", g.getOptarg());
                    break; 
                // Integer.parseInt only checks the syntax; the value is kept as a string. For
                // example "-p 80a" prints "Invalid port: 80a" and exits 1, while "-p 99999" is
                // accepted because no range is checked.
                case 'p': 
                    try
                    {
                        String value = g.getOptarg();
                        Integer.parseInt(value);
                        args.putString("PORT", value);
                    }
                    catch (NumberFormatException e)
                    {
                        System.out.println("Invalid port: " + g.getOptarg());
                        System.exit(1);
                    }
                    break; 
                case 'c': 
                    args.putString("CONFIGURATION_FILE", g.getOptarg());;
                    break; 
                case 'u': 
                    args.putString("ADMIN_USER", g.getOptarg());;
                    break; 
                case 'w': 
                    args.putString("ADMIN_PASSWORD", g.getOptarg());;
                    break; 
                case 'e': 
                    args.putString("ENCRYPTION", g.getOptarg()); ;
                    break; 
                case 'v': 
                    args.putString("ADMIN_VERIFICATION_CODE", g.getOptarg());
                    break; 
                // Validated the same way as the port; "-t -1" parses and is stored as "-1", and
                // the value later goes into the POST body without encoding.
                case 't': 
                    try
                    {
                        String value = g.getOptarg();
                        Integer.parseInt(value);
                        args.putString("TIME", value);
                    }
                    catch (NumberFormatException e)
                    {
                        System.out.println("Invalid number: " + g.getOptarg());
                        System.exit(1);
                    }
                    break; 
                default: 
                    break; 
            } 
        }

        // The built-in configuration file name is used unless -c gave another one.
        String configurationFileName = MuseProxy.CONFIGURATION_FILE_NAME;
        if (args.exists("CONFIGURATION_FILE")) 
        {
            configurationFileName = args.getString("CONFIGURATION_FILE");
        }
        try 
        {
            // Any exception from loading the configuration is reported with the file name in
            // brackets and ends the run with status 1.
            this.options = new Options(configurationFileName);
            
            this.options.setInitialized(false);
        }
        catch (Exception e) 
        {
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            System.exit(1);
        }

        // Looks up the JAAS entry named "administrator" in the file given by the standard
        // java.security.auth.login.config system property. This must run before the overrides
        // below because it first clears ADMIN_USER and ADMIN_PASSWORD.
        this.extractAccessDetails(this.options, "administrator", System.getProperty("java.security.auth.login.config"));
        // Each command-line value replaces the one from the configuration or the passwords XML.
        // For example, with -w given, the password comes from -w while the user name and TOTP code
        // may still come from the XML record.
        if(args.exists("ADMIN_USER")) 
        {
            this.options.putString("ADMIN_USER", args.getString("ADMIN_USER"));;
        }
        if(args.exists("ADMIN_PASSWORD")) 
        {
            this.options.putString("ADMIN_PASSWORD", args.getString("ADMIN_PASSWORD"));
        }
        if(args.exists("ENCRYPTION")) 
        {
            this.options.putString("ENCRYPTION", args.getString("ENCRYPTION"));
        }
        if(args.exists("ADMIN_VERIFICATION_CODE")) 
        {
            this.options.putString("ADMIN_VERIFICATION_CODE", args.getString("ADMIN_VERIFICATION_CODE"));
        }
        if(args.exists("PORT")) 
        {
            this.options.putString("PORT", args.getString("PORT"));
        }
        if(args.exists("TIME")) 
        {
            this.options.putString("TIME", args.getString("TIME"));
        }
        
        // Must come before any connection is made, because the HTTPS path reads its SSL protocol
        // settings through MuseProxy.getOptions rather than through this.options.
        MuseProxy.setOptions(this.options);
        
        MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();

        try
        {
            String statisticsConfigurationFileName = this.options.getString("STATISTICS_CONFIGURATION_FILE");
            // The statistics file name comes from the loaded options; a load failure prints its
            // message and exits 1 before any network activity.
            museProxyStatistics.load(statisticsConfigurationFileName);
        }
        catch(Exception e)
        {
            String errorMessage = e.getMessage();

            System.err.println(errorMessage);
            System.exit(1);
        }

        MuseProxy.setStatistics(museProxyStatistics);
        
        boolean useHostAddress = false;
        
        String bindAddress = null;
        
        // resolve the BINDADDRESS patterns to the list of bind addresses
        Vector<BindAddressPattern> patternsList = ServersManager.tokenizePattern(this.options.getString("BINDADDRESS"));
        // Despite the parameter name used later, this list holds the resolved bind addresses, and
        // createHttpConnection matches local addresses against it and falls back to its first
        // entry.
        Vector<String> allBindAddress = ServersManager.resolveBindAddressesPatterns(patternsList);
        
        // May be absent when -i was not given; createHttpConnection treats a null or blank host as
        // "choose an address automatically".
        bindAddress = args.getString("HOST");
        
        try 
        {
            // A bad -i host surfaces here as UnknownHostException from InetAddress.getByName. A
            // failure to get the local host is wrapped in a plain IOException, so it reaches the
            // IOException handler instead of the DNS message.
            Http connection = this.createHttpConnection(bindAddress, allBindAddress);

            System.out.println("Sending shutdown request to IP: " + connection.getInetAddress().getHostAddress() + ".");
            
            Client client = new Client(connection.getSocket());

            Request shutdownRequest = new Request(client);
            shutdownRequest.setCommand("GET");
            // The same suffix goes into both the URL and the status line. For example ENCRYPTION
            // "md5" gives "/admin/shutdown?encryption=md5", an empty value gives
            // "/admin/shutdown?encryption=", and no ENCRYPTION key gives the bare path.
            String encryptionString = "";
            if(this.options.exists("ENCRYPTION") == true)
            {
                if(this.options.getString("ENCRYPTION") != null)
                {
                    encryptionString = "?encryption=" + URLEncoder.encode(this.options.getString("ENCRYPTION"), "UTF-8");
                }
                else
                {
                    encryptionString = "?encryption=";
                }
            }
            shutdownRequest.setURL("/admin/shutdown" + encryptionString);
            shutdownRequest.setProtocol("HTTP/1.0");

            // Uses the numeric address of the chosen connection plus the configured PORT value.
            shutdownRequest.addHeaderField("Host", connection.getInetAddress().getHostAddress() + ":" + this.options.getInteger("PORT"));
            // The credentials, optional verification code and optional wait time travel as
            // URL-encoded form data in the request body, not in the URL.
            shutdownRequest.setData(this.createPOSTData());
            // Built by hand from the same path and suffix as setURL, so both must be changed
            // together.
            shutdownRequest.setStatusLine("GET " + "/admin/shutdown" + encryptionString + " " + "HTTP/1.0");

            // The shutdown object is passed as the owner argument to both calls, the same value
            // given to the Http constructors.
            connection.sendRequest(this, shutdownRequest);
            Reply r = connection.recvReply(this, shutdownRequest);
            // Only status 200 counts as success; any other status line is printed, and the finally
            // block then exits with status 1.
            if(r.getStatusCode() == 200)
            {
                System.out.println("Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
            }
            else
            {
                System.out.println("Reply: " + r.getStatusLine());
                successfullShutDown = false;
            }
            
            try
            {
                // Reads the reply body to end of stream and discards it before closing the socket;
                // errors here do not change the exit status.
                InputStream content = r.getContent();
                if(content != null)
                {
                    byte[] buffer = new byte[8192];
                    int count = 0;

                    while((count = content.read(buffer, 0, buffer.length)) != -1)
                    {
                    }
                }

                connection.getSocket().close();
            }
            // draining the reply and closing the socket are best effort
            catch(Exception e)
            {
            }
        }
        catch (UnknownHostException e) 
        {    
            // Reached when the -i host or a local address cannot be resolved.
            System.err.println("Cannot determine local hostname. Please check your DNS settings of the machine (local network).");
            System.err.println("Cannot connect to " + Constants.getProperty("PRODUCT_NAME") + " to shutdown it.");
            successfullShutDown = false;
            return;
        }
        catch (IOException e) 
        {
            System.err.println(e.toString());
            successfullShutDown = false;
            return;
        }
        catch(RetryRequestException e)
        {
            // Ends with status 1 without printing anything.
            successfullShutDown = false;
            return;
        }
        finally 
        {
            // The returns in the catch blocks above still pass through here, so every failure
            // path, including a non-200 reply, ends with status 1.
            if(successfullShutDown == false)
            {
                System.exit(1);
            }
        }
    }

    /**
     * The two resets make sure that credentials from the configuration file are never sent. If no
     * passwords XML is found, the user and password stay empty strings, and createPOSTData then
     * sends "userName=&userPassword=".
     */
    private void extractAccessDetails(Options options, String adminUser, String jaasConfigurationFileName)
    {
        options.putString("ADMIN_USER", "");
        options.putString("ADMIN_PASSWORD", "");
        
        if(adminUser == null)
        {
            return;
        }
        
        // Returns null when the JAAS property is unset, the file cannot be read or parsed, or no
        // matching XML login module is configured; each of these leaves the empty credentials in
        // place.
        String passwordsXMLFileName = this.extractPasswordsXMLFileName(adminUser, jaasConfigurationFileName);
        if(passwordsXMLFileName == null)
        {
            return;
        }
        
        // replace any available variables    
        this.extractAccessDetailsFromPasswordsXML(options, adminUser, new File(ICEConfiguration.resolveVariables(passwordsXMLFileName)));
    }

    /**
     * Finds the passwords file path in the JAAS configuration. adminUser is used as the name of
     * the login configuration entry, and inside that entry the first module that is the XML login
     * module and has a String "passwords" option supplies the path.
     */
    private String extractPasswordsXMLFileName(String adminUser, String jaasConfigurationFileName)
    {
        // jaas.config file is not defined
        if (jaasConfigurationFileName == null || jaasConfigurationFileName.length() == 0)
        {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        try
        {
            // Variables in the JAAS path are resolved before opening it, the same way as for the
            // passwords file path.
            FileInputStream fstream = new FileInputStream(ICEConfiguration.resolveVariables(jaasConfigurationFileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

            String strLine;
            
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)   
            {
              // The file is rebuilt as one string with CRLF line ends because
              // JaasConfiguration.load parses text, not a file.
              sb.append(strLine).append("\r\n");
            }
            
            //Close the input stream
            fstream.close();
        }
        catch(Exception e)
        {
            System.err.println("Cannot read the jaas.config file[" + jaasConfigurationFileName + "]: " + e.toString());
            return null;
        }
        
        JaasConfiguration jc = new JaasConfiguration();
        try
        {
            jc.load(sb.toString());
            // get the Configuration object from the JaasConfiguration class to verify if the user name has been configured at all
            AbstractMap configuration = jc.getConfiguration();

            // A missing entry for this name means the user is not configured at all, so the search
            // stops without error.
            LinkedList linkedList = (LinkedList)configuration.get(adminUser);
            if(linkedList == null)
            {
                return null;
            }

            Iterator i = linkedList.iterator();
            while(i.hasNext()) 
            {
                JaasConfiguration.ModuleConfigurationEntry mce = (JaasConfiguration.ModuleConfigurationEntry) i.next();
                if(mce != null)
                {
                    String loginModuleName = mce.getLoginModuleName();
                    if(loginModuleName != null)
                    {
                        // Modules with any other login module class are skipped, so a login
                        // configuration without the XML module yields null.
                        if(loginModuleName.equals("com.soldetix.ice.security.authentication.ICELoginModuleXML") == true)
                        {
                            Map mceOptions = mce.getOptions();
                            if(mceOptions != null)
                            {
                                // A non-String option value is ignored, and the search continues
                                // with the next module.
                                Object passwordsXMLFileName = mceOptions.get("passwords");
                                if(passwordsXMLFileName != null && passwordsXMLFileName instanceof String)
                                {
                                    return (String)passwordsXMLFileName;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            System.err.println("Cannot load the jaas.config file[" + jaasConfigurationFileName + "]: " + e.toString());
            return null;
        }
        
        return null;
    }
    
    /**
     * Reads the user records, which are direct child elements of the root. The first record whose
     * ID equals adminUser and has a PWD element supplies the credentials, the encryption attribute
     * and, if it has a TOTP secret, a freshly computed verification code.
     */
    private void extractAccessDetailsFromPasswordsXML(Options options, String adminUser, File passwordsXmlFile)
    {
        // A missing passwords file is not reported; the empty credentials simply remain.
        if(passwordsXmlFile == null || passwordsXmlFile.exists() == false)
        {
            return;
        }
        
        try
        {
            Document passwordsDocument = ICEXmlUtil.createXmlDocument(passwordsXmlFile, false);
            Element root = passwordsDocument.getDocumentElement();

            // Text and comment nodes between records are skipped by the element-type check below.
            NodeList userRecordNodes = root.getChildNodes();
            if(userRecordNodes != null)
            {
                for(int i=0; i<userRecordNodes.getLength(); i++)
                {
                    if(userRecordNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element userRecordNode = (Element)userRecordNodes.item(i);

                        // Records without an ID child cannot match and are skipped.
                        String tmp = ICEXmlUtil.getChildValue(userRecordNode, "ID");
                        if(tmp == null)
                        {
                            continue;
                        }
                        
                        // If the matching record lacks PWD, the loop goes on, so a later record
                        // with the same ID can still supply the credentials.
                        if(tmp.equals(adminUser) == true)
                        {
                            // Only the first TOTP_SECRET element is used; an empty or absent
                            // secret leaves the verification code null, and the POST body then
                            // omits it.
                            Element usernameElement = ICEXmlUtil.getElementByTagName(userRecordNode, "TOTP_SECRET", 0);

                            String verificationCode = null;
                            if(usernameElement != null)
                            {
                                String secret = ICEXmlUtil.getNodeValue(usernameElement);
                                if(secret != null && secret.isEmpty() == false)
                                {
                                    // The code is computed once, at the moment this runs, from the
                                    // stored secret using the TOTP algorithm.
                                    Totp totp = new Totp(secret);
                                    verificationCode = totp.now();
                                }
                            }

                            Element passwordElement = ICEXmlUtil.getElementByTagName(userRecordNode, "PWD", 0);
                            if(passwordElement != null)
                            {
                                String adminPassword = ICEXmlUtil.getNodeValue(passwordElement);
                                // DOM getAttribute returns an empty string when the attribute is
                                // absent, so ENCRYPTION then becomes "" and the URL ends with
                                // "?encryption=".
                                String passwordEncryption = passwordElement.getAttribute("encryption");
                                
                                this.addAdministratorAccessDetails(options, adminUser, adminPassword, passwordEncryption, verificationCode);
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // SAXException from a malformed file is ignored silently, while I/O errors are
            // printed; both leave the credentials empty.
            System.err.println(e.toString());
        }
        catch(SAXException e)
        {
        }
    }
    
    /**
     * Stores only non-null values, so a PWD element without a value keeps the empty password set
     * earlier.
     */
    private void addAdministratorAccessDetails(Options options, String adminUser, String adminPassword, String passwordEncryption, String verificationCode)
    {
        if(adminUser != null)
        {
            options.putString("ADMIN_USER", adminUser);
        }
        if(adminPassword != null)
        {
            options.putString("ADMIN_PASSWORD", adminPassword);
        }
        if(passwordEncryption != null)
        {
            options.putString("ENCRYPTION", passwordEncryption);
        }
        if(verificationCode != null)
        {
            options.putString("ADMIN_VERIFICATION_CODE", verificationCode);
        }
    }
    
    /**
     * Chooses the target address among this machine's IPs. An -i host that is local and no bind
     * addresses means that address is used as given. Otherwise loopback, link-local and non-IPv4
     * addresses are skipped unless they equal the -i host, and a candidate must match a bind
     * address. When -i is given, that candidate must also be the -i address. With neither -i nor
     * bind addresses, the first remaining address wins.
     */
    private Http createHttpConnection(String hostAddress, Vector<String> allBindAddressPatterns) throws IOException
    {
        InetAddress source = null;

        try
        {
            // The local host address is the default source for every connection attempt below.
            source = InetAddress.getLocalHost();
        }
        catch(IOException e)
        {
            throw new IOException("Could not obtain the source address - unable to establish a connection with " + hostAddress + ".");
        }
        
        boolean anyHost = false;
        // True only when neither an -i host nor any bind address is available; then the first
        // usable local address is taken.
        if((hostAddress == null || hostAddress.trim().length() == 0) && (allBindAddressPatterns == null || allBindAddressPatterns.size() == 0))
        {
            anyHost = true;
        }
        
        InetAddress inetHostAddress = null;
        Vector<String> allLocalMachineAddresses = MuseProxyServerUtils.getLocalIPAddresses(false);
        for(String localMachineAddressString: allLocalMachineAddresses)
        {
            InetAddress localMachineAddress = InetAddress.getByName(localMachineAddressString);
            
            // always check if the IP entered in the -i option is defined for the server, regardless of the
            // BINDADDRESS patterns
            boolean hostProvidedAndFound = false;
            // The -i host is resolved again for every local address, so a resolution failure
            // propagates on the first iteration.
            if(hostAddress != null && hostAddress.trim().length() > 0)
            {
                InetAddress tmpInetHostAddress = InetAddress.getByName(hostAddress);
                if(tmpInetHostAddress.getHostAddress().equals(localMachineAddress.getHostAddress()) == true)
                {
                    hostProvidedAndFound = true;
                    if(allBindAddressPatterns == null || allBindAddressPatterns.size() == 0)
                    {
                        inetHostAddress = localMachineAddress;
                        break;
                    }
                }
            }
            
            // bypass loop back, link local and non IPv4 addresses unless they were explicitly provided
            if(hostProvidedAndFound == false && (localMachineAddress.isLinkLocalAddress() || localMachineAddress.isLoopbackAddress() || 
                    localMachineAddress.isSiteLocalAddress() && !(localMachineAddress instanceof Inet4Address) || 
                    !(localMachineAddress instanceof Inet4Address)))
            {
                continue;
            }
            
            // Reached only by addresses that passed the filter above, which keeps loopback,
            // link-local and IPv6 addresses out of automatic selection.
            if(anyHost == true)
            {
                inetHostAddress = localMachineAddress;
                break;
            }
            
            String localMachineIPAddress = localMachineAddress.getHostAddress();
            
            boolean bindAddressMatchFound = false;
            if(allBindAddressPatterns != null)
            {
                for(String bindAddressPattern: allBindAddressPatterns)
                {
                    boolean currentBindAddressMatchFound = false;
                    
                    try
                    {
                        // A pattern that makes matchAddress throw is treated as no match instead
                        // of stopping the search.
                        currentBindAddressMatchFound = MuseProxyServerUtils.matchAddress(localMachineIPAddress, bindAddressPattern, true);
                    }
                    catch(Exception e)
                    {
                        currentBindAddressMatchFound = false;
                    }

                    // if a hostAddress was provided, a pattern match counts only for the address that was found
                    if(currentBindAddressMatchFound == true && !(hostAddress != null && hostAddress.trim().length() != 0 && hostProvidedAndFound == false))
                    {
                        bindAddressMatchFound = true;
                        break;
                    }
                }
            }
            
            if(bindAddressMatchFound == true)
            {
                inetHostAddress = localMachineAddress;
                break;
            }
        }
        
        String tmpHostAddress = null;
        try
        {
            // tmpHostAddress is set before each attempt so the catch block knows which target
            // failed.
            if(inetHostAddress == null)
            {
                if(hostAddress != null && hostAddress.trim().length() > 0)
                {
                    System.out.println("The address " + hostAddress + " provided for shutting down does not belong to this machine non-loop back IPs or is not matching the BINDADDRESS pattern in the MuseProxy configuration file.");
                }
                else
                {
                    System.out.println("A MuseProxy IP which is not a loopback nor a link local address to issue a shutdown on it could not be identified. If the fallback will not work, try using \"-i IP\" option to specify an explicit IP.");
                }
                
                // The fallback target is the first resolved bind address, still using the local
                // host as the source.
                if(allBindAddressPatterns != null && allBindAddressPatterns.size() > 0)
                {
                    // use the first address from the allBindAddressPatterns
                    String bindAddress = allBindAddressPatterns.get(0); 
                    
                    System.out.println("As a fallback, trying to connect to: " + bindAddress + " as the first IP of the BINDADDRESS pattern, using source: " + source + ".");
                    tmpHostAddress = bindAddress;
                    // Calls the three-argument overload, which opens the socket; its failure is
                    // handled by the catch below.
                    return this.createHttpConnection(this, source, bindAddress);
                }
                else
                {
                    System.out.println("As a fallback, trying to connect to: localhost.");
                    tmpHostAddress = "localhost";
                    source = InetAddress.getByName("localhost");
                    // With no bind addresses, both the source and the target become localhost.
                    return this.createHttpConnection(this, source, "localhost");
                }
            }
            else
            {
                System.out.println("Trying to connect to the addresss: " + inetHostAddress.getHostAddress() + ", using source: " + source.getHostAddress() + ".");
                tmpHostAddress = inetHostAddress.getHostAddress();
                return this.createHttpConnection(this, source, inetHostAddress.getHostAddress());
            }
        }
        catch(Exception e)
        {
            // With no target recorded, nothing is left to retry and the run fails with the
            // not-running message.
            if(tmpHostAddress == null || tmpHostAddress.length() == 0)
            {
                tmpHostAddress = "localhost";

                throw new IOException("Unable to establish connection with " + "\"" + tmpHostAddress + "\". Most probably " + Constants.getProperty("PRODUCT_NAME") + " is not running.");
            }

            if(source.getHostAddress().equals(tmpHostAddress) == false)
            {
                // retry using the target address as the source address
                source = InetAddress.getByName(tmpHostAddress);
                
                try
                {
                    System.out.println("Fallback - trying to connect to the addresss: " + tmpHostAddress  + ", using source: " + source.getHostAddress() + ".");
                    return this.createHttpConnection(this, source, tmpHostAddress);
                }
                catch(Exception ex)
                {
                    throw new IOException("Unable to establish connection with " + "\"" + tmpHostAddress + "\". Most probably " + Constants.getProperty("PRODUCT_NAME") + " is not running.");
                }
            }
            else
            {
                throw new IOException("Unable to establish connection with " + "\"" + tmpHostAddress + "\". Most probably " + Constants.getProperty("PRODUCT_NAME") + " is not running.");
            }
        }
    }
    
    /**
     * Opens the connection and calls init before returning it. When PORT_ENABLED disables the
     * plain port, it uses DecryptedHttps on SSL_PORT; otherwise it uses plain Http on PORT. Any
     * init failure propagates to the caller's fallback logic.
     */
    private Http createHttpConnection(Object owner, InetAddress source, String host) throws Exception
    {
        boolean useHttpsConnection = this.useHTTPSConnection();

        if(useHttpsConnection == true)
        {
            int port = this.options.getInteger("SSL_PORT");
            // Read through MuseProxy.getOptions, so MuseProxy.setOptions must have been called
            // before this point.
            final String[] sslEnabledProtocol = (String[])MuseProxy.getOptions().get("SSL_ENABLED_PROTOCOLS_SPLIT");
            final String sslProtocol = MuseProxy.getOptions().getString("SSL_PROTOCOL");

            // The null logStream and the log flag of false mean that no traffic log is written for
            // the shutdown connection.
            Http decHttp = new DecryptedHttps(owner, /* logStream */null, source, host, port, /* log */false, sslEnabledProtocol, sslProtocol,
                null, null, null);
            decHttp.init();

            return decHttp;
        }
        else
        {
            int port = this.options.getInteger("PORT");
            // The port given with -p applies only on this plain-HTTP path.
            Http http = new Http(owner, /* logStream */null, source, host, port);
            http.init();

            return http;
        }
    }

    //checks if the connection should be an HTTPS one or not
    private boolean useHTTPSConnection()
    {
        // Only a case-insensitive "true" selects plain HTTP. Boolean.parseBoolean returns false
        // for any other text, so "false", "yes" or a typo all choose HTTPS, as does a missing or
        // empty value.
        String portEnabledString = this.options.getString("PORT_ENABLED");
        if(portEnabledString == null || portEnabledString.length() == 0)
        {
            // use HTTPS protocol by default
            return true;
        }
        else
        {
            try
            {
                return !Boolean.parseBoolean(portEnabledString);
            }
            catch(Exception e)
            {
                // use HTTPS protocol by default
                return true;
            }
        }
    }
    
    /**
     * Builds the form body. For example, user "admin", password "p&w" and TIME "5000" give
     * "userName=admin&userPassword=p%26w&time=5000".
     */
    private String createPOSTData() throws UnsupportedEncodingException
    {
        StringBuilder postData = new StringBuilder();
        
        // The empty-string defaults from extractAccessDetails are not null, so they are encoded as
        // empty values.
        if(this.options.getString("ADMIN_USER") != null)
        {
            postData.append("userName=").append(URLEncoder.encode(this.options.getString("ADMIN_USER"), "UTF-8"));
        }
        else
        {
            postData.append("userName=");
        }
        
        if(this.options.getString("ADMIN_PASSWORD") != null)
        {
            postData.append("&userPassword=").append(URLEncoder.encode(this.options.getString("ADMIN_PASSWORD"), "UTF-8"));
        }
        else
        {
            postData.append("&userPassword="); 
        }
        
        // include the verification code when one is available
        if(this.options.getString("ADMIN_VERIFICATION_CODE") != null)
        {
            postData.append("&verificationCode=").append(URLEncoder.encode(this.options.getString("ADMIN_VERIFICATION_CODE"), "UTF-8"));
        }

        // the time to wait for the active connections, when -t gave one
        if(this.options.getString("TIME") != null)
        {
            // Appended without URL encoding, since -t values have already passed Integer.parseInt.
            postData.append("&time=").append(this.options.getString("TIME"));
        }
        
        return postData.toString();
    }
    
    /**
     * The command-line entry point; all work and every exit status come from shutdown.
     */
    public static void main(String[] argv) 
    {
        MuseProxyShutdown s = new MuseProxyShutdown();
        s.shutdown(argv);
    }
}
