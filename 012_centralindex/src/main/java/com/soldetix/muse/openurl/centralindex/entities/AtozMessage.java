/*
 * Carries the state of one A-to-Z listing page between layers. That state covers the records
 * found, the estimate and page counts, the facets offered and those selected, the query with its
 * paging parameters, and the strip of page numbers to draw. The class has only getters and setters
 * with no checks, so each field holds whatever the caller last set. The fields agree with each
 * other only if the producer fills the related ones together.
 */
package com.soldetix.muse.openurl.centralindex.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AtozMessage  implements Serializable
{
    private List<Record> records;
    /**
     * This is a Boolean, so besides true and false it is null when never set, and unboxing it in a
     * plain condition would then throw a NullPointerException.
     */
    private Boolean noRecords;
    /**
     * The estimate is held as a String, unlike the long in ResponseMessage, so the code that sets
     * it must do any number formatting.
     */
    private String estimate;
    /**
     * totalPages and start are primitive ints, so they read 0 before being set, which looks the
     * same as a real zero.
     */
    private int totalPages;
    private int start;
    private List<AtozFilter> filterApplied;
    /**
     * Both facet maps map String to String. The setters keep the caller's map by reference, so the
     * caller's later changes show through this object.
     */
    private Map<String, String> typeOfDocumentFacetsList;
    private Map<String, String> languageFacetsList;
    /**
     * The two selected-facet fields are initialised to null explicitly, the same as the default,
     * and stay null until their setters are called.
     */
    private String filterFacetLanguageSelected = null;
    private String query;
    private String startWith;
    private String filterFacetTypeOfDocumentSelected = null;
    private String typeOfSearch;
    /**
     * page, size and currentPage are kept as the Strings passed in. Nothing here parses or checks
     * them, so a non-numeric value such as "abc" survives until a reader converts it.
     */
    private String page;
    private String size;
    private String typeOfFacet;
    private String currentPage;
    /**
     * The page-number list and the three Integer fields below are boxed types, so unlike
     * totalPages they read null rather than 0 until set.
     */
    private List<Integer> pageNumbers;
    private Integer numbersPagesValue; 
    private Integer firstPageNo; 
    private Integer lastPageNo;

    /**
     * Like every setter in this class, this stores the list reference without copying it, and a
     * null argument is stored as is.
     */
    public void setRecords( final List<Record> records )
    {
        this.records = records;
    }

    public void setNoRecords( final Boolean noRecords )
    {
        this.noRecords = noRecords;
    }

    public void setEstimate( final String estimate )
    {
        this.estimate = estimate;
    }

    public void setTotalPages( final int totalPages )
    {
        this.totalPages = totalPages;
    }

    public void setStart( final int start )
    {
        this.start = start;
    }

    public void setFilterApplied( final List<AtozFilter> filterApplied )
    {
        this.filterApplied = filterApplied;
    }

    public void setTypeOfDocumentFacetsList( final Map<String, String> typeOfDocumentFacetsList)
    {
        this.typeOfDocumentFacetsList = typeOfDocumentFacetsList;
    }

    public void setLanguageFacetsList( final Map<String, String> languageFacetsList )
    {
        this.languageFacetsList = languageFacetsList;
    }

    public void setFilterFacetLanguageSelected( final String filterFacetLanguageSelected )
    {
        this.filterFacetLanguageSelected = filterFacetLanguageSelected;
    }

    public void setQuery( final String query )
    {
        this.query = query;
    }

    public void setStartWith( final String startWith )
    {
        this.startWith = startWith;
    }

    public void setFilterFacetTypeOfDocumentSelected( final String filterFacetTypeOfDocumentSelected )
    {
        this.filterFacetTypeOfDocumentSelected = filterFacetTypeOfDocumentSelected;
    }

    public void setTypeOfSearch( final String typeOfSearch ) 
    {
        this.typeOfSearch = typeOfSearch;
    }

    public void setPage( final String page )
    {
        this.page = page;
    }

    public void setSize( final String size )
    {
        this.size = size;
    }

    public void setTypeOfFacet( final String typeOfFacet )
    {
        this.typeOfFacet = typeOfFacet;
    }

    public void setCurrentPage( final String currentPage )
    {
        this.currentPage = currentPage;
    }

    public void setPageNumbers( final List<Integer> pageNumbers )
    {
        this.pageNumbers = pageNumbers;
    }

    public void setNumbersPagesValue( final Integer numbersPagesValue )
    {
        this.numbersPagesValue= numbersPagesValue;
    }
    public void setFirstPageNo( final Integer firstPageNo )
    {
        this.firstPageNo = firstPageNo;
    }

    public void setLastPageNo( final Integer lastPageNo)
    {
        this.lastPageNo = lastPageNo;
    }

    public List<Record> getRecords()
    {
        return this.records;
    }

    public Boolean getNoRecords ()
    {
        return this.noRecords;
    }

    public String getEstimate()
    {
        return this.estimate;
    }

    public int getTotalPages ()
    {
        return this.totalPages;
    }

    public int getStart()
    {
        return this.start;
    }

    public List<AtozFilter> getFilterApplied() 
    {
        return this.filterApplied;
    }

    public Map<String, String> getTypeOfDocumentFacetsList()
    {
        return this.typeOfDocumentFacetsList;
    }

    public Map<String, String> getLanguageFacetsList()
    {
        return this.languageFacetsList;
    }

    public String getFilterFacetLanguageSelected()
    {
        return this.filterFacetLanguageSelected;
    }

    public String getQuery()
    {
        return this.query;
    }

    public String getStartWith()
    {
        return this.startWith;
    }

    public String getFilterFacetTypeOfDocumentSelected()
    {
        return this.filterFacetTypeOfDocumentSelected;
    }

    public String getTypeOfSearch()
    {
        return this.typeOfSearch;
    }

    public String getPage()
    {
        return this.page;
    }

    public String getSize()
    {
        return this.size;
    }

    public String getTypeOfFacet()
    {
        return this.typeOfFacet;
    }

    public String getCurrentPage()
    {
        return this.currentPage;
    }

    public List<Integer> getPageNumbers()
    {
        return this.pageNumbers;
    }

    public Integer getNumbersPagesValue()
    {
        return this.numbersPagesValue;
    }

    public Integer getFirstPageNo()
    {
        return this.firstPageNo;
    }

    public Integer getLastPageNo()
    {
        return this.lastPageNo;
    }
}
