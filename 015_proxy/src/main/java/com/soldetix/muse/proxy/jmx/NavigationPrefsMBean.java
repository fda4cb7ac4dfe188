/*
 * Declares the managed operations of the Navigation filter preferences and the model MBean
 * description that exposes them over JMX. Each attribute's descriptor names the getter and setter
 * that a client read or write is routed to. NAVIGATION_SUPPORTED_FILTERS has only a getter and is
 * flagged not writable, so clients can list the supported filters but not change them. As with the
 * other preferences, setters only change values in memory, and saveToDisk is the separate action
 * that writes them to the filter configuration file.
 */
package com.soldetix.muse.proxy.jmx;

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
 * The management interface of the Navigation filter preferences.
 */
public interface NavigationPrefsMBean
{
	/**
	 * A comma separated list of class names, as the attribute description states.
	 */
	public String getNavigationEnabledFilters();

	public void setNavigationEnabledFilters(String navigationEnabledFilters);

	/**
	 * Read-only: no setter exists and the attribute is declared not writable.
	 */
	public String getNavigationSupportedFilters();

	/**
	 * Returns a boxed Long, while the setter takes a primitive long; the descriptions give -1 as
	 * the unset value.
	 */
	public Long getMaxRewrittenSizeForUnknownContentType();

	public void setMaxRewrittenSizeForUnknownContentType(long maxRewrittenSizeForUnknownContentType);

	/**
	 * The headers to strip from replies, passed as one String.
	 */
	public String getRemoveHTTPHeaders();

	public void setRemoveHTTPHeaders(String removeHTTPHeaders);

	/**
	 * The only operation that persists the values set through this interface.
	 */
	public void saveToDisk();

	/**
	 * Attribute flags (true, true, false) mean readable, writable and not an is-getter, except for
	 * the supported filters, which use (true, false, false). Getters are INFO operations and
	 * setters and saveToDisk are ACTION. The null final argument gives the MBean a default
	 * descriptor.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"NavigationPrefs",
		"The preferences of the Navigation filter.",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("NAVIGATION_ENABLED_FILTERS", "java.lang.String", "The comma separated classes of the enabled navigation filters.", true, true, false,
				new DescriptorSupport("name=NAVIGATION_ENABLED_FILTERS", "descriptorType=attribute", "getMethod=getNavigationEnabledFilters", "setMethod=setNavigationEnabledFilters")),
			new ModelMBeanAttributeInfo("NAVIGATION_SUPPORTED_FILTERS", "java.lang.String", "The classes of the supported navigation filters.", true, false, false,
				new DescriptorSupport("name=NAVIGATION_SUPPORTED_FILTERS", "descriptorType=attribute", "getMethod=getNavigationSupportedFilters")),
			new ModelMBeanAttributeInfo("MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE", "long", "The largest reply of unknown content type that is rewritten, in bytes (-1 when unset).", true, true, false,
				new DescriptorSupport("name=MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE", "descriptorType=attribute", "getMethod=getMaxRewrittenSizeForUnknownContentType", "setMethod=setMaxRewrittenSizeForUnknownContentType")),
			new ModelMBeanAttributeInfo("REMOVE_HTTP_HEADERS", "java.lang.String", "The HTTP headers removed from the replies.", true, true, false,
				new DescriptorSupport("name=REMOVE_HTTP_HEADERS", "descriptorType=attribute", "getMethod=getRemoveHTTPHeaders", "setMethod=setRemoveHTTPHeaders"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getNavigationEnabledFilters", "The comma separated classes of the enabled navigation filters.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setNavigationEnabledFilters", "The comma separated classes of the enabled navigation filters.", new MBeanParameterInfo[] { new MBeanParameterInfo("navigationEnabledFilters", "java.lang.String", "The comma separated classes of the enabled navigation filters.") }, "void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getNavigationSupportedFilters", "The classes of the supported navigation filters.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getMaxRewrittenSizeForUnknownContentType", "The largest reply of unknown content type that is rewritten, in bytes (-1 when unset).", null, "java.lang.Long", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setMaxRewrittenSizeForUnknownContentType", "The largest reply of unknown content type that is rewritten, in bytes (-1 when unset).", new MBeanParameterInfo[] { new MBeanParameterInfo("maxRewrittenSizeForUnknownContentType", "long", "The largest reply of unknown content type that is rewritten, in bytes (-1 when unset).") }, "void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getRemoveHTTPHeaders", "The HTTP headers removed from the replies.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setRemoveHTTPHeaders", "The HTTP headers removed from the replies.", new MBeanParameterInfo[] { new MBeanParameterInfo("removeHTTPHeaders", "java.lang.String", "The HTTP headers removed from the replies.") }, "void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("saveToDisk", "Writes the preferences to the filter configuration file.", null, "void", MBeanOperationInfo.ACTION)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
