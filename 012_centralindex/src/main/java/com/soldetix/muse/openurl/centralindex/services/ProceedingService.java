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
 * Service class for proceedings
 * <p>
 * All business logic for proceedings will be implemented here.
 *
 */
public class ProceedingService extends ItemService {

	private Logger log = LoggerFactory.getLogger(ProceedingService.class);

	/**
	 * Constructor
	 * @param mappingConfig MappingConfiguration bean
	 * @param solrRepository Solr repository for item records
	 * @param mongoRepository Mongo repository for item records
	 * @param mongoProductsRepository Mongo repository for product records
	 * @param maxResults number or results that our api return
	 */
	public ProceedingService(MappingConfiguration mappingConfig,
			MuseSolrRepository solrRepository,
			MuseMongoRepository mongoRepository,
			MuseMongoProductsRepository mongoProductsRepository,
			Integer maxResults) {
		super(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, maxResults);
	}

	/**
	 * Resolves a proceeding request by article title. Identifiers are tried in a fixed order, and
	 * each one is used only if every earlier query returned nothing. A validation failure returns
	 * a message holding only the error.
	 */
	@Override
	public ResponseMessage process(Map<String, String> requestParams) {

		log.debug("Start processing the request...");
		ResponseMessage responseMessage = new ResponseMessage();

		//check mandatory params
		log.debug("Start validate mandatory parameters....");
		requestParams = validateRequestParametersPerGenre(requestParams, super.getMappingConfig(),
				MappingConfiguration.GenreType.proceeding.toString());
		String invalidMessage = validateIndividualItemMandatoryParameters(requestParams);
		if (StringUtils.isNoneEmpty(invalidMessage)) {
			log.error("ERROR: " + invalidMessage);
			responseMessage.setErrorMessage(invalidMessage);
			return responseMessage;
		}

		//search in solr: isbn first, then eissn, then issn, then title only
		List<MuseSolrDocument> documents = null;
		String title = requestParams.get("atitle").trim();
		title = EscapeUtils.escapeSolrQueryChars(title);

		// ISBN goes first and is matched against both ISBN and eISBN.
		if (StringUtils.isNoneEmpty(requestParams.get("isbn"))) {
			documents = super.getSolrRepository().findByIdrTitleAndIsbnOrEisbn(title,
					requestParams.get("isbn").trim(),
					limitResults(super.getMaxResults()));
		}
		if (documents == null || documents.isEmpty()) {
			// The eISSN is tried before the ISSN, and both use the same query, which matches
			// either field.
			if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
				documents = super.getSolrRepository().findByIdrTitleAndIssnOrEissn(title,
						requestParams.get("eissn").trim(),
						limitResults(super.getMaxResults()));
			}
		}
		if (documents == null || documents.isEmpty()) {
			if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
				documents = super.getSolrRepository().findByIdrTitleAndIssnOrEissn(title,
						requestParams.get("issn").trim(),
						limitResults(super.getMaxResults()));
			}
		}
		// This runs even when identifiers were supplied but matched nothing. The result may then
		// be a title-only match.
		if (documents == null || documents.isEmpty()) {
			documents = super.getSolrRepository().findByIdrTitle(title,
					limitResults(super.getMaxResults()));
		}

		if (documents != null && !documents.isEmpty()) {
			List<String> recIds = SolrUtils.getRecIdsFromSolrDocument(documents);

			//search in mongo
			List<MuseDocument> mongoDocuments = super.getMongoRepository().findByRecIdIn(recIds);

			//if nothing found from recId try to find them from recordId and analyse them
			if (mongoDocuments == null || mongoDocuments.isEmpty()) {
				// Used only when no document matched by recId. The same Solr ids are retried as
				// recordIds.
				mongoDocuments = super.getMongoRepository().findByRecordIdIn(recIds);
			}
			//calculate every document score
			List<BaseDocument> myMongoDocuments = new ArrayList<>();
			// This copy lets the MuseDocument list be passed as List<BaseDocument>.
			myMongoDocuments.addAll(mongoDocuments);

			log.debug("Calculate records score.....");
			myMongoDocuments = calculateScorePerRecord(myMongoDocuments, requestParams, super.getMappingConfig());

			// add all records in output
			responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments,
					mongoProductRepository,
					super.getMappingConfig().getDisplay(),
					super.getMappingConfig().getCoverageProcessing());

			return responseMessage;
		}
		log.debug("No documents where found!");

		return responseMessage;
	}

}
