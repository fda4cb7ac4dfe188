/*
 * Handles a book request. It narrows the parameters to those allowed for the book genre and
 * requires a non-empty title. It then searches either the title collections or the full-text
 * collections, chosen by the inherited isSearchInTitle flag. Both branches run the same steps: an
 * escaped Solr title query, optionally with isbn, a MongoDB lookup by recId with recordId as
 * fallback, scoring and sorting, then building response records with product and coverage
 * metadata. A validation failure or no Solr hits ends with a response that has no records.
 */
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
import com.soldetix.muse.openurl.centralindex.utils.EscapeUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for processing and inspecting the book requests
 */
public class BookService extends AbstractService
{

    private Logger log = LoggerFactory.getLogger( BookService.class );

    public BookService( final MappingConfiguration mappingConfig,
                        final MuseSolrRepository solrRepository,
                        final MuseSolrTitlesRepository solrTitlesRepository,
                        final MuseMongoRepository mongoRepository,
                        final MuseMongoTitlesRepository mongoTitleRepository,
                        final MuseMongoProductsRepository mongoProductRepository,
                        final Integer maxResults )
    {
        // All repositories, including the title-collection ones used by searchTitleDocuments, and
        // the result limit are stored by the superclass.
        super( mappingConfig, solrRepository, solrTitlesRepository, mongoRepository,
                mongoTitleRepository, mongoProductRepository, maxResults );
    }

    @Override
    public ResponseMessage process( final Map<String, String> requestParams )
    {
        log.debug( "Start processing the request..." );
        ResponseMessage responseMessage = new ResponseMessage();
        log.debug( "Start validate mandatory parameters...." );
        final Map<String, String> newRequestParams = validateRequestParametersPerGenre( requestParams,
                super.getMappingConfig(), MappingConfiguration.GenreType.book.toString() );

        // Validation runs on the narrowed map, so a title removed by the genre filter counts as
        // missing.
        String invalidMessage = validateBundlesMandatoryParameters( newRequestParams );
        // Any non-blank message, which is always one of the fixed error texts, stops processing
        // before any query.
        if ( StringUtils.isNoneBlank( invalidMessage ) )
        {
            log.error( "ERROR: " + invalidMessage );
            responseMessage.setErrorMessage( invalidMessage );
            return responseMessage;
        }

        // The flag picks which Solr and MongoDB repositories are used; the two search methods
        // differ only in those repositories and their document types.
        if ( isSearchInTitle() )
        {
            return searchTitleDocuments( newRequestParams, responseMessage );
        }
        else
        {
            return searchFullTextDocuments( newRequestParams, responseMessage );
        }

    }

    /**
     * Try to query the full text collection for the 'title' parameter
     * @param newRequestParams
     *            - the request parameters map
     * @param responseMessage
     *            - is used to deliver the response
     * @return - the {@link ResponseMessage}
     */
    private ResponseMessage searchFullTextDocuments( final Map<String, String> newRequestParams,
                                                     ResponseMessage responseMessage )
    {
        List<MuseSolrDocument> documents = null;

        // title is non-null here because validation passed; trimming and escaping make Solr match
        // special characters literally.
        String title = newRequestParams.get( "title" ).trim();

        title = EscapeUtils.escapeSolrQueryChars( title );

        // A non-empty isbn narrows the query; on this path it is passed as received.
        if ( StringUtils.isNoneEmpty( newRequestParams.get( "isbn" ) ) )
        {
            // limitResults caps the Solr hits at the configured maximum, or 100 when none is set.
            documents = super.getSolrRepository().findByIdrTitleAndIsbnOrEisbn( title,
                    newRequestParams.get( "isbn" ), limitResults( super.getMaxResults() ) );
        }
        else
        {
            documents = super.getSolrRepository().findByIdrTitle( title, limitResults( super.getMaxResults() ) );
        }

        if ( documents != null && !documents.isEmpty() )
        {

            // Solr supplies only record ids; the full documents are read from the MongoDB
            // collection.
            List<String> recIds = SolrUtils.getRecIdsFromSolrDocument( documents );
            // try to retrieve records by recId
            List<MuseDocument> mongoDocuments = getMongoRepository().findByRecIdIn( recIds );

            // if there are no records found then try to retrieve the records by recordId
            if ( mongoDocuments == null || mongoDocuments.isEmpty() )
            {
                // recordId is tried only when the recId lookup found nothing, never merged with
                // its results.
                mongoDocuments = getMongoRepository().findByRecordIdIn( recIds );
            }

            // Copied into a List of BaseDocument so the shared scoring and metadata helpers can
            // take it.
            List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();

            myMongoDocuments.addAll( mongoDocuments );

            log.debug( "Calculate records score....." );
            // The list is reordered in place, best match first, before records are added to the
            // response.
            myMongoDocuments = calculateScorePerRecord( myMongoDocuments, newRequestParams, super.getMappingConfig() );

            responseMessage = RecordUtils.addRecordsMetadata( responseMessage, myMongoDocuments, super.getMongoProductRepository(),
                    super.getMappingConfig().getDisplay(), super.getMappingConfig().getCoverageProcessing() );

            return responseMessage;
        }
        else
        {
            log.debug( "No documents where found!" );
        }

        return responseMessage;
    }

    /**
     * Try to query the title collection for the 'title' parameter
     * @param newRequestParams
     *            - the request parameters map
     * @param responseMessage
     *            - is used to deliver the response
     * @return - the {@link ResponseMessage}
     */
    private ResponseMessage searchTitleDocuments( final Map<String, String> newRequestParams,
                                                  ResponseMessage responseMessage )
    {
        List<MuseSolrTitleDocument> documents = null;

        // title is non-null here because validation passed; it is trimmed and escaped as on the
        // full-text path.
        String title = newRequestParams.get( "title" ).trim();

        title = EscapeUtils.escapeSolrQueryChars( title );

        if ( StringUtils.isNoneEmpty( newRequestParams.get( "isbn" ) ) )
        {
            // On this path the isbn is trimmed before it is sent to the titles query.
            documents = super.getSolrTitlesRepository().findByIdrTitleAndIsbnOrEisbn( title,
                    newRequestParams.get( "isbn" ).trim(), limitResults( super.getMaxResults() ) );
        }
        else
        {
            documents = super.getSolrTitlesRepository().findByIdrTitle( title, limitResults( super.getMaxResults() ) );
        }

        if ( documents != null && !documents.isEmpty() )
        {

            // Ids are taken from title documents, so the title-specific helper is used.
            List<String> recIds = SolrUtils.getRecIdsFromSolrTitlesDocument( documents );
            // try to retrieve records by recId
            List<MuseTitleDocument> mongoDocuments = getMongoTitleRepository().findByRecIdIn( recIds );

            // if there are no records found then try to retrieve the records by recordId
            if ( mongoDocuments == null || mongoDocuments.isEmpty() )
            {
                // recordId is tried only when the recId lookup in the titles collection returned
                // nothing.
                mongoDocuments = getMongoTitleRepository().findByRecordIdIn( recIds );
            }

            // Title documents are copied into a List of BaseDocument for the shared scoring and
            // metadata helpers.
            List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();

            myMongoDocuments.addAll( mongoDocuments );

            log.debug( "Calculate records score....." );
            // Scoring reads the mapped fields from title documents, so the ranking depends on
            // which mapped fields those documents contain.
            myMongoDocuments = calculateScorePerRecord( myMongoDocuments, newRequestParams, super.getMappingConfig() );

            responseMessage = RecordUtils.addRecordsMetadata( responseMessage, myMongoDocuments, super.getMongoProductRepository(),
                    super.getMappingConfig().getDisplay(), super.getMappingConfig().getCoverageProcessing() );

            return responseMessage;
        }
        else
        {
            log.debug( "No documents where found!" );
        }

        return responseMessage;
    }

}
