/*
 * Answers a journal-genre request by validating its parameters, searching Solr title records by
 * title and optionally an ISSN, then loading the matching Mongo title records, scoring them and
 * writing their metadata into a ResponseMessage. Control runs one way: validation, Solr search,
 * Mongo lookup by recId with a recordId retry, scoring, then output. Every repository, the mapping
 * configuration and the result cap come from TitlesService getters, so this class keeps no search
 * state of its own.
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
 * Service class for journals
 * <p>
 * All business logic for journals will be implemented here.
 *
 */
public class JournalService extends TitlesService {

	/**
	 * Per-instance logger; it only records progress and validation errors and never affects the
	 * response.
	 */
	private Logger log = LoggerFactory.getLogger(JournalService.class);

	/**
	 * Constructor
	 * @param mappingConfig MappingConfiguration bean
	 * @param solrTitlesRepository Solr repository for title records
	 * @param mongoTitleRepository Mongo repository for title records
	 * @param mongoProductsRepository Mongo repository for product records
	 * @param maxResults number or results that our api return
	 */
	public JournalService(MappingConfiguration mappingConfig,
			MuseSolrTitlesRepository solrTitlesRepository,
			MuseMongoTitlesRepository mongoTitleRepository,
			MuseMongoProductsRepository mongoProductsRepository,
			Integer maxResults) {
		// All five collaborators are stored in TitlesService, and process reads them back through
		// its getters on each call.
		super(mappingConfig, solrTitlesRepository, mongoTitleRepository, mongoProductsRepository, maxResults);
	}


	/**
	 * Returns an error-only ResponseMessage when validation fails, an empty one when Solr finds
	 * nothing, and otherwise one filled with scored record metadata.
	 */
	@Override
	public ResponseMessage process(Map<String, String> requestParams) {

		log.debug("Start processing the request...");
		ResponseMessage responseMessage = new ResponseMessage();

		//check mandatory params
		log.debug("Start validate mandatory parameters....");
		// The map returned for the journal genre replaces the caller's map, and every later
		// parameter read uses it.
		requestParams = validateRequestParametersPerGenre(requestParams, super.getMappingConfig(),
				MappingConfiguration.GenreType.journal.toString());
		// A null or empty message means the request is valid; any text ends the request here
		// without touching Solr or Mongo.
		String invalidMessage = validateBundlesMandatoryParameters(requestParams);
		if (StringUtils.isNoneEmpty(invalidMessage)) {
			log.error("ERROR: " + invalidMessage);
			responseMessage.setErrorMessage(invalidMessage);
			return responseMessage;
		}

		//search in solr
		List<String> recIds = null;
		List<MuseSolrTitleDocument> documents = null;
		// The title is trimmed and then passed through the escape helper before it goes into each
		// Solr query below.
		String title = requestParams.get("title").trim();
		title = EscapeUtils.escapeSolrQueryChars(title);

		// issn is checked before eissn, so when both are given eissn is ignored; either value goes
		// to the same repository method. An empty identifier search is not retried with the title
		// alone.
		if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
			documents = super.getSolrTitlesRepository().findByIdrTitleAndIssnOrEissn(title,
					requestParams.get("issn").trim(),
					limitResults(super.getMaxResults()));
		} else if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
			documents = super.getSolrTitlesRepository().findByIdrTitleAndIssnOrEissn(title,
					requestParams.get("eissn").trim(),
					limitResults(super.getMaxResults()));
		} else {
			// With no identifier, the search is by title only, capped by the same result limit.
			documents = super.getSolrTitlesRepository().findByIdrTitle(title, limitResults(super.getMaxResults()));
		}

		// A null or empty Solr result skips Mongo entirely and returns the empty ResponseMessage
		// with no error set.
		if (documents != null && !documents.isEmpty()) {
			recIds = SolrUtils.getRecIdsFromSolrTitlesDocument(documents);

			//search in mongo
			List<MuseTitleDocument> mongoDocuments = getMongoTitleRepository().findByRecIdIn(recIds);

			//if nothing found from recId try to find them from recordId and analyse them
			if (mongoDocuments == null || mongoDocuments.isEmpty()) {
				// The same ids are tried against the recordId field only when the recId lookup
				// finds nothing.
				mongoDocuments = getMongoTitleRepository().findByRecordIdIn(recIds);
			}

			//calculate every document score
			List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
			// Copying into a List<BaseDocument> is needed because a List<MuseTitleDocument> is not
			// assignable to that type under Java generics.
			myMongoDocuments.addAll(mongoDocuments);

			log.debug("Calculate records score.....");
			// The returned list replaces the copy and is the one passed to the output step.
			myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, super.getMappingConfig());

			// add all records in output
			responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments,
					super.getMongoProductsRepository(),
					super.getMappingConfig().getDisplay(),
					super.getMappingConfig().getCoverageProcessing());

			return responseMessage;
		}
		log.debug("No documents where found!");

		return responseMessage;
	}

}
