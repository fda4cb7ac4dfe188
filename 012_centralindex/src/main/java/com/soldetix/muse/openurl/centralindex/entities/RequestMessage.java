/*
 * Holds an incoming request as three parts: the raw parameters as received, an ordered map of
 * parameters added one at a time, and title fields. getCitationSource reads only the raw map to
 * build a source line and passes journal articles to CitationUtils for formatting.
 */
package com.soldetix.muse.openurl.centralindex.entities;

import com.soldetix.muse.openurl.centralindex.utils.CitationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RequestMessage
{
    private String title;
    private String alternativetitle;
    private Map<String, String> originalParameters;
    /**
     * A LinkedHashMap keeps parameters in the order they were added, and the getter exposes it
     * only as a Map.
     */
    private LinkedHashMap<String, String> parameters;

    public String getTitle() 
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getAlternativetitle() 
    {
        return alternativetitle;
    }

    public void setAlternativetitle( String alternativetitle )
    {
        this.alternativetitle = alternativetitle;
    }

    public Map<String, String> getParameters() 
    {
        return parameters;
    }

    public void setParameters( LinkedHashMap<String, String> parameters )
    {
        this.parameters = parameters;
    }

    /**
     * Creates the map on first use. Adding a key that already exists replaces its value but keeps
     * the key in its first position.
     */
    public void addParameter( String paramName, String paramValue )
    {
        if ( parameters == null )
        {
            parameters = new LinkedHashMap<String, String>();
        }
        parameters.put( paramName, paramValue );
    }

    /**
     * originalParameters must be set first, or the first get throws a NullPointerException. When
     * genre is exactly "article", the title, volume, issue, pages, spage and epage values go to
     * CitationUtils. The match is case-sensitive, so "Article" falls through. Otherwise, with
     * title "X" and atitle "Y" both non-blank, the result is "X". If either is blank or missing,
     * the result is null.
     */
    public String getCitationSource()
    {
        if( StringUtils.isNoneBlank( originalParameters.get("genre"))  && originalParameters.get("genre").equals("article"))
        {
            String journalTitle = originalParameters.get("title");
            String volume = originalParameters.get("volume");
            String issue = originalParameters.get("issue");
            String pages = originalParameters.get("pages");
            String spage = originalParameters.get("spage");
            String epage = originalParameters.get("epage");
            return getCitationSourceForArticle( journalTitle, volume, issue, pages, spage, epage);
        }

        String parentTitle = originalParameters.get("title");
        String title = originalParameters.get("atitle");

        if( StringUtils.isNoneBlank(parentTitle) && StringUtils.isNoneBlank( title) )
        {
            return parentTitle;
        }

        return null;
    }

    public Map<String, String> getOriginalParameters ()
    {
        return originalParameters;
    }

    public void setOriginalParameters ( Map<String, String> originalParameters )
    {
        this.originalParameters = originalParameters;
    }

    private String getCitationSourceForArticle( String journalTitle, String volume, String  issue, String  pages, String spage, String epage)
    {
        // The fourth argument is always null, since this class has no value to supply for it.
        return CitationUtils.getReformattedSourceForJournals( journalTitle, volume, issue, null, pages, spage, epage );
    }
}
