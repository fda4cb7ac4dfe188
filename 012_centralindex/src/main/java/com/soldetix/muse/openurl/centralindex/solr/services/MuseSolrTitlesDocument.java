/*
 * Declares the paged, faceted searches over Solr title documents. Each method takes a query string
 * and a Pageable and returns a FacetPage, which holds one page of MuseSolrTitleDocument hits plus
 * facet counts. The sixteen methods cover every combination of an optional type value, language
 * list and start-with value. Each combination comes in a plain full-text variant and an
 * exact-phrase variant.
 */
package com.soldetix.muse.openurl.centralindex.solr.services;

import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.solr.core.query.result.FacetPage;

public interface MuseSolrTitlesDocument {
	/**
	 * The unfiltered search: only the query string and paging decide which documents come back.
	 */
	FacetPage<MuseSolrTitleDocument> findFullText(String query, Pageable pageable);

	/**
	 * typeFacet is one value, while the language methods take a list whose values all go into a
	 * single filter.
	 */
	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrType(String query, String typeFacet, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrType(String query, String typeFacet,
			Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhrase(String query, Pageable pageable);

	/**
	 * startWith restricts titles by prefix; in the implementation a value containing "0 TO 9"
	 * means titles beginning with a digit.
	 */
	FacetPage<MuseSolrTitleDocument> findFullTextFilterByStartWith(String query, String startWith, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByStartWith(String query, String startWith,
			Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndStartWith(String query, String typeFacet,
			String startWith, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndStartWith(String query, String typeFacet,
			String startWith, Pageable pageable);

	/**
	 * languageFacet may hold several values, and the implementation loops over it, so callers
	 * should pass an empty list rather than null.
	 */
	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguage(String query, List<String> languageFacet,
			Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguage(String query,
			List<String> languageFacet, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguage(String query, String typeFacet,
			List<String> languageFacet, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguage(String query,
			String typeFacet, List<String> languageFacet, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguageAndStartWith(String query,
			List<String> languageFacet, String startWith, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguageAndStartWith(String query,
			List<String> languageFacet, String startWith, Pageable pageable);

	/**
	 * Parameter order is type, then languages, then start-with, and it must be kept when calling,
	 * because typeFacet and startWith are both plain Strings.
	 */
	FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguageAndStartWith(String query,
			String typeFacet, List<String> languageFacet, String startWith, Pageable pageable);

	FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguageAndStartWith(String query,
			String typeFacet, List<String> languageFacet, String startWith, Pageable pageable);
}
