/*
 * Classifies the running operating system from the os.name system property.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;

/**
 * The kinds of system a Muse service is set up on.
 */
public enum MusePlatform {
    WINDOWS_9x_PLATFORM, WINDOWS_Non_9x_PLATFORM, NON_WINDOWS_PLATFORM;

    public static MusePlatform detectPlatform(WizardBean bean) {
        String os = System.getProperty("os.name", "");
        // Windows 95, 98 and Me count as 9x; e.g. "Windows 98" matches here, while "Windows 10"
        // falls to the non-9x case.
        if (os.startsWith("Windows 9") || os.equals("Windows Me")) {
            return WINDOWS_9x_PLATFORM;
        }
        return os.startsWith("Windows") ? WINDOWS_Non_9x_PLATFORM : NON_WINDOWS_PLATFORM;
    }
}
