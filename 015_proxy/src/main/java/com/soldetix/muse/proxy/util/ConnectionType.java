/*
 * Two values; their names also form traffic counter names such as "trafficOutTARGET".
 */
package com.soldetix.muse.proxy.util;

/**
 * The side of the proxy a connection faces.
 */
public enum ConnectionType {
    CLIENT,
    TARGET
}
