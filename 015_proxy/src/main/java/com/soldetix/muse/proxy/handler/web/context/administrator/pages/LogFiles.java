/*
 * Builds the administrator's log-files page and serves downloads of selected log files as a zip
 * archive. constructPage reads the request. With action=download it resolves the chosen names
 * inside the directory of the main log, zips those that isValid accepts through createArchiveFiles
 * and addEntry, and exposes the archive as a stream. Otherwise createLogFilesNode gathers files of
 * the default, access, statistics and ext logs with addLogFileToList, orders them with
 * sortLogFiles and filters them, and the XML is rendered through a stylesheet into bytes. Results
 * are left in replyContent or replyContentIS, so constructPage must run before getPage or
 * getPageAsInputStream.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.io.DeleteOnCloseFileInputStream;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Muse Proxy - page containing information regarding the log files.
 */

public class LogFiles extends WebModuleAdministratorPage
{
  /**
   * Stylesheet applied only in the listing branch of constructPage.
   */
  private static String PAGE_STYLESHEET = "ProxyAdminLogFiles.xsl"; // this is the default stylesheet used by the LogFiles page
  /**
   * Holds the rendered page or a plain error message; it stays null after a successful download.
   */
  private byte [] replyContent = null;
  /**
   * Set only when the zip was created and opened; the Content-Type, Content-Disposition and
   * Content-Length headers set alongside describe it.
   */
  private InputStream replyContentIS = null;

  /**
   * Receives the headers that constructPage chooses for each outcome.
   */
  private Reply reply = null;

  /**
   * Default constructor of the LogFiles object.
   * 
   * Initializes the <code>WebModuleAdministratorPage</code> constructor using the <code>webModuleAdministrator</code> and
   * <code>handledRequest</code> given as arguments.
   * 
   * @param webModuleAdministrator - the <code>WebModuleAdministrator</code> that creates this instance of LogFiles
   * @param handledRequest - the <code>Request</code> that is served by this instance
   * @param reply - the <code>Reply</code> whose headers are set by this instance
   */

  public LogFiles(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply)
  {
    super(webModuleAdministrator, handledRequest);
    this.handledRequest = handledRequest;
    this.reply = reply;
  }

  /**
   * Constructs the page for the current <code>Request</code>.
   */

  public void constructPage()
  {

    Element adminNode = adminPageDocument.getDocumentElement();

    Node parametersNode = adminPageDocument.createElement("PARAMETERS");
    Element parameterNode;

    // Every request parameter is echoed into PARAMETERS as a PARAMETER element named by its key,
    // carrying only its first value; keys with no values are skipped.
    Map<String, List<String>> parameters = handledRequest.getParameters(true);

    if (parameters != null)
    {
      // add all the parameters
      Set<String> keyParametersSet = parameters.keySet();

      Iterator<String> iterator = keyParametersSet.iterator();

      String key = null;

      while (iterator.hasNext())
      {
        key = iterator.next();

        List<String> values = parameters.get(key);

        if(values == null || values.isEmpty()) continue;

        String value = values.get(0);

        parameterNode = (Element)(ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", value));
        parameterNode.setAttribute("name", key);
        parametersNode.appendChild(parameterNode);

      }
      // PARAMETERS is appended only when the request returned a parameter map.
      adminNode.appendChild(parametersNode);
    }

    // The same limit is exposed to the page here and enforced on the download count below.
    Element maxLogFilesElement = adminPageDocument.createElement("MAX_LOG_FILES");
    maxLogFilesElement.appendChild(this.adminPageDocument.createTextNode(
        Integer.toString(webModuleAdministrator.getMaxLogFiles())));
    adminNode.appendChild(maxLogFilesElement);

    String action = null;

    List<String> parameterValues = handledRequest.getParameter("action", true);

    if(parameterValues != null && !parameterValues.isEmpty())
    {
      action = parameterValues.get(0);
    }

    // The value is trimmed before comparing, so " download " also selects the zip branch; any
    // other or missing action renders the listing.
    if(action != null && action.trim().equals("download"))
    {
        String logFilesString = null;

        parameterValues = handledRequest.getParameter("downloadedLogFiles", true);

        if(parameterValues != null && !parameterValues.isEmpty())
        {
           logFilesString = parameterValues.get(0);
        }

        // The requested files and the zip itself are both resolved against the directory that
        // holds the main log file.
        String logFilesPath = getLogFilesPath();
        	
        // Without a log directory the reply is an error text sent as text/html instead of an
        // archive.
        if (logFilesPath==null)
        {
        	String errorMessage = "Cannot create the zip file (invalid log directory)." ;
        	MuseProxy.log(1, this, errorMessage);
        	
        	replyContent = errorMessage.getBytes();
            
        	reply.setHeaderField("Content-Type", "text/html");
        	
        	return;
        }
          
        Vector<String> logFilesNames = new Vector<String>();
        
        // The value is split on semicolons, so "a.log;b.log" becomes two full paths under the log
        // directory; StringTokenizer drops empty tokens. A missing or blank value leaves the list
        // empty, and createArchiveFiles then returns false.
        if(logFilesString != null && logFilesString.trim().length() > 0)
        {
          StringTokenizer token = new StringTokenizer(logFilesString, ";");  
          while(token.hasMoreTokens())
          {
            logFilesNames.add(logFilesPath + File.separator +token.nextToken());
          }
        } 
        
        // The count is checked before any file is read and counts names before validation,
        // duplicates included; with a limit of 5, six names are rejected.
        if(logFilesNames.size() > webModuleAdministrator.getMaxLogFiles())
        {
          String errorMessage = "Cannot create the zip file (select at most " + webModuleAdministrator.getMaxLogFiles() + "  log files).";
          MuseProxy.log(1, this, errorMessage);
              
          replyContent = errorMessage.getBytes();
              
          reply.setHeaderField("Content-Type", "text/html");
          return;
        }
        
        // The millisecond timestamp gives each request its own archive name, and the archive is
        // written into the log directory itself.
        String zipOutputFileName = logFilesPath + File.separator + "ProxyLogs_" + System.currentTimeMillis() + ".zip";
      
        boolean zipFileCreated = false;
        
        try
        {
          // An IOException is logged and leaves zipFileCreated false.
          zipFileCreated = createArchiveFiles(new File(logFilesPath), logFilesNames, zipOutputFileName);
        }catch(IOException e)
        {
          MuseProxy.log(1, this, "Error archiving the logs: " + e.getMessage());
        }

        // When this is false, from an empty name list or a failed archive, neither replyContent
        // nor replyContentIS is set and both stay null.
        if(zipFileCreated)
        {
          try
          {
            File zipFile = new File(zipOutputFileName);
          
            replyContentIS = new DeleteOnCloseFileInputStream(zipFile);
              
            reply.setHeaderField("Content-Type", "application/zip"); 
            reply.setHeaderField("Content-Disposition", "attachment; filename=\"" + zipFile.getName() + "\"");
            // The length is read after createArchiveFiles closed the zip stream, so it covers the
            // whole archive.
            reply.setHeaderField("Content-Length", Long.toString(zipFile.length()));
           }
           catch(Exception e)
           {
             String errorMessage = "Cannot create the zip file '" + zipOutputFileName + "'";
              MuseProxy.log(1, this, errorMessage + ": " + e.getMessage());
              
              replyContent = errorMessage.getBytes();
              
              reply.setHeaderField("Content-Type", "text/html");
          }
        }    
    }
    else
    {
          // Only non-empty values are stored, under the keys that createLogFilesNode reads back.
          Hashtable<String, String> filter = new Hashtable<String, String>();

          parameterValues = handledRequest.getParameter("fileName", true);

          String token = null;

          if(parameterValues != null && !parameterValues.isEmpty())
          {
            token = parameterValues.get(0);

            if(token != null && token.length() > 0)
            {
              filter.put("fileName", token);
            }
          }

          parameterValues = handledRequest.getParameter("sizeMin", true);

          if(parameterValues != null && !parameterValues.isEmpty())
          {
            token = parameterValues.get(0);

            if(token != null && token.length() > 0)
            {
              filter.put("sizeMin", token);
            }
          }

          parameterValues = handledRequest.getParameter("sizeMax", true);

          if(parameterValues != null && !parameterValues.isEmpty())
          {
            token = parameterValues.get(0);

            if(token != null && token.length() > 0)
            {
              filter.put("sizeMax", token);
            }
          }

          parameterValues = handledRequest.getParameter("lastModifiedTimeFrom", true);

          if(parameterValues != null && !parameterValues.isEmpty())
          {
            token = parameterValues.get(0);

            if (token != null && token.length() > 0)
            {
              filter.put("lastModifiedTimeFrom", token);
            }
          }

          parameterValues = handledRequest.getParameter("lastModifiedTimeUntil", true);

          if(parameterValues != null && !parameterValues.isEmpty())
          {
            token = parameterValues.get(0);

            if(token != null && token.length() > 0)
            {
              filter.put("lastModifiedTimeUntil", token);
            }
          }

          // Order and column are passed on unchecked; if either is missing, sortLogFiles applies
          // its default order.
          String sortOrder = null;
          parameterValues = handledRequest.getParameter("sortOrder", true);
          if(parameterValues != null && !parameterValues.isEmpty())
          {
            sortOrder = parameterValues.get(0);
          }

          String sortParameter = null;
          parameterValues = handledRequest.getParameter("sortColumn", true);
          if(parameterValues != null && !parameterValues.isEmpty())
          {
            sortParameter = parameterValues.get(0);
          }

          // May be null, in which case createLogFilesNode emits only the log names and no LOG_FILE
          // entries.
          String tmpLogFilePath = getLogFilesPath();

          adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/logfiles"));

          adminNode.appendChild(createLogFilesNode(tmpLogFilePath, adminPageDocument, filter, sortOrder, sortParameter));

          // getBytes() here uses the platform default charset.
          String pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE); 
          replyContent = pageContent.getBytes();
    }
      
  }


  /**
   * Returns the page.
   * @return - the page data as byte array.
   */

  public byte[] getPage()
  {
    // Null until constructPage sets it, and also after a successful download.
    return replyContent;
  }


  /**
   * Returns the content of the generated page as InputStream.
   * 
   * @return - the content of the generated page as InputStream.
   */

  public InputStream getPageAsInputStream()
  {
    // Non-null only after a zip download succeeded.
    return replyContentIS;
  }
    
  /**
   * Returns the directory containing the log files.
   * @return - the directory of the log file or null if no appropriate path is defined.
   */

  private String getLogFilesPath()
  {     
    String tmpLogFileString = null;
    
    // Only the main log decides the directory; files of the access, statistics and ext logs are
    // searched in that same directory.
    ICELog log = MuseProxy.getLog();
    if(log != null)
    {
        tmpLogFileString = log.getLogFileName();
    }

    // No log or a blank file name means there is no directory.
    if(tmpLogFileString == null || tmpLogFileString.trim().length() == 0) return null;  
    
    // Variables in the configured name are resolved before its parent is taken; getParent returns
    // null for a name without a directory part.
    File tmpLogFile = new File(webModuleAdministrator.getParentWebContext().resolveVariables(tmpLogFileString));
    
    return tmpLogFile.getParent();
  }

  /**
   * Parses a date filter value, returning null when it is empty or not in the given layout.
   */
  private LocalDateTime parseFilterDate(String value, DateTimeFormatter format)
  {
    // An unparsable date also yields null, so a malformed bound simply disables that date filter.
    if(value == null || value.isEmpty()) return null;
    try
    {
      return LocalDateTime.parse(value, format);
    }catch(DateTimeParseException e)
    {
      return null;
    }
  }

  /**
   * Writes a zip to zipOutputFileName with one entry per name that isValid accepts. It returns
   * false only for a null or empty list; otherwise it returns true even if every name was
   * rejected, leaving an archive without entries. IOExceptions propagate to constructPage.
   */
  private boolean createArchiveFiles(File logDir, Vector<String> filesNames, String zipOutputFileName) throws IOException
  {
    if(filesNames == null || filesNames.size() == 0) return false; // no file?
    
    ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(zipOutputFileName));
    
    for(int i = 0 ; i < filesNames.size() ; i++)
    {
      String tmpFileName = filesNames.get(i);
      
      File entryFile = new File(tmpFileName);
      
      // Names that resolve outside logDir, are missing, or are directories are skipped without an
      // error.
      if(isValid(logDir, entryFile))
      { 
        InputStream in = null;
        
        try 
        {
          in = new FileInputStream(tmpFileName);
    
          // Only the base name becomes the entry name, so the archive has no folders.
          addEntry(zipOutput, in, entryFile.getName());
        } 
        finally 
        {
          // Each source stream is closed even if addEntry throws; errors while closing are
          // ignored.
          if (in != null) 
          {
            try {in.close();} catch(IOException e){}
          }
        }
      }
    }
    
    // Closing finishes the archive, writing its central directory, before the file's length is
    // read in constructPage.
    zipOutput.close();
    
    return true;
  }
  
  /**
   * Adds an entry to the archive.  Reads all the bytes from the
   * input stream and writes them to a new entry in the archive with the given
   * name.
   */
  
  private void addEntry(ZipOutputStream out, InputStream sourceStream, String entryName) throws IOException 
  {
     // Backslashes become forward slashes, the separator used in zip entry names.
     ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));
     
     BufferedInputStream in = new BufferedInputStream (sourceStream);
     
     // putNextEntry must precede the writes and closeEntry must follow them; sourceStream is left
     // open for the caller to close.
     out.putNextEntry(entry);
     
     byte[] buf = new byte[10240];
     
     int i = 0;
     
     while (true) 
     {
        // read returns -1 at end of stream; the data is copied in chunks of up to 10240 bytes.
        int len = in.read(buf);
        if(len < 0)  break;
        out.write(buf, 0, len);
        i++;
     } 
     out.closeEntry();
  }
  
  /** Creates the log files node
   * 
   * @param logFilesPath - the path were the files are found. 
   * @return a Node containing all the data for the log files.
  */ 

  private Node createLogFilesNode(String logFilesPath, Document adminPageDocument, Hashtable<String, String> filters, String sortOrder, String sortColumn)
  {
      
    // Names are base names only; each log's pattern decides how addLogFileToList matches its
    // files.
    String             defaultLogName    = null;
    String             defaultPattern    = null;
    String             accessLogName     = null;
    String             accessPattern     = null;
    String             statisticsLogName = null;
    String             statisticsPattern = null;
    // The ext log has a fixed name and no pattern, so its files are matched by name prefix.
    String             extLogName        = "ext.log";
      
      ICELog defaultLog = MuseProxy.getLog();
      if (defaultLog!=null)
      {
          defaultLogName = new File(defaultLog.getLogFileName()).getName();
          defaultPattern = defaultLog.getPattern();
      }
      
      ICELog accessLog = MuseProxy.getAccessLog();
      if (accessLog!=null)
      {
          accessLogName = new File(accessLog.getLogFileName()).getName();
          accessPattern = accessLog.getPattern();
      }

      ICELog statisticsLog = MuseProxy.getStatisticsLog();
      if (statisticsLog!=null)
      {
          statisticsLogName = new File(statisticsLog.getLogFileName()).getName();
          statisticsPattern = statisticsLog.getPattern();
      }

    Element  logFilesElement;
      
    logFilesElement = ((Element)adminPageDocument.createElement("LOG_FILES"));
      
      if (defaultLogName != null)
      {
        logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "DEFAULT_LOG_NAME", defaultLogName));
      }
      
      if (accessLogName != null)
      {
        logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACCESS_LOG_NAME", accessLogName));
      }

      if (statisticsLogName != null)
      {
        logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "STATISTICS_LOG_NAME", statisticsLogName));
      }
      
      if (extLogName != null)
      {
        logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "EXT_LOG_NAME", extLogName));
      }
      
     List<FileAttributes> children = new ArrayList<FileAttributes>();
        
    	// Without a directory, LOG_FILES carries only the log names, with no path attribute and no
    	// LOG_FILE children.
    	if(logFilesPath != null && logFilesPath.trim().length() > 0)
       	{
            File dir = new File(logFilesPath);
      
            logFilesElement.setAttribute("path", logFilesPath);
            
            if(defaultLogName != null)
            {
                // The per-log lists are concatenated, so a file accepted by more than one log's
                // filter appears once per match, each time with a different type.
                children.addAll(addLogFileToList(dir, defaultLogName, "default", defaultPattern));
            }
            
            if(accessLogName != null)
            {
              children.addAll(addLogFileToList(dir, accessLogName, "access", accessPattern));
            }

            if(statisticsLogName != null)
            {
              children.addAll(addLogFileToList(dir, statisticsLogName, "statistics", statisticsPattern));
            }
            
            if(extLogName != null)
            {
              children.addAll(addLogFileToList(dir, extLogName, "ext", null));
            }
            
            // Sorting happens before filtering; the stream filters below keep the sorted order.
            sortLogFiles(children, logFilesPath, sortOrder, sortColumn);
          
            // Name and date filters run only for a non-empty list and non-empty filters; the size
            // filters further down run in every case.
            if(children.size() > 0 && filters != null && filters.size() > 0) //filter only if it's needed
            {
              String fileNameFilter = filters.get("fileName");
              
              if(fileNameFilter != null && !fileNameFilter.isEmpty())
              {
              
              	// The substring test is case-sensitive; "access" matches "access.log.1" but not
              	// "Access.log".
              	if(!fileNameFilter.contains("*") && !fileNameFilter.contains("?"))
             	{   	
                  // no wildcards: plain substring match
                  children = children.stream()
                	   	  .filter(Objects::nonNull)
                	   	  .filter(e -> e.name != null)
                	   	  .filter(e -> e.name.contains(fileNameFilter)).
                	   	  collect(Collectors.toList());
              	}
              	else // wildcards: match the whole name against the translated pattern
              	{
               		// Pattern.matches requires the whole name to match the translated expression,
               		// unlike the substring case above.
               		String regexStr = MuseProxyServerUtils.translateToRegExp(fileNameFilter);        
               		
              		children = children.stream()
              	   	 	  .filter(Objects::nonNull)
              	   	  	  .filter(e->e.name!=null)
              	   	  	  .filter(e -> Pattern.matches(regexStr, e.name))
              	   	  	  .collect(Collectors.toList());
              	}
              }
              
              // File times are turned into ISO strings by getISO8601Date and parsed back with this
              // layout so they compare as LocalDateTime with the filter values, which use the
              // form's month/day/year layout with a 12-hour clock and AM/PM.
              DateTimeFormatter isoDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");	
              DateTimeFormatter filterDateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a");
              
              String lastModifiedTimeFrom = filters.get("lastModifiedTimeFrom");
              
              LocalDateTime from = parseFilterDate(lastModifiedTimeFrom, filterDateFormat);
              if(from != null)
              {
            	 
            	 children = children.stream()
               	 	.filter(e -> {
               		LocalDateTime date = LocalDateTime.parse(MuseProxyDateUtils.getISO8601Date(e.lastModified), isoDateFormat);
               	 	
               	 	// The bound is strict: a file modified exactly at from is dropped. Filter
               	 	// values have minute resolution while file times carry milliseconds.
               	 	if(date.isAfter(from))         	 	
               	 		return true;
               	 	return false;
               	 	}).collect(Collectors.toList());      	                     
              }
                            
              String lastModifiedTimeUntil = filters.get("lastModifiedTimeUntil");
              
              LocalDateTime until = parseFilterDate(lastModifiedTimeUntil, filterDateFormat);
              if(until != null)
              {
                               	 
            	 children = children.stream()
               	 	.filter(e -> {
               	 	LocalDateTime date = LocalDateTime.parse(MuseProxyDateUtils.getISO8601Date(e.lastModified), isoDateFormat);
               	 	
               	 	// Also strict, so a file modified exactly at until is excluded.
               	 	if(date.isBefore(until))         	 	
               	 		return true;
               	 	
               	 	return false;
               	 	}).collect(Collectors.toList());      	                     
              }

              
            }         
            
            String sizeMinString = filters.get("sizeMin");
            String sizeMaxString = filters.get("sizeMax");
            
            // -1 means no bound; it stays so when parsing fails, and an input of "-1" disables the
            // bound as well.
            int sizeMin = -1;
            int sizeMax = -1;
            
            if(sizeMinString != null)
            {
                try
                {
                sizeMin = Integer.parseInt(sizeMinString);
                }catch(NumberFormatException e)
                {
                // do nothing                
                }
              }
              
              if(sizeMaxString != null)
              {
              try
                {
                sizeMax = Integer.parseInt(sizeMaxString);
                }catch(NumberFormatException e)
                {
                  // do nothing                    
                }
            }
            
          //get the file according to the interval
          float sizeMinFinal = sizeMin;
          
          // Strict lower bound: with sizeMin 100 a 101-byte file is kept and a 100-byte file is
          // dropped.
          if(sizeMinFinal != -1)
          {
        	  children = children.stream()
          	 	.filter(e -> {
          		 long thisSize = e.size;
                 if(thisSize > sizeMinFinal) return true;
                 
                 return false;               
           	}).collect(Collectors.toList());     
          }
          
          float sizeMaxFinal = sizeMax;
          
          // Strict upper bound: with sizeMax 100 a 99-byte file is kept and a 100-byte one
          // dropped, so both bounds together select an open interval.
          if(sizeMaxFinal != -1)
          {
        	  children = children.stream()
          	 	.filter(e -> {
		          long thisSize = e.size;
                  if(thisSize < sizeMaxFinal) return true;
                  return false;               
           	}).collect(Collectors.toList());     
          }
          
          // log files to be marked as enabled
          String logFilesString = null;
          // Names in enabledLogFiles are separated by semicolons and compared by exact file name;
          // matches get enabled="true".
          Set<String> enabledLogFiles  = Collections.EMPTY_SET;
          List<String> parameterValues = handledRequest.getParameter("enabledLogFiles", true);
          if(parameterValues != null && !parameterValues.isEmpty())
          {
             logFilesString = parameterValues.get(0);
          }
          if(logFilesString != null)
          {
        	  String [] logFiles = logFilesString.split(";");
        	  enabledLogFiles = new HashSet<String>(Arrays.asList(logFiles));
          }
          
      	  // One LOG_FILE per remaining file in the final order, with the name as text, size in
      	  // bytes and lastModified as an ISO string.
      	  for(int i=0 ; i < children.size() ; i++)
      	  {
            Element logFileElement = adminPageDocument.createElement("LOG_FILE");
            String fileName = children.get(i).name;
            if (enabledLogFiles.contains(fileName)) 
            	logFileElement.setAttribute("enabled", "true");
            logFileElement.setAttribute("type", children.get(i).type);
            logFileElement.setAttribute("size", children.get(i).size+"");
            logFileElement.setAttribute("lastModified", MuseProxyDateUtils.getISO8601Date(children.get(i).lastModified));
            
            logFileElement.appendChild(adminPageDocument.createTextNode(fileName));
            logFilesElement.appendChild(logFileElement);
          }
      
          
        }  
      return logFilesElement;
    }

    /** Lists the log files of one log from the given directory.
     * @param logFilesDirectory - the directory where the log files are found.
     * @param logFileName - the name of the log file, used when no pattern is given.
     * @param logFileType - the type of the log file ("default", "access", "statistics" or "ext").
     * @param pattern - the date pattern the file names must match, or null.
     * @return the attributes of the matching files.
     */
    
    private List<FileAttributes> addLogFileToList(final File logFilesDirectory, final String logFileName, final String logFileType, final String pattern)
    {      
      FilenameFilter filter = null;
      
      if(pattern != null)
      {
        // DateFormat.parse(String) need not consume the whole text, so a name is accepted when its
        // beginning parses under the pattern, even with trailing text.
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern);
      
        filter = new FilenameFilter()
        {
          public boolean accept(File dir, String name)
          { 
            try{
             formatter.parse(name);
            }catch(ParseException e){return false;}
            return true;
          }
        };
      }
      else
      {
        filter = new FilenameFilter()
        {
          public boolean accept(File dir, String name)
          {
            // A prefix match, so "ext.log" accepts "ext.log.1" and also any other name beginning
            // that way.
            return name.startsWith(logFileName);
          }
        };
      }
      
      List<FileAttributes> children = null;
      
      try
      {
      //get as a list only the files that at the time of creating the list
      //exists, in case another thread destroys one of the files
      children = Arrays.asList(logFilesDirectory.listFiles(filter))
    		  .stream()
    		  .map(el->{
    			  try
    			  {
    			  // Attributes are read before the existence check, so a file deleted in between
    			  // is returned as null and dropped rather than shown with zero size and time.
    			  String name = el.getName();
    			  long lastModified = el.lastModified();
    			  long size = el.length();
    			  
    			  if(!el.exists()) return null;
    			  
    			  return new FileAttributes(name, logFileType, lastModified, size);
    			  }catch(Exception e)
    			  {
    				return null;    				  
    			  }
    			  })
    		 .filter(Objects::nonNull)
    		 .collect(Collectors.toList());
      }catch(Exception ex)
      {
    	// Any failure, including listFiles returning null for a missing or unreadable directory,
    	// yields an empty list.
    	return new ArrayList<FileAttributes>();  
      }
      
      if(children == null) return new ArrayList<FileAttributes>();
      
      return children;
    }

    /**
     * Snapshot of one file's name, log type, size in bytes and modification time; the fields are
     * read directly by the comparators and by createLogFilesNode.
     */
    public class FileAttributes
    {
      
      String name;
      String type;
      long size;
      long lastModified;
      
      /**
       * Note the argument order: lastModified comes before size.
       */
      public FileAttributes(String name, String type, long lastModified, long size)
      {
        this.name = name;
        this.type = type;
        this.lastModified = lastModified;
        this.size = size;
      }
    }

  /**
   * Sorts in place. An unknown sortColumn leaves the list in collected order: default, access,
   * statistics, then ext files.
   */
  private void sortLogFiles(List<FileAttributes> list, String dir, String sortOrder, String sortColumn)
    {

	// Always compares times ascending; sense flips only the name tie-break. With a later reverse
	// for Descending this gives newest first with equal times ordered by name ascending.
	class LastModifiedComparator implements Comparator<FileAttributes>
    {  
      private int sense = 1;

      public LastModifiedComparator(String order)
      {
        if("Descending".equals(order))
        {
          sense = -1;      
        }
        else
        {
          sense = 1;
        }
      }

      @Override
      public int compare(FileAttributes f1, FileAttributes f2)
      {
        // Only the sign of the difference is used to choose -1 or 1.
        long dif = f1.lastModified - f2.lastModified;
        if(dif < 0)
        {
          return -1;
        }
        if(dif > 0)
        {
          return 1;
        }

        return  sense*(f1.name.compareToIgnoreCase(f2.name));
      }
    }
      
      // Trace: times 10, 20, 20 with names c, b, a sort to c(10), b(20), a(20), since equal times
      // break by name descending; reversing gives a(20), b(20), c(10), newest first.
      if(sortOrder == null || sortColumn == null)
      {
        // default sort: by modification time, newest first
        Collections.sort(list, new LastModifiedComparator("Descending"));
        Collections.reverse(list);
        return;
      }
      
      if(sortColumn.equals("name"))
      {
        class NameComparator implements Comparator<FileAttributes>
        {
          @Override
          public int compare(FileAttributes f1, FileAttributes f2)
          {

            // Case-insensitive; Descending is produced by reversing the ascending result.
            return f1.name.compareToIgnoreCase(f2.name);
          }
        }

        Collections.sort(list, new NameComparator());
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
        return;
      }

      if(sortColumn.equals("size"))
      {
        // Mirrors LastModifiedComparator on size: ascending sizes, and sense only flips the name
        // tie-break so reversal keeps ties by name ascending.
        class SizeComparator implements Comparator<FileAttributes>
        { 
        private int sense = 1;

        public SizeComparator(String order)
        {
          if("Descending".equals(order))
          {
            sense = -1;
          }
          else
          {
            sense = 1;
          }
        }

        @Override
        public int compare(FileAttributes f1, FileAttributes f2)
        {
          long dif = f1.size - f2.size;
          if(dif < 0)
          {
            return -1;
          }
          if(dif > 0)
          {
            return 1;
          }

          return  sense * (f1.name.compareToIgnoreCase(f2.name));
        }
      }
        Collections.sort(list, new SizeComparator(sortOrder));
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
        return;
      }

      if(sortColumn.equals("modified"))
      {
        // Ascending gives oldest first with ties by name ascending; Descending reverses to newest
        // first, ties still ascending by name.
        Collections.sort(list, new LastModifiedComparator(sortOrder));
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);  
        }
        return;
      }
    }
    
    /**
     * Canonical paths resolve ".", ".." and symbolic links, so a name like "../other.txt" resolves
     * outside the directory and is rejected. The file must also exist and not be a directory, and
     * an IOException while resolving means rejection.
     */
    protected boolean isValid(File directory, File resourceFile)
    {
      try
      {
        String requestedFileCanonical = resourceFile.getCanonicalPath();
        String directoryCanonical = directory.getCanonicalPath();
        // compare against the directory with a trailing separator so sibling directories sharing the prefix are rejected
        if (!directoryCanonical.endsWith(File.separator)) directoryCanonical += File.separator;
        if (! requestedFileCanonical.startsWith(directoryCanonical)) return false;
      }catch (IOException e){return false;}
        
      if(!resourceFile.exists() || resourceFile.isDirectory()) return false;
        
      return true;
    }
}
