package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * @muse.mbean.class description="Can be used to configure the Navigation Sessions associated with this Web Context"
 */
public interface NavigationSessionConfigurationMBean
{
  /**
   * @muse.mbean.attribute name="NAVIGATION_SESSION_TIMEOUT" description="The navigation session timeout represents the timeout value, in milliseconds, after which a navigation session will be dumped from memory."
   */
  public long getNavigationSessionTimeout();
  /**
   * @muse.mbean.attribute name="NAVIGATION_SESSION_TIMEOUT"
   */
  public void setNavigationSessionTimeout(long navigationSessionTimeout);

  /**
   * @muse.mbean.attribute name="ON_EXPIRY" description="If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which it does not exist a Navigation Session in "+Constants.getProperty("PRODUCT_NAME")+" memory, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Navigation Session has expired and the Client cannot navigate anymore through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL."
   */
  public String getOnExpiry();
  /**
   * @muse.mbean.attribute name="ON_EXPIRY"
   */
  public void setOnExpiry(String onExpiry);

  /**
   * @muse.mbean.attribute name="ON_MISSING_ID" description="If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL which does not contain a Navigation Session ID, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Client cannot navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL."
   */
  public String getOnMissingID();
  /**
   * @muse.mbean.attribute name="ON_MISSING_ID"
   */
  public void setOnMissingID(String onMissingID);

  /**
   * @muse.mbean.attribute name="ON_URL_MATCH_FAIL" description="If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which the corresponding Navigation Session from "+Constants.getProperty("PRODUCT_NAME")+" memory contains a set of rewriting patterns which do not match that rewritten URL, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the access to that URL is denied and the Client is not allowed to navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to that target URL. In such case there will be present in the returned page a link to the target URL."
   */
  public String getOnUrlMatchFail();
  /**
   * @muse.mbean.attribute name="ON_URL_MATCH_FAIL"
   */
  public void setOnUrlMatchFail(String onUrlMatchFail);

    /**
     * @muse.mbean.operation description="Perform in real time the operation of writting this configuration to disk."
     */
    public void saveToDisk();

    /**
     * @muse.mbean.attribute name="USE_CONTENT_ENCODING" description="If this field is true, the NavigationManager rewritten responses will be compressed using gzip as long as the browser is sending Accept-Encoding containing the gzip token. If false then no compression will happen."
     */
    public boolean isUseContentEncoding();
    /**
     * @muse.mbean.attribute name="USE_CONTENT_ENCODING"
     */
    public void setUseContentEncoding(boolean useContentEncoding);

    /**
     * @muse.mbean.attribute name="loExclude" description="Compatibility flag. If set to true when an URL that is not part of the current navigation session Rewriting Patterns will be searched via the link out mechanism."
     */
    public boolean isLoExclude();
    /**
     * @muse.mbean.attribute name="loExclude"
     */
    public void setLoExclude(boolean loExclude);

  public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(

            /* Class name */
            "NavigationSessionConfiguration",

            /* Class description */
            "It implements actions with regard to the Navigation Sessions Configuration",

            /* Attribute list */
            new ModelMBeanAttributeInfo[]
            {
                new ModelMBeanAttributeInfo(
                        /* Attribute name */
                        "NAVIGATION_SESSION_TIMEOUT",
                        /* Attribute type */
                        "long",
                        /* Attribute description */
                        "The navigation session timeout represents the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                        /* Attribute read is possible */
                        true,
                        /* Attribute write is possible */
                        true,
                        /* Attribute is boolean or is */
                        false,
                        /* Descriptor including name and getter and setter */
                        new DescriptorSupport(
                                "name=NAVIGATION_SESSION_TIMEOUT",
                                "descriptorType=attribute",
                                "getMethod=getNavigationSessionTimeout",
                                "setMethod=setNavigationSessionTimeout"
                        )),
                new ModelMBeanAttributeInfo(
                        /* Attribute name */
                        "ON_EXPIRY",
                        /* Attribute type */
                        "java.lang.String",
                        /* Attribute description */
                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which it does not exist a Navigation Session in "+Constants.getProperty("PRODUCT_NAME")+" memory, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Navigation Session has expired and the Client cannot navigate anymore through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL.",
                        /* Attribute read is possible */
                        true,
                        /* Attribute write is possible */
                        true,
                        /* Attribute is boolean or is */
                        false,
                        /* Descriptor including name and getter and setter */
                        new DescriptorSupport(
                                "name=ON_EXPIRY",
                                "descriptorType=attribute",
                                "getMethod=getOnExpiry",
                                "setMethod=setOnExpiry"
                        )),
                new ModelMBeanAttributeInfo(
                        /* Attribute name */
                        "ON_MISSING_ID",
                        /* Attribute type */
                        "java.lang.String",
                        /* Attribute description */
                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL which does not contain a Navigation Session ID, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Client cannot navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL.",
                        /* Attribute read is possible */
                        true,
                        /* Attribute write is possible */
                        true,
                        /* Attribute is boolean or is */
                        false,
                        /* Descriptor including name and getter and setter */
                        new DescriptorSupport(
                                "name=ON_MISSING_ID",
                                "descriptorType=attribute",
                                "getMethod=getOnMissingID",
                                "setMethod=setOnMissingID"
                        )),
                new ModelMBeanAttributeInfo(
                        /* Attribute name */
                        "ON_URL_MATCH_FAIL",
                        /* Attribute type */
                        "java.lang.String",
                        /* Attribute description */
                        "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which the corresponding Navigation Session from "+Constants.getProperty("PRODUCT_NAME")+" memory contains a set of rewriting patterns which do not match that rewritten URL, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the access to that URL is denied and the Client is not allowed to navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to that target URL. In such case there will be present in the returned page a link to the target URL.",
                        /* Attribute read is possible */
                        true,
                        /* Attribute write is possible */
                        true,
                        /* Attribute is boolean or is */
                        false,
                        /* Descriptor including name and getter and setter */
                        new DescriptorSupport(
                                "name=ON_URL_MATCH_FAIL",
                                "descriptorType=attribute",
                                "getMethod=getOnUrlMatchFail",
                                "setMethod=setOnUrlMatchFail"
                        )),
                new ModelMBeanAttributeInfo(
                        "USE_CONTENT_ENCODING",
                        "boolean",
                        "If this field is true, the NavigationManager rewritten responses will be compressed using gzip as long as the browser is sending Accept-Encoding containing the gzip token. If false then no compression will happen.",
                        true,
                        true,
                        true,
                        new DescriptorSupport(
                                "name=USE_CONTENT_ENCODING",
                                "descriptorType=attribute",
                                "getMethod=isUseContentEncoding",
                                "setMethod=setUseContentEncoding"
                        )),
                new ModelMBeanAttributeInfo(
                        "loExclude",
                        "boolean",
                        "Compatibility flag. If set to true when an URL that is not part of the current navigation session Rewriting Patterns will be searched via the link out mechanism.",
                        true,
                        true,
                        true,
                        new DescriptorSupport(
                                "name=loExclude",
                                "descriptorType=attribute",
                                "getMethod=isLoExclude",
                                "setMethod=setLoExclude"
                        ))
            },

            /* Constructor list */
            new ModelMBeanConstructorInfo[]{},

            /* Operator list */
            new ModelMBeanOperationInfo[]{
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "saveToDisk",
                        /* Operator description */
                        "Saves the current navigation session configuration to the disk.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "getNavigationSessionTimeout",
                        /* Operator description */
                        "Retrieves the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "long",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setNavigationSessionTimeout",
                        /* Operator description */
                        "Specifies the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo(
                                    /* Parameter name */
                                    "navigationSessionTimeout",
                                    /* Parameter type */
                                    "long",
                                    /* Parameter description */
                                    "The timeout value, in milliseconds, after which a navigation session will be dumped from memory.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "getOnExpiry",
                        /* Operator description */
                        "Retrieves the action performed in case the navigation session associated with the request has expired.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "java.lang.String",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setOnExpiry",
                        /* Operator description */
                        "Specifies the action performed in case the navigation session associated with the request has expired.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo(
                                    /* Parameter name */
                                    "onExpiry",
                                    /* Parameter type */
                                    "java.lang.String",
                                    /* Parameter description */
                                    "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which it does not exist a Navigation Session in "+Constants.getProperty("PLATFORM_ID")+" Proxy memory, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Navigation Session has expired and the Client cannot navigate anymore through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "getOnMissingID",
                        /* Operator description */
                        "Retrieves the action performed in case the navigation session id is missing from the URL.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "java.lang.String",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setOnMissingID",
                        /* Operator description */
                        "Specifies the action performed in case the navigation session id is missing from the URL.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo(
                                    /* Parameter name */
                                    "onMissingID",
                                    /* Parameter type */
                                    "java.lang.String",
                                    /* Parameter description */
                                    "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL which does not contain a Navigation Session ID, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the Client cannot navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to the target URL. In such case there will be present in the returned page a link to the target URL.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "getOnUrlMatchFail",
                        /* Operator description */
                        "Retrieves the action performed in case the navigation session rewriting pattern does not match the URL.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "java.lang.String",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setOnUrlMatchFail",
                        /* Operator description */
                        "Specifies the action performed in case the navigation session rewriting pattern does not match the URL.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo(
                                    /* Parameter name */
                                    "onUrlMatchFail",
                                    /* Parameter type */
                                    "java.lang.String",
                                    /* Parameter description */
                                    "If this field has the \"REDIRECT\" value without quotes then, when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID for which the corresponding Navigation Session from "+Constants.getProperty("PLATFORM_ID")+" Proxy memory contains a set of rewriting patterns which do not match that rewritten URL, a redirect to the target URL will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then there will be returned to the Client a page in which it will be explained that the access to that URL is denied and the Client is not allowed to navigate through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager to that target URL. In such case there will be present in the returned page a link to the target URL.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "isUseContentEncoding",
                        /* Operator description */
                        "If true the NavigationManager rewritten responses will be compressed using gzip as long as the browser is sending Accept-Encoding containing the gzip token. If false then no compression will happen.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "boolean",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setUseContentEncoding",
                        /* Operator description */
                        "If set to true the NavigationManager rewritten responses will be compressed using gzip as long as the browser is sending Accept-Encoding containing the gzip token. If false then no compression will happen.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo(
                                    /* Parameter name */
                                    "useContentEncoding",
                                    /* Parameter type */
                                    "boolean",
                                    /* Parameter description */
                                    "The policy for using or not compression for replies.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "isLoExclude",
                        /* Operator description */
                        "Compatibility flag. If set to true when an URL that is not part of the current navigation session Rewriting Patterns will be searched via the link out mechanism.",
                        /* Parameters list */
                        null,
                        /* Operator return class */
                        "boolean",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        /* Operator name */
                        "setLoExclude",
                        /* Operator description */
                        "Compatibility flag. If set to true when an URL that is not part of the current navigation session Rewriting Patterns will be searched via the link out mechanism.",
                        /* Parameters list */
                        new MBeanParameterInfo[]{
                                new MBeanParameterInfo(
                                        /* Parameter name */
                                        "loExclude",
                                        /* Parameter type */
                                        "boolean",
                                        /* Parameter description */
                                        "The policy for treating URLs matched by exclude as Match Failed or searched via link out in other profiles.")},
                        /* Operator return class */
                        "void",
                        /* Operator impact */
                        MBeanOperationInfo.INFO
                )
            },

            /* Notification list */
            new ModelMBeanNotificationInfo[]
            {
            },

            /* MBeanDescriptor */
            null);
}
