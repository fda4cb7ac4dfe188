package com.soldetix.muse.openurl.centralindex.utils;

import com.soldetix.muse.openurl.centralindex.config.ATOZMappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.Record;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class HttpRequestUtils {

	/**
	 * A null or empty map returns null even when a default language is configured. The default, or
	 * "en" when none is set, applies only when lang is absent. A lang key mapped to null returns
	 * null.
	 */
	public static String getLanguage(Map<String,String> parameters, PageDisplayConfiguration pageDisplayConfig){
		if (parameters == null || parameters.size() == 0){
			return null;
		}
		if (!parameters.containsKey("lang")) {
			if (pageDisplayConfig.getDefaultLanguage() == null || pageDisplayConfig.getDefaultLanguage().isEmpty()) {
				return "en";
			}
			return pageDisplayConfig.getDefaultLanguage();
		}
		return parameters.get("lang");
	}

	public static String getParameter(Map<String,String> parameters, String parameterName){
		if (parameters == null || parameters.size() == 0){
			return null;
		}
		return parameters.get(parameterName);
	}

	/**
	 * Does nothing without records or display mappings. Only identifier keys present in the
	 * display mapping are tried for each record.
	 */
	public static void setURLToRecords(List<Record> records, ATOZMappingConfiguration atozMappingConfig){
		if (records == null || records.isEmpty()){return;}
		Map<String, MappingConfiguration.DisplayMapping> displayMetadata = atozMappingConfig.getDisplay();
		if (displayMetadata == null || displayMetadata.isEmpty()){return;}
		for(Record record: records){
			setURLToRecord(record, displayMetadata);
		}
	}

	/**
	 * Set a url field to record. This will be used in the front-end to redirect in a specific url article/book link redirecting
	 * @param record
	 * @param displayMetadata
	 */
	private static void setURLToRecord(Record record, Map<String, MappingConfiguration.DisplayMapping> displayMetadata) {
		// Tries identifier-url, then identifier-persistent-url, then identifier-doi-url, each only
		// if configured. The first value of the first non-empty list wins, and a record with none
		// keeps its current url.
		List<String> metadataValues = null;
		// Try with the first identifier
		if (displayMetadata.containsKey("identifier-url")) {
			metadataValues = record.getValueMetadata("identifier-url");
		}
		// Try with the second identifier if the first does not exist.
		if ((metadataValues == null || metadataValues.isEmpty()) && displayMetadata.containsKey("identifier-persistent-url")) {
				metadataValues = record.getValueMetadata("identifier-persistent-url");
		}
		// Try with the third identifier if the first or second do not exist
		if ((metadataValues == null || metadataValues.isEmpty()) && displayMetadata.containsKey("identifier-doi-url")) {
			metadataValues = record.getValueMetadata("identifier-doi-url");
		}
		if (metadataValues == null || metadataValues.isEmpty()) { return; }
		record.setUrl(metadataValues.get(0));
	}

	/**
	 * Returns a representation of a large integer without decimal points.
	 * @param value value to be formatted
	 * @return
	 */
	public static String decimalFormat(double value){
		// Rounds to a whole number with the default locale's grouping, e.g. 1234567.6 gives
		// "1,234,568" in English locales.
		DecimalFormat df = new DecimalFormat("###,###,###");
		return df.format(value);
	}

	public static String getClientIpAddress(HttpServletRequest request) {
		String[] HEADERS_TO_TRY = { "X-Forwarded-For", "Proxy-Client-IP",
				"WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED",
				"HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR",
				"HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR" };

		// Headers are checked in array order. The first non-empty value other than "unknown" is
		// returned as is, which for X-Forwarded-For can be a comma-separated list. The socket
		// address is the fallback.
		for (String header : HEADERS_TO_TRY) {
			String ip = request.getHeader(header);
			if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
				return ip;
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * Executes a POST request
	 * @param url url for which the POST request will be executed
	 * @param headers headers to be added to POST request
	 * @param map key value pair to attach to the request body
	 * @return
	 */
	public static String performPOSTRequest(String url,HttpHeaders headers,MultiValueMap<String, String> map){
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(map, headers);
		// Uses a new RestTemplate per call. Non-2xx responses surface as exceptions from
		// postForEntity, and the returned body may be null.
		RestTemplate restTemplate = new RestTemplate();
		ResponseEntity<String> response = restTemplate.postForEntity(url, request , String.class );
		String responseString = response.getBody();
		return responseString;
	}
}
