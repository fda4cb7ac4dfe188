/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.util;

/** The permission flags of a file, one bit each. */
public class FileAttributes {
    public static final int OWNER_READ = 1;
    public static final int OWNER_WRITE = 2;
    public static final int OWNER_EXECUTE = 4;
    public static final int GROUP_READ = 8;
    public static final int GROUP_WRITE = 16;
    public static final int GROUP_EXECUTE = 32;
    public static final int OTHERS_READ = 64;
    public static final int OTHERS_WRITE = 128;
    public static final int OTHERS_EXECUTE = 256;

    private int state;

    public boolean getAttributeState(int attribute) {
        return (state & attribute) != 0;
    }

    public void setAttributeState(int attribute, boolean on) {
        state = on ? state | attribute : state & ~attribute;
    }
}
