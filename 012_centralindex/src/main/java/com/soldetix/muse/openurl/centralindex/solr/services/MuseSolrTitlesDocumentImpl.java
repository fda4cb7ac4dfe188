/*
 * Builds Spring Data Solr facet queries against the titles collection and runs them through
 * SolrTemplate, returning a FacetPage of MuseSolrTitleDocument with per-field counts. Every public
 * method follows the same path. getFacetQuery or getFacetQueryForExactPhrase turns the raw string
 * into the main query, and any type, language and title-prefix criteria go into one
 * SimpleFilterQuery. The Pageable and the options from getFacetsFields are attached before
 * queryForFacetPage runs. The only shared state is the injected template and the collection name;
 * neither is modified, and each call builds its query objects afresh.
 */
package com.soldetix.muse.openurl.centralindex.solr.services;

import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.data.solr.core.SolrTemplate;
import org.springframework.data.solr.core.query.Criteria;
import org.springframework.data.solr.core.query.FacetOptions;
import org.springframework.data.solr.core.query.FacetQuery;
import org.springframework.data.solr.core.query.FilterQuery;
import org.springframework.data.solr.core.query.SimpleFacetQuery;
import org.springframework.data.solr.core.query.SimpleFilterQuery;
import org.springframework.data.solr.core.query.SimpleStringCriteria;
import org.springframework.data.solr.core.query.result.FacetPage;
import org.springframework.stereotype.Service;

@Service
public class MuseSolrTitlesDocumentImpl implements MuseSolrTitlesDocument {
	/**
	 * Injected by Spring; every public method ends by handing its finished query to this template.
	 */
	@Autowired
    private SolrTemplate solrTemplate;
	
	/**
	 * Collection name used in every queryForFacetPage call, taken from the
	 * solr.document.title.collection property; the placeholder gives no default.
	 */
	@Value("${solr.document.title.collection}")
    private String solrTitlesCollection;
	
	/**
	 * Restricts results to documents whose idr_language_facet matches the given languages. Each
	 * language becomes its own criterion inside the same filter query, so the whole list is sent
	 * as one Solr filter rather than one per language.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguage(String query, List<String> languageFacet, Pageable pageable) {
		
		FacetQuery facetQuery = getFacetQuery(query);
		FilterQuery filterQuery = new SimpleFilterQuery();

		// An empty list adds no criteria; a null list throws NullPointerException from the
		// for-each loop.
		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		// Filters travel as a filter query, separate from the main query, so they narrow the
		// matches without affecting relevance scoring, and the facet counts are computed over the
		// narrowed set.
		facetQuery.addFilterQuery(filterQuery);
		
		// Pageable sets the offset and row count; for example zero-based page 2 with size 20
		// starts at row 40.
		facetQuery.setPageRequest(pageable);
		// Options are built fresh for each call, so the returned page carries counts for the type
		// and language fields.
		facetQuery.setFacetOptions(getFacetsFields());
		// Runs against the configured collection and maps each hit to MuseSolrTitleDocument; every
		// public method ends with this same call.
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	/**
	 * Identical to findFullTextFilterByIdrLanguage except that the main query is quoted as a
	 * phrase.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguage(String query, List<String> languageFacet, Pageable pageable) {
		
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);
		FilterQuery filterQuery = new SimpleFilterQuery();

		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguage(String query, String typeFacet, List<String> languageFacet,
			Pageable pageable) {

		FacetQuery facetQuery = getFacetQuery(query);
		FilterQuery filterQuery = new SimpleFilterQuery();

		// The single type value and every language value are added to the same filter query, so a
		// document must satisfy the combined filter to appear.
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));
		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguage(String query,
			String typeFacet, List<String> languageFacet, Pageable pageable) {

		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);
		FilterQuery filterQuery = new SimpleFilterQuery();

		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));
		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	/**
	 * Adds a prefix condition on idr_title_sort ahead of the language criteria, all inside one
	 * filter query.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrLanguageAndStartWith(String query, List<String> languageFacet, String startWith,
			Pageable pageable) {
		
		FacetQuery facetQuery = getFacetQuery(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		
		// StringUtils.contains returns false for null, so a null startWith goes to the else
		// branch. A value such as "[0 TO 9]" contains the token and switches to digit prefixes,
		// while "B" is used directly as the prefix.
		if (StringUtils.contains(startWith, "0 TO 9")) {
			// getDigits supplies the ten strings "0" to "9", and startsWith with a list builds a
			// prefix condition for each of them.
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			// Any other value, including one longer than a single character, is used as a literal
			// prefix of idr_title_sort.
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}

		for (String language : languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	/**
	 * Phrase-quoted counterpart of findFullTextFilterByIdrLanguageAndStartWith; the filter
	 * building is identical.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrLanguageAndStartWith(String query, List<String> languageFacet, String startWith,
			Pageable pageable) {
		
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}

		for (String language : languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	/**
	 * Combines all three filters: the prefix, then the type, then each language are added to one
	 * filter query.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndIdrLanguageAndStartWith(String query, String typeFacet,
			List<String> languageFacet, String startWith, Pageable pageable) {

		FacetQuery facetQuery = getFacetQuery(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}
		
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));

		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndIdrLanguageAndStartWith(String query, String typeFacet,
			List<String> languageFacet, String startWith, Pageable pageable) {

		// Same filters as the method above; only the main query differs, being quoted as a phrase.
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}
		
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));

		for(String language:languageFacet) {
			filterQuery.addCriteria(new Criteria("idr_language_facet").is(language));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	/**
	 * Sends no filter query, so both the hits and the facet counts cover everything the main query
	 * matches.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullText(String query, Pageable pageable) {
		FacetQuery facetQuery = getFacetQuery(query);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	/**
	 * A "*" query still matches every document here, because getFacetQueryForExactPhrase leaves it
	 * unquoted.
	 */
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhrase(String query, Pageable pageable) {
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrType(String query, String typeFacet, Pageable pageable) {
		FacetQuery facetQuery = getFacetQuery(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		// typeFacet is matched exactly as given against idr_type_facet.
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrType(String query, String typeFacet, Pageable pageable) {
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByStartWith(String query, String startWith, Pageable pageable) {
		FacetQuery facetQuery = getFacetQuery(query);
		
		FilterQuery filterQuery = new SimpleFilterQuery();
		
		// Same "0 TO 9" handling as the other start-with methods, with no further criteria in the
		// filter.
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}
		

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByStartWith(String query, String startWith, Pageable pageable) {
		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);
		
		FilterQuery filterQuery = new SimpleFilterQuery();
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}
		

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}

	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextFilterByIdrTypeAndStartWith(String query, String typeFacet, String startWith,
			Pageable pageable) {

		FacetQuery facetQuery = getFacetQuery(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		// The type criterion is added first and the prefix second, both in the one filter query.
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	@Override
	public FacetPage<MuseSolrTitleDocument> findFullTextExactPhraseFilterByIdrTypeAndStartWith(String query, String typeFacet, String startWith,
			Pageable pageable) {

		FacetQuery facetQuery = getFacetQueryForExactPhrase(query);

		FilterQuery filterQuery = new SimpleFilterQuery();
		filterQuery.addCriteria(new Criteria("idr_type_facet").is(typeFacet));
		
		if (StringUtils.contains(startWith, "0 TO 9")) {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(getDigits()));
		} else {
			filterQuery.addCriteria(new Criteria("idr_title_sort").startsWith(startWith));
		}

		facetQuery.addFilterQuery(filterQuery);
		facetQuery.setPageRequest(pageable);
		facetQuery.setFacetOptions(getFacetsFields());
		return solrTemplate.queryForFacetPage(solrTitlesCollection, facetQuery, MuseSolrTitleDocument.class);
	}
	
	/**
	 * Builds the main query from the caller's raw string. The query must be non-null, because
	 * query.equals would throw NullPointerException.
	 */
	private FacetQuery getFacetQuery(String query) {
		FacetQuery facetQuery = null;
		
		// Only the exact string "*" is treated as match-all; anything else, even "*:*", takes the
		// string branch.
		if(query.equals("*")) {
			// A criteria on field "*" with expression "*" is the Spring Data Solr form of the
			// match-all query *:*.
			facetQuery = new SimpleFacetQuery(new Criteria("*").expression("*"));
		} else {
			// SimpleStringCriteria passes the text to Solr as written, so operators in it keep
			// their Solr meaning; for example "java OR python" stays a boolean OR.
			facetQuery = new SimpleFacetQuery(new SimpleStringCriteria(query));
		}
		
		return facetQuery;
	}
	
	/**
	 * Like getFacetQuery, but non-match-all input is wrapped in double quotes so that Solr treats
	 * the words as one phrase.
	 */
	private FacetQuery getFacetQueryForExactPhrase(String query) {
		FacetQuery facetQuery = null;

		if(query.equals("*")) {
			facetQuery = new SimpleFacetQuery(new Criteria("*").expression("*"));
		} else {
			// For example open access becomes "open access" in quotes, which matches the two words
			// adjacent and in that order rather than each one anywhere.
			facetQuery = new SimpleFacetQuery(new SimpleStringCriteria("\"" + query + "\""));
		}
		
		return facetQuery;
	}
	
	private FacetOptions getFacetsFields() {
		FacetOptions facetOptions = new FacetOptions();
		// Only the top 100 values per faceted field come back in the result.
		facetOptions.setFacetLimit(100);
		// These are the same fields that the type and language filters use, so the returned counts
		// line up with values that can be passed back in as filters.
		facetOptions.addFacetOnField("idr_type_facet").addFacetOnField("idr_language_facet");
		
		return facetOptions;
	}
	
	/**
	 * Returns a new list on each call and is used only by the "0 TO 9" branches.
	 */
	private List<String> getDigits() {
		final String digitsStr = "0123456789";
		
		// toUpperCase leaves digits unchanged, and split("") cuts the string into single
		// characters, giving the ten strings "0" through "9".
		String[] digits = digitsStr.toUpperCase().split("");
		List<String> digitsList = Arrays.stream(digits).collect(Collectors.toList());
		
		return digitsList;
	}
}
