/*
 * Binds documents of a second Solr collection, also named by a Spring bean, for the title searches
 * in MuseSolrTitlesRepository. It has the same key, title and identifier fields as
 * MuseSolrDocument under the same Solr field names, plus a list of type values. The facet fields
 * that the repository queries are not mapped here, and their counts come back in the FacetPage
 * beside the documents.
 */
package com.soldetix.muse.openurl.centralindex.solr.entities;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.solr.core.mapping.Indexed;
import org.springframework.data.solr.core.mapping.SolrDocument;
import org.springframework.stereotype.Component;

/**
 * Uses the bean named solrDocumentTitleCollection, so this class can point at a different
 * collection from MuseSolrDocument while keeping the same field layout.
 */
@SolrDocument(collection = "#{@solrDocumentTitleCollection}")
@Component
public class MuseSolrTitleDocument {

    @Id
    @Indexed(name = "data_record_id", type = "string")
    private String dataRecordId;

    @Indexed(name = "idr_title", type = "string")
    private String idrTitle;

    /**
     * These mappings repeat those of MuseSolrDocument, so renaming a Solr field means changing
     * both classes and the query strings in both repositories.
     */
    @Indexed(name = "idr_identifier_isbn", type = "string")
    private List<String> isbn;

    @Indexed(name = "idr_identifier_issn", type = "string")
    private List<String> issn;

    @Indexed(name = "idr_identifier_eissn", type = "string")
    private List<String> eissn;

    @Indexed(name = "idr_identifier_eisbn", type = "string")
    private List<String> eisbn;

    private List<String> idr_type;

    public String getDataRecordId() {
        return dataRecordId;
    }

    public void setDataRecordId(String dataRecordId) {
        this.dataRecordId = dataRecordId;
    }

    public String getIdrTitle() {
        return idrTitle;
    }

    public void setIdrTitle(String idrTitle) {
        this.idrTitle = idrTitle;
    }

    public List<String> getIsbn() {
        return isbn;
    }

    public void setIsbn(List<String> isbn) {
        this.isbn = isbn;
    }

    public List<String> getIssn() {
        return issn;
    }

    public void setIssn(List<String> issn) {
        this.issn = issn;
    }

    public List<String> getEissn() {
        return eissn;
    }

    public void setEissn(List<String> eissn) {
        this.eissn = eissn;
    }

    public List<String> getEisbn() {
        return eisbn;
    }

    public void setEisbn(List<String> eisbn) {
        this.eisbn = eisbn;
    }

    public List<String> getIdr_type() {
        return idr_type;
    }

    public void setIdr_type(List<String> idr_type) {
        this.idr_type = idr_type;
    }
}
