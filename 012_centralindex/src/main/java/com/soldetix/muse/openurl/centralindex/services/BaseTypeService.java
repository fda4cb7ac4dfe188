/*
 * Provides shared helpers for the OpenURL services: narrowing and validating request parameters
 * per genre, filtering and scoring stored documents against those parameters, normalising dates,
 * and building the paging request for repository queries. The services shown here narrow the
 * parameter map with validateRequestParametersPerGenre, check the mandatory title, query Solr with
 * the PageRequest from limitResults, and rank the fetched MongoDB documents with
 * calculateScorePerRecord, which sorts the list in place. Request parameter names are translated
 * to stored document fields through MappingConfiguration. When the configuration or data needed to
 * filter is missing, most helpers return their input unchanged.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonArray;
import org.bson.BsonValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class BaseTypeService
{

    /**
     * Output format for formatDate; the quoted 'Z' is a literal letter, not a zone offset, so the
     * time is written in the JVM default zone, which is the same zone used when parsing.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Used only by calculateScorePerRecord to log unexpected JsonPath read failures.
     */
    private Logger log = LoggerFactory.getLogger( BaseTypeService.class );

    /**
     * Page size that limitResults falls back to when no usable maximum is given.
     */
    private Integer DEFAULT_MAX_RESULTS_NUMBER = 100;

    /**
     * Normalises a year, year-month or full date to DATE_PATTERN, with a missing month or day
     * defaulting to the first; e.g. "2020-05" matches only the second pattern and becomes
     * "2020-05-01T00:00:00Z". Input matching none of the three patterns, including null or blank,
     * yields null, and the year must start with 1 or 2.
     */
    protected String formatDate( final String value ) throws ParseException
    {
        String returnedString = null;
        String inputDatePattern1 = "yyyy";
        String inputDatePattern2 = "yyyy-MM";
        String inputDatePattern3 = "yyyy-MM-dd";

        // matchExpression must match the whole string, so at most one of the three patterns can
        // succeed and the order of the checks does not change the result.
        if ( matchExpression( value, "(1|2)[0-9]{3}" ) )
        {
            returnedString = getFormatedDate( value, inputDatePattern1 );
        }
        else
        {
            if ( matchExpression( value, "(1|2)[0-9]{3}\\-[0-9]{2}" ) )
            {
                returnedString = getFormatedDate( value, inputDatePattern2 );
            }
            else
            {
                if ( matchExpression( value, "(1|2)[0-9]{3}\\-[0-9]{2}\\-[0-9]{2}" ) )
                {
                    returnedString = getFormatedDate( value, inputDatePattern3 );
                }
            }
        }
        return returnedString;
    }

    protected String getFormatedDate( final String value, final String pattern ) throws ParseException
    {
        // SimpleDateFormat is lenient by default, so an out-of-range month such as "2020-13" rolls
        // over to January 2021 instead of failing; because parsing and formatting share the
        // default zone, the clock time is kept.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( pattern );
        Date date = simpleDateFormat.parse( value );
        simpleDateFormat = new SimpleDateFormat( DATE_PATTERN );
        return simpleDateFormat.format( date );
    }

    /**
     * Returns true only when reExp matches the entire value, since Matcher.matches anchors both
     * ends; the pattern is compiled anew on each call.
     */
    protected static boolean matchExpression( final String val, final String reExp )
    {

        // avoid NPE
        if ( StringUtils.isBlank( val ) || StringUtils.isBlank( reExp ) )
        {
            return false;
        }
        Pattern pattern = Pattern.compile( reExp );
        Matcher matcher = pattern.matcher( val );
        return matcher.matches();
    }

    /**
     * Returns an empty string when atitle is present and non-empty, otherwise one error message;
     * callers treat any non-empty result as a failure. An absent key and an empty or null value
     * give the same message, but a whitespace-only value passes because isEmpty, not isBlank, is
     * used.
     */
    protected String validateIndividualItemMandatoryParameters( final Map<String, String> requestParams )
    {
        StringBuilder invalidMessage = new StringBuilder();

        if ( !requestParams.keySet().contains( "atitle" ) )
        {
            invalidMessage.append( "The parameter : 'atitle' is mandatory!" );
            return invalidMessage.toString();
        }

        // Only the atitle key is acted on, so at most one message is appended by this loop.
        for ( String parameter : requestParams.keySet() )
        {
            if ( parameter.equals( "atitle" ) )
            {
                if ( StringUtils.isEmpty( requestParams.get( "atitle" ) ) )
                {
                    invalidMessage.append( "The parameter : '" + parameter + "' is mandatory!" );
                }
            }
        }

        return invalidMessage.toString();
    }

    /**
     * Same rule as validateIndividualItemMandatoryParameters, applied to the title parameter: an
     * empty result means the map is valid.
     */
    public String validateBundlesMandatoryParameters( final Map<String, String> requestParams )
    {
        StringBuilder invalidMessage = new StringBuilder();

        if ( !requestParams.keySet().contains( "title" ) )
        {
            invalidMessage.append( "The parameter : 'title' is mandatory!" );
            return invalidMessage.toString();
        }

        for ( String parameter : requestParams.keySet() )
        {
            if ( parameter.equals( "title" ) )
            {
                if ( StringUtils.isEmpty( requestParams.get( "title" ) ) )
                {
                    invalidMessage.append( "The parameter : '" + parameter + "' is mandatory!" );
                }
            }
        }

        return invalidMessage.toString();

    }

    /**
     * Keeps the documents whose mapped field equals the value of requestParam, ignoring case. An
     * empty or null list, or a null configuration, yields a new empty list, while a blank
     * parameter value, no v01 mapping or a blank mapped field name returns the input list itself.
     * For example, with the parameter value "abc", documents holding "ABC", "xyz" and no value
     * keep the first and third.
     */
    public List<BaseDocument> filterResultsByRequestParameter( final List<BaseDocument> results,
                                                               final Map<String, String> requestParams,
                                                               final MappingConfiguration mappingConfiguration,
                                                               final String requestParam )
    {
        List<BaseDocument> selectedResults = new ArrayList<BaseDocument>();
        if ( results == null || results.size() == 0 )
        {
            return selectedResults;
        }

        if ( mappingConfiguration == null )
        {
            return selectedResults;
        }

        // A single result is returned without checking its field, so it is kept even when its
        // value differs.
        if ( results.size() == 1 )
        {
            return results;
        }

        // retrieve the request param value
        String paramValue = requestParams.get( requestParam );

        if ( StringUtils.isBlank( paramValue ) )
        {
            // there is no value to check, all records are considered checked
            return results;
        }

        // from mapping configuration file retrieve the corresponding mongo DB
        // field
        MappingConfiguration.FieldMapping fieldMapping = mappingConfiguration.getV01().get( requestParam );

        if ( fieldMapping == null )
        {
            // there is no value to check, all records are considered checked
            return results;

        }

        String jsonParamLabel = fieldMapping.getFieldMongoDb();

        if ( StringUtils.isBlank( jsonParamLabel ) )
        {
            // no filter is necessary
            return results;
        }

        // Documents with no value for the field are kept, because checkValueField treats a blank
        // scalar as a match.
        for ( BaseDocument currentDoc : results )
        {
            if ( checkValueField( paramValue, currentDoc, jsonParamLabel ) )
            {
                selectedResults.add( currentDoc );
            }
        }

        return selectedResults;

    }

    /**
     * Decides whether one document matches value on jsonFieldName: an array field matches when any
     * element equals value ignoring case, so an empty array never matches; a scalar field matches
     * when it equals value ignoring case or when it is blank or absent.
     */
    private boolean checkValueField( final String value,
                                     final BaseDocument museDoc,
                                     final String jsonFieldName )
    {
        if ( StringUtils.isBlank( value ) || museDoc == null || StringUtils.isBlank( jsonFieldName ) )
        {
            return false;
        }

        if ( museDoc.get( jsonFieldName ) instanceof BsonArray )
        {
            BsonArray solrFieldValues = (BsonArray) museDoc.get( jsonFieldName );

            for ( int i = 0; i < solrFieldValues.size(); i++ )
            {
                BsonValue element = solrFieldValues.get( i );
                // Non-string elements are compared by their toString text.
                String currentValue = element.isString() ? element.asString().getValue() : String.valueOf( element );
                if ( currentValue != null && currentValue.equalsIgnoreCase( value ) )
                {
                    return true;
                }
            }

            return false;
        }
        else
        {

            // Any value that is not a BsonArray is read as a String here; null falls through to
            // the blank check below.
            String mongoFieldValue = (String) museDoc.get( jsonFieldName );

            if ( StringUtils.isBlank( mongoFieldValue ) )
            {
                // the document has no value for the field, so it matches
                // by default
                return true;
            }

            if ( !mongoFieldValue.equalsIgnoreCase( value ) )
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Keeps only the parameters listed for genre under validategenre, e.g. a list of atitle and
     * isbn turns {atitle, isbn, date} into {atitle, isbn}. When the params are null or empty, the
     * configuration or genre is missing, or the genre has no list, the map passed in is returned
     * itself, so callers may get either that map or a new one.
     */
    public Map<String, String> validateRequestParametersPerGenre( final Map<String, String> requestParams,
                                                                  final MappingConfiguration openUrlMappingConfiguration,
                                                                  final String genre )
    {
        Map<String, String> newRequestParams = new HashMap<String, String>();

        if ( requestParams == null || requestParams.isEmpty() )
        {
            return requestParams;
        }

        if ( openUrlMappingConfiguration == null )
        {
            return requestParams;
        }

        if ( StringUtils.isEmpty( genre ) )
        {
            return requestParams;
        }

        List<String> genreParams = openUrlMappingConfiguration.getValidategenre().get( genre );

        if ( genreParams == null || genreParams.isEmpty() )
        {
            return requestParams;
        }

        // Parameters that are configured for the genre but absent from the request are simply not
        // added.
        for ( String param : requestParams.keySet() )
        {
            if ( !genreParams.contains( param ) )
            {
                continue;
            }

            newRequestParams.put( param, requestParams.get( param ) );
        }

        return newRequestParams;
    }

    /**
     * Keeps documents whose genre field, named by getMongoField("genre"), equals ignoring case one
     * of the types listed for genre in mapgenre. With no types configured or an empty field name
     * the input list is returned as is. Documents whose value is null, or neither an array nor a
     * string, are dropped.
     */
    public List<BaseDocument> filterRecordsByType( final List<BaseDocument> results,
                                                   final String genre,
                                                   final MappingConfiguration openUrlMappingConfiguration )
    {
        List<BaseDocument> filteredResults = new ArrayList<BaseDocument>();
        Map<String, List<String>> genreMap = openUrlMappingConfiguration.getMapgenre();
        List<String> centralIndexDocTypes = genreMap.get( genre );
        if ( centralIndexDocTypes == null || centralIndexDocTypes.size() == 0 )
        {
            // there is no filter necessary
            return results;
        }
        String mongoDocFormatFieldName = openUrlMappingConfiguration.getMongoField( "genre" );

        if ( StringUtils.isEmpty( mongoDocFormatFieldName ) )
        {
            return results;
        }

        for ( BaseDocument museDocument : results )
        {

            Object docTypeValue = museDocument.get( mongoDocFormatFieldName );

            if ( docTypeValue == null )
            {
                continue;
            }

            if ( docTypeValue instanceof BsonArray )
            {
                for ( BsonValue bsonValue : (BsonArray) docTypeValue )
                {
                    // Non-string array elements are compared by their toString text.
                    String strValue = bsonValue.isString() ? bsonValue.asString().getValue() : bsonValue.toString();
                    if ( centralIndexDocTypes.stream().anyMatch( strValue::equalsIgnoreCase ) )
                    {
                        filteredResults.add( museDocument );
                        // Stops at the first matching element so a document with several matching
                        // types is added only once.
                        break;
                    }
                }
            }
            else if ( docTypeValue instanceof String )
            {
                String strValue = String.valueOf( docTypeValue );
                if ( centralIndexDocTypes.stream().anyMatch( strValue::equalsIgnoreCase ) )
                {
                    filteredResults.add( museDocument );
                }
            }
        }

        return filteredResults;
    }

    /**
     * Scores each document by counting request parameters whose mapped field equals the parameter
     * value ignoring case, stores the count on the document, then sorts the same list in place
     * from highest to lowest and returns it. An array field adds one per equal element, so repeats
     * count more than once: {atitle:"X", isbn:"1"} against atitle "x" and isbn ["1","1"] scores 3.
     * Parameters with no mapped field or a missing path add nothing.
     */
    public List<BaseDocument> calculateScorePerRecord( final List<BaseDocument> results,
                                                       final Map<String, String> requestParams,
                                                       final MappingConfiguration openUrlMappingConfiguration )
    {
        if ( results == null || results.size() == 0 )
        {
            return results;
        }
        for ( BaseDocument document : results )
        {
            int score = 0;
            // iterate through the request params
            for ( String paramName : requestParams.keySet() )
            {
                String paramValue = requestParams.get( paramName );
                String mongoParam = openUrlMappingConfiguration.getMongoField( paramName );
                if ( StringUtils.isBlank( mongoParam ) )
                {
                    continue;
                }
                Object valueObj = null;
                try
                {
                    // The document is serialised to JSON and read with a path built from the
                    // mapped field name, so dotted names reach nested fields; this serialisation
                    // happens once per parameter.
                    valueObj = JsonPath.parse( document.toJson() ).read( "$." + mongoParam );
                }
                catch ( PathNotFoundException e )
                {
                    // A missing field is normal for a record and only means this parameter adds
                    // nothing to the score.
                    continue;
                }
                catch ( Exception e )
                {
                    // Any other read failure is logged and the parameter is skipped, so one bad
                    // path does not stop scoring.
                    log.error( e.getMessage(), e );
                    continue;
                }

                if ( valueObj instanceof String && String.valueOf( valueObj ).equalsIgnoreCase( paramValue ) )
                {
                    score++;
                }
                else
                    if ( valueObj instanceof JSONArray )
                    {
                        JSONArray objectArray = (JSONArray) valueObj;

                        for ( int i = 0; i < objectArray.size(); i++ )
                        {
                            // Array elements are compared as strings, so numeric entries match
                            // their plain text form.
                            String valueJson = String.valueOf( objectArray.get( i ) );
                            if ( valueJson.equalsIgnoreCase( paramValue ) )
                            {
                                score++;
                            }
                        }
                    }
            }

            document.setScore( score );
        }

        // Collections.sort is stable, so documents with equal scores keep the order in which they
        // were retrieved.
        Collections.sort( results, new Comparator<BaseDocument>()
        {

            @Override
            public int compare( final BaseDocument m1, final BaseDocument m2 )
            {
                return m2.getScore().compareTo( m1.getScore() );
            }
        } );

        return results;

    }

    /**
     * Builds a request for the first page of maxResults rows sorted by idr_title_sort ascending;
     * null or negative values use DEFAULT_MAX_RESULTS_NUMBER. PageRequest.of accepts only a size
     * of one or more, so callers should pass null, a negative or a positive value.
     */
    public PageRequest limitResults( final Integer maxResults )
    {
        if ( maxResults == null || maxResults < 0 )
        {
            return PageRequest.of( 0, DEFAULT_MAX_RESULTS_NUMBER, Sort.by( "idr_title_sort" ).ascending() );
        }
        else
        {
            return PageRequest.of( 0, maxResults, Sort.by( "idr_title_sort" ).ascending() );
        }

    }

    /**
     * Inner, non-static holder of a title's coverage details as plain strings, so an instance can
     * only be created through an enclosing BaseTypeService; its accessors only get and set the
     * fields.
     */
    public class Coverage
    {
        String	coverageDepth;
        String	lastVolume;
        String	notes;
        String	lastIssueDate;
        String	lastIssue;
        String	firstVolume;
        String	firstIssue;
        String	embargoInfo;
        String	firstIssueDate;

        public void setCoverageDepth( final String coverageDepth )
        {
            this.coverageDepth = coverageDepth;
        }

        public void setLastVolume( final String lastVolume )
        {
            this.lastVolume = lastVolume;
        }

        public void setNotes( final String notes )
        {
            this.notes = notes;
        }

        public void setLastIssueDate( final String lastIssueDate )
        {
            this.lastIssueDate = lastIssueDate;
        }

        public void setLastIssue( final String lastIssue )
        {
            this.lastIssue = lastIssue;
        }

        public void setFirstVolume( final String firstVolume )
        {
            this.firstVolume = firstVolume;
        }

        public void setFirstIssue( final String firstIssue )
        {
            this.firstIssue = firstIssue;
        }

        public void setEmbargoInfo( final String embargoInfo )
        {
            this.embargoInfo = embargoInfo;
        }

        public void setFirstIssueDate( final String firstIssueDate )
        {
            this.firstIssueDate = firstIssueDate;
        }

        public String getCoverageDepth()
        {
            return coverageDepth;
        }

        public String getLastVolume()
        {
            return lastVolume;
        }

        public String getNotes()
        {
            return notes;
        }

        public String getLastIssueDate()
        {
            return lastIssueDate;
        }

        public String getLastIssue()
        {
            return lastIssue;
        }

        public String getFirstVolume()
        {
            return firstVolume;
        }

        public String getFirstIssue()
        {
            return firstIssue;
        }

        public String getEmbargoInfo()
        {
            return embargoInfo;
        }

        public String getFirstIssueDate()
        {
            return firstIssueDate;
        }

    }

}
