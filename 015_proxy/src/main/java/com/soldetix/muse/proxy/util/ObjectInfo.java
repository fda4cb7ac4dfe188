/*
 * Implementers write their details into the caller's StringBuilder, so one builder can collect the
 * details of several objects.
 */
package com.soldetix.muse.proxy.util;

/**
 * An object that describes its state for diagnostics.
 */
public interface ObjectInfo {

    public void appendObjectInfo(StringBuilder details);
}
