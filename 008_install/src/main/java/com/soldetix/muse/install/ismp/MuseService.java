/*
 * Holds the state the wizard tracks for each service: whether it exists on the system, whether its
 * product feature is installed, and whether that feature is selected in the current run. Callers
 * fill these flags through the detect methods before acting, because subclass install and
 * uninstall steps read them. update then dispatches on the installing flag.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBean;

/**
 * A Muse program that runs as a service of the system, e.g. the proxy. Subclasses know how the
 * service is detected, installed and removed on their platform.
 */
public abstract class MuseService {

	protected WizardBean wizardBean;
	protected String name;
	protected String UID;
	/** 1 when the product status cannot be read means installed/selected, 0 not. */
	protected int defaultStatus;

	/** The service is installed on the system. */
	public boolean serverStatus = false;
	/** update() installs when set, uninstalls otherwise. */
	public boolean installing = true;
	/** The product feature of the service (UID) is installed. */
	public boolean installedTreeActiveStatus = false;
	/** The product feature of the service is selected in the running (un)install. */
	public boolean currentUninstallTreeActiveStatus = false;

	public MuseService(WizardBean wizardBean, String name, String UID, int defaultStatus) {
		this.wizardBean = wizardBean;
		this.name = name;
		this.UID = UID;
		this.defaultStatus = defaultStatus;
	}

	public abstract void detectServerStatus();

	protected abstract void installService();

	protected abstract void uninstallService();

	public void detectInstalledTreeActiveStatus() {
		installedTreeActiveStatus = getFeatureProperty("installed");
	}

	public void detectCurrentUninstallTreeActiveStatus() {
		currentUninstallTreeActiveStatus = getFeatureProperty("active");
	}

	private boolean getFeatureProperty(String property) {
		try {
			ProductService ps = (ProductService) wizardBean.getService("productService");
			// The UID is resolved through the wizard's string variables before the feature is
			// looked up in product.xml.
			Object value = ps.getProductBeanProperty("/product.xml", wizardBean.resolveString(UID), property);
			if (value != null) {
				// Accepts a Boolean or any value whose text is "true"; any other non-null value
				// means false.
				return Boolean.TRUE.equals(value) || "true".equals(value.toString());
			}
		} catch (Exception ex) {
			Util.processException(wizardBean.getServices(), wizardBean, ex, "wrn");
		}
		// Reached when the property is null or the lookup threw (logged as a warning); e.g. a
		// defaultStatus of 1 yields true, and any other value yields false.
		return defaultStatus == 1;
	}

	/**
	 * Found on the system, installed by this product and selected to be removed.
	 */
	public boolean isActiveForUninstallSetup() {
		return serverStatus && installedTreeActiveStatus && currentUninstallTreeActiveStatus;
	}

	public void update() {
		// installing defaults to true, so update installs unless a caller clears it first.
		if (installing) {
			installService();
		} else {
			uninstallService();
		}
	}
}
