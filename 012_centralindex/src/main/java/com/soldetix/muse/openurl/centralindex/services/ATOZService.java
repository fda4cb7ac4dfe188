/*
 * Answers an A-to-Z title search. process reads paging, title, search mode, first-letter and facet
 * filters from the request map and runs one faceted Solr title query. It then loads the matching
 * title records from Mongo and fills a ResponseMessage with record metadata, hit count, type and
 * language facets and paging values. getAllTheseWords and getThisExactPhrase each map the three
 * optional filters onto one of eight query methods, all paged from currentPage and pageSize and
 * sorted by score, highest first. Solr supplies only record ids, facets and counts; the returned
 * metadata comes from the Mongo documents.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.ATOZMappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseTitleDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.services.MuseSolrTitlesDocument;
import com.soldetix.muse.openurl.centralindex.solr.utils.SolrUtils;
import com.soldetix.muse.openurl.centralindex.utils.EscapeUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.solr.core.query.result.FacetFieldEntry;
import org.springframework.data.solr.core.query.result.FacetPage;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ATOZService {

	private Logger log = LoggerFactory.getLogger(ATOZService.class);

	/**
	 * Used only by getThisExactPhrase, for the filter combinations that include no language
	 * filter.
	 */
	@Autowired
	private MuseSolrTitlesRepository solrTitlesRepository;

	/**
	 * Looked up with the Solr record ids, first by recId and then by recordId when that finds
	 * nothing.
	 */
	@Autowired
	private MuseMongoTitlesRepository mongoTitleRepository;

	/**
	 * Not queried here directly; handed to RecordUtils.addRecordsMetadata when building the
	 * response.
	 */
	@Autowired
	private MuseMongoProductsRepository mongoProductsRepository;
	
	/**
	 * Serves every all-these-words query, plus every exact-phrase query that carries a language
	 * filter.
	 */
	@Autowired
	private MuseSolrTitlesDocument museSolrTitlesDocumentService;

	/**
	 * Every value in requestParams is cast to String, except filterFacetLanguage, which must be a
	 * List<String>; any other type throws ClassCastException. The result is never null, but when
	 * nothing matches it is an empty ResponseMessage with no records or paging fields set.
	 */
	public ResponseMessage process(Map<String, Object> requestParams, ATOZMappingConfiguration atozMappingConfig) {
		log.debug("Start processing the request...");
		ResponseMessage responseMessage = new ResponseMessage();
		List<String> recIds = null;
		List<MuseSolrTitleDocument> documents = null;
		FacetPage<MuseSolrTitleDocument> documentsFacets = null;
		String title = null;
		String filterFacetTypeofDocument = null;
		List<String> filterFacetLanguage = null;
		String typeofSearch = null;
		String startWith = "";
		String size = null;
		String page = null;
		int pageSize = 10;
		int currentPage = 1;

		// Without size and page the defaults are 10 per page and page 1. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of this method.
		if (StringUtils.isNoneEmpty((String) requestParams.get("size"))) {
			size = ((String) requestParams.get("size")).trim();
			pageSize = Integer.parseInt(size);
		}

		if (StringUtils.isNoneEmpty((String) requestParams.get("page"))) {
			page = ((String) requestParams.get("page")).trim();
			currentPage = Integer.parseInt(page);
		}

		if (StringUtils.isNoneEmpty((String) requestParams.get("title"))) {
			title = ((String) requestParams.get("title")).trim();
		}

		// A bare "*" stays unescaped; any other title has query special characters escaped before
		// it reaches a query method.
		if (title != null && !title.equalsIgnoreCase("*")) {
			title = EscapeUtils.escapeQueryChars(title);
		}

		if (StringUtils.isNoneEmpty((String) requestParams.get("typeofSearch"))) {
			typeofSearch = ((String) requestParams.get("typeofSearch")).trim();
		}

		// The value "0-9" becomes the range expression "[0 TO 9]"; any other value is trimmed and
		// lower-cased, so "B" filters like "b". When absent, startWith stays "", which the query
		// selectors treat as no filter.
		if (StringUtils.isNoneEmpty((String) requestParams.get("startWith"))) {
			if (requestParams.get("startWith").equals("0-9")) {
				startWith ="[0 TO 9]";
			} else {
				startWith = ((String) requestParams.get("startWith")).trim().toLowerCase();
			}
		}

		// filter facet idr_type - checkbox
		if (requestParams.get("filterFacet") != null) {
			// A blank filterFacet trims to "", which StringUtils.isEmpty later treats the same as
			// a missing filter.
			filterFacetTypeofDocument = ((String) requestParams.get("filterFacet")).trim();
		}

		// filter facet idr_language - checkbox
		if (requestParams.get("filterFacetLanguage") != null) {
			// Unchecked cast; the list is passed on unchanged, and an empty list counts as no
			// language filter.
			filterFacetLanguage = (List<String>) requestParams.get("filterFacetLanguage");
		}
		
		
		// Any typeofSearch other than these two values, including none, leaves documentsFacets
		// null, so the method returns an empty message.
		if ("allTheseWords".equalsIgnoreCase(typeofSearch)) {
			documentsFacets = getAllTheseWords(title, filterFacetTypeofDocument, filterFacetLanguage, startWith, currentPage, pageSize);
		} else if ("thisExactPhrase".equalsIgnoreCase(typeofSearch)) {
			// An exact phrase needs real text, so a missing title or "*" is searched as
			// all-these-words instead.
			if (title == null || title.equals("*")) {
				documentsFacets = getAllTheseWords(title, filterFacetTypeofDocument, filterFacetLanguage, startWith, currentPage, pageSize);
			} else {
				documentsFacets = getThisExactPhrase(title, filterFacetTypeofDocument, filterFacetLanguage, startWith, currentPage, pageSize);
			}
		}

		documents = documentsFacets != null ? documentsFacets.getContent() : null;

		// se verifica daca exista documente
		if (documentsFacets != null && !documentsFacets.isEmpty()) {
			if (documents != null && !documents.isEmpty()) {
				recIds = SolrUtils.getRecIdsFromSolrTitlesDocument(documents);
				
				documentsFacets.getTotalPages();
				// Index of the first record on this page, counted from 1: page 3 with size 10
				// gives (3 - 1) * 10 + 1 = 21, and page 1 always gives 1.
				int start = (currentPage - 1) * pageSize + 1;

				List<MuseTitleDocument> mongoDocuments = mongoTitleRepository.findByRecIdIn(recIds);

				if (mongoDocuments == null || mongoDocuments.isEmpty()) {
					mongoDocuments = mongoTitleRepository.findByRecordIdIn(recIds);
				}

				List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
				// The records are copied into a List<BaseDocument> because generics do not let a
				// List<MuseTitleDocument> be passed where RecordUtils expects List<BaseDocument>.
				myMongoDocuments.addAll(mongoDocuments);
				// What each record shows and how its coverage is processed come from the A-to-Z
				// mapping configuration.
				responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments, mongoProductsRepository, atozMappingConfig.getDisplay(), atozMappingConfig.getCoverageProcessing());
				// The estimate is the total Solr hit count across all pages, not the number of
				// records on this page.
				responseMessage = setEstimate(responseMessage,documentsFacets.getTotalElements());
				// Only the current page of facet entries is stored for each of the idr_type_facet
				// and idr_language_facet fields.
				responseMessage = addTypeFacets(responseMessage,documentsFacets.getFacetResultPage("idr_type_facet"));
				responseMessage = addLanguageFacets(responseMessage,documentsFacets.getFacetResultPage("idr_language_facet"));
				responseMessage = pagination(responseMessage,documentsFacets.getTotalPages());
				responseMessage = startPagination(responseMessage,start);
				return responseMessage;
			} else {
				log.debug("No documents where found!");
				return responseMessage;
			}
		} else {
			log.debug("No documents facets where found!");
			return responseMessage;
		}
	}

	/**
	 * Picks the query from which filters are non-empty: for example, a type filter with startWith
	 * "a" and no languages calls findFullTextFilterByIdrTypeAndStartWith. The final else catches
	 * the only combination left, all three filters set, so a query method is always called. Spring
	 * page indexes start at 0, hence currentPage - 1; PageRequest.of rejects a page below 1 or a
	 * size below 1 with IllegalArgumentException.
	 */
	private FacetPage<MuseSolrTitleDocument> getAllTheseWords(String title, String filterFacetTypeofDocument,List<String> filterFacetLanguage, String startWith, int currentPage, int pageSize) {
		FacetPage<MuseSolrTitleDocument> documentsFacets = null;

		// **********************************ALL THESE WORDS-FILTERS
		if (StringUtils.isEmpty(filterFacetTypeofDocument) && CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(startWith)) {
			// scenariul in care totate variabilele de filtrare sunt goale
			documentsFacets = museSolrTitlesDocumentService.findFullText(title, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(startWith) && StringUtils.isNotEmpty(filterFacetTypeofDocument)) {
			// scenariul in care filterFacetTypeofDocument este plin
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByIdrType(title, filterFacetTypeofDocument, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (StringUtils.isEmpty(filterFacetTypeofDocument) && StringUtils.isEmpty(startWith) && !CollectionUtils.isEmpty(filterFacetLanguage)) {
			// scenariul in care filterFacetLanguage este plin
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByIdrLanguage(title, filterFacetLanguage, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(filterFacetTypeofDocument) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care startWith este plin
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByStartWith(title, startWith,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isNotEmpty(filterFacetTypeofDocument) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care filterFacetTypeofDocument si startWith sunt pline
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByIdrTypeAndStartWith(title, filterFacetTypeofDocument, startWith ,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		} else if (StringUtils.isEmpty(filterFacetTypeofDocument) && !CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care filterFacetLanguage si startWith sunt pline
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByIdrLanguageAndStartWith(title, filterFacetLanguage, startWith ,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		} else if (StringUtils.isEmpty(startWith) && StringUtils.isNotEmpty(filterFacetTypeofDocument) && !CollectionUtils.isEmpty(filterFacetLanguage)) {
			// scenariul in care startWith este goal si sunt plini filterFacetLanguage si filterFacetTypeofDocument
			documentsFacets =museSolrTitlesDocumentService.findFullTextFilterByIdrTypeAndIdrLanguage(title, filterFacetTypeofDocument,filterFacetLanguage, PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));			
		}  else {
			// scenariul in care sunt pline toate variabilele filterFacetTypeofDocument,filterFacetLanguage,StartWith
			documentsFacets = museSolrTitlesDocumentService.findFullTextFilterByIdrTypeAndIdrLanguageAndStartWith(title,filterFacetTypeofDocument, filterFacetLanguage, startWith, PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}

		return documentsFacets;
	}

	/**
	 * Same eight-way choice as getAllTheseWords, but the four combinations without languages query
	 * solrTitlesRepository directly, while the four with languages go through
	 * museSolrTitlesDocumentService. Reached only with a non-null title other than "*".
	 */
	private FacetPage<MuseSolrTitleDocument> getThisExactPhrase(String title, String filterFacetTypeofDocument,List<String> filterFacetLanguage, String startWith, int currentPage, int pageSize) {
		FacetPage<MuseSolrTitleDocument> documentsFacets = null;

		// **********************************THIS EXACT PHRASE-FILTERS
		if (StringUtils.isEmpty(filterFacetTypeofDocument) && CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(startWith)) {
			// scenariul in care totate variabilele de filtrare sunt goale
			documentsFacets = solrTitlesRepository.findFullTextExactPhrase(title, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(startWith) && StringUtils.isNotEmpty(filterFacetTypeofDocument)) {
			// scenariul in care filterFacetTypeofDocument este plin
			documentsFacets = solrTitlesRepository.findFullTextExactPhraseFilterByIdrType(title, filterFacetTypeofDocument, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (StringUtils.isEmpty(filterFacetTypeofDocument) && StringUtils.isEmpty(startWith) && !CollectionUtils.isEmpty(filterFacetLanguage)) {
			// scenariul in care filterFacetLanguage este plin
			documentsFacets = museSolrTitlesDocumentService.findFullTextExactPhraseFilterByIdrLanguage(title, filterFacetLanguage, PageRequest.of(currentPage - 1, pageSize, Sort.by("score").descending()));
		} else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isEmpty(filterFacetTypeofDocument) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care startWith este plin
			documentsFacets = solrTitlesRepository.findFullTextExactPhraseFilterByStartWith(title, startWith,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}else if (CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isNotEmpty(filterFacetTypeofDocument) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care filterFacetTypeofDocument si startWith sunt pline
			documentsFacets = solrTitlesRepository.findFullTextExactPhraseFilterByIdrTypeAndStartWith(title, filterFacetTypeofDocument, startWith ,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}else if (StringUtils.isEmpty(filterFacetTypeofDocument) && !CollectionUtils.isEmpty(filterFacetLanguage) && StringUtils.isNotEmpty(startWith)) {
			// scenariul in care filterFacetLanguage si startWith sunt pline
			documentsFacets = museSolrTitlesDocumentService.findFullTextExactPhraseFilterByIdrLanguageAndStartWith(title, filterFacetLanguage, startWith ,PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		} else if (StringUtils.isEmpty(startWith) && StringUtils.isNotEmpty(filterFacetTypeofDocument) && !CollectionUtils.isEmpty(filterFacetLanguage)) {
			// scenariul in care startWith este goal si sunt plini filterFacetLanguage si filterFacetTypeofDocument
			documentsFacets = museSolrTitlesDocumentService.findFullTextExactPhraseFilterByIdrTypeAndIdrLanguage(title,  filterFacetTypeofDocument,  filterFacetLanguage, PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}  else {
			// scenariul in care sunt pline toate variabilele filterFacetTypeofDocument,filterFacetLanguage,StartWith
			documentsFacets = museSolrTitlesDocumentService.findFullTextExactPhraseFilterByIdrTypeAndIdrLanguageAndStartWith(title,filterFacetTypeofDocument, filterFacetLanguage, startWith , PageRequest.of(currentPage - 1, pageSize,Sort.by("score").descending()));
		}
		return documentsFacets;
	}

	/**
	 * Reads the facet page that process takes from the Solr result; each helper below returns the
	 * same message it was given, so process can reassign in a chain.
	 */
	private ResponseMessage addTypeFacets(ResponseMessage facets, Page<FacetFieldEntry> page){
		facets.setTypefacets(page.getContent());
		return facets;
	}

	private ResponseMessage addLanguageFacets(ResponseMessage facets, Page<FacetFieldEntry> page){
		facets.setLanguagefacets(page.getContent());
		return facets;
	}

	/**
	 * The count is a long because FacetPage.getTotalElements returns one.
	 */
	private ResponseMessage setEstimate(ResponseMessage estimate, long estimte){
		estimate.setEstimate(estimte);
		return estimate;
	}

	private ResponseMessage pagination(ResponseMessage totalPages, int totalPagesValue){
		totalPages.setTotalPages(totalPagesValue);
		return totalPages;
	}

	/**
	 * Receives the 1-based offset computed in process, not a page number.
	 */
	private ResponseMessage startPagination(ResponseMessage start, int startValue){
		start.setStart(startValue);
		return start;
	}

}
