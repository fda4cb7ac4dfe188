/*
 * Windows 9x variant of MuseService. It stores the identifier and command it is given, but
 * detection always reports the server stopped, and install or uninstall only log a message.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;

/**
 * Muse service on Windows 95/98/Me, started by a command of the system. No Java that Muse runs on
 * supports these systems any more, so nothing is found, installed or removed.
 */
public class MuseServiceWindows9x extends MuseService {

	public String windows9xIdentifier = "";
	public String windows9xCommand = "";

	public MuseServiceWindows9x(WizardBean wizardBean, String name, String UID, int defaultStatus, String windows9xIdentifier, String windows9xCommand) {
		super(wizardBean, name, UID, defaultStatus);
		this.windows9xIdentifier = windows9xIdentifier;
		this.windows9xCommand = windows9xCommand;
	}

	public void detectServerStatus() {
		// Reports the server as not running on every call, whatever is on the machine.
		serverStatus = false;
	}

	protected void installService() {
		// Only logs, so nothing is written to the system and uninstallService has nothing to undo.
		Util.logWizardEvent(wizardBean, "\"" + name + "\" service is not supported on Windows 9x.");
	}

	protected void uninstallService() {
		Util.logWizardEvent(wizardBean, "\"" + name + "\" service is not supported on Windows 9x.");
	}
}
