/*
 * Declares the JMX management contract for the navigation session configuration: one prebuilt
 * model MBean descriptor plus the Java methods it points to. The static mBeanInfo is built once,
 * when the interface is initialized. It lists four attributes, each readable and writable, and
 * each attribute's descriptor names a getMethod and a setMethod. Those names must match entries in
 * the operation array, so a model MBean can route attribute reads and writes through the declared
 * getters and setters. No constructors or notifications are declared, and the trailing null gives
 * no MBean-level descriptor. Some description texts are built by calling Constants.getProperty
 * during that one-time initialization, so later property changes do not alter them.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Fields in an interface are implicitly public, static and final, so mBeanInfo is one shared
 * constant for every implementation. In each ModelMBeanAttributeInfo, the flags true, true, false
 * mean readable, writable and not an is-style getter. The attribute names are upper case, for
 * example NAVIGATION_SESSION_TIMEOUT, while the method names are camel case; only the descriptor
 * strings connect the two. Renaming any method below therefore also needs the matching getMethod
 * or setMethod string and the operation name changed, or attribute access through the model MBean
 * will point at a name that no longer exists. The saver class in this package writes XML elements
 * named after the same four attributes.
 */
public interface NavigationSessionConfigurationMBean {

   /**
    * MBeanInfo instance which describes this bean
   */
  final static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("NavigationSessionConfiguration",
              "It implements actions with regard to the Navigation Sessions Configuration",
              new ModelMBeanAttributeInfo[] {
                new ModelMBeanAttributeInfo("NAVIGATION_SESSION_TIMEOUT", "long",
                                        "The navigation session timeout represents the timeout value, in milliseconds, after " +
                                        "which a navigation session will be dumped from memory.",
                                        true, true, false,
                                        new DescriptorSupport(new String[] {"name=NAVIGATION_SESSION_TIMEOUT",
                                                                            "descriptorType=attribute",
                                                                            "getMethod=getNavigationSessionTimeout",
                                                                            "setMethod=setNavigationSessionTimeout" }
                                                          )),

                new ModelMBeanAttributeInfo("ON_EXPIRY", "java.lang.String",
                                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a " +
                                        "Client a navigation on a rewritten URL containing a Navigation Session ID for which it does not " +
                                        "exist a Navigation Session in "+Constants.getProperty("PRODUCT_NAME")+" memory, a redirect to the target URL will be generated. " +
                                        "Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned " +
                                        "to the Client a page in which it will be explained that the Navigation Session has expired and " +
                                        "the Client cannot navigate anymore through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In " +
                                        "such case there will be present in the returned page a link to the target URL.",
                                        true, true, false,
                                        new DescriptorSupport(new String[] {"name=ON_EXPIRY",
                                                                            "descriptorType=attribute",
                                                                            "getMethod=getOnExpiry",
                                                                            "setMethod=setOnExpiry" }
                                                          )),

                new ModelMBeanAttributeInfo("ON_MISSING_ID", "java.lang.String",
                                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a " +
                                        "Client a navigation on a rewritten URL which does not contain a Navigation Session ID, a redirect " +
                                        "to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, " +
                                        "then there will be returned to the Client a page in which it will be explained that the Client cannot " +
                                        "navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the " +
                                        "returned page a link to the target URL.",
                                        true, true, false,
                                        new DescriptorSupport(new String[] {"name=ON_MISSING_ID",
                                                                            "descriptorType=attribute",
                                                                            "getMethod=getOnMissingID",
                                                                            "setMethod=setOnMissingID" }
                                                          )),

                new ModelMBeanAttributeInfo("ON_URL_MATCH_FAIL", "java.lang.String",
                                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a " +
                                        "Client a navigation on a rewritten URL containing a Navigation Session ID for which the corresponding Navigation " +
                                        "Session from "+Constants.getProperty("PRODUCT_NAME")+" memory contains a set of rewriting patterns which do not match that rewritten " +
                                        "URL, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value " +
                                        "without quotes, then there will be returned to the Client a page in which it will be explained that " +
                                        "the access to that URL is denied and the Client is not allowed to navigate " +
                                        "through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to that target URL. In such case there will be present " +
                                        "in the returned page a link to the target URL.",
                                        true, true, false,
                                        new DescriptorSupport(new String[] {"name=ON_URL_MATCH_FAIL",
                                                                            "descriptorType=attribute",
                                                                            "getMethod=getOnUrlMatchFail",
                                                                            "setMethod=setOnUrlMatchFail" }
                                                          ))
              },
              new ModelMBeanConstructorInfo[] {
              },
              new ModelMBeanOperationInfo[] {
                new ModelMBeanOperationInfo("saveToDisk", "Saves the current navigation session configuration to the disk.",
                                            null,
                                            "void", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("getNavigationSessionTimeout", "Retrieves the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                                        null,
                                        "long", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("setNavigationSessionTimeout", "Specifies the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                                        new MBeanParameterInfo[] {
                                            new MBeanParameterInfo("navigationSessionTimeout", "long",
                                                            "The timeout value, in milliseconds, after which a navigation session will be dumped from memory.", null)
                                        },
                                        "void", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("getOnExpiry", "Retrieves the action performed in case the navigation session associated with the request has expired.",
                                        null,
                                        "java.lang.String", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("setOnExpiry", "Specifies the action performed in case the navigation session associated with the request has expired.",
                                        new MBeanParameterInfo[] {
                                            new MBeanParameterInfo("onExpiry", "java.lang.String",
                                                            "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a "+
                                                            "Client a navigation on a rewritten URL containing a Navigation Session ID for which it does not "+
                                                            "exist a Navigation Session in "+Constants.getProperty("PLATFORM_ID")+" Proxy memory, a redirect to the target URL will be generated. "+
                                                            "Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned "+
                                                            "to the Client a page in which it will be explained that the Navigation Session has expired and "+
                                                            "the Client cannot navigate anymore through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In "+
                                                            "such case there will be present in the returned page a link to the target URL.", null)
                                        },
                                        "void", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("getOnMissingID", "Retrieves the action performed in case the navigation session id is missing from the URL.",
                                        null,
                                        "java.lang.String", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("setOnMissingID", "Specifies the action performed in case the navigation session id is missing from the URL.",
                                        new MBeanParameterInfo[] {
                                            new MBeanParameterInfo("onMissingID", "java.lang.String",
                                                            "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a "+
                                                            "Client a navigation on a rewritten URL which does not contain a Navigation Session ID, a redirect "+
                                                            "to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, "+
                                                            "then there will be returned to the Client a page in which it will be explained that the Client cannot "+
                                                            "navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the "+
                                                            "returned page a link to the target URL.", null)
                                        },
                                        "void", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("getOnUrlMatchFail", "Retrieves the action performed in case the navigation session rewriting pattern does not match the URL.",
                                        null,
                                        "java.lang.String", ModelMBeanOperationInfo.INFO),

                new ModelMBeanOperationInfo("setOnUrlMatchFail", "Specifies the action performed in case the navigation session rewriting pattern does not match the URL.",
                                        new MBeanParameterInfo[] {
                                            new MBeanParameterInfo("onUrlMatchFail", "java.lang.String",
                                                            "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a "+
                                                            "Client a navigation on a rewritten URL containing a Navigation Session ID for which the corresponding Navigation "+
                                                            "Session from "+Constants.getProperty("PLATFORM_ID")+" Proxy memory contains a set of rewriting patterns which do not match that rewritten "+
                                                            "URL, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value "+
                                                            "without quotes, then there will be returned to the Client a page in which it will be explained that "+
                                                            "the access to that URL is denied and the Client is not allowed to navigate "+
                                                            "through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to that target URL. In such case there will be present "+
                                                            "in the returned page a link to the target URL.", null)
                                        },
                                        "void", ModelMBeanOperationInfo.INFO)

              },
              new ModelMBeanNotificationInfo[] {
              },
              null);


    /**
     * Exposed as a parameterless operation with a void return and INFO impact. It is the only
     * declared operation that is not the getter or setter of an attribute, so it does not appear
     * in any attribute descriptor. A JMX client reaches it only through an invoke call, never
     * through attribute access.
     */
    public void saveToDisk();

    /**
     * The getMethod of the NAVIGATION_SESSION_TIMEOUT attribute, so reading that attribute over
     * JMX lands here. The value is in milliseconds. For scale, NavigationSessionOptions starts its
     * own timeout at 1000*60*30 = 1,800,000 ms, which is thirty minutes.
     */
    public long getNavigationSessionTimeout();

    /**
     * The setMethod of NAVIGATION_SESSION_TIMEOUT, also registered as an operation with one long
     * parameter named navigationSessionTimeout. This contract sets no range, so zero or negative
     * values are not rejected at this level.
     */
    public void setNavigationSessionTimeout(long navigationSessionTimeout);

    /**
     * The getMethod of the ON_EXPIRY attribute, typed java.lang.String in both the attribute and
     * the operation info. The attribute description names REDIRECT and ERROR as the meaningful
     * values, while NavigationSessionOptions holds the same setting as an OnExpiry enum.
     */
    public String getOnExpiry();

    /**
     * The setMethod of ON_EXPIRY. The parameter is a free String; nothing in this interface limits
     * it to the REDIRECT or ERROR values that the description mentions. Its parameter description
     * is built with PLATFORM_ID, while the matching attribute description uses PRODUCT_NAME, so
     * the two texts can read differently.
     */
    public void setOnExpiry(String onExpiry);

    /**
     * The getMethod of ON_MISSING_ID. The upper-case ID in the method name must stay exactly as
     * written in the descriptor string getOnMissingID for the attribute mapping to hold.
     */
    public String getOnMissingID();

    /**
     * The setMethod of ON_MISSING_ID, taking a String parameter named onMissingID. It governs
     * requests whose rewritten URL carries no navigation session ID at all, as opposed to an ID
     * whose session has expired, which ON_EXPIRY covers.
     */
    public void setOnMissingID(String onMissingID);

    /**
     * The getMethod of ON_URL_MATCH_FAIL, returning the String form of the behaviour used when a
     * session exists but its rewriting patterns do not match the requested URL.
     */
    public String getOnUrlMatchFail();

    /**
     * The setMethod of ON_URL_MATCH_FAIL, the last of the four attribute setters in the
     * descriptor. Like the other two behaviour setters it accepts any String, and its parameter
     * description is built from PLATFORM_ID when the interface is initialized.
     */
    public void setOnUrlMatchFail(String onUrlMatchFail);
}
