/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard.service;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The services of a running wizard: variables ($P(..) product, $A(..) build, $W(bean.property)
 * wizard beans), named services and the resources shipped with the installer.
 */
public class WizardServices {
    private static final Pattern VARIABLE = Pattern.compile("\\$([PAW])\\(([^)]*)\\)");

    private final Map<String, String> variables = new HashMap<>();
    private final Map<String, Object> services = new HashMap<>();
    private final Map<String, Object> beans = new HashMap<>();
    private File resourcesDir;

    /** Host plumbing: sets a variable, e.g. put("$P(absoluteInstallLocation)", "/opt/muse"). */
    public void put(String variable, String value) {
        variables.put(variable, value);
    }

    public void putService(String name, Object service) {
        services.put(name, service);
    }

    public void putBean(String beanId, Object bean) {
        beans.put(beanId, bean);
    }

    public void setResourcesDir(File resourcesDir) {
        this.resourcesDir = resourcesDir;
    }

    /** Replaces every known variable; unknown ones stay as they are. */
    public String resolveString(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variables.get(m.group());
            if (value == null && m.group(1).equals("W")) {
                value = beanProperty(m.group(2));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String beanProperty(String beanAndProperty) {
        int dot = beanAndProperty.indexOf('.');
        Object bean = dot < 0 ? null : beans.get(beanAndProperty.substring(0, dot));
        if (bean == null) {
            return null;
        }
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (pd.getName().equals(beanAndProperty.substring(dot + 1)) && pd.getReadMethod() != null) {
                    return String.valueOf(pd.getReadMethod().invoke(bean));
                }
            }
        } catch (Exception e) {
            System.err.println("wrn: cannot read " + beanAndProperty + ": " + e);
        }
        return null;
    }

    public Object getService(String name) throws ServiceException {
        Object service = services.get(name);
        if (service == null) {
            throw new ServiceException("service not available: " + name);
        }
        return service;
    }

    /** A resource of the installer by name, or null. */
    public URL getResource(String name) {
        File f = resourcesDir == null ? null : new File(resourcesDir, name);
        try {
            return f != null && f.exists() ? f.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
