/*
 * Collects the result of a search for its caller. It holds matching records, optionally grouped, a
 * hit estimate with paging numbers, Spring Data Solr facet entries for type and language, related
 * records with their own groups, and an error message. Lists can be set whole or built up one item
 * at a time through the add methods, which create the list on first use.
 */
package com.soldetix.muse.openurl.centralindex.entities;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.solr.core.query.result.FacetFieldEntry;

public class ResponseMessage {
    private List<Record> records;
    /**
     * estimate, totalPages and start have package access and primitive types. Classes in this
     * package can read and write them directly, and they read 0 until set.
     */
    long estimate;
    int totalPages;
    int start;

    /**
     * Both facet lists hold Spring Data Solr FacetFieldEntry objects as given, so building this
     * message needs that library's result types.
     */
    private List<FacetFieldEntry> typefacets;
    private List<FacetFieldEntry> languagefacets;
    private List<RecordsGroup> recordsGroups;

    private String  errorMessage;

    private List<Record> relatedRecords;
    private List<RecordsGroup> relatedRecordsGroups;

    /**
     * This flag is separate from relatedRecords. Setting the list does not change it, so the two
     * agree only if the caller sets both.
     */
    boolean relatedRecordsFound = false;

    public long getEstimate()
    {
        return estimate;
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public int getTotalPages()
    {
        return totalPages;
    }

    public void setTotalPages(int totalPages)
    {
        this.totalPages = totalPages;
    }

    public void setEstimate(long estimate) 
    {
        this.estimate = estimate;
    }

    public List<FacetFieldEntry> getTypefacets()
    {
        return typefacets;
    }

    public void setTypefacets(List<FacetFieldEntry> typefacets)
    {
        this.typefacets = typefacets;
    }

    public List<FacetFieldEntry> getLanguagefacets()
    {
        return languagefacets;
    }

    public void setLanguagefacets(List<FacetFieldEntry> languagefacets)
    {
        this.languagefacets = languagefacets;
    }

    public List<Record> getRecords()
    {
        return records;
    }

    public void setRecords(List<Record> records)
    {
        this.records = records;
    }

    /**
     * Creates the list on first use, so getRecords returns null until this method or setRecords is
     * called. After setRecords, this appends to the caller's own list, and an unmodifiable list
     * would throw UnsupportedOperationException here.
     */
    public void addRecord(Record record )
    {
        if ( records == null )
        {
            records = new ArrayList<Record>();
        }
        records.add(record);
    }

    public String getErrorMessage() 
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) 
    {
        this.errorMessage = errorMessage;
    }

    public List<Record> getRelatedRecords() 
    {
        return relatedRecords;
    }

    public void setRelatedRecords(List<Record> relatedRecords) 
    {
        this.relatedRecords = relatedRecords;
    }

    public List<RecordsGroup> getRelatedRecordsGroups()
    {
        return relatedRecordsGroups;
    }

    public void setRelatedRecordsGroups( List<RecordsGroup> relatedRecordsGroups )
    {
        this.relatedRecordsGroups = relatedRecordsGroups;
    }

    public List<RecordsGroup> getRecordsGroups()
    {
        return recordsGroups;
    }

    public void setRecordsGroups( List<RecordsGroup> recordsGroups )
    {
        this.recordsGroups = recordsGroups;
    }

    /**
     * Uses the same lazy creation as addRecord, for the main groups. addRelatedRecordsGroup below
     * does the same for the related groups, so getRelatedRecordsGroups returns null until one of
     * them is added or the list is set.
     */
    public void addRecordsGroup( RecordsGroup recordsGroup ) 
    {
        if ( recordsGroups == null )
        {
            recordsGroups = new ArrayList<RecordsGroup>();
        }
        recordsGroups.add( recordsGroup );
    }

    public void addRelatedRecordsGroup( RecordsGroup recordsGroup )
    {
        if ( relatedRecordsGroups == null )
        {
            relatedRecordsGroups = new ArrayList<RecordsGroup>();
        }
        relatedRecordsGroups.add( recordsGroup );
    }

    public boolean isRelatedRecordsFound()
    {
        return relatedRecordsFound;
    }

    public void setRelatedRecordsFound(boolean relatedRecordsFound)
    {
        this.relatedRecordsFound = relatedRecordsFound;
    }
}
