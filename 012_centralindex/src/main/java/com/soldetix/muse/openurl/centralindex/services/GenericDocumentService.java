package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseTitleDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrDocument;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.utils.SolrUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for searching generic type of documents.
 * 
 */

public class GenericDocumentService extends AbstractService {

	private Logger log = LoggerFactory.getLogger(GenericDocumentService.class);
	
	public GenericDocumentService(MappingConfiguration mappingConfig, MuseSolrRepository solrRepository, 
			MuseSolrTitlesRepository solrTitlesRepository, MuseMongoRepository mongoRepository, MuseMongoTitlesRepository mongoTitleRepository,
			MuseMongoProductsRepository mongoProductRepository, Integer maxResults) {
		super(mappingConfig, solrRepository, solrTitlesRepository, mongoRepository, mongoTitleRepository, mongoProductRepository, maxResults);
	}

	@Override
	public ResponseMessage process(Map<String, String> requestParams) {
		log.debug("Start processing the request...");
		
		ResponseMessage responseMessage = new ResponseMessage();
		
		String titleParamValue;
		
		// With both parameters, atitle is searched in full text first. Title matches are used only
		// as related records when that finds nothing, leaving the main record list empty.
		if (StringUtils.isNoneEmpty(requestParams.get("atitle")) && StringUtils.isNoneEmpty(requestParams.get("title"))) {
			titleParamValue = requestParams.get("atitle").trim();
			
			responseMessage = searchFullTextDocumentsCore(requestParams, titleParamValue);
			
			if (responseMessage.getRecords() != null && !responseMessage.getRecords().isEmpty()) {
				/* Full-text records were found, so no title suggestions are needed. */
				return responseMessage;
			}
			
			titleParamValue = requestParams.get("title").trim();
			
			ResponseMessage responseMessageSugestion = searchTitleDocumentsCore(requestParams, titleParamValue);
			
			// The main response stays the empty full-text result; only the suggestions are
			// attached.
			responseMessage.setRelatedRecords(responseMessageSugestion.getRecords());
			
			return responseMessage;
		} else if (StringUtils.isNoneEmpty(requestParams.get("title"))) {
			titleParamValue = requestParams.get("title").trim();
			
			responseMessage = searchFullTextDocumentsCore(requestParams, titleParamValue);
			
			if (responseMessage.getRecords() == null || responseMessage.getRecords().isEmpty()) {
				responseMessage = searchTitleDocumentsCore(requestParams, titleParamValue);					
			}
			
			return responseMessage;
		} else if (StringUtils.isNoneEmpty(requestParams.get("atitle"))) {
			titleParamValue = requestParams.get("atitle").trim();
			
			responseMessage = searchFullTextDocumentsCore(requestParams, titleParamValue);
			
			if (responseMessage.getRecords() == null || responseMessage.getRecords().isEmpty()) {
				responseMessage = searchTitleDocumentsCore(requestParams, titleParamValue);
			}
			
			return responseMessage;
		}
		
		// With neither parameter, an empty response with no error message is returned.
		return responseMessage;
	}
	
	/**
	 * Return parsed records for the requested parameters - search is performed for full-text records only
	 * 
	 *
	 * @param requestParams a map with all request parameters (key-value)
	 * 
	 * @param titleParamValue a String which contains the value for title or atitle parameter
	 * 
	 * @return An instance of ResponseMessage with necessary information to be displayed in front-end.
	 * 
	 */
	private ResponseMessage searchFullTextDocumentsCore(Map<String, String> requestParams, String titleParamValue) {
		
		List<MuseSolrDocument> documents = null;
		ResponseMessage responseMessage = new ResponseMessage();
		
		// Solr special characters are escaped so the title is parsed as plain text. Callers must
		// pass the raw, trimmed value, since each search method escapes its own copy.
		titleParamValue = ClientUtils.escapeQueryChars(titleParamValue);
		
		// Only one identifier is used, checked in the order issn, eissn, isbn. A request with both
		// issn and isbn is matched on issn alone.
		if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
			//It is a journal
			documents = 
					getSolrRepository().findByIdrTitleAndIssnOrEissn(titleParamValue, requestParams.get("issn").trim(), limitResults(getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
			//It is a journal
			documents = getSolrRepository().findByIdrTitleAndIssnOrEissn(titleParamValue, requestParams.get("eissn").trim(), limitResults(getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("isbn"))) {
			//It is a book
			documents = getSolrRepository().findByIdrTitleAndIsbnOrEisbn(titleParamValue, requestParams.get("isbn").trim(), limitResults(getMaxResults()));
		} else {
			//We do the search using only the title/atitle
			documents = getSolrRepository().findByIdrTitle(titleParamValue, limitResults(getMaxResults()));
		}

		// An empty Solr result returns an empty response, which lets process() try the title
		// search.
		if (documents == null || documents.isEmpty()) {
			log.debug("No documents where found!");
			return responseMessage;
		}
		
		List<String> recIds = SolrUtils.getRecIdsFromSolrDocument(documents);
		// A full-text record is looked up by recId first; the recordId lookup runs only when that
		// returns nothing.
		List<MuseDocument> mongoDocuments = getMongoRepository().findByRecIdIn(recIds);
		
		//Try again in another mongo collection..
		if (mongoDocuments == null || mongoDocuments.isEmpty()) {
			mongoDocuments = getMongoRepository().findByRecordIdIn(recIds);
		}

		// With no stored records for the Solr hits, the response is empty, just as when Solr
		// itself found nothing.
		if (mongoDocuments == null || mongoDocuments.size() == 0) {
			return responseMessage;
		}
		
		// The records are copied into List<BaseDocument> because List<MuseDocument> is not
		// assignable to it.
		List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
		myMongoDocuments.addAll(mongoDocuments);
		
		// Volume and issue filtering run before scoring and only on full-text records; title
		// records below are scored unfiltered.
		myMongoDocuments = filterResultsByRequestParameter(myMongoDocuments, requestParams, getMappingConfig(), "volume");
		myMongoDocuments = filterResultsByRequestParameter(myMongoDocuments, requestParams, getMappingConfig(), "issue");
				
		log.debug("Calculate records score.....");
		//We calculate the wights of the processed records based on the request parameters/searching/mappings.
		myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, getMappingConfig());

		//We construct response message based on the found records
		responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments, 
				getMongoProductRepository(), getMappingConfig().getDisplay(), getMappingConfig().getCoverageProcessing());

		return responseMessage;
		
	}
	
	/**
	 * Return parsed records for the requested parameters - search is performed for title records only
	 * 
	 *
	 * @param requestParams a map with all request parameters (key-value)
	 * 
	 * @param titleParamValue a String which contains the value for title or atitle parameter
	 * 
	 * @return An instance of ResponseMessage with necessary information to be displayed in front-end.
	 * 
	 */
	private ResponseMessage searchTitleDocumentsCore(Map<String, String> requestParams, String titleParamValue) {

		List<MuseSolrTitleDocument> documents = null;
		ResponseMessage responseMessage = new ResponseMessage();
		
		//We escape the Solr special characters so that the query can be parsed as simple text.
		titleParamValue = ClientUtils.escapeQueryChars(titleParamValue);

		if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
			//It is a journal
			documents = getSolrTitlesRepository()
					.findByIdrTitleAndIssnOrEissn(titleParamValue, requestParams.get("issn").trim(), limitResults(getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
			//It is a journal
			documents = 
					getSolrTitlesRepository().findByIdrTitleAndIssnOrEissn(titleParamValue, requestParams.get("eissn").trim(), limitResults(getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("isbn"))) {
			//It is a book
			documents = 
					getSolrTitlesRepository().findByIdrTitleAndIsbnOrEisbn(titleParamValue, requestParams.get("isbn").trim(), limitResults(getMaxResults()));
		} else {
			//We do the search using only the title/atitle
			documents = 
					getSolrTitlesRepository().findByIdrTitle(titleParamValue, limitResults(getMaxResults()));
		}
		
		// An empty title search gives an empty response, which becomes empty related records or an
		// empty result.
		if (documents == null || documents.isEmpty()) {
			log.debug("No documents where found!");
			return responseMessage;
		}
		
		List<String> recIds = SolrUtils.getRecIdsFromSolrTitlesDocument(documents);
		// Title records are looked up by recId first, then by recordId only when the first lookup
		// finds nothing.
		List<MuseTitleDocument> mongoDocuments = getMongoTitleRepository().findByRecIdIn(recIds);
		
		//Try again in another mongo collection..
		if (mongoDocuments == null || mongoDocuments.isEmpty()) {
			mongoDocuments = getMongoTitleRepository().findByRecordIdIn(recIds);
		}
		
		if (mongoDocuments == null || mongoDocuments.size() == 0) {
			return responseMessage;
		}
		
		List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
		myMongoDocuments.addAll(mongoDocuments);
		
		log.debug("Calculate records score.....");
		//We calculate the wights of the processed records based on the request parameters/searching/mappings.
		myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, getMappingConfig());

		//We construct response message based on the found records
		responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments, 
				getMongoProductRepository(), getMappingConfig().getDisplay(), getMappingConfig().getCoverageProcessing());
		
		return responseMessage;
	}
	
}
