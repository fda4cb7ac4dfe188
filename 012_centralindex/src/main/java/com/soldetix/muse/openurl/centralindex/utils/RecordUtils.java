/*
 * Turns MongoDB documents into display Records: each configured display label carries a JSON path
 * that is evaluated against the document's JSON, and the values found become the record's title,
 * identifier or labelled metadata. The labels "coverages" and "providerProductID" take their own
 * paths, the first formatting coverage ranges through CoverageUtils, the second resolving product
 * ids to product names through the products repository. rewriteRecordsUrl works separately on
 * records already built, replacing metadata values by per-label rewriting rules.
 */
package com.soldetix.muse.openurl.centralindex.utils;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.URLRewrittingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.Metadata;
import com.soldetix.muse.openurl.centralindex.entities.Record;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseProductDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.utils.rewrittingurl.RewritingUtil;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordUtils {

	
	static private final Logger log = LogManager.getLogger(RecordUtils.class);

	/**
	 * 
	 * @param records
	 *            current respose message containing records not modified with
	 *            metadata
	 * @param mongoDocuments
	 *            list of mongo document that are returned by mongodb
	 * @param mongoProductRepository
	 *            repository used for loading the provider products
	 * @param displayMetadata respons display metadata used for displaying information
	 * @param coverageProcessing
	 *            coverage processing configuration with coverage type
	 * @return
	 */
	public static ResponseMessage addRecordsMetadata(ResponseMessage records,
			List<BaseDocument> mongoDocuments,MuseMongoProductsRepository mongoProductRepository, Map<String, MappingConfiguration.DisplayMapping> displayMetadata,
			Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing) {
		// Appends one Record per document to the given message in document order and returns that
		// same message, so the caller's object is modified.
		for (BaseDocument document : mongoDocuments) {
			Record record = addRecordMetadata(document,mongoProductRepository, displayMetadata, coverageProcessing);
			records.addRecord(record);
		}
		return records;
	}

	/**
	 * A label is only acted on when it has a JSON path and that path yields at least one non-blank
	 * value through getFieldValues, which also gates the coverages and providerProductID branches
	 * before they read the path again themselves.
	 */
	private static Record addRecordMetadata(BaseDocument document,MuseMongoProductsRepository mongoProductRepository, Map<String, MappingConfiguration.DisplayMapping> displayMetadata,
			Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing) {
		Record objectResponse = new Record();
		// No metadata to add
		if (displayMetadata == null){ return objectResponse; }
		for (String label : displayMetadata.keySet()) {
			MappingConfiguration.DisplayMapping displayMapping = displayMetadata.get(label);
			String jsonPathExp = displayMapping.getMongoJsonPath();
			// Skip labels without a json path
			if (StringUtils.isBlank(jsonPathExp)) {
				continue;
			}
			// Set record id
			if (label.equalsIgnoreCase("record_id")){
				objectResponse.setIdentifier(document.get_id());
			}
			List<String> fieldValues = getFieldValues(document, jsonPathExp);
			// Check the existence of the field values
			if (fieldValues == null || fieldValues.isEmpty()) {
				continue;
			}
			// Labels match ignoring case; title and record_id keep only the first value, while any
			// other label becomes a Metadata holding the label, its i18n label and all values.
			if (label.equalsIgnoreCase("title")) {
				objectResponse.setTitle(fieldValues.get(0));
			} else if (label.equalsIgnoreCase("record_id")) {
				objectResponse.setIdentifier(fieldValues.get(0));
			} else if (label.equalsIgnoreCase("coverages")) {
				objectResponse = getCoverages(objectResponse, document, jsonPathExp, coverageProcessing);
			} else if (label.equalsIgnoreCase("providerProductID")) {
				objectResponse = getProviderProducts(objectResponse, document, jsonPathExp,
						mongoProductRepository, label, displayMapping);
			} else {
				Metadata metadata = new Metadata();
				metadata.setI18nLabel(displayMapping.getI18nLabel());
				metadata.setLabel(label);
				metadata.setValues(fieldValues);
				objectResponse.addMetadata(metadata);
			}
		}

		return objectResponse;
	}
	/**
	 * Returns the values for the json path parameter. It could be a single value or multiple values. Simple type of data types are considered. 
	 * @param document
	 * @param jsonPathExp
	 * @return
	 */
	private static List<String> getFieldValues(BaseDocument document, String jsonPathExp) {
		Object valueObj = null;
		try{
			// Each call serialises and parses the document again; a missing path is logged at
			// debug, any other failure as an error, and both return null, which the caller treats
			// as no values.
			valueObj = JsonPath.parse(document.toJson()).read(jsonPathExp);
		}catch(PathNotFoundException ex){
			log.debug("Fail to evaluate the expression '"+jsonPathExp+"' for document "+document.toJson());
			return null;
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return null;
		}
		List<String> values = new ArrayList <String>();
		// Only arrays and plain strings produce values: each array element is turned into text and
		// kept when not blank, so ["a"," ",3] gives [a, 3], whereas a bare number or object at the
		// path gives an empty list.
		if(valueObj instanceof JSONArray){
			JSONArray objectArray = (JSONArray) valueObj;
			for(int i=0;i<objectArray.size();i++){
				String valueJson = String.valueOf(objectArray.get(i));
				if(StringUtils.isNoneBlank(valueJson)){
					values.add(valueJson);
				}
			}
		}else if (valueObj instanceof String) {
			if(StringUtils.isNoneBlank(String.valueOf(valueObj))){
				values.add(String.valueOf(valueObj));
			}
		}
		return values;
	}
	/**
	 * Get the coverages of the record as metadata
	 * @param objectResponse
	 * @param document
	 * @param jsonPathExp
	 * @param coverageProcessing
	 * @return
	 */
	private static Record getCoverages(Record objectResponse, BaseDocument document, String jsonPathExp,
			Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing) {
		log.debug("Start reading coverages");
		Object valueObj = null;
		try{
			valueObj = JsonPath.parse(document.toJson()).read(jsonPathExp);
		}catch(PathNotFoundException ex){
			log.debug("Fail to evaluate the expression '"+jsonPathExp+"' for document "+document.toJson());
			return objectResponse;
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return objectResponse;
		}
		if(valueObj == null){ return objectResponse;}
		// The path must resolve to an array of objects, one per coverage; each object's entries
		// are copied into a string map, keeping null values as null, so getCoverage can read its
		// fields by name.
		JSONArray objectArray = (JSONArray) valueObj;
		if (objectArray == null || objectArray.isEmpty()) {
			log.debug("No coverages to extract.");
		}
		for (Object objectFromArray : objectArray) {
			LinkedHashMap<String, String> currentCoverage = new LinkedHashMap<String, String>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) objectFromArray).entrySet()) {
				currentCoverage.put(String.valueOf(entry.getKey()),
						entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
			// Coverages whose depth is not configured or whose range is empty come back null and
			// are skipped.
			Metadata metadata = getCoverage(currentCoverage, coverageProcessing);
			if(metadata != null){
				log.debug("Getting coverage: "+metadata.getValues());
				objectResponse.addMetadata(metadata);
			}
		}
		log.debug("End reading coverages");
		return objectResponse;
	}
	
	private static Metadata getCoverage(LinkedHashMap<String, String> currentCoverage,
			Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing) {
		String coverageDepth = currentCoverage.get("coverageDepth");
		String lastVolume = currentCoverage.get("lastVolume");
		String lastIssueDate = currentCoverage.get("lastIssueDate");
		String lastIssue = currentCoverage.get("lastIssue");
		String firstVolume = currentCoverage.get("firstVolume");
		String firstIssue = currentCoverage.get("firstIssue");
		String firstIssueDate = currentCoverage.get("firstIssueDate");

		// A coverage without coverageDepth counts as "abstracts"; spaces become hyphens and the
		// text is lowercased, so "Full Text" becomes "full-text", which selects the processing
		// entry and forms the label "coverage-full-text".
		if (coverageDepth == null) {
			// default
			coverageDepth = "abstracts";
		}
		// Get the type of the coverage
		coverageDepth = StringUtils.replace(coverageDepth, " ", "-").toLowerCase();
		MappingConfiguration.CoverageProcessing cp = coverageProcessing.get(coverageDepth);
		// An unconfigured depth drops the coverage entirely.
		if (cp == null) { return null;}
		// The coverage depth is configured, build the coverage value
		String value = CoverageUtils.getCoverage(firstIssueDate, firstVolume, firstIssue, lastIssueDate, lastVolume,lastIssue);
		// Empty coverages will be ignored
		if(StringUtils.isEmpty(value)){ return null;}
		Metadata metadata = new Metadata();
		metadata.addValue(value);
		metadata.setI18nLabel(cp.getI18nLabel());
		metadata.setLabel("coverage-" + coverageDepth);
		return metadata;
	}

	/**
	 * Get the product providers from mongo for record
	 * @param objectResponse
	 * @param document
	 * @param jsonPathExp
	 * @param mongoProductRepository
	 * @param label
	 * @param displayMapping 
	 * @return
	 */
	private static Record getProviderProducts(Record objectResponse, BaseDocument document, String jsonPathExp,
			MuseMongoProductsRepository mongoProductRepository, String label, MappingConfiguration.DisplayMapping displayMapping) {
		log.debug("Start reading provider products");
		Object valueObj = null;
		try{
			 valueObj = JsonPath.parse(document.toJson()).read(jsonPathExp);
		}catch(PathNotFoundException ex){
			log.debug("Fail to evaluate the expression '"+jsonPathExp+"' for document "+document.toJson());
			return objectResponse;
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return objectResponse;
		}
		if(valueObj == null){ return objectResponse;}
		JSONArray objectArray = null;
		List<String> productIds = new ArrayList<String>();
		// An array contributes each non-blank string element and ignores other element types, and
		// an empty array returns the record unchanged; when the value is not an array the cast
		// fails and the catch block treats it as a single product id string.
		try {
			objectArray = (JSONArray) valueObj;
			if (objectArray == null || objectArray.isEmpty()) {
				log.debug("No coverages to extract.");
				return objectResponse;
			}
			for (Object objectFromArray : objectArray) {
				if (objectFromArray instanceof String){
					if (StringUtils.isNoneBlank(String.valueOf(objectFromArray))) {
						productIds.add(String.valueOf(objectFromArray));
					}
				}
			}
		}catch(Exception e){
			// Not an array, use the single value
			String objectStr = (String) valueObj;
			if (StringUtils.isNoneBlank(objectStr)) {
				productIds.add(objectStr);
			}
		}
		// Load products
		List<MuseProductDocument> products = mongoProductRepository.findByRecIdIn(productIds);
		Metadata metadata = null;
		if(products !=null && products.size() > 0){
				metadata = new Metadata();
				for(MuseProductDocument product:products){
					metadata.addValue(product.getString("productName"));
				}
				metadata.setI18nLabel(displayMapping.getI18nLabel());
				metadata.setLabel(label);
		}
		if (metadata != null) {
			objectResponse.addMetadata(metadata);
		}
		log.debug("End reading provider products");
		return objectResponse;
	}

	/**
	 * Rewrite url records using rewrite rules from configuration
	 * @param records records whose metadata values are rewritten
	 * @param urlRewrittingConfig holds rewriting rules
	 */
	public static void rewriteRecordsUrl(List<Record> records, URLRewrittingConfiguration urlRewrittingConfig){
		// Does nothing when there are no records or no field rules; otherwise each record's
		// metadata is rewritten in place.
		if (records == null){return;}
		if(urlRewrittingConfig.getField() == null || urlRewrittingConfig.getField().isEmpty()){ return;}
		for(Record record: records){
			rewriteRecordUrl(record, urlRewrittingConfig);
		}
	}
	/**
	 * Apply rewriting rules for a specific record
	 * @param record
	 * @param urlRewrittingConfig
	 */
	private static void rewriteRecordUrl(Record record, URLRewrittingConfiguration urlRewrittingConfig) {
		// Rules are looked up by metadata label and labels without a rule keep their values; for a
		// label with a rule every value is replaced, keeping the same count and order.
		for(Metadata metadata:record.getMetadataList()){
			String metadataLabel = metadata.getLabel();
			String rewritingRule = urlRewrittingConfig.getField().get(metadataLabel);
			if (rewritingRule == null){continue;}
			List<String> newValues = new ArrayList <String>();
			for(String value:metadata.getValues()){
				// The rule sees the value under the label itself and under FIELD_NAME and
				// FIELD_VALUE; Hashtable rejects null keys and values, so each label and value
				// here must be non-null.
				Hashtable rewritingInformation = new Hashtable();
				rewritingInformation.put(metadataLabel,value);
				rewritingInformation.put("FIELD_NAME", metadataLabel);
				rewritingInformation.put("FIELD_VALUE", value);
				String[] rewritingValues = RewritingUtil.rewriteField(rewritingRule, rewritingInformation);
				// The second element of the array returned by rewriteField is taken as the
				// rewritten value.
				newValues.add(rewritingValues[1]);
			}
			metadata.setValues(newValues);
		}
		
	}
}
