/*
 * A Spring Data Solr repository over MuseSolrDocument, implemented by Spring at runtime. Most
 * queries are derived from the method names and the rest come from @Query strings. Each search
 * takes a Pageable that sets the page and size of the returned list.
 */
package com.soldetix.muse.openurl.centralindex.solr.repository;

import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrDocument;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.solr.repository.Query;
import org.springframework.data.solr.repository.SolrCrudRepository;

public interface MuseSolrRepository extends SolrCrudRepository<MuseSolrDocument, String> {
    List<MuseSolrDocument> findByIdrTitle(String idrTitle, Pageable pageable);
    List<MuseSolrDocument> findByIdrTitleAndIsbn(String idrTitle,String isbn, Pageable pageable);
    /**
     * The title sits in quotes so it matches as one phrase, and the number goes into a filter
     * query that accepts a hit in either the print or the electronic ISBN field; ?0 and ?1 are the
     * first two arguments.
     */
    @Query(value = "idr_title:\"?0\"", filters = "idr_identifier_isbn:?1 OR idr_identifier_eisbn:?1")
    List<MuseSolrDocument> findByIdrTitleAndIsbnOrEisbn(String idrTitle,String isbn, Pageable pageable);

    @Query(value = "idr_title:\"?0\"", filters = "idr_identifier_issn:?1 OR idr_identifier_eissn:?1")
    List<MuseSolrDocument> findByIdrTitleAndIssnOrEissn(String idrTitle,String issn, Pageable pageable);

    List<MuseSolrDocument> findByIdrTitleAndIssn(String idrTitle,String issn, Pageable pageable);
    List<MuseSolrDocument> findByIdrTitleAndEissn(String idrTitle,String eissn, Pageable pageable);
    List<MuseSolrDocument> findByIdrTitleAndEisbn(String idrTitle,String eisbn, Pageable pageable);
}
