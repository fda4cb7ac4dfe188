/*
 * A case-insensitive key for header names. hashCode lowercases with Locale.ROOT, and equals
 * compares ignoring case with the other object's toString, so "Content-Type" and "content-type"
 * hit the same map entry.
 */
package com.soldetix.muse.proxy.core;

import java.util.Locale;

public class Key 
{
    private String name = null;

    public Key(String name)
    {
        this.name = name;
    }

    @Override
    public int hashCode()
    {
        String s = name.toLowerCase(Locale.ROOT);
        return s.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return name.equalsIgnoreCase(obj.toString());
    }

    @Override
    public String toString()
    {
        return name;
    }
}
