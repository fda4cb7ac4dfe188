package com.soldetix.muse.proxy.handler.web.context.services;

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
 * The management interface of TinyURLConfiguration, together with the ModelMBean metadata it is
 * registered with. The getMethod, setMethod and operation names must match real methods, because
 * JMX invokes them by name.
 */
public interface TinyURLConfigurationMbean {

	/**
	 * Management information for the TinyURLConfiguration class - used to register this object as a JMX Mbean.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"TinyURLConfiguration", //name of the Java class of the MBean
		"It implements actions with regard to the TinyURL Configuration", //description
		new ModelMBeanAttributeInfo[] { //attributes info
			new ModelMBeanAttributeInfo(
				"TINY_URLS_DIRECTORY", //name
				"java.lang.String", //type
				"The path of the directory where the TinyURLs are stored.", //description
				true, //isReadable
				false, //isWritable
				false, //isIs
			new DescriptorSupport("name=TINY_URLS_DIRECTORY",
				"descriptorType=attribute",
				"getMethod=getTinyURLsDirectory"
			)
			),
			new ModelMBeanAttributeInfo(
				"TINY_URLS_TIMEOUT", //name
				"long", //type
				"The timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", //description
				true, //isReadable
				true, //isWritable
				false, //isIs
			new DescriptorSupport("name=TINY_URLS_TIMEOUT",
				"descriptorType=attribute",
				"getMethod=getTinyURLsTimeout",
				"setMethod=setTinyURLsTimeout"
			)
			),
			new ModelMBeanAttributeInfo(
				"RWP_STATE_LINGER", //name
				"long", //type
				"The time in milliseconds a rwpState remains active after being consumed - used in SAML/SSO Scenarios.", //description
				true, //isReadable
				true, //isWritable
				false, //isIs
			new DescriptorSupport("name=RWP_STATE_LINGER",
				"descriptorType=attribute",
				"getMethod=getRwpStateLinger",
				"setMethod=setRwpStateLinger"
			)
			)
		},
		new ModelMBeanConstructorInfo[] {}, //construcotors info
		new ModelMBeanOperationInfo[] { //operations info
			new ModelMBeanOperationInfo(
				"saveToDisk", //name
				"Saves the current TinyURL Configuration to the disk.", //description
				null, //signature
				"void", //return value type
				MBeanOperationInfo.INFO //impact
			),
			new ModelMBeanOperationInfo(
				"getTinyURLsDirectory", //name
				"Retrieves the path of the directory where the TinyURLs are stored.", //description
				null, //signature
				"java.lang.String", //return value type
				MBeanOperationInfo.INFO //impact
			),
			new ModelMBeanOperationInfo(
				"getTinyURLsTimeout", //name
				"Retrieves the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", //description
				null, //signature
				"long", //return value type
				MBeanOperationInfo.INFO //impact
			),
			new ModelMBeanOperationInfo(
				"setTinyURLsTimeout", //name
				"Specifies the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", //description
				new MBeanParameterInfo[] { //signature
					new MBeanParameterInfo("tinyURLsTimeout", "long", "The timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", null)
				},
				"void", //return value type
				MBeanOperationInfo.INFO //impact
			),
			new ModelMBeanOperationInfo(
				"getRwpStateLinger", //name
				"Retrieves the value, in milliseconds, a rwpState remains active after being consumed - used in SAML/SSO Scenarios.", //description
				null, //signature
				"long", //return value type
				MBeanOperationInfo.INFO //impact
			),
			new ModelMBeanOperationInfo(
				"setRwpStateLinger", //name
				"Specifies the value, in milliseconds, a rwpState remains active after being consumed - used in SAML/SSO Scenarios.", //description
				new MBeanParameterInfo[] { //signature
					new MBeanParameterInfo("rwpStateLinger", "long", "The value, in milliseconds, a rwpState remains active after being consumed - used in SAML/SSO Scenarios.", null)
				},
				"void", //return value type
				MBeanOperationInfo.INFO //impact
			)
		},
		new ModelMBeanNotificationInfo[] {}, //notifications info
		null //Descriptor - appears only in ModelMBeans
	);

	/**
	 * Writes the current values back into the configuration file. It does nothing when no
	 * configuration path is set.
	 */
	public void saveToDisk();

	/**
	 * Read-only over JMX, because no setter is listed for this attribute. Returns the path with
	 * its variables reverted.
	 */
	public String getTinyURLsDirectory();

	public long getTinyURLsTimeout();
	/**
	 * Takes effect in the global options immediately, but lasts past a restart only after
	 * saveToDisk. The value is in milliseconds and is not range-checked.
	 */
	public void setTinyURLsTimeout(long tinyURLsTimeout);

	/**
	 * The number of milliseconds a consumed rwpState stays active. Like the timeout, a change is
	 * in memory only until saveToDisk is called.
	 */
	public long getRwpStateLinger();
	public void setRwpStateLinger(long rwpStateLinger);

}
