/*
 * Answers a conference-genre request by searching the Solr titles index and loading the matching
 * title records from Mongo. process first validates the request parameters for the conference
 * genre and stops with an error message if mandatory bundle parameters are missing. It then
 * queries Solr with the escaped title plus at most one identifier, maps the hits to record ids,
 * and looks those up in Mongo by recId or, if that finds nothing, by recordId. The records are
 * scored against the request and turned into the response. Repositories, mapping configuration and
 * the result limit come from the inherited TitlesService accessors.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseTitleDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.utils.SolrUtils;
import com.soldetix.muse.openurl.centralindex.utils.EscapeUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for searching conferences.
 * 
 */

public class ConferenceService extends TitlesService {

	private Logger log = LoggerFactory.getLogger(ConferenceService.class);
	
	public ConferenceService(MappingConfiguration mappingConfig, MuseSolrTitlesRepository solrTitlesRepository, MuseMongoTitlesRepository mongoTitleRepository, 
			MuseMongoProductsRepository mongoProductRepository, Integer maxResults) {
		super(mappingConfig, solrTitlesRepository, mongoTitleRepository, mongoProductRepository, maxResults);
	}

	@Override
	public ResponseMessage process(Map<String, String> requestParams) {
		log.debug("Start processing the request...");
		
		ResponseMessage responseMessage = new ResponseMessage();
		
		log.debug("Start validate mandatory parameters....");
		// The returned map is used for every later lookup in this method, including scoring, so
		// any parameter the genre validation changes is what the search actually sees.
		requestParams = validateRequestParametersPerGenre(requestParams, getMappingConfig(), MappingConfiguration.GenreType.conference.toString());
		
		String invalidMessage = validateBundlesMandatoryParameters(requestParams);
		
		// A non-empty message means validation failed; the response then carries only that error
		// and no search is run.
		if (StringUtils.isNoneEmpty(invalidMessage)) {
			log.error("ERROR: " + invalidMessage);
			responseMessage.setErrorMessage(invalidMessage);
			return responseMessage;
		}
		
		List<MuseSolrTitleDocument> documents = null;
		String title = requestParams.get("title").trim();
		//We escape the Solr special characters so that the query can be parsed as simple text.
		title = EscapeUtils.escapeSolrQueryChars(title);
		
		// Identifier precedence is isbn, then eissn, then issn, and only the first non-empty one
		// is sent with the title. A whitespace-only value still counts as present: isbn="  " is
		// chosen and trimmed to an empty string.
		if (StringUtils.isNoneEmpty(requestParams.get("isbn"))) {
			documents = super.getSolrTitlesRepository().findByIdrTitleAndIsbnOrEisbn(title, requestParams.get("isbn").trim(), limitResults(super.getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
			documents = super.getSolrTitlesRepository().findByIdrTitleAndIsbnOrEisbn(title, requestParams.get("eissn").trim(), limitResults(super.getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
			documents = super.getSolrTitlesRepository().findByIdrTitleAndIsbnOrEisbn(title, requestParams.get("issn").trim(), limitResults(super.getMaxResults()));
		} else {
			documents = super.getSolrTitlesRepository().findByIdrTitle(title, limitResults(super.getMaxResults()));
		}
		
		// No Solr hits yields an empty response with no error message, which DocumentService
		// treats as "nothing found" when deciding whether to attach related records.
		if (documents == null || documents.isEmpty()) {
			log.debug("No documents where found!");
			return responseMessage;
		}
		
		List<String> recIds = SolrUtils.getRecIdsFromSolrTitlesDocument(documents);
		List<MuseTitleDocument> mongoDocuments = getMongoTitleRepository().findByRecIdIn(recIds);
		
		// Second lookup by the other id field, used only when no record matched on recId.
		if (mongoDocuments == null || mongoDocuments.isEmpty()) {
			mongoDocuments = getMongoTitleRepository().findByRecordIdIn(recIds);
		}
		
		// Copied into a List<BaseDocument> because a List<MuseTitleDocument> cannot be assigned
		// where a List<BaseDocument> is required by the scoring and metadata steps.
		List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
		myMongoDocuments.addAll(mongoDocuments);
		
		log.debug("Calculate records score.....");
		//We calculate the wights of the processed records based on the request parameters/searching/mappings.
		myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, super.getMappingConfig());
		
		//We construct response message based on the found records
		responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments, 
				super.getMongoProductsRepository(), super.getMappingConfig().getDisplay(), super.getMappingConfig().getCoverageProcessing());
		
		return responseMessage;
	}

}
