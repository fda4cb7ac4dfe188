/*
 * Routes a request to a genre-specific search service and, for several genres, runs a second
 * search when the first one returns nothing. Spring injects the Solr and Mongo repositories and
 * the display configuration, and searchDocuments builds a new service from them on each call,
 * passing the configured maximum result count. For article, bookitem and proceeding requests that
 * end with no records and no error, a journal, book or conference search supplies related records
 * instead. A book request with no records is repeated with title searching enabled. Unknown or
 * missing genres go to GenericDocumentService.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class for searching documents.
 * 
 */

@Component
public class DocumentService {
	
	/**
	 * The document-level repositories feed the article, book item, preprint, proceeding, book and
	 * generic services; the titles repositories below feed the journal and conference searches,
	 * and book and generic searches get both.
	 */
	@Autowired
	private MuseMongoRepository mongoRepository;
	
	@Autowired
	private MuseMongoTitlesRepository mongoTitlesRepository;
	
	@Autowired
	private MuseSolrRepository solrRepository;
	
	@Autowired
	private MuseSolrTitlesRepository solrTitlesRepository;
	
	@Autowired
	private MuseMongoProductsRepository mongoProductsRepository;
	
	/**
	 * Used here only for the maximum result count handed to each service built in searchDocuments.
	 */
	@Autowired
	private PageDisplayConfiguration displayConfig;
	
	Logger log = LoggerFactory.getLogger(DocumentService.class);

	/**
	 * Return parsed records for the requested parameters
	 * 
	 *
	 * @param requestParams a map with all request parameters (key-value)
	 * @param mappingConfig mapping service rules validated and configured
	 * 
	 * @return An instance of ResponseMessage with necessary information to be displayed in front-end.
	 * 
	 */
	
	public ResponseMessage searchDocuments(Map<String, String> requestParams, MappingConfiguration mappingConfig) {
		log.debug("Start searching for documents...");
		
		ResponseMessage response = new ResponseMessage();
		
		// Genre is matched ignoring case and surrounding whitespace, e.g. " Article " becomes
		// "article"; a missing or blank genre becomes "", which falls to the default branch.
		String genre = requestParams.get("genre");
		
		if (StringUtils.isBlank(genre)) {
			genre = "";
		} else {
			genre = genre.toLowerCase().trim();
		}
		
		switch(genre) {
		case "article":
			log.debug("Process an article...");
			ArticleService articleService = new ArticleService(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = articleService.process(requestParams);
			
			/*
			 * Without article results, matching journal records are
			 * attached as related records.
			 * */
			if (StringUtils.isEmpty(response.getErrorMessage()) && (response.getRecords() == null || response.getRecords().size() == 0)) {
				// Runs only when the article search returned neither records nor an error. The
				// article response is kept as the result, and journal records go into its
				// relatedRecords only if there are some.
				JournalService journalService = new JournalService(mappingConfig, solrTitlesRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
				
				ResponseMessage journalResponse = journalService.process(requestParams);
				if (journalResponse.getRecords() != null && journalResponse.getRecords().size() > 0) {
					response.setRelatedRecords(journalResponse.getRecords());
				}
			}
			
			break;
		case "bookitem":
			log.debug("Process a bookitem...");
			BookItemService bookItemService = new BookItemService(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = bookItemService.process(requestParams);
			
			/*
			 * Without book item results, matching book records are
			 * attached as related records.
			 * */
			if (StringUtils.isEmpty(response.getErrorMessage()) && (response.getRecords() == null || response.getRecords().isEmpty())) {
				// The book fallback may search twice: first as a plain book search, then, if that
				// yields nothing, again on the same instance with searchInTitle set.
				BookService bookService = new BookService(mappingConfig, solrRepository, solrTitlesRepository, mongoRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
				
				ResponseMessage bookResponse = bookService.process(requestParams);
				if (bookResponse.getRecords() != null && bookResponse.getRecords().size() > 0) {
					response.setRelatedRecords(bookResponse.getRecords());
				} else {
					/* Nothing found by the first book search; search again in titles. */
					bookService.setSearchInTitle(true);
					bookResponse = bookService.process(requestParams);
					if (bookResponse.getRecords() != null && bookResponse.getRecords().size() > 0) {
						response.setRelatedRecords(bookResponse.getRecords());
					}
				}
			}
			
			break;
		case "preprint":
			log.debug("Process a preprint...");
			PreprintService preprintService = new PreprintService(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = preprintService.process(requestParams);
			break;
		case "proceeding":
			log.debug("Process a proceeding...");
			ProceedingService proceedingService = new ProceedingService(mappingConfig, solrRepository, mongoRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = proceedingService.process(requestParams);
			
			/*
			 * Without proceeding results, matching conference records are
			 * attached as related records.
			 * */
			if (StringUtils.isEmpty(response.getErrorMessage()) && (response.getRecords() == null || response.getRecords().isEmpty())) {
				// Conference records are looked up through the titles repositories, unlike the
				// proceeding search above, which uses the document repositories.
				ConferenceService confService = new ConferenceService(mappingConfig, solrTitlesRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
				
				ResponseMessage confResponse = confService.process(requestParams);
				if (confResponse.getRecords() != null && confResponse.getRecords().size() > 0) {
					response.setRelatedRecords(confResponse.getRecords());
				}
			}
			
			break;
		case "book":
			log.debug("Process a book...");
			// A fresh service is built for each call, so the search-in-title flag set below never
			// carries over to another request.
			BookService bookService = new BookService(mappingConfig, solrRepository, solrTitlesRepository, mongoRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = bookService.process(requestParams);
			
			/*
			 * Nothing found by the first book search; search again in titles.
			 * */
			if (StringUtils.isEmpty(response.getErrorMessage()) && (response.getRecords() == null || response.getRecords().isEmpty())) {
				bookService.setSearchInTitle(true);
				// Unlike the bookitem case, the retry's result replaces the response itself, so
				// its records or its error message are what the caller receives.
				response = bookService.process(requestParams);
			}
			
			break;
		case "journal":
			log.debug("Process a journal...");
			JournalService journalService = new JournalService(mappingConfig, solrTitlesRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = journalService.process(requestParams);
			break;
		case "conference":
			log.debug("Process a conference...");
			ConferenceService confService = new ConferenceService(mappingConfig, solrTitlesRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = confService.process(requestParams);
			break;
		default:
			log.debug("Process a generic document...");
			
			// The generic search is the only branch besides book that receives both the document
			// and the title repositories.
			GenericDocumentService genericDocumentService = new GenericDocumentService(mappingConfig, solrRepository, solrTitlesRepository, mongoRepository, mongoTitlesRepository, mongoProductsRepository, displayConfig.getMaxResults());
			response = genericDocumentService.process(requestParams);
			break;
		}
		
		return response;
	}
}
