package com.soldetix.muse.openurl.centralindex.utils;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class Filters {



	/**
	 * This method filter the request parameters coming from OpenUrl resolver to V0.1 parameters
	 * @param reqParams request parameters coming from OpenUrl resolver
	 * @param openUrlMappingConfiguration holds mapping information between V0.1 metadata and Open URL parameters
	 * @return the V0.1 request parameters, or reqParams itself when it is null or empty
	 */
	public Map<String, String> filterv01ReqParams(Map<String, String> reqParams, MappingConfiguration openUrlMappingConfiguration){
		// Nothing to filter
		if (reqParams == null || reqParams.isEmpty()){return reqParams;}
		// Get all the v01 openurl parameters
		Set<String> v01params = openUrlMappingConfiguration.getV01().keySet();
		// Create output object
		Map<String, String> outputParams = new HashMap<>();
		// Match the v01 parameters with the request parameters
		for(String param: reqParams.keySet()){
			// Keys missing from the v01 mapping are dropped, and kept values are copied unchanged.
			// The result is a new map, so changing it never touches reqParams.
			if(v01params.contains(param)){
				outputParams.put(param, reqParams.get(param));
			}
		}
		return outputParams;
	}
}
