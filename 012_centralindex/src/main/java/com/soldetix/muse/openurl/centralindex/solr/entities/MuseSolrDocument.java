/*
 * Maps a document from a Solr collection, whose name comes from a Spring bean, to a plain Java
 * object that Spring Data Solr reads and writes through MuseSolrRepository. Each annotated field
 * names the Solr field it binds to. The four identifier fields are lists because one record can
 * hold several numbers of each kind. The getters and setters pass the lists back and forth as they
 * are, without copying or null checks.
 */
package com.soldetix.muse.openurl.centralindex.solr.entities;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.solr.core.mapping.Indexed;
import org.springframework.data.solr.core.mapping.SolrDocument;
import org.springframework.stereotype.Component;

/**
 * The collection is a SpEL expression that resolves to the bean named solrDocumentCollection, so
 * configuration chooses the target collection.
 */
@SolrDocument(collection = "#{@solrDocumentCollection}")
@Component
public class MuseSolrDocument {

    /**
     * data_record_id is the document key, and the repository's save and findById methods work on
     * this value.
     */
    @Id
    @Indexed(name = "data_record_id", type = "string")
    private String dataRecordId;

    @Indexed(name = "idr_title", type = "string")
    private String idrTitle;

    @Indexed(name = "idr_identifier_isbn", type = "string")
    private List<String> isbn;

    @Indexed(name = "idr_identifier_issn", type = "string")
    private List<String> issn;

    @Indexed(name = "idr_identifier_eissn", type = "string")
    private List<String> eissn;

    @Indexed(name = "idr_identifier_eisbn", type = "string")
    private List<String> eisbn;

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

}
