/*
 * Adds and removes AAS user entries in four configuration files: jaas.config, jaas.policy,
 * passwords.xml and hosts.xml. At build time it loads the entries for productName from the copies
 * of these files under MUSE_HOME and keeps them in four arrays, which also have bean getters and
 * setters. On install and replace, those arrays are written into the same four files under the
 * actual install location. On uninstall, the user IDs (the even-indexed elements) are deleted from
 * each file. The four arrays are paired by position with the four documents, so their order has to
 * stay the same.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.HostsXmlDocument;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;

import java.util.Enumeration;

/**
 * Handles AAS users installation/uninstallation.
 */

public class AddAASUserProductAction extends ProductAction {


	/**
	 * Set again in build, install and uninstall, each time from a different installer variable.
	 */
	String muse_home = null;

	/**
	 * Alternating user ID and entry text, as read at build time. The other three arrays hold the
	 * same form for their own files.
	 */
	private String aasJaasConfigEntries[] = null;
	private String aasJaasPolicyEntries[] = null;	
	private String aasPasswordsXMLEntries[] = null;	
	private String aasHostsXmlEntries[] = null;
	private String productName = null;

	/**
     * Get the ID of the product (from the ShouldInstallProductProductBeanCondition set on the parent feature)
     * @return the ID of the product (e.g. MUSE_MANAGEMENT_CONSOLE)
     */
    public String getProductID() {
        // Walks from this bean up through its parents. The first ProductFeature that has a
        // ShouldInstallProductProductBeanCondition provides the ID, so the nearest such feature
        // wins. Returns null if no ancestor has the condition.
        ProductTree pt = getProductTree();
        for (ProductBean pb = (ProductBean) this; pb != null; pb = (ProductBean) pt.getParent(pb)){
            if(pb instanceof ProductFeature) {
            	ProductFeature pf =  (ProductFeature) pb; 
            	for (Enumeration cs = pf.getConditionSet().conditions(); cs.hasMoreElements(); ) {
            		  Object cond = cs.nextElement();
            		  if (cond instanceof ShouldInstallProductProductBeanCondition) {
            			  ShouldInstallProductProductBeanCondition cnd = (ShouldInstallProductProductBeanCondition) cond;
            			  return cnd.getProductID();
            		  }
            	}
            }
        }
        return null;
    }
	
	public void build(ProductBuilderSupport support) {

		// If resolveString throws, both defaults stay in place. If getProductID returns null, only
		// the message below is printed and the build continues.
		String productID = "MUSE_MANAGEMENT_CONSOLE"; // default value for safety
		muse_home = "c:\\tmp\\muse"; // default value for safety
		try {
			muse_home = resolveString("$A(MUSE_HOME)");  	
			productID=null;
			productID = getProductID();
		} catch (Throwable e) {
		}
		if (productID == null) {
			System.out.println("ERROR: Cannot get productID for bean: " + getBeanId() + ":" + getDisplayName() );
		}

		try {
			JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
			HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");
			
			MuseUsersDocument mud[] = { jaasConfig, jaasPolicy, passwordsXml, hostsXml };
			
			for (int i = 0; i < mud.length; i++) {
				// Entries are selected by productName, not by the product ID found above.
				mud[i].loadUserEntry(this.productName);
			}
			
			// The alternate string form kept here is exactly what install passes to setUserEntries
			// later.
			aasJaasConfigEntries = jaasConfig.getAlternateStringLoadedUserEntries();
			aasJaasPolicyEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
			aasPasswordsXMLEntries = passwordsXml.getAlternateStringLoadedUserEntries();
			aasHostsXmlEntries = hostsXml.getAlternateStringLoadedUserEntries();			

		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
		
		// Runs before super.build, and is reached even when loading the entries failed.
		Util.addBeanLocalImports(this, support);
		super.build(support);
	}

	
	/**
	 * Writes each element on its own line to standard output.
	 */
	public void print(String[] s) {
		for (int i = 0; i < s.length; i++) {
			System.out.println(s[i]);
		}
	}
	
	
	public void install(ProductActionSupport support) throws ProductException {

		try {
		muse_home = "d:\\muse"; // default value for safety
			// Uses the real target directory, whereas build read the entries from $A(MUSE_HOME).
			muse_home = resolveString("$P(absoluteInstallLocation)");
		} catch (Throwable e) {
			
		}
		try {
			JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
			HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");
			
			MuseUsersDocument mud[] = { jaasConfig, jaasPolicy, passwordsXml, hostsXml};
			// Index i must match mud[i]: config, policy, passwords, hosts.
			String allUserEntries[][] = 
				{ aasJaasConfigEntries, aasJaasPolicyEntries, aasPasswordsXMLEntries, aasHostsXmlEntries };
			
			for (int i = 0; i < mud.length; i++) {
				// Each document uses its own default overwrite option, and each file is saved
				// right after its entries are set.
				mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
				mud[i].save();
			}
			
		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
		
		super.install(support);
	}

	public void replace(ProductAction oldAction, ProductActionSupport support)
			throws ProductException {
		
		super.replace(oldAction, support);
		// After the framework's replace, the stored entries are written again into the new
		// installation.
		install(support);
	}
	
	/**
	 * the function will extract the users from the user entries which are presented in the following format:
	 * 	"MuseAutoInstallUser123", "<muse_user id = "MuseAutoInstallUser123" >" +
	 * 	"	<muse_comment_begin>Installed on #AUTOINSTALL_DATE# at #AUTOINSTALL_TIME#</muse_comment_begin>" +
	 *	"	<muse_comment_end>end of MuseAutoInstallUser123 user</muse_comment_end>" +
	 *	"	<muse_user_profile_path>#MUSE_HOME#/aas/profiles/users/MuseAutoInstallUser123</muse_user_profile_path>" +
	 *	"</muse_user>"
	 * @param userIDUserEntries
	 * @return String Array of (# of entries)/2 elements with the usersId
	 */
	public String[] getUsersFromUserUserIDEntries(String[] userIDUserEntries){
	    // first step get # of users
	    String[] userIDs = new String[userIDUserEntries.length / 2];
	    // Takes the even indexes. For 5 entries, the integer division gives 2 IDs, taken from
	    // indexes 0 and 2, and the trailing element is ignored.
	    for (int i = userIDs.length - 1; i >= 0; i--) {
	      userIDs[i] = userIDUserEntries[i*2];
	    }
	    return userIDs;
	}
	
	
	/**
	 * Removes only the users recorded at build time. Each file is saved separately, and an error
	 * stops the loop for the remaining files.
	 */
	public void uninstall(ProductActionSupport support) throws ProductException {

		try {
			try {
				muse_home = "d:\\muse"; // default value for safety
				muse_home = resolveString("$P(absoluteInstallLocation)");
			} catch (Throwable e) {
		
			}

			JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
			PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas/passwords.xml");
			HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas/hosts.xml");
			
			MuseUsersDocument mud[] = { jaasConfig, jaasPolicy, passwordsXml, hostsXml};
			String allUserEntries[][] = 
				{ aasJaasConfigEntries, aasJaasPolicyEntries, aasPasswordsXMLEntries, aasHostsXmlEntries };
			
			for (int i = 0; i < mud.length; i++) {
				// Only the user IDs are passed, so entries are matched by ID rather than by their
				// full text.
				mud[i].deleteUserEntries(getUsersFromUserUserIDEntries(allUserEntries[i]));
				mud[i].save();
			}
			
		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
		
		super.uninstall(support);
	}


	public String[] getAasJaasConfigEntries() {
		return aasJaasConfigEntries;
	}


	public void setAasJaasConfigEntries(String[] aasJaasConfigEntries) {
		this.aasJaasConfigEntries = aasJaasConfigEntries;
	}


	public String[] getAasHostsXmlEntries() {
		return aasHostsXmlEntries;
	}


	public void setAasHostsXmlEntries(String[] aasHostsXmlEntries) {
		this.aasHostsXmlEntries = aasHostsXmlEntries;
	}


	public String[] getAasJaasPolicyEntries() {
		return aasJaasPolicyEntries;
	}


	public void setAasJaasPolicyEntries(String[] aasJaasPolicyEntries) {
		this.aasJaasPolicyEntries = aasJaasPolicyEntries;
	}


	public String[] getAasPasswordsXMLEntries() {
		return aasPasswordsXMLEntries;
	}


	public void setAasPasswordsXMLEntries(String[] aasPasswordsXMLEntries) {
		this.aasPasswordsXMLEntries = aasPasswordsXMLEntries;
	}


	public String getProductName() {
		return productName;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}
}
