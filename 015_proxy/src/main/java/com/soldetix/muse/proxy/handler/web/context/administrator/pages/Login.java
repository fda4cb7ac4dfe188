package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Muse Proxy - this class generates the Administrator login page. 
 */

public class Login extends WebModuleAdministratorPage
{
  // this is the default stylesheet used by the Login page
   private static String PAGE_STYLESHEET = "ProxyAdminLogin.xsl";


  /**
   * Null until constructPage runs. getPage returns null in that case.
   */
  private String pageContent = null;

  /**
   * Default constructor of the Login object.
   * 
   * Initializes the <code>WebModuleAdministratorPage</code> constructor using the <code>webModuleAdministrator</code> and
   * <code>handledRequest</code> given as arguments.
   *
   * @param webModuleAdministrator - the <code>WebModuleAdministrator</code> that creates this instance of Login
   * @param handledRequest - the <code>Request</code> that is served by this instance
   */

  public Login(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    super(webModuleAdministrator, handledRequest);
    this.handledRequest = handledRequest;
  }

  /**
   * Constructs the page for the current <code>Request</code>.
   */

  public void constructPage()
  {

    org.w3c.dom.Element rootElement = adminPageDocument.getDocumentElement();

    String firstInitialURLValue;
    String firstInitialPOSTDataValue;

    // Only POST parameters are read, so an initialURL in the query string is ignored.
    List<String> parameterValues = handledRequest.getPOSTParameter("initialURL", true);

    if (parameterValues != null) 
    {
       //  a POST may have several initialURL values, use the first of them.
    	if(!parameterValues.isEmpty()){
    		firstInitialURLValue   = parameterValues.get(0);
    		if (firstInitialURLValue != null)
    		{     
    			org.w3c.dom.Element initialURLElement = ((org.w3c.dom.Element)adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_URL"));
    			// The value is added as a text node, so it is not parsed as markup.
    			initialURLElement.appendChild(adminPageDocument.createTextNode(this.decode(firstInitialURLValue, new StringBuilder(), "")));
    			rootElement.appendChild(initialURLElement);
    		}
    	}
    }

    // Handled like initialURL: the first POST value only, added as text.
    parameterValues = handledRequest.getPOSTParameter("initialPOSTData", true);
    if (parameterValues != null) 
    {
      //  a POST may have several initialPOSTData values, use the first of them.
    	if(!parameterValues.isEmpty()){
    		firstInitialPOSTDataValue = parameterValues.get(0);
    		if (firstInitialPOSTDataValue != null)
    		{     
    			org.w3c.dom.Element initialPOSTElement = ((org.w3c.dom.Element)adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_POST_DATA"));
    			initialPOSTElement.appendChild(adminPageDocument.createTextNode(this.decode(firstInitialPOSTDataValue, new StringBuilder(), "")));
    			rootElement.appendChild(initialPOSTElement);
    		}
    	}
    }
    
    addUseTotp();
    this.pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE); 
  }


  /**
   * Returns the page.
   * @return - the page data returned as byte array.
   */

  public byte[] getPage()
  {
    if(pageContent == null) return null;
  
    // Encoded explicitly as UTF-8 rather than with the platform default charset.
    return pageContent.getBytes(Charset.forName("UTF-8"));
  }


}
