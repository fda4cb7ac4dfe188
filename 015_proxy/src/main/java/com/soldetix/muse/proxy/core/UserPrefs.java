/*
 * Prefs that also remember the configuration file name given at construction; the name is private
 * and is never changed afterwards.
 */
package com.soldetix.muse.proxy.core;

/**
 * Settings read from a configuration file, whose name is kept.
 */
public class UserPrefs extends Prefs {

    private String fileName = null;

    public UserPrefs(String fileName) {
        super();
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
