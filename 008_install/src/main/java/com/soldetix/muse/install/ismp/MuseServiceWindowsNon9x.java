/*
 * Installs, detects and removes a Windows service for the Muse product by running external
 * commands and reading their output. detectServerStatus looks for a key named after the resolved
 * identifier under the Services key of the registry and stores the result in the inherited
 * serverStatus field. installService and uninstallService check that field, so detection has to
 * run before either of them. Install runs the configured command through cmd /C, but only when no
 * service was found. Uninstall first retries net stop, then runs the uninstall command. Success is
 * judged by phrases in the command output; any other output is thrown as an exception and reported
 * through Util.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Muse service on Windows non9x systems, registered under the Services registry key
 * and installed/removed through external commands.
 */
public class MuseServiceWindowsNon9x extends MuseService {


	/**
	 * The identifier to uniquely identify this installed service
	 */
	public String windowsNon9xIdentifier = "";

	/**
	 * The command used to install the service, followed by its options
	 */
	public String[] windowsNon9xInstallCommand = new String[] { "" };

	/** The command used to uninstall the service, followed by its options */
	public String[] windowsNon9xUninstallCommand = new String[] { "" };

	/**
	 * Stores the caller's arrays without copying them, so later changes to those arrays affect the
	 * commands that are run.
	 */
	public MuseServiceWindowsNon9x(WizardBean wizardBean, String name, String UID, int defaultStatus, String windowsNon9xIdentifier, 
			                 String[] windowsNon9xInstallCommand, String[] windowsNon9xUninstallCommand) {
		super(wizardBean, name, UID, defaultStatus);
		this.windowsNon9xIdentifier = windowsNon9xIdentifier;
		this.windowsNon9xInstallCommand = windowsNon9xInstallCommand;
		this.windowsNon9xUninstallCommand = windowsNon9xUninstallCommand;
	}

	/**
	* Check if the service is already installed in order to inform the user (this status will be shown by the serverTable)
	*/
	public void detectServerStatus() {
		// Reset first, so a failed lookup (reported through the catch below) leaves the service
		// counted as not installed.
		serverStatus = false;
		try {
			Win32RegistryService mxWin32RegistryService = (Win32RegistryService) 
					wizardBean.getServices().getService("win32RegistryService");

			// The path is relative to the hive chosen in the keyExists call; the resolved
			// identifier is added as the last path segment.
			String keyName = "SYSTEM\\CurrentControlSet\\Services";
			String productIdentifier = wizardBean.getServices().resolveString(windowsNon9xIdentifier);
			// 4 selects the local machine registry hive
			if (mxWin32RegistryService.keyExists(4, keyName + "\\" + productIdentifier)) {
				serverStatus = true;
			}
		} catch (Exception ex) {
			// Detection problems are reported only as warnings, and serverStatus stays false.
			Util.processException(wizardBean.getServices(), wizardBean, ex, "wrn");
		}
	}

	/**
	 * Method for installing the Windows service
	 */
	protected void installService() {
		  String installCommand = wizardBean.getServices().resolveString(windowsNon9xInstallCommand[0]);
		  String MUSE_HOME = Util.convertPath(wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
		  String USE_HOME = MUSE_HOME + "\\use";
		  String ICE_HOME = MUSE_HOME + "\\use\\ice";
		  String MODULES_HOME = MUSE_HOME + "\\use\\modules";
		  String CATALINA_HOME = MUSE_HOME + "\\tomcat";
		  String MUSE_DRIVE = MUSE_HOME.substring(0,1);
		  try {
			String javaOrJreHome = System.getProperty("java.home");
			String javaOrJreHomeEnv = "";
			// On Java 8 or earlier, a java.home ending in "jre" is exported as JRE_HOME (for
			// example C:\jdk\jre) and any other value as JAVA_HOME. On later versions it is always
			// JAVA_HOME.
			if (RunMuse.getSpecificationVersion() <= 8) {
		        if ((javaOrJreHome != null) && (javaOrJreHome.endsWith("jre"))) {
		          javaOrJreHomeEnv = "JRE_HOME="+javaOrJreHome;
		        } else {
		          javaOrJreHomeEnv = "JAVA_HOME="+javaOrJreHome;
		        }								
			} else {
				javaOrJreHomeEnv = "JAVA_HOME="+javaOrJreHome;
			}
		  // Because envp is not null, Runtime.exec gives the child process only these seven
		  // variables instead of inheriting the installer's environment.
		  String[] envp = new String[] {"MUSE_HOME=" + MUSE_HOME +"", 
				                        "USE_HOME=" + USE_HOME +"", 
				                        "ICE_HOME=" + ICE_HOME +"",
				                        "MODULES_HOME=" + MODULES_HOME +"", 
				                        "MUSE_DRIVE=" + MUSE_DRIVE +"", 
				                        "CATALINA_HOME=" + CATALINA_HOME +"",
				                        javaOrJreHomeEnv};
		  Process process = null;
		  // An existing service is left alone, and no command runs.
		  if (!serverStatus) {
			  // Two extra slots hold cmd and /C. For example, {"svc.bat","-auto"} becomes cmd, /C,
			  // the resolved svc.bat, -auto.
			  String[] cmdArray = new String[windowsNon9xInstallCommand.length + 2];
			  cmdArray[0] = "cmd";
			  cmdArray[1] = "/C";
			// on windows non9x, the first item in the WindowsInstallCommand array is the command itself
			  cmdArray[2] = installCommand;
			  // the remaining elements are passed as options to the command
			  if (windowsNon9xInstallCommand.length > 1) {			  
				  System.arraycopy(windowsNon9xInstallCommand, 1, cmdArray, 3, windowsNon9xInstallCommand.length - 1);
			  }
			  process = Runtime.getRuntime().exec(cmdArray, envp);
			  BufferedReader reader = null;
			  String line = null;
			  StringBuffer buffer = new StringBuffer();
			  // Only standard output is read. Its lines are joined without separators, so the
			  // phrase checks below work on one continuous string.
			  reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			  while ((line = reader.readLine()) != null) {
				  buffer.append(line);
			  }
			  reader.close();
			  String bufferString = buffer.toString();
			  // Either phrase counts as success. Any other output becomes the exception message,
			  // which is then reported and logged below.
			  if ((bufferString.indexOf("successfully installed") == -1) && (bufferString.indexOf("has been installed.") == -1)) {
				  throw new Exception(bufferString);
			  } 			  
		  }
		} catch (Exception ex) {
			// Reported as an error and also logged with the service name, so the install continues
			// instead of aborting.
			Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
			Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully installed", ex);
		}  
	}

	/**
	 * Method for uninstalling the Windows service
	 */
	protected void uninstallService() {
		  // As with install, only the command itself is resolved. Its options are copied
		  // unchanged.
		  String uninstallCommand = wizardBean.getServices().resolveString(windowsNon9xUninstallCommand[0]);
		  String product = wizardBean.getServices().resolveString(windowsNon9xIdentifier);
		  String MUSE_HOME = Util.convertPath(wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
		  String USE_HOME = MUSE_HOME + "\\use";
		  String ICE_HOME = MUSE_HOME + "\\use\\ice";
		  String MODULES_HOME = MUSE_HOME + "\\use\\modules";
		  String CATALINA_HOME = MUSE_HOME + "\\tomcat";
		  String MUSE_DRIVE = MUSE_HOME.substring(0,1);
		
		  try {
		    // Same home variables as in install, without a Java home entry.
		    String[] envp = new String[] {"MUSE_HOME=" + MUSE_HOME +"", "" +
		                      "USE_HOME=" + USE_HOME +"", 
		                      "ICE_HOME=" + ICE_HOME +"",
		                      "MODULES_HOME=" + MODULES_HOME +"", 
		                      "MUSE_DRIVE=" + MUSE_DRIVE +"", 
		                      "CATALINA_HOME=" + CATALINA_HOME +""};

		    Process process = null;
		    // Nothing happens unless detectServerStatus found the service.
		    if (serverStatus) {
		      // stop the service first, then remove it
		      BufferedReader reader = null;
		      BufferedReader readerErr = null;
		      String line = null;
		      // Treated as running until net stop output says otherwise. Attempts repeat every 200
		      // ms for up to 60 seconds from startCommandTime.
		      boolean serviceStarted = true;
		      long startCommandTime = System.currentTimeMillis();
		      /// get info out of the process (to stop it)
		      StringBuffer buffer = new StringBuffer();
		      do {
		        // Each attempt starts a new net stop process with the service name in quotes.
		        process = Runtime.getRuntime().exec(new String[]{"net", "stop", "\"" + product + "\""}, envp);
		        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        readerErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		        // Cleared so that a phrase from an earlier attempt cannot count for this one.
		        buffer.delete(0, buffer.length());
		        boolean stdoutActive = true;
		        boolean stderrActive = true;
		        // Polls both streams with ready() so that neither blocks the other. A stream drops
		        // out when readLine returns null. When neither stream is ready, the loop ends if
		        // the process has exited, and otherwise sleeps 10 ms.
		        while ((stdoutActive == true) || (stderrActive == true)){
		          boolean stdoutReady = (stdoutActive == true) ? reader.ready() : true;
		          boolean stderrReady = (stderrActive == true) ? readerErr.ready() : true;
		          if ((stdoutReady == true && stdoutActive == true) || (stderrReady == true && stderrActive == true)){
		            if (stdoutReady == true && stdoutActive == true) {
		              line = reader.readLine();
		              if (line == null) {
		                stdoutActive = false;
		                reader.close();		                
		              }
		            } else {
		              line = readerErr.readLine();
		              if (line == null) {
		                stderrActive = false;
		                readerErr.close();		              
		              }
		            }
		            // At end of stream the null line is appended as the text "null", which matches
		            // none of the phrases checked below.
		            buffer.append(line);
		          } else {
		            try {
		              process.exitValue();
		              break;
		            } catch (IllegalThreadStateException ex) {
		              // process still running
		            }
		            Thread.sleep(10L);
		          }
		        }
		        reader.close();
		        // Stopped, not started and does not exist all count as stopped. Any other output
		        // means waiting 200 ms and trying again.
		        if ((buffer.indexOf("service was stopped successfully") == -1) && 
		            (buffer.indexOf("service is not started") == -1) && 
		            (buffer.indexOf("service does not exist") == -1)) {
		          Thread.sleep(200L);
		        } else {
		          serviceStarted = false;
		        }
		      } while (serviceStarted && (System.currentTimeMillis() - startCommandTime < 60000L));
		      
		      // Reached only after 60 seconds without one of the accepted phrases. The uninstall
		      // command is then skipped.
		      if (serviceStarted) {
		        throw new Exception("\"" + name + "\" service could not be stopped.");
		      }
		      
		      
		      // Built the same way as the install command: cmd, /C, the resolved command, then the
		      // literal options.
		      String[] cmdArray = new String[windowsNon9xUninstallCommand.length + 2];
		      cmdArray[0] = "cmd";
		      cmdArray[1] = "/C";
			// on windows non9x, the first item in the WindowsUninstallCommand array is the command itself
		      cmdArray[2] = uninstallCommand;
		      // the remaining elements are passed as options to the command
		      if (windowsNon9xUninstallCommand.length > 1) {			  
		      	  System.arraycopy(windowsNon9xUninstallCommand, 1, cmdArray, 3, windowsNon9xUninstallCommand.length - 1);
		      }
		      process = Runtime.getRuntime().exec(cmdArray, envp);
		      buffer = new StringBuffer();
		      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		      while ((line = reader.readLine()) != null) {
		        buffer.append(line);
		      }
		      reader.close();
		      // "uccessfully uninstalled" matches both "Successfully" and "successfully". A
		      // missing service also counts as uninstalled.
		      if ((buffer.indexOf("uccessfully uninstalled") == -1) 
		    		  && (buffer.indexOf("service does not exist") == -1)
		    		  && (buffer.indexOf("has been removed") == -1)) {
		           throw new Exception(buffer.toString());
		      }
		    }
		  } catch (Exception ex) {
			// Failures are reported and logged under the service name instead of being thrown to
			// the caller.
			Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
		    Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully uninstalled", ex);
		  }
	}
}
