/*
 * Asks a running Muse Proxy to shut down by sending it an HTTP request to /admin/shutdown, and
 * exits with status 1 when that fails. shutdown first parses the command line into a Prefs, then
 * loads Options from the configuration file. It fills in the administrator credentials from the
 * passwords XML file named in the JAAS configuration, and lets command-line values override them.
 * It then loads statistics, resolves a bind address, opens a plain or HTTPS connection, sends the
 * request and drains the reply. The options field is assigned inside shutdown, and the connection
 * helpers and createPOSTData read it, so they only work after that assignment.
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MuseProxyShutdown {

  /**
   * Set once per run by shutdown; the connection helpers read PORT, SSL_PORT and PORT_ENABLED from
   * it, and createPOSTData reads the credentials.
   */
  Options options;
  private static final String VERSION = "0.1.0.2";
  
  public static String getVersion() { return VERSION; }

  /**
   * Returns normally only on success; any failure along the way calls System.exit(1), and help
   * ends with exit status 0.
   */
  public void shutdown(String[] argv) {

    System.out.println();
    System.out.println("Muse Proxy Shutdown version " + getVersion());
    System.out.println("Copyright (c) 1998-2014 Example Software, Inc. All Rights Reserved.\n");
    if (!ICEJavaUtil.checkMinJavaVersion("1.6")) {
      System.out.println("This program requires Java 1.6 or newer. Program will now exit.");
      return;
    }

    boolean successfullShutDown = true;

    // command line
    Prefs args = new Prefs();
    // In the option string, each letter followed by a colon takes an argument; only -h takes none.
    Getopt g = new Getopt("MuseProxy", argv, "c:i:p:t:u:w:e:h");
    int c;
    String value;

    while ((c = g.getopt()) != -1) {
      switch (c) {
        // Getopt reports an unknown option or a missing argument as '?', which ends the program
        // with status 1.
        case '?':
          System.exit(1);
          break;

        case 'c':
          args.putString("CONFIGURATION_FILE", g.getOptarg());
          break;

        case 'h':
          System.out.println("Muse Proxy Shutdown version " + getVersion());
          System.out.println("Copyright (c) 1998-2014 Example Software, Inc. All Rights Reserved.\n");
          // print options
          System.out.println("Usage: stopMuseProxy [options]\n");
          System.out.println("Options:");
          System.out.println(" -h display this message");
          System.out.println(" -u [user]");
          System.out.println(" -w [password]");
          System.out.println(" -e [encryption]");
          System.out.println(" -i [IP address or host name] default: 127.0.0.1");
          System.out.println(" -p [port] default: 9797");
          System.out.println(" -t [milliseconds] default: 0; -1: shutdown now, 0: waits forever");
          // System.exit does not return, so control never falls through into the 'i' case.
          System.exit(0);
        case 'i':
          args.putString("BINDADDRESS", g.getOptarg());
          break;

        case 'u':
          args.putString("ADMIN_USER", g.getOptarg());
          break;

        case 'w':
          args.putString("ADMIN_PASSWORD", g.getOptarg());
          break;

        case 'e':
          args.putString("ENCRYPTION", g.getOptarg());
          break;

        case 'p':
          try {
            value = g.getOptarg();
            // The parse only validates the text; the value is stored as a string. For example, "-p
            // abc" prints "Invalid port: abc" and exits with status 1, while "-t -1" is accepted
            // and stored under TIME.
            Integer.parseInt(value);
            args.putString("PORT", value);
          }
          catch (NumberFormatException e) {
            System.out.println("Invalid port: " + g.getOptarg());
            System.exit(1);
          }
          break;

        case 't':
          try {
            value = g.getOptarg();
            Integer.parseInt(value);
            args.putString("TIME", value);
          }
          catch (NumberFormatException e) {
            System.out.println("Invalid number: " + g.getOptarg());
            System.exit(1);
          }
          break;
      }
    }

    // Without -c, the default configuration file name from MuseProxy is used.
    String configurationFileName = MuseProxy.CONFIGURATION_FILE_NAME;
    if (args.exists("CONFIGURATION_FILE")) {
      configurationFileName = (String) args.getString("CONFIGURATION_FILE");
    }
    try {
      options = new Options(configurationFileName);
      // set initialized flag to false
      options.setInitialized(false);
    }
    catch (Exception e) {
      System.err.println(e.getMessage() + " [" + configurationFileName + "].");
      System.exit(1);
    }

    // retrieve administration access details from the ICE jaas file
    extractAccessDetails(options, "administrator", System.getProperty("java.security.auth.login.config"));
    // extractAccessDetails has already written the credentials, possibly empty, so -u and -w
    // replace whatever the passwords file supplied.
    if (args.exists("ADMIN_USER")) {
      options.putString("ADMIN_USER", args.getString("ADMIN_USER"));
    }
    if (args.exists("ADMIN_PASSWORD")) {
      options.putString("ADMIN_PASSWORD", args.getString("ADMIN_PASSWORD"));
    }

    // The passwords file may also have set ENCRYPTION from its PWD attribute; -e takes precedence
    // over it.
    if (args.exists("ENCRYPTION")) {
      options.putString("ENCRYPTION", args.getString("ENCRYPTION"));
    }

    if (args.exists("PORT")) {
      options.putString("PORT", args.getString("PORT"));
    }

    if (args.exists("BINDADDRESS")) {
      options.putString("BINDADDRESS", args.getString("BINDADDRESS"));
    }

    // The merged options are handed to MuseProxy before statistics are loaded and any connection
    // object is built.
    MuseProxy.setOptions(options);

    // load statistics configuration
    MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();
    try {
      String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
      // A failure to load the statistics configuration is fatal: its message is printed and the
      // program exits with status 1.
      museProxyStatistics.load(statisticsConfigurationFileName);
    }
    catch (Exception e) {
      String errorMessage = e.getMessage();
      System.err.println(errorMessage);
      System.exit(1);
    }
    MuseProxy.setStatistics(museProxyStatistics);
    

    String bindAddress = null;

    // set the bind address
    Vector<BindAddressPattern> patternsList = ServersManager.tokenizePattern(options.getString("BINDADDRESS"));
    // Only the first resolved address is used. If the BINDADDRESS patterns resolve to nothing, the
    // raw configured string is used instead, both as the fallback host and in the Host header.
    Vector<String> allBindAddress = ServersManager.resolveBindAddressesPatterns(patternsList);
    if(allBindAddress != null && allBindAddress.size() > 0) {
    	bindAddress = allBindAddress.get(0);
    }else {
    	bindAddress = options.getString("BINDADDRESS");
    }

    try {
      // This may connect to a public local IPv4 address that matches the patterns rather than to
      // bindAddress itself.
      Http connection = createHttpConnection(bindAddress, allBindAddress);
      System.out.println("Sending shutdown request to IP: " + connection.getInetAddress().getHostAddress() + ".");

      // build the shutdown request
      Client client = new Client(connection.getSocket());
      Request shutdownRequest = new Request(client);
      shutdownRequest.setCommand("GET");
      // The empty default means no query string is added. With ENCRYPTION set to X, the URL
      // becomes /admin/shutdown?encryption=X.
      String encryptionString = "";
      if(options.exists("ENCRYPTION")) {
        encryptionString = "?encryption=" + options.getString("ENCRYPTION");
      }
      shutdownRequest.setURL("/admin/shutdown" + encryptionString);
      shutdownRequest.setProtocol("HTTP/1.0");
      // The Host header is always built from the resolved bind address and PORT.
      shutdownRequest.addHeaderField("Host", bindAddress + ":" + options.getInteger("PORT"));
      // The credentials travel as form-style body data, even though the command is GET.
      shutdownRequest.setData(createPOSTData());
      // The status line repeats the command, URL and protocol set above, so it must be kept in
      // step with them.
      shutdownRequest.setStatusLine("GET /admin/shutdown" + encryptionString + " HTTP/1.0");

      // send request
      connection.sendRequest(this, shutdownRequest);
      Reply r = connection.recvReply(this, shutdownRequest);
      // Only status 200 counts as success; any other status prints the server's status line and
      // makes the finally block exit with status 1.
      if(r.getStatusCode() == 200) {
        System.out.println("Shutting down Muse Proxy...");
      }
      else {
        System.out.println("Reply: " + r.getStatusLine());
        successfullShutDown = false;
      }

      // consume all the HTML 
      try {
        // The body is read in 8 KB chunks and discarded until end of stream before the socket is
        // closed. Errors here are swallowed so they cannot change the exit status.
        InputStream content = r.getContent();
        if (content != null) {
          byte[] buffer = new byte[8192];
          int count = 0;
          while( (count = content.read(buffer, 0, buffer.length)) != -1) {
            // consume all the HTML
          }
        }
        // close the connection
        connection.getSocket().close();
      }
      catch (Exception ex) {
        // ignore errors while reading the reply or closing the connection
      }

    }
    catch (UnknownHostException e) {
      // This catch must come before the IOException catch because UnknownHostException is a
      // subclass of it. It is reached from InetAddress.getByName in createHttpConnection.
      System.err.println("Cannot determine local hostname. Please check your DNS settings of the machine (local network).");
      System.err.println("Cannot connect to Muse Proxy to shutdown it.");
      successfullShutDown = false;
    }
    catch (IOException e) {
      System.err.println(e.toString());
      successfullShutDown = false;
    }
    catch (RetryRequestException e) {
      // No message is printed for this case; only the exit status reports the failure.
      successfullShutDown = false;
    }
    finally {
      // return an error code if the shutdown failed
      if (!successfullShutDown) {
        // The finally block turns every failure path above into exit status 1.
        System.exit(1);
      }
    }
  
  }
  
  //retrieve administration access details from the ICE jaas configuration file
  private void extractAccessDetails(Options options, String adminUser, String jaasConfigurationFileName) {
    // Both credentials are reset to empty first, so that a missing JAAS file or passwords file
    // leaves empty values rather than values from the configuration file. adminUser names both the
    // JAAS entry and the user ID looked up in the XML file.
    options.putString("ADMIN_USER", "");
    options.putString("ADMIN_PASSWORD", "");
    if (adminUser == null) {
      return;
    }
    
    //get the URI to the passwords.xml file from the ICE jaas file
    String passwordsXMLFileName = extractPasswordsXMLFileName(adminUser, jaasConfigurationFileName);
    // With no JAAS path, no matching entry, or an unreadable file, the credentials stay empty.
    if (passwordsXMLFileName == null) {
      return;
    }
    
    //extract administration access details from the passwords.xml file    
    extractAccessDetailsFromPasswordsXML(options, adminUser, new File(ICEConfiguration.resolveVariables(passwordsXMLFileName)));
  }  

  // returns the value of the passwords file attribute or null if not such attribute
  private String extractPasswordsXMLFileName(String adminUser, String jaasConfigurationFileName) {
    // This is null when the java.security.auth.login.config system property is unset.
    if(jaasConfigurationFileName == null || jaasConfigurationFileName.length() == 0) {
      return null;
    }
    
    // The whole file is rebuilt into one string, with each line ending in CRLF, because
    // JaasConfiguration.load takes text rather than a file.
    StringBuilder sb = new StringBuilder();
    
    // read the jaas configuration file from disk
    try { 

      FileInputStream fstream = new FileInputStream(ICEConfiguration.resolveVariables(jaasConfigurationFileName));

      BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

      String strLine;

      while ((strLine = br.readLine()) != null)   {
        sb.append(strLine);
        sb.append("\r\n");
      }

      fstream.close();

    }
    catch (Exception e) {
      System.err.println("Cannot read the jaas.config file[" + jaasConfigurationFileName + "]: " + e.toString());
      return null;
    }

    JaasConfiguration jc = new JaasConfiguration();
    try { 
      jc.load(sb.toString());
      AbstractMap configuration = jc.getConfiguration();
      // The entry named adminUser holds a list of module entries, which is null when the entry is
      // absent.
      LinkedList linkedList = (LinkedList)configuration.get(adminUser);
      if (linkedList == null) {
        return null;
      }
      Iterator i = linkedList.iterator();
      while(i.hasNext()) {
        JaasConfiguration.ModuleConfigurationEntry mce = (JaasConfiguration.ModuleConfigurationEntry) i.next(); 
        if (mce != null) {
          String loginModuleName = mce.getLoginModuleName();
          // Only modules whose name is exactly the ICE XML login module are considered. The first
          // of them with a String "passwords" option supplies the result.
          if (loginModuleName == null || !loginModuleName.equals("com.soldetix.ice.security.authentication.ICELoginModuleXML")) {
            continue;
          }
          
          Map options = mce.getOptions();
          if (options != null) {
            Object passwordsXMLFileName = options.get("passwords");
            if (passwordsXMLFileName != null && passwordsXMLFileName instanceof String) {
              return (String)passwordsXMLFileName;
            }
          }
        }
      }
    } catch (Exception e) {
      System.err.println("Cannot load the jaas.config file[" + jaasConfigurationFileName + "]: " + e.toString());
      return null;
    }
    return null;
  }

  // extract administration access details from the passwords.xml file
  private void extractAccessDetailsFromPasswordsXML(Options options, String adminUser, File passwordsXmlFile) {
    // A missing passwords file leaves the empty credentials in place.
    if(passwordsXmlFile == null || !passwordsXmlFile.exists()) {
      return ;
    }
    
    try {
      Document passwordsDocument = ICEXmlUtil.createXmlDocument(passwordsXmlFile, false);
      // parse the passwords doc
      Element root = passwordsDocument.getDocumentElement();

      // iterate through user records
      NodeList userRecordNodes = root.getChildNodes();
      if (userRecordNodes != null) {
        // Only direct children of the root element are scanned as user records, and non-element
        // nodes such as whitespace text are skipped.
        for(int i=0; i<userRecordNodes.getLength(); i++) {
          // select only element nodes
          if(userRecordNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element userRecordNode = (Element) userRecordNodes.item(i);
            String id = ICEXmlUtil.getChildValue(userRecordNode, "ID");
            // The first record whose ID equals adminUser and which has a PWD element wins. A
            // matching record without PWD is skipped, and the search goes on.
            if(id != null && id.equals(adminUser)) {
              Element pwdElement = ICEXmlUtil.getElementByTagName(userRecordNode, "PWD", 0);
              if (pwdElement == null) {
               continue;
              }
              String adminPassword = ICEXmlUtil.getNodeValue(pwdElement);
              // Under the DOM rules getAttribute returns an empty string when the attribute is
              // absent, so ENCRYPTION is always written when a record matches.
              String passwordEncryption = pwdElement.getAttribute("encryption");
              addAdministratorAccessDetails(options, adminUser, adminPassword, passwordEncryption);
              // exit from method
              return;
            } else {
              continue;
            }

          } else {
            continue;
          }

        }//end for users

      }//end if [userRecordNodes != null]

      return;
    } 
    catch (IOException e) {
      // I/O errors are printed, while XML parse errors are ignored; both leave the empty
      // credentials.
      System.err.println(e.toString());
    } 
    catch (SAXException e) {
      // do nothing
    }
  }

  // adds the administrator user details to the options 
  private void addAdministratorAccessDetails(Options options, String adminUser, String adminPassword, String passwordEncryption) {
    // A null argument leaves the value already stored under that key unchanged.
    if (adminUser != null) {
      options.putString("ADMIN_USER", adminUser);
    }
    if (adminPassword != null) {
      options.putString("ADMIN_PASSWORD", adminPassword);
    }
    if (passwordEncryption != null) {
      options.putString("ENCRYPTION", passwordEncryption);
    }
  }

  private Http createHttpConnection(String hostAddress, Vector<String> allBindAddressPatterns) throws IOException {

		// A failure to look up the local host is rethrown as a plain IOException, so the caller
		// reports its message rather than the DNS hint.
		InetAddress source = null;
		try {
			source = InetAddress.getLocalHost();
		} catch (IOException e) {
			throw new IOException("Unable to establish a connection with " + hostAddress + ".");
		}

		boolean anyHost = false;
        // An empty or null pattern list means any qualifying local address is accepted.
        if (allBindAddressPatterns == null || allBindAddressPatterns.size() == 0) {
          // any host
          anyHost = true;
        }

        InetAddress inetHostAddress = null;
        Vector<String> allLocalMachineAddresses = MuseProxyServerUtils.getLocalIPAddresses(false);
        for(String localMachineAddressString : allLocalMachineAddresses) {
          InetAddress localMachineAddress = InetAddress.getByName(localMachineAddressString);
          if (localMachineAddress.isLinkLocalAddress() || localMachineAddress.isLoopbackAddress() || localMachineAddress.isSiteLocalAddress()) {
            continue;
          }
          if (!(localMachineAddress instanceof Inet4Address)) {
            continue;
          }
          if (!anyHost) {
            String localMachineIPAddress = localMachineAddress.getHostAddress();
            boolean bindAddressMatchFound = false;
            for (String bindAddressPattern : allBindAddressPatterns) {
              boolean currentBindAddressMatchFound = false;
              try {
                // A pattern that makes matchAddress throw is treated as no match, so one malformed
                // pattern does not stop the others from being tried.
                currentBindAddressMatchFound = MuseProxyServerUtils.matchAddress(localMachineIPAddress, bindAddressPattern, true);
              }
              catch (Exception e) {
               // silently skip incorrect bind address strings
              }
              if (currentBindAddressMatchFound) {
                bindAddressMatchFound = true;
                break;
              }
            }
            // The scan stops at the first local address that matches any pattern.
            if (bindAddressMatchFound) {
              inetHostAddress = localMachineAddress;
              break;
            }
          } else {
            inetHostAddress = localMachineAddress;
            break;
          }
        }

		// If no local address qualified (e.g. the bind address is 127.0.0.1 or a private one), the
		// connection goes to hostAddress, the first bind address, or to localhost without one.
		String tmpHostAddress = hostAddress;
		if (tmpHostAddress == null || tmpHostAddress.length() == 0) {
			tmpHostAddress = "localhost";
		}
		try {
			// A qualifying local address takes precedence over the bind address passed in.
			return createHttpConnection(this, source, inetHostAddress != null ? inetHostAddress.getHostAddress() : tmpHostAddress);
		} catch (Exception e) {
			// Any failure to build or initialise the connection becomes an IOException that names
			// the target host.
			throw new IOException("Unable to establish connection with \""
					+ tmpHostAddress + ".");
		}
	}

	private Http createHttpConnection(Object owner, InetAddress source,
			String host) throws Exception {
		// HTTPS connects to SSL_PORT through DecryptedHttps, while plain HTTP connects to PORT. In
		// both branches init runs before the connection is returned.
		boolean useHttpsConnection = useHTTPSConnection();
		if (useHttpsConnection) {
			int port = options.getInteger("SSL_PORT");
			Http http = new DecryptedHttps(owner, null, source, host, port);
			http.init();
			return http;
		} else {
			int port = options.getInteger("PORT");
			Http http = new Http(owner, null, source, host, port);
			http.init();
			return http;
		}
	}

	
	/**
	 * HTTPS is the default. It is used when PORT_ENABLED is missing, empty or anything other than
	 * a case-insensitive "true". So "true" selects plain HTTP, while "false" or "yes" selects
	 * HTTPS.
	 */
	private boolean useHTTPSConnection() {
		String portEnabledString = options.getString("PORT_ENABLED");
		if (portEnabledString == null || portEnabledString.length() == 0) {
			return true;
		}
		try {
			return !Boolean.parseBoolean(portEnabledString);
		} catch (Exception e) {
			return true;
		}
	}

  
  //create the shutdown request POST data
  private String createPOSTData() {
    // With user admin and password x, the result is "userName=admin&userPassword=x".
    StringBuilder postData = new StringBuilder();
    postData.append("userName=").append(options.getString("ADMIN_USER"));
    postData.append("&userPassword=").append(options.getString("ADMIN_PASSWORD"));
    return postData.toString();
  }

  /**
   * Creates a fresh instance, so that its options field is set by this single shutdown run.
   */
  public static void main(String argv[]) {
    MuseProxyShutdown s = new MuseProxyShutdown();
    s.shutdown(argv);
  }

}
