package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrDocument;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;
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
 * Service class for preprints
 * <p>
 * All business logic for preprints will be implemented here.
 *
 */
public class PreprintService extends ItemService {

	private Logger log = LoggerFactory.getLogger(PreprintService.class);

	/**
	 * Constructor
	 * @param mappingConfig MappingConfiguration bean
	 * @param solrRepository Solr repository for item records
	 * @param mongoRepository Mongo repository for item records
	 * @param mongoProductsRepository Mongo repository for product records
	 * @param maxResults number or results that our api return
	 */
	public PreprintService(MappingConfiguration mappingConfig,
			MuseSolrRepository solrRepository,
			MuseMongoRepository mongoRepository,
			MuseMongoProductsRepository mongoProductsRepository,
			Integer maxResults) {
		super(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, maxResults);
	}

	/**
	 * Resolves a preprint request by article title alone. No ISSN or ISBN narrowing is applied. A
	 * validation failure returns a message holding only the error, and no match returns an empty
	 * message.
	 */
	@Override
	public ResponseMessage process(Map<String, String> requestParams) {

		log.debug("Start processing the request...");
		ResponseMessage responseMessage = new ResponseMessage();

		//check mandatory params
		log.debug("Start validate mandatory parameters....");
		requestParams = validateRequestParametersPerGenre(requestParams, super.getMappingConfig(),
				MappingConfiguration.GenreType.preprint.toString());
		// Preprints use the individual-item checks, not the bundle checks used for journals.
		String invalidMessage = validateIndividualItemMandatoryParameters(requestParams);

		if (StringUtils.isNoneEmpty(invalidMessage)) {
			log.error("ERROR: " + invalidMessage);
			responseMessage.setErrorMessage(invalidMessage);
			return responseMessage;
		}

		//search in solr
		String title = requestParams.get("atitle").trim();
		// The title is trimmed before escaping, so no escaped outer whitespace reaches the query.
		title = EscapeUtils.escapeSolrQueryChars(title);

		// The number of hits is capped by limitResults on the configured maximum, so the Mongo
		// lookup below sees at most that many ids.
		List<MuseSolrDocument> documents = super.getSolrRepository().findByIdrTitle(title,
				limitResults(super.getMaxResults()));

		if (documents != null && !documents.isEmpty()) {
			List<String> recIds = SolrUtils.getRecIdsFromSolrDocument(documents);

			//search in mongo
			List<MuseDocument> mongoDocuments = super.getMongoRepository().findByRecIdIn(recIds);

			//if nothing found from recId try to find them from recordId
			if (mongoDocuments == null || mongoDocuments.isEmpty()) {
				// This runs only when recId matched nothing. The same Solr ids are then tried as
				// recordIds.
				mongoDocuments = super.getMongoRepository().findByRecordIdIn(recIds);
			}
			//calculate every document score
			List<BaseDocument> myMongoDocuments = new ArrayList<>();
			// This widening copy is required because the generic list types are not assignable to
			// each other.
			myMongoDocuments.addAll(mongoDocuments);

			log.debug("Calculate records score.....");
			myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, super.getMappingConfig());

			// add all records in output
			responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments,
					super.getMongoProductRepository(),
					super.getMappingConfig().getDisplay(),
					super.getMappingConfig().getCoverageProcessing());

			return responseMessage;
		}
		log.debug("No documents where found!");

		return responseMessage;
	}

}
