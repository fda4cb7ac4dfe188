/*
 * Finds article records for a request. process checks the article parameters and stops with an
 * error message if any are missing. Otherwise it searches Solr by article title, first together
 * with the ISSN, then with the eISSN, then by title alone, keeping the first search that finds
 * documents. It loads the matching Mongo records, filters them by volume and issue, scores each
 * one against the request and adds their metadata to the response.
 */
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

public class ArticleService extends ItemService {

	private Logger log = LoggerFactory.getLogger(ArticleService.class);

	public ArticleService(MappingConfiguration mappingConfig, MuseSolrRepository solrRepository, MuseMongoRepository mongoRepository, MuseMongoProductsRepository mongoProductRepository,
			Integer maxResults) {
		// The ItemService constructor takes no Solr titles repository.
		super(mappingConfig, solrRepository, mongoRepository, mongoProductRepository, maxResults);
	}

	@Override
	public ResponseMessage process(Map<String, String> requestParams) {
		log.debug("Start processing the request...");
		ResponseMessage responseMessage = new ResponseMessage();
		/*
		 * Step I: Check if the request contains all mandatory parameters
		 */

		log.debug("Start validate mandatory parameters....");
		// The map is replaced by the genre-validated version, and every later step reads that
		// returned map.
		requestParams = validateRequestParametersPerGenre(requestParams, super.getMappingConfig(), MappingConfiguration.GenreType.article.toString());
		// A non-empty message ends the call at once with only the error message set, before any
		// Solr query runs.
		String invalidMessage = validateIndividualItemMandatoryParameters(requestParams);
		if (StringUtils.isNoneEmpty(invalidMessage)) {
			log.error("ERROR: " + invalidMessage);
			responseMessage.setErrorMessage(invalidMessage);
			return responseMessage;
		}

		/*
		 * Step II: Query Solr using requestParams
		 */
		List<MuseSolrDocument> documents = null;

		// 1. Title search
		String title = requestParams.get("atitle").trim();
		// Escaping runs after the trim, so the special characters in the article title are matched
		// literally in the Solr query.
		title = EscapeUtils.escapeSolrQueryChars(title);

		// 2. try to search by ISSN or eISSN
		if (StringUtils.isNoneEmpty(requestParams.get("issn"))) {
			// search by ISSN if defined
			documents = super.getSolrRepository().findByIdrTitleAndIssnOrEissn(title, requestParams.get("issn").trim(), limitResults(super.getMaxResults()));
		}
		// The eISSN is tried only when there was no ISSN or the ISSN search found nothing, and it
		// uses the same repository method.
		if (documents == null || documents.isEmpty()) {
			// search by EISSN if defined and no results were found by ISSN
			if (StringUtils.isNoneEmpty(requestParams.get("eissn"))) {
				documents = super.getSolrRepository().findByIdrTitleAndIssnOrEissn(title, requestParams.get("eissn").trim(), limitResults(super.getMaxResults()));
			}
		}
		// Title alone is the last fallback, so a wrong ISSN and eISSN can still match by title;
		// every search is capped by limitResults(getMaxResults()).
		if (documents == null || documents.isEmpty()) {
			// search only by Title
			documents = super.getSolrRepository().findByIdrTitle(title, limitResults(super.getMaxResults()));
		}

		/*
		 * Step III: Query Mongo using documents (Solr result)
		 */
		if (documents != null && !documents.isEmpty()) {

			// make list with recIds from Solr result
			List<String> recIds = SolrUtils.getRecIdsFromSolrDocument(documents);

			// We should try to search first by 'recId' and after by 'recordId'
			List<MuseDocument> mongoDocuments = super.getMongoRepository().findByRecIdIn(recIds);
			// Records can be keyed either way, so an empty recId lookup is retried by recordId.
			if (mongoDocuments == null || mongoDocuments.isEmpty()) {
				mongoDocuments = super.getMongoRepository().findByRecordIdIn(recIds);
			}

			// filter and score results using requestParams
			List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();
			// Copied into a List<BaseDocument> so the shared filter, score and metadata helpers
			// can take it.
			myMongoDocuments.addAll(mongoDocuments);
			// filter results based on the Volume number
			myMongoDocuments = super.filterResultsByRequestParameter(myMongoDocuments, requestParams, super.getMappingConfig(), "volume");
			// filter results based on the Issue number
			myMongoDocuments = super.filterResultsByRequestParameter(myMongoDocuments, requestParams, super.getMappingConfig(), "issue");

			// feed all records from mongoDocuments and scoring them, one-by-one
			log.debug("Calculate records score.....");
			// Filtering by volume and issue runs before scoring, so records dropped by those
			// filters are never scored.
			myMongoDocuments = super.calculateScorePerRecord(myMongoDocuments, requestParams, super.getMappingConfig());

			// add records and its metadata to the response
			responseMessage = RecordUtils.addRecordsMetadata(responseMessage, myMongoDocuments, mongoProductRepository, super.getMappingConfig().getDisplay(),
					super.getMappingConfig().getCoverageProcessing());

		} else {
			log.debug("No documents where found!");
		}

		// When no Solr documents are found, the message is returned without records or an error
		// message.
		return responseMessage;
	}

}
