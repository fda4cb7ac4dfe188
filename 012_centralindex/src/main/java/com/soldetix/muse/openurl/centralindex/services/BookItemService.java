/*
 * Handles a book chapter request. It narrows the parameters to those allowed for the bookitem
 * genre and requires a non-empty atitle. It then finds Solr records by escaped title, plus isbn
 * when given, loads the matching MongoDB documents, ranks them by how many parameters they match
 * and turns them into response records. A validation failure returns a response carrying only the
 * error message, and no Solr hits return a response with neither records nor an error.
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

/**
 * Service class for processing and inspecting the book chapter requests
 */
public class BookItemService extends ItemService
{

    private Logger log = LoggerFactory.getLogger( BookItemService.class );

    /**
     * The repositories and result limit are held by the superclass and reached through its getters
     * in process.
     */
    public BookItemService( final MappingConfiguration mappingConfig,
                            final MuseSolrRepository solrRepository,
                            final MuseMongoRepository mongoRepository,
                            final MuseMongoProductsRepository mongoProductRepository,
                            final Integer maxResults )
    {
        super( mappingConfig, solrRepository, mongoRepository, mongoProductRepository, maxResults );
    }



    @Override
    public ResponseMessage process( final Map<String, String> requestParams )
    {
        log.debug( "Start processing the request..." );
        ResponseMessage responseMessage = new ResponseMessage();
        log.debug( "Start validate mandatory parameters...." );
        Map<String, String> newRequestParams = validateRequestParametersPerGenre( requestParams,
                super.getMappingConfig(), MappingConfiguration.GenreType.bookitem.toString() );
        // Validation runs on the narrowed map, so an atitle dropped by the genre filter is
        // reported as missing.
        String invalidMessage = validateIndividualItemMandatoryParameters( newRequestParams );
        if ( StringUtils.isNoneEmpty( invalidMessage ) )
        {
            log.error( "ERROR: " + invalidMessage );
            responseMessage.setErrorMessage( invalidMessage );
            return responseMessage;
        }

        List<MuseSolrDocument> documents = null;

        // atitle is non-null here because validation passed; it is trimmed and escaped so Solr
        // special characters in the title are matched literally.
        String title = newRequestParams.get( "atitle" ).trim();

        title = EscapeUtils.escapeSolrQueryChars( title );

        // A non-empty isbn narrows the Solr query; it is passed as received, without trimming.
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

            // Solr hits only supply record ids; the full documents come from MongoDB, first
            // matched on recId and, if that finds nothing, on recordId.
            List<String> recIds = SolrUtils.getRecIdsFromSolrDocument( documents );
            // try to retrieve records by recId
            List<MuseDocument> mongoDocuments = super.getMongoRepository().findByRecIdIn( recIds );

            // if there are no records found then try to retrieve the records by recordId
            if ( mongoDocuments == null || mongoDocuments.isEmpty() )
            {
                mongoDocuments = super.getMongoRepository().findByRecordIdIn( recIds );
            }

            // The documents are copied into a List of BaseDocument because the scoring and
            // metadata helpers take that type and a List of MuseDocument cannot be passed in its
            // place.
            List<BaseDocument> myMongoDocuments = new ArrayList<BaseDocument>();

            myMongoDocuments.addAll( mongoDocuments );

            log.debug( "Calculate records score....." );
            // The list comes back sorted best match first, which sets the order of records in the
            // response.
            myMongoDocuments = super.calculateScorePerRecord( myMongoDocuments, newRequestParams, super.getMappingConfig() );

            // Product and coverage details are added using the display and coverage settings from
            // the mapping configuration.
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
