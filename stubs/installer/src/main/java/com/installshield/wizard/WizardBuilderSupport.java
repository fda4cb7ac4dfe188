/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

import java.util.ArrayList;
import java.util.List;

/** Collects what a bean asks to be built into the installer; nothing is packaged here. */
public class WizardBuilderSupport {
    private final List<String> requiredServices = new ArrayList<>();
    private final List<String> classes = new ArrayList<>();
    private final List<String> files = new ArrayList<>();

    public void putRequiredService(String name) {
        requiredServices.add(name);
    }

    public void putClass(String className) {
        classes.add(className);
    }

    public void putFile(String path) {
        files.add(path);
    }

    public void logEvent(Object source, String type, Object message) {
        System.err.println(type + ": " + source.getClass().getName() + ": " + message);
    }

    public List<String> getRequiredServices() {
        return requiredServices;
    }

    public List<String> getClasses() {
        return classes;
    }

    public List<String> getFiles() {
        return files;
    }
}
