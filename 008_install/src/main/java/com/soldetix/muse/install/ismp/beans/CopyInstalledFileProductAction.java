/*
 * Product action that copies one installed file to another name. The operationTime bit mask
 * decides whether the copy runs during install, uninstall or both, and replace reuses install so
 * that an upgrade copies too. At build time the listed extra classes are packed into the installer
 * alongside the action.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;

/**
 * Copies an installed file (oldName) to newName at install time, at uninstall time or at both,
 * e.g. to keep a default configuration beside the one the user edits.
 */
public class CopyInstalledFileProductAction extends ProductAction {

    /**
     * These are bit flags: INSTALL_AND_UNINSTALL_TIME is 1 | 2, so both tests below pass for it.
     */
    public static final int INSTALL_TIME = 1;
    public static final int UNINSTALL_TIME = 2;
    public static final int INSTALL_AND_UNINSTALL_TIME = 3;

    private String oldName = "";
    private String newName = "";
    /**
     * Any int works as a mask, and 0 makes the action copy nothing.
     */
    private int operationTime = INSTALL_TIME;
    private String[] requiredClassNames = new String[0];

    public void build(ProductBuilderSupport support) {
        super.build(support);
        // Runs only when building the installer; each name is handed to Util.addRequiredClass.
        for (int i = 0; i < requiredClassNames.length; i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
    }

    public void install(ProductActionSupport support) throws ProductException {
        if ((operationTime & INSTALL_TIME) != 0) {
            copy();
        }
    }

    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
        // An upgrade is treated as a fresh install, and the old action is not consulted.
        install(support);
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        if ((operationTime & UNINSTALL_TIME) != 0) {
            copy();
        }
    }

    /** A missing source is skipped; a failed copy is reported and does not stop the install. */
    private void copy() {
        // Both names are resolved through resolveString on every run rather than once, so the
        // paths are worked out where the action runs.
        String from = resolveString(oldName);
        String to = resolveString(newName);
        try {
            if (new File(from).exists()) {
                // Overwrites newName if it already exists.
                Util.copyFile(from, to);
            }
        } catch (Exception e) {
            // Logged at "err" level and not rethrown, so no ProductException reaches the
            // installer.
            Util.processException(getServices(), this, e, "err");
        }
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public int getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(int operationTime) {
        this.operationTime = operationTime;
    }

    public String[] getRequiredClassNames() {
        return requiredClassNames;
    }

    public void setRequiredClassNames(String[] requiredClassNames) {
        this.requiredClassNames = requiredClassNames;
    }
}
