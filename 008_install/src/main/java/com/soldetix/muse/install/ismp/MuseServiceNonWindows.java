/*
 * Installs and removes a service on Unix-like systems from file paths held in static fields. The
 * wizard sets these once, and they may contain wizard variables that are resolved on each use.
 * detectServerStatus must run before update, since installService skips when a service already
 * exists and uninstallService skips when none does. Installing links the new init script into
 * rc0.d to rc6.d. Uninstalling stops the service, drops its inittab lines, deletes the script and
 * removes the rc links named after the file name that setRcFiles recorded.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Muse service on Linux and other Unix systems: an init script (linked into the rcN.d folders
 * beside its init.d folder) or, from older installs, a line of the inittab keyed by the service
 * identifier. The file settings are static, shared by every service of the wizard.
 */
public class MuseServiceNonWindows extends MuseService {

	/**
	 * Empty by default; an empty path resolves to no file, so the steps that need it are skipped.
	 */
	public static String nonWindowsServicesFileName = "";
	public static String nonWindowsServicesFileNameNew = "";
	public static String nonWindowsServicesLauncherFileName = "";
	public static String nonWindowsServicesStopperFileName = "";
	public static String inittabFileLocation = "/etc/inittab";

	/** The products that run as a service. */
	public enum ProductService { proxy }

	/** The name of the rc links of the selected product's init script. */
	private static String rcFileName = "";

	public String nonWindowsIdentifier = "";

	public MuseServiceNonWindows(WizardBean wizardBean, String name, String UID, int defaultStatus, String nonWindowsIdentifier) {
		super(wizardBean, name, UID, defaultStatus);
		this.nonWindowsIdentifier = nonWindowsIdentifier;
	}

	public static void setRcFiles(ProductService productService) {
		// Must run before uninstall or cleanup, since an empty rcFileName makes removeRcLinks do
		// nothing; only the new script's file name is kept.
		rcFileName = new File(nonWindowsServicesFileNameNew).getName();
	}

	private static File file(WizardBean bean, String name) {
		// Null for a null or empty name, so exists treats unset paths as absent.
		return name == null || name.length() == 0 ? null : new File(bean.resolveString(name));
	}

	private static boolean exists(File f) {
		return f != null && f.exists();
	}

	public void detectServerStatus() {
		// Any trace counts as installed: the new script, the old script, or an inittab line for
		// this identifier.
		serverStatus = exists(file(wizardBean, nonWindowsServicesFileNameNew))
				|| exists(file(wizardBean, nonWindowsServicesFileName))
				|| !inittabLines(true).isEmpty();
	}

	/** The inittab lines of this service (or all the others). */
	private List<String> inittabLines(boolean ofThisService) {
		List<String> lines = new ArrayList<String>();
		File inittab = file(wizardBean, inittabFileLocation);
		try {
			// With no identifier, both modes return no lines, so the inittab is never rewritten.
			if (exists(inittab) && nonWindowsIdentifier.length() > 0) {
				for (String line : Files.readAllLines(inittab.toPath(), StandardCharsets.UTF_8)) {
					// Comparing the boolean selects this service's lines when true and all other
					// lines when false; e.g. identifier "mp" puts "mp:2345:respawn:..." only in
					// the true list.
					if (line.startsWith(nonWindowsIdentifier + ":") == ofThisService) {
						lines.add(line);
					}
				}
			}
		} catch (IOException ex) {
			Util.processException(wizardBean.getServices(), wizardBean, ex, "wrn");
		}
		return lines;
	}

	/**
	 * Links the init script into the rc folders: started in levels 2-5, stopped in 0, 1 and 6.
	 */
	protected void installService() {
		File script = file(wizardBean, nonWindowsServicesFileNameNew);
		// An already detected service or a missing script leaves the system untouched.
		if (serverStatus || !exists(script)) {
			return;
		}
		try {
			// The script's folder, such as init.d, must have a parent that holds the rc folders;
			// e.g. /etc/init.d/x gives /etc.
			File etc = script.getParentFile().getParentFile();
			for (int level = 0; level <= 6; level++) {
				File rcDir = new File(etc, "rc" + level + ".d");
				rcDir.mkdirs();
				// E.g. script x gets rc3.d/S99x and rc6.d/K01x.
				String link = (level >= 2 && level <= 5 ? "S99" : "K01") + script.getName();
				// Fails if the link already exists, which ends the loop; the error is logged and
				// not thrown.
				Files.createSymbolicLink(new File(rcDir, link).toPath(), script.toPath());
			}
		} catch (Exception ex) {
			Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
			Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully installed", ex);
		}
	}

	/**
	 * Stops the service (its stopper script, or the init script with "stop"), then removes its
	 * inittab line, its init script and its rc links.
	 */
	protected void uninstallService() {
		// Nothing is stopped or deleted unless detectServerStatus found the service.
		if (!serverStatus) {
			return;
		}
		try {
			File stopper = file(wizardBean, nonWindowsServicesStopperFileName);
			File script = file(wizardBean, nonWindowsServicesFileNameNew);
			if (exists(stopper)) {
				// Run through sh so the scripts need not be executable.
				run("sh", stopper.getPath());
			} else if (exists(script)) {
				run("sh", script.getPath(), "stop");
			}
			File inittab = file(wizardBean, inittabFileLocation);
			if (exists(inittab) && !inittabLines(true).isEmpty()) {
				// The inittab is rewritten with only the other lines, in UTF-8, each ended by the
				// platform line separator.
				List<String> others = inittabLines(false);
				Files.write(inittab.toPath(), others, StandardCharsets.UTF_8);
			}
			if (exists(script)) {
				script.delete();
			}
			removeRcLinks(wizardBean);
		} catch (Exception ex) {
			Util.processException(wizardBean.getServices(), wizardBean, ex, "err");
			Util.logEvent(wizardBean.getServices(), wizardBean, "err", "\"" + name + "\" service was not successfully uninstalled", ex);
		}
	}

	private static void run(String... command) throws IOException, InterruptedException {
		// Output is merged and discarded, so a script that writes a lot cannot block on a full
		// pipe.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Waits at most 60 seconds; a script still running is destroyed and reported as an
		// IOException.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroy();
			throw new IOException("\"" + String.join(" ", command) + "\" did not end within 60 s");
		}
	}

	/** Removes the [SK]NN links of the init script from rcN.d and rc.d/rcN.d. */
	private static void removeRcLinks(WizardBean bean) {
		File script = file(bean, nonWindowsServicesFileNameNew);
		// The absolute path is used so that a relative name still has two parent folders.
		if (script == null || script.getAbsoluteFile().getParentFile().getParentFile() == null || rcFileName.length() == 0) {
			return;
		}
		File etc = script.getAbsoluteFile().getParentFile().getParentFile();
		// Both layouts are searched: rcN.d directly under the base folder and under rc.d.
		for (File base : new File[] { etc, new File(etc, "rc.d") }) {
			// listFiles returns null for a missing folder, which the loop guard covers.
			File[] rcDirs = base.listFiles((dir, n) -> n.matches("rc[0-6S]\\.d"));
			for (int i = 0; rcDirs != null && i < rcDirs.length; i++) {
				// Matches S or K, two digits and exactly the recorded name, e.g. S99x or K01x for
				// x, leaving links of other scripts in place.
				File[] links = rcDirs[i].listFiles((dir, n) -> n.matches("[SK]\\d\\d" + java.util.regex.Pattern.quote(rcFileName)));
				for (int j = 0; links != null && j < links.length; j++) {
					links[j].delete();
				}
			}
		}
	}

	/**
	 * Once every service is removed: the rc links and the launcher, stopper and old service
	 * scripts that are left.
	 */
	public static void cleanUpAfterServiceUninstall(WizardBean bean) {
		removeRcLinks(bean);
		// The new init script is not listed here, because uninstallService deletes it for each
		// service.
		String[] leftovers = { nonWindowsServicesLauncherFileName, nonWindowsServicesStopperFileName, nonWindowsServicesFileName };
		for (int i = 0; i < leftovers.length; i++) {
			File f = file(bean, leftovers[i]);
			if (exists(f)) {
				f.delete();
			}
		}
	}
}
