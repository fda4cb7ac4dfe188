/*
 * Holds one applied filter as a type and value pair. Both are plain strings that stay null until
 * set, and AtozMessage keeps a list of these in filterApplied.
 */
package com.soldetix.muse.openurl.centralindex.entities;

public class AtozFilter 
{
    private String filterType;
    private String filterValue;

    public void setFilterType( final String filterType) 
    {
        this.filterType = filterType;
    }

    public void setFilterValue( final String filterValue)
    {
        this.filterValue = filterValue;
    }

    public String getFilterType ()
    {
        return this.filterType;
    }

    public String getFilterValue ()
    {
        return this.filterValue;
    }
}
