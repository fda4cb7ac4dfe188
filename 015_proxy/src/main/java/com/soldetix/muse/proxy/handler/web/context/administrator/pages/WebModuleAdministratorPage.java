/*
 * Builds the shared XML tree that every administration page starts from, and leaves the
 * page-specific output to subclasses through getPage and constructPage. By default the constructor
 * builds an ADMIN root that carries installation facts (home path, ID, feature flags, versions),
 * authentication timeout settings, licence limits and an optional statistics menu flag. The values
 * come from the parent WebModuleAdministrator and from the global MuseProxy options and serial.
 * Subclasses can override initializeAdminPageDocument, or pass false to skip it and leave
 * adminPageDocument null. decode gives subclasses one way to URL-decode form fields and collect
 * error text for each field.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the parent class for all administration pages.
 * The two abstract methods getPage and constructPage have to be implemented by subclasses.
 */
public abstract class WebModuleAdministratorPage
{
  public static final String CLASS_NAME = "WebModuleAdministratorPage";
  
  public static final int DEFAULT_PERPAGE=10;

  /**
   * The ADMIN tree with some standard fields
   */
  public Document adminPageDocument= null;

  /**
   * Static constants designed to embed error messages in the admin pages
   */
  public static final String ERROR_PREFIX="ERR: ";
  public static final String ERROR_MESSAGE_SEPARATOR="|";

  /**
   * The reference to the parent handler
   */
  public WebModuleAdministrator webModuleAdministrator= null;
  
  /**
   * Reference to the current handled request.
   */  
  protected Request handledRequest = null;


  /**
   * Public constructor
   */
  public WebModuleAdministratorPage(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    // Delegates with true, so a page made through this constructor always has its ADMIN tree built
    // before any subclass code runs.
    this(webModuleAdministrator, handledRequest, true);
  }

  /**
   * Public constructor
   */
  public WebModuleAdministratorPage(WebModuleAdministrator webModuleAdministrator, Request handledRequest, boolean initializeAdminPageDocument)
  {
    this.webModuleAdministrator= webModuleAdministrator;
    this.handledRequest = handledRequest;
    
    // When false, adminPageDocument stays null, and helpers such as addUseTotp return without
    // doing anything until a document is assigned.
    if (initializeAdminPageDocument)
    {
    	initializeAdminPageDocument();
    }
  }
  
  /**
   * Returns the page designed by the constructPage method
   */
  public abstract byte[] getPage();
  
  /**
   * Returns the page as a stream; by default no stream is available
   */
  public InputStream getPageAsInputStream()
  {
  	return null;
  }

  /**
   * Constructs the page
   */
  public abstract void constructPage();

  /**
   * This method will construct the ADMIN tree element that will be shared by
   * all the administration pages.
   * It is called by the constructor when requested, and can be customized in the subclasses
   * in order to specify a different set of default administration elements
   */
  protected void initializeAdminPageDocument()
  {
    // Creates a new document each time, so calling this again discards anything added to the
    // previous tree.
    adminPageDocument= ICEXmlUtil.createXmlDocument();
    Element adminRootElement= adminPageDocument.createElement("ADMIN");
    adminPageDocument.appendChild(adminRootElement);

    // The comparison with the literal placeholder treats an unchanged result as unresolved, so in
    // that case no MUSE_HOME node is added.
    String mhVal=webModuleAdministrator.getParentWebContext().resolveVariables("${MUSE_HOME}");
    if (!"${MUSE_HOME}".equals(mhVal))
    {
      //replacing all separator characters with '/'
      if(File.separatorChar == '\\')
      {
        // On Windows-style separators a path such as C:\muse\home becomes C:/muse/home.
        mhVal = mhVal.replace('\\','/');
      }
      adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument,"MUSE_HOME",mhVal));
    }
    String id = MuseProxy.getOptions().getRawString("ID");
    // An ID that is null, empty or only whitespace adds no ID node.
    if (id!=null && !id.trim().isEmpty())
    {
      adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument,"ID",id));
    }
    // Boolean.valueOf yields true only for "true" in any letter case, so a missing option or any
    // other text adds no node.
    if (Boolean.valueOf(MuseProxy.getOptions().getRawString("SERVLET_ENGINE_ENABLED")))
    {
      adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument,"SERVLET_ENGINE_ENABLED","true"));
    }
    if (Boolean.valueOf(MuseProxy.getOptions().getRawString("USAGE_LIMITS_ENABLED")))
    {
      adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument,"USAGE_LIMITS_ENABLED","true"));
    }
    // The version nodes are inserted before the first existing child, so although added after
    // MUSE_HOME and ID they end up as VERSION, REWRITING_PROXY_VERSION, MUSE_HOME, ID.
    addVersionsToAdminNode(adminPageDocument, adminRootElement);

	// These three helpers append, so their nodes follow the earlier ones in this order.
	addAuthenticationTimeoutElementsToAdminNode(adminPageDocument, adminRootElement);
	addLimitsToAdminNode(adminPageDocument, adminRootElement);
	addStatisticsMenu(adminPageDocument, adminRootElement);
  }
  
    protected void addUseTotp()
    {
	// Appends under the document root, which is ADMIN when the tree came from
	// initializeAdminPageDocument.
	if (webModuleAdministrator.isUseTotp()==false || adminPageDocument==null)
	{
	    return;
	}
	
	Element rootElement = adminPageDocument.getDocumentElement();
	
	Element useTotpElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_USE_TOTP");
	useTotpElement.appendChild(adminPageDocument.createTextNode(Boolean.toString(true)));
	
	rootElement.appendChild(useTotpElement);
    }
    
    protected void addStatisticsMenu(Document document, Element adminNode)
    {
		// The flag element goes under the adminNode argument, not necessarily the document root.
		if (webModuleAdministrator.isStatisticsMenu() == false || document == null)
		{
			return;
		}

		Element rootElement = document.getDocumentElement();

		Element statisticsMenuElement = document.createElement("ADMINISTRATOR_STATISTICS_MENU");
		statisticsMenuElement.appendChild(document.createTextNode(Boolean.toString(true)));

		adminNode.appendChild(statisticsMenuElement);
    }
    
    /**
     * This method adds to the admin node the version of the proxy server and of the rewriting proxy (MNM) server
     */
    protected void addVersionsToAdminNode(Document document, Element adminNode)
    {
	try
	{
	    // Captured once before any insertion, so both version nodes go in front of the same node
	    // and keep their relative order; when ADMIN has no children yet they are appended instead.
	    Node insertPosition=ICEXmlUtil.getChildNode(adminNode,0);
	    String version=null;
	    version= MuseProxy.getVersion();
	    if (version!=null && version.length()>0)
	    {
		Node versionNode= ProxyUtil.createXmlNode(document, "VERSION", version);
		if (insertPosition==null)
		{
		    adminNode.appendChild(versionNode);
		}
		else
		{
		    adminNode.insertBefore(versionNode,insertPosition);
		}
	    }
	    // The rewriting proxy version is looked up through the filter manager's class loader; an
	    // IOException there is caught below.
	    version=MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
	    if (version!=null && version.length()>0)
	    {
		Node rewritingProxyVersionNode= ProxyUtil.createXmlNode(document, "REWRITING_PROXY_VERSION", version);
		if (insertPosition==null)
		{
		    adminNode.appendChild(rewritingProxyVersionNode);
		}
		else
		{
		    adminNode.insertBefore(rewritingProxyVersionNode,insertPosition);
		}
	    }
	}
	catch (DOMException domE){}
	catch (IOException ioExcep){}
    }

    /**
     * This method will add some customized nodes to the admin node
     */
    protected void addAuthenticationTimeoutElementsToAdminNode(Document document, Element adminNode)
    {
		// Numbers are turned into text by string concatenation, so a timeout of 30 becomes the
		// text "30".
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT", webModuleAdministrator.getAuthenticationTimeout() + ""));
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", webModuleAdministrator.getAuthenticationTimeoutAlertWindowDuration() + ""));
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", webModuleAdministrator.getAuthenticationTimeoutAlertWindowType() + ""));
    }
    
    protected void addLimitsToAdminNode(Document document, Element adminNode)
    {
	// LIMITS holds two children whose text is "true" or "false", taken from the proxy serial.
	Element limitsElement = adminPageDocument.createElement("LIMITS");
	adminNode.appendChild(limitsElement);
	
	boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
	Element enableType1Element = adminPageDocument.createElement("ENABLE_TYPE1_LINKS");
	limitsElement.appendChild(enableType1Element);
	enableType1Element.appendChild(adminPageDocument.createTextNode(""+enableType1Links));
	
	boolean applicationsEnable = MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();
	Element applicationsEnableElement = adminPageDocument.createElement("ENABLE_PROXY_APPLICATIONS");
	applicationsEnableElement.appendChild(adminPageDocument.createTextNode(""+applicationsEnable));
	limitsElement.appendChild(applicationsEnableElement);
    }
	
    /**
     * Returns the URL-decoded value, or null when the input is null or decoding fails; for example
     * "a%20b+c" becomes "a b c". On failure it appends to errorMessage and does not throw.
     */
    public String decode(String toDecode,StringBuilder errorMessage,String fieldName)
    {
      String result=null;
      if(toDecode != null)
      {
 	      try
	      {
	        result =  URLDecoder.decode(toDecode,MuseProxyUtils.DEFAULT_ENCODING);
	      }
	      catch(UnsupportedEncodingException ex)
	      {
       		 	// Each message ends with "|", so errors for several fields can build up in one
       		 	// StringBuilder and be split apart later.
       		 	errorMessage.append("ERR:  An invalid value has been entered for the \""+fieldName+"\" field! "+"|");
	      }
	      catch(Exception ex)
	      {
          	// This also catches the IllegalArgumentException that URLDecoder throws for a bad
          	// escape such as "%zz".
          	errorMessage.append("ERR:  Failed to load the value for the \""+fieldName+"\" field! "+"|");
	      }
      }
      return result;
    }

}
