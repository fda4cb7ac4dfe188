/*
 * A Spring Data Solr repository over MuseSolrTitleDocument that serves both identifier lookups and
 * a faceted full-text search. The lookup methods mirror MuseSolrRepository against the title
 * collection. The full-text methods come in pairs: one passes the search text as written, the
 * other wraps it in quotes as an exact phrase. Each pair adds a fixed set of filters for type,
 * language and title start, and a caller picks the method that matches the filters it has. Every
 * full-text method returns a FacetPage holding the page of documents plus counts for the type and
 * language facets.
 */
package com.soldetix.muse.openurl.centralindex.solr.repository;

import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.solr.core.query.result.FacetPage;
import org.springframework.data.solr.repository.Facet;
import org.springframework.data.solr.repository.Query;
import org.springframework.data.solr.repository.SolrCrudRepository;

public interface MuseSolrTitlesRepository extends SolrCrudRepository<MuseSolrTitleDocument, String> {
    /**
     * Derived from the method name, this matches idr_title against the argument, with paging and
     * sort taken from the Pageable.
     */
    List<MuseSolrTitleDocument> findByIdrTitle(String idrTitle, Pageable pageable);

    List<MuseSolrTitleDocument> findByIdrTitleAndIsbn(String idrTitle, String isbn, Pageable pageable);

    /**
     * Matches the title as a phrase, then filters to records whose ISBN or electronic ISBN list
     * holds the argument; the ISSN method below does the same for serial numbers.
     */
    @Query(value = "idr_title:\"?0\"", filters = "idr_identifier_isbn:?1 OR idr_identifier_eisbn:?1")
    List<MuseSolrTitleDocument> findByIdrTitleAndIsbnOrEisbn(String idrTitle, String isbn, Pageable pageable);

    @Query(value = "idr_title:\"?0\"", filters = "idr_identifier_issn:?1 OR idr_identifier_eissn:?1")
    List<MuseSolrTitleDocument> findByIdrTitleAndIssnOrEissn(String idrTitle, String issn, Pageable pageable);

    List<MuseSolrTitleDocument> findByIdrTitleAndIssn(String idrTitle, String issn, Pageable pageable);

    List<MuseSolrTitleDocument> findByIdrTitleAndEissn(String idrTitle, String eissn, Pageable pageable);

    List<MuseSolrTitleDocument> findByIdrTitleAndEisbn(String idrTitle, String eisbn, Pageable pageable);

    @Query("?0")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)

    FacetPage<MuseSolrTitleDocument> findFullText(String fullText, Pageable sortedBy);

    /**
     * Works like findFullText, but ?0 is inside double quotes, so Solr needs the words together
     * and in that order.
     */
    @Query("\"?0\"")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)

    FacetPage<MuseSolrTitleDocument> findFullTextExactPhrase(String fullText, Pageable sortedBy);

    /**
     * The type value goes into a separate filter query in quotes, so a value containing spaces
     * still matches as one facet value; a filter query narrows the hits without changing their
     * scores.
     */
    @Query(value = "?0", filters = "idr_type_facet:\"?1\"")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)

    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrType(String fullText, String idr_type, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = "idr_type_facet:\"?1\"")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)

    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrType(String fullText, String idr_type, Pageable sortedBy);

    /**
     * Follows the same pattern on the language facet field.
     */
    @Query(value = "?0", filters = "idr_language_facet:\"?1\"")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)

    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguage(String fullText, String idr_language, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = "idr_language_facet:\"?1\"")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguage(String fullText, String idr_language, Pageable sortedBy);

    /**
     * The start-with value is written into the idr_title_sort filter without quotes, unlike the
     * facet filters, so what it matches depends on the string the caller passes and on how
     * idr_title_sort is indexed.
     */
    @Query(value = "?0", filters = "idr_title_sort:?1")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextFilterByStartWith(String fullText, String startWith, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = "idr_title_sort:?1")
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByStartWith(String fullText, String startWith, Pageable sortedBy);

    /**
     * Each entry in filters becomes its own filter query and Solr applies all of them, so a hit
     * must have both the given type and the given language; ?1 and ?2 follow the argument order.
     */
    @Query(value = "?0", filters = {"idr_type_facet:\"?1\"", "idr_language_facet:\"?2\""})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguage(String fullText, String idr_type, String idr_language, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = {"idr_type_facet:\"?1\"", "idr_language_facet:\"?2\""})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguage(String fullText, String idr_type, String idr_language, Pageable sortedBy);

    /**
     * Combines the quoted type filter with the unquoted title-start filter.
     */
    @Query(value = "?0", filters = {"idr_type_facet:\"?1\"", "idr_title_sort:?2"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndStartWith(String fullText, String idr_type, String startWith, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = {"idr_type_facet:\"?1\"", "idr_title_sort:?2"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndStartWith(String fullText, String idr_type, String startWith, Pageable sortedBy);


    @Query(value = "?0", filters = {"idr_language_facet:\"?1\"", "idr_title_sort:?2"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguageAndStartWith(String fullText, String idr_language, String startWith, Pageable sortedBy);

    @Query(value = "\"?0\"", filters = {"idr_language_facet:\"?1\"", "idr_title_sort:?2"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguageAndStartWith(String fullText, String idr_language, String startWith, Pageable sortedBy);


    /**
     * The widest variant, with all three filters; its parameter order of type, language and start
     * must stay in line with ?1 to ?3.
     */
    @Query(value = "?0", filters = {"idr_type_facet:\"?1\"", "idr_language_facet:\"?2\"", "idr_title_sort:?3"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguageAndStartWith(String fullText, String idr_type, String idr_language, String startWith, Pageable sortedBy);

    /**
     * The exact-phrase twin of the method above, with the same three filters.
     */
    @Query(value = "\"?0\"", filters = {"idr_type_facet:\"?1\"", "idr_language_facet:\"?2\"", "idr_title_sort:?3"})
    @Facet(fields = {"idr_type_facet", "idr_language_facet"}, limit = 100)
    FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguageAndStartWith(String fullText, String idr_type, String idr_language, String startWith, Pageable sortedBy);
}
