/*
 * Serves the A-to-Z browse page. One handler reads display settings, session state and the bound
 * AtozMessage form, builds a search parameter map for ATOZService, and fills the message and
 * Spring model for the "atoz" view. Applied filters travel as a list of AtozFilter entries on the
 * message; the private helpers look up, add, replace and remove entries in that list.
 * searchNoCriteria runs a match-all title search when nothing is selected. Each search with
 * criteria writes one structured entry to the "stats-log" logger, except for filter-clearing,
 * language-change and pagination actions.
 */
package com.soldetix.muse.openurl.centralindex.controllers;

import com.soldetix.muse.openurl.centralindex.config.ATOZMappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;
import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;
import com.soldetix.muse.openurl.centralindex.config.URLRewrittingConfiguration;
import com.soldetix.muse.openurl.centralindex.constants.StatisticsConstants;
import com.soldetix.muse.openurl.centralindex.entities.AtozFilter;
import com.soldetix.muse.openurl.centralindex.entities.AtozMessage;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.services.ATOZService;
import com.soldetix.muse.openurl.centralindex.utils.HttpRequestUtils;
import com.soldetix.muse.openurl.centralindex.utils.LinkResolverDateUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.solr.core.query.result.FacetFieldEntry;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(path = "${root.path}")
@Scope
public class ATOZController {
	
	private static final Logger log = LogManager.getLogger(ATOZController.class);
	
	/**
	 * Separate SLF4J logger named "stats-log". Its entries are maps keyed by StatisticsConstants,
	 * passed as logstash structured arguments so each map entry becomes its own field.
	 */
	private org.slf4j.Logger statistics_log = LoggerFactory.getLogger("stats-log");
	
	private static final String SID_PARAMETER = "sid";
	
	private static final String ASPECT_PARAMETER = "aspect";
	
	/**
	 * Session attribute names for the link resolver request's parameters and HTTP method; this
	 * controller only reads them and hands them to the view.
	 */
	private static final String LINKRESOLVER_PARAMS = "linkresolver_params";
	
	private static final String LINKRESOLVER_REQUEST_METHOD = "linkresolver_request_method";
    
	@Autowired
	private ATOZService aTOZService;
	
    @Autowired
    private ATOZMappingConfiguration atozMappingConfig;
    
    @Autowired
    private URLRewrittingConfiguration urlRewrittingConfig;
    
    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;
    
    @Autowired
    private AuthenticationConfiguration authenticationConfig;
	  
    
  	/**
  	 * Handles GET and POST alike. The AtozMessage is bound from request parameters, and that same
  	 * object goes back in the model with results, facets, filters and paging fields filled in.
  	 */
  	@RequestMapping(value = "/atoz", method = { RequestMethod.POST, RequestMethod.GET})
    public String getNewAtoz(HttpServletRequest request, Model model, @RequestParam Map<String,String> requestParams, AtozMessage message){
  		
    	String language = HttpRequestUtils.getLanguage(requestParams, pageDisplayConfig);
    	model.addAttribute("language", language);
    	
    	// Arabic switches the page to right-to-left layout.
    	if (StringUtils.isNoneBlank(language) && language.equals("ar")) {
          model.addAttribute("direction_rtl", "rtl");
        }
  		
    	Map<String, String> linkresolverRequestParams = (Map<String, String>) request.getSession().getAttribute(LINKRESOLVER_PARAMS);
		
		String linkresolverRequestMethod = (String)request.getSession().getAttribute(LINKRESOLVER_REQUEST_METHOD);
		
		// The stored lang is replaced with the current language only when it was already
		// non-blank, so link resolver parameters without a lang stay without one.
		if(linkresolverRequestParams != null && !linkresolverRequestParams.isEmpty()) {
			if(StringUtils.isNoneBlank(linkresolverRequestParams.get("lang"))) {
				linkresolverRequestParams.put("lang", language);
			}
			model.addAttribute(LINKRESOLVER_PARAMS, linkresolverRequestParams);
			model.addAttribute(LINKRESOLVER_REQUEST_METHOD, linkresolverRequestMethod);
		}

    	// With JWT authentication the token parameter name and its value go to the model; when the
    	// request lacks that parameter, the literal "token" is used as the value.
    	if (StringUtils.isNoneBlank(authenticationConfig.getType()) && authenticationConfig.getType().equalsIgnoreCase("JWT")) {
          String tokenParam = authenticationConfig.getJwt().getTokenParam();
          String token = requestParams.getOrDefault(tokenParam, "token");
          model.addAttribute("jwtParamName", tokenParam);
          model.addAttribute("jwtParamValue", token);
        }
    	
		String sid = HttpRequestUtils.getParameter(requestParams,SID_PARAMETER);
		log.info("Request performed by: {}", sid);
		model.addAttribute("sid", sid);
		
    	String aspect = HttpRequestUtils.getParameter(requestParams, ASPECT_PARAMETER);
    	log.debug("The request is perforbed by: {} with theme aspect: {}", sid, aspect);
    	model.addAttribute("aspect", aspect);
		
		// A sid-specific CSS mapping wins when sid is non-empty and configured, otherwise the
		// "default" mapping is used. A "default" entry is therefore required, since the getters
		// below dereference the result.
		MappingConfiguration.CSSThemeMapping cssThemeMapping = atozMappingConfig.getCssTheme().get("default");
		if(!StringUtils.isEmpty(sid) && atozMappingConfig.getCssTheme().get(sid) != null) {
			cssThemeMapping = atozMappingConfig.getCssTheme().get(sid);
		}
		
		 else {
			 cssThemeMapping = atozMappingConfig.getCssTheme().get("default");
    	}
		String bodyClass = cssThemeMapping.getBodyClass();
		// Empty body class and integration CSS become null, so the model holds either a real value
		// or null.
		if(StringUtils.isEmpty(bodyClass)) {
			bodyClass = null;
		}
		
		String baseCSSPrefix = cssThemeMapping.getBaseCssPrefix();
    	// A non-empty aspect parameter overrides the theme's base CSS prefix.
    	if(StringUtils.isNoneEmpty(aspect)) {
    		baseCSSPrefix = aspect;
    	}
    	
    	String integrationCss = cssThemeMapping.getIntegrationCss();
    	if(StringUtils.isEmpty(integrationCss)) {
    		integrationCss = null;
    	}
    	model.addAttribute("bodyClass", bodyClass);
    	model.addAttribute("baseCSSPrefix", baseCSSPrefix);
    	model.addAttribute("integrationCss", integrationCss);
    	
    	model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
    	
    	// split("") on the uppercased letters gives 26 single-letter strings, A to Z, and "0-9" is
    	// appended as a 27th entry of the letter bar.
    	String letters = "abcdefghijklmnopqrstuvwxyz";
    	String[] alphabet =letters.toUpperCase().split("");
    	List<String> alphabetList = Arrays.stream(alphabet).collect(Collectors.toList());
    	alphabetList.add("0-9");
    	String query =  message.getQuery();
    	String startWith =  message.getStartWith();
    	String filterFacetTypeOfDocumentSelected = message.getFilterFacetTypeOfDocumentSelected();
    	String filterFacetLanguageSelected = message.getFilterFacetLanguageSelected();
    	List<AtozFilter> filters = message.getFilterApplied();
    	String typeOfSearch =  message.getTypeOfSearch();
    	String page = message.getPage();
    	String size = message.getSize();
    	
    	Map<String, Object> parameters = new HashMap<>();
    	
    	// A match-all view is shown only when query, startWith and both facet selections are blank
    	// and the filter list is null; an empty but non-null list goes through the branch below
    	// instead.
    	if(!StringUtils.isNotBlank(query) && !StringUtils.isNotBlank(startWith) && !StringUtils.isNotBlank(filterFacetTypeOfDocumentSelected)
    			&& !StringUtils.isNotBlank(filterFacetLanguageSelected) && filters == null){
			message = searchNoCriteria(message);
    	}else {
			String action = HttpRequestUtils.getParameter(requestParams,"action");
			
			// clearFilter requires actionFilterType, since equals is called on it. Afterwards
			// filterFacetLanguageSelected takes the last language value still applied; for
			// example, clearing "fr" from [en, fr] leaves "en".
			if(action != null && action.equals("clearFilter")) {
				String filterType = HttpRequestUtils.getParameter(requestParams, "actionFilterType");
				String filterValue = HttpRequestUtils.getParameter(requestParams, "actionFilterValue");
				filters = removeFromFilters(filters, filterType, filterValue);
				message.setFilterApplied(filters);
				if(filterType.equals("filterFacetLanguageSelected")) {
					for(AtozFilter filter : message.getFilterApplied()) {
						if(filter.getFilterType().equals("filterFacetLanguageSelected")) {
							filterFacetLanguageSelected = filter.getFilterValue();
						}
					}
				}
			} else if(action != null && action.equals("clearAllFilters")) {
				// The list is emptied in place, but the query and facet fields from the form are
				// still used for the search below.
				filters.clear();
			} else {
				// Each non-blank criterion from the form is merged into the filter list, and a
				// query of "*" is not recorded as a filter. Existing entries of the same type are
				// overwritten, but a new language value is appended, so several languages can be
				// applied together.
				if(StringUtils.isNotBlank(query) && !StringUtils.equals(query, "*")) {
					filters = addToFilters(filters, "query", query);
				} 
				if(StringUtils.isNotBlank(startWith)) {
					filters = addToFilters( filters, "startWith", startWith);
				} 
				if(StringUtils.isNotBlank(filterFacetTypeOfDocumentSelected)) {
					filters = addToFilters( filters, "filterFacetTypeOfDocumentSelected", filterFacetTypeOfDocumentSelected);
				}
				if(StringUtils.isNotBlank(filterFacetLanguageSelected)) {
					filters = addToFilters( filters, "filterFacetLanguageSelected", filterFacetLanguageSelected);
				}
				message.setFilterApplied(filters);
			}
			
			// The search runs if any criterion is non-empty or the filter list still has entries.
			// An empty query then becomes "*", meaning all titles.
			if(!StringUtils.isEmpty(query) || !StringUtils.isEmpty(startWith) || !StringUtils.isEmpty(filterFacetTypeOfDocumentSelected)
					 || !StringUtils.isEmpty(filterFacetLanguageSelected) || !filters.isEmpty()){
				
				if(StringUtils.isEmpty(query)) {
					query = "*";
				}
				parameters.put("title", query);
		    	
		    	// typeofSearch defaults to "allTheseWords" when the form gives none.
		    	if(StringUtils.isNotBlank(typeOfSearch)) {
		    		parameters.put("typeofSearch", typeOfSearch);
		    	}else {
		    		parameters.put("typeofSearch", "allTheseWords");
		    	}
		    	
		    	parameters.put("title", query);
		    	parameters.put("startWith", startWith);
		    	parameters.put("page", page);
		    	parameters.put("size", size);
		    	
		    	if(StringUtils.isNotBlank(filterFacetTypeOfDocumentSelected)) {
		    		parameters.put("filterFacet", filterFacetTypeOfDocumentSelected);
		    	}
		    	// Every applied language filter is sent, not only the one from the form; for
		    	// example, filters [en, fr] yield filterFacetLanguage = [en, fr].
		    	if(StringUtils.isNotBlank(filterFacetLanguageSelected)) {
		    		
		    		List<String> languageFilters = new ArrayList<>();
		    		for(AtozFilter filter : filters) {
		    			if(filter.getFilterType().equals("filterFacetLanguageSelected")) {
		    				languageFilters.add(filter.getFilterValue());
		    			}
		    		}
		    		parameters.put("filterFacetLanguage", languageFilters);
		    	}
		    	
		    	// stats gathers one statistics entry: code 301 with 0 records for an empty result,
		    	// or code 300 with the service's estimate otherwise.
		    	Map stats = new HashMap<>();
		    	ResponseMessage responseMessage = aTOZService.process(parameters, atozMappingConfig);
				if(responseMessage.getRecords() == null || responseMessage.getRecords().size() == 0){
					message.setNoRecords(true);
					
					stats.put(StatisticsConstants.LOG_ENTRY_CODE, 301);
					stats.put(StatisticsConstants.RECORDS_NO, 0);
				}
				else {
					message.setNoRecords(false);
					// When URL rewriting is active, records are rewritten before setURLToRecords
					// processes them with the A-to-Z mapping.
					if (urlRewrittingConfig.isActive()) {
						RecordUtils.rewriteRecordsUrl(responseMessage.getRecords(), urlRewrittingConfig);
					}
					HttpRequestUtils.setURLToRecords(responseMessage.getRecords(), atozMappingConfig);	
					
					stats.put(StatisticsConstants.LOG_ENTRY_CODE, 300);
					stats.put(StatisticsConstants.RECORDS_NO, responseMessage.getEstimate());
				}
				
				String clientIP =  HttpRequestUtils.getClientIpAddress(request);
				// queryParams is the same map as parameters, not a copy, so removing size and page
				// also removes them from parameters. This comes after the service call, which has
				// already received both.
				Map queryParams = parameters; 
				queryParams.remove("size");
				queryParams.remove("page");

				stats.put(StatisticsConstants.LOG_ENTRY_TYPE, "STAT_MUSE_LINKRESOLVER");
				stats.put(StatisticsConstants.CLIENT_IP, clientIP);
				// Application ID and client name come from session attributes of the same names
				// and are logged only when set.
				if(request.getSession().getAttribute(StatisticsConstants.APPLICATION_ID) != null) {
					stats.put(StatisticsConstants.APPLICATION_ID, request.getSession().getAttribute(StatisticsConstants.APPLICATION_ID));
				}
				
				if(request.getSession().getAttribute(StatisticsConstants.CLIENT_NAME) != null) {
					stats.put(StatisticsConstants.CLIENT_NAME, request.getSession().getAttribute(StatisticsConstants.CLIENT_NAME));
				}
				
				stats.put(StatisticsConstants.QUERY_PARAMETERS, queryParams);
				
				// Fresh searches are logged: the entry is written when action is empty or none of
				// changeLanguage, clearFilter, clearAllFilters or pagination. Here the comparison
				// ignores case, unlike the case-sensitive action checks above.
				if (StringUtils.isEmpty(action) || 
						(!StringUtils.equalsIgnoreCase(action, "changeLanguage") 
								&& !StringUtils.equalsIgnoreCase(action, "clearFilter")
									&& !StringUtils.equalsIgnoreCase(action, "clearAllFilters")
										&& !StringUtils.equalsIgnoreCase(action, "pagination"))){
					statistics_log.info("{}", StructuredArguments.entries(stats));
				}
					
				message.setRecords(responseMessage.getRecords());
				
	    		// The estimate and facet counts are stored as strings formatted by
	    		// HttpRequestUtils.decimalFormat.
	    		message.setEstimate(HttpRequestUtils.decimalFormat(responseMessage.getEstimate()));
				
				// The LinkedHashMap keeps facets in the order the service returned them, mapping
				// facet value to formatted count. A null facet list leaves the message's facet map
				// as it was bound.
				LinkedHashMap<String,String> mapSetTypeOfDocumentFacetsList = new LinkedHashMap<String,String>();
				if(responseMessage.getTypefacets() != null) {
	    			
	    	    	for (FacetFieldEntry facetFieldEntry : responseMessage.getTypefacets()) {
	    	    		mapSetTypeOfDocumentFacetsList.put(facetFieldEntry.getValue(), HttpRequestUtils.decimalFormat(facetFieldEntry.getValueCount()));
	    	    	}
	    	    	message.setTypeOfDocumentFacetsList(mapSetTypeOfDocumentFacetsList);
	    		}
				LinkedHashMap<String,String> mapSetLanguageFacetsList = new LinkedHashMap<String,String>();
	    		if(responseMessage.getLanguagefacets() != null) {
	    			for (FacetFieldEntry facetFieldEntry : responseMessage.getLanguagefacets()) {
	    				mapSetLanguageFacetsList.put(facetFieldEntry.getValue(), HttpRequestUtils.decimalFormat(facetFieldEntry.getValueCount()));
	    	    	}
	    			message.setLanguageFacetsList(mapSetLanguageFacetsList);
	    		}
	    		
	    		// Blank facet selections are stored on the message as null.
	    		if(StringUtils.isNotBlank(filterFacetTypeOfDocumentSelected)) {
	    			message.setFilterFacetTypeOfDocumentSelected(filterFacetTypeOfDocumentSelected);
	    		}else {
	    			message.setFilterFacetTypeOfDocumentSelected(null);
	    		}
	    		if(StringUtils.isNotBlank(filterFacetLanguageSelected)) {
	    			message.setFilterFacetLanguageSelected(filterFacetLanguageSelected);
	    		}else {
	    			message.setFilterFacetLanguageSelected(null);
	    		}
				// An empty page becomes current page "1" and an empty size becomes "10", on the
				// message only. The service already received the raw page and size values.
				if(StringUtils.isEmpty(page)) {
					message.setCurrentPage("1");
	    		}
				else {
	    			message.setCurrentPage(page);
				}
	    		
				message.setStart(responseMessage.getStart());
				
	    		if(StringUtils.isNoneEmpty(size)) {
					message.setSize(size);
				}else {
					message.setSize("10");
				}
	    		
	    		List<Integer> pageNumbers = null;
	    		// pageNumbers lists every page from 1 to totalPages, for example 1..7 for 7 pages.
	    		// It stays null when the service reports no pages.
	    		if(responseMessage.getTotalPages() > 0) {
	    			
	    			pageNumbers = IntStream.rangeClosed(1, responseMessage.getTotalPages()).boxed().collect(Collectors.toList());
	    			message.setPageNumbers(pageNumbers);
	    			message.setNumbersPagesValue(pageNumbers.size());
	    		}
	    		
	    		int currPageNo = 1;
	    		// When present, page must be an integer string for parseInt. A null or empty page
	    		// means page 1.
	    		if(StringUtils.isNotEmpty(page)) {
	    			currPageNo = Integer.parseInt(page);
	    		}
	    		
	    		// The pagination window runs from two pages before the current page to four after
	    		// it, clamped to 1 and to the page count, which is 5 when no page list exists. For
	    		// example, page 6 of 20 gives 4..10, and page 1 of 3 gives 1..3.
	    		int pageNumbersValue = 5;
	    		if(pageNumbers != null) {
	    			pageNumbersValue = pageNumbers.size();
	    		}
	    		int firstPageNo = Math.max(1, currPageNo - 2);
	    		int lastPageNo = Math.min(pageNumbersValue, currPageNo + 4);
	    		message.setFirstPageNo(firstPageNo);
	    		message.setLastPageNo(lastPageNo);
			} else {
				// Criteria were present but nothing remains to search, for example blank fields
				// with an empty non-null filter list, so the match-all view is shown.
				message = searchNoCriteria(message);
			}
    	}
		// These attributes are set on every path, including the match-all searches.
		model.addAttribute("alphabet", alphabetList);
		model.addAttribute("message", message);
		model.addAttribute("dateUtils", new LinkResolverDateUtils(pageDisplayConfig.getMongoDateFormats()));
		return "atoz";
    }
  	
  	/**
  	 * Runs a match-all search (title "*", allTheseWords, no page or size) to fill the estimate and
  	 * both facet lists, then clears the selected facets and applied filters. Records are not
  	 * copied onto the message, so only counts and facets change.
  	 */
  	private AtozMessage searchNoCriteria(AtozMessage message) {
  		Map<String, Object> parameters = new HashMap<>();
  		parameters.put("title", "*");
    	parameters.put("typeofSearch", "allTheseWords");
    	ResponseMessage responseMessage = aTOZService.process(parameters, atozMappingConfig);
    	
	    message.setEstimate(HttpRequestUtils.decimalFormat(responseMessage.getEstimate()));
		LinkedHashMap<String,String> mapSetTypeOfDocumentFacetsList = new LinkedHashMap<String,String>();
		if(responseMessage.getTypefacets() != null) {
			for (FacetFieldEntry facetFieldEntry : responseMessage.getTypefacets()) {
	    		mapSetTypeOfDocumentFacetsList.put(facetFieldEntry.getValue(), HttpRequestUtils.decimalFormat(facetFieldEntry.getValueCount()));
	    	}
	    	message.setTypeOfDocumentFacetsList(mapSetTypeOfDocumentFacetsList);
		}
  		message.setFilterFacetTypeOfDocumentSelected(null);
  		LinkedHashMap<String,String> mapSetLanguageFacetsList = new LinkedHashMap<String,String>();
  		if(responseMessage.getLanguagefacets() != null) {
  			for (FacetFieldEntry facetFieldEntry : responseMessage.getLanguagefacets()) {
  				mapSetLanguageFacetsList.put(facetFieldEntry.getValue(), HttpRequestUtils.decimalFormat(facetFieldEntry.getValueCount()));
  	    	}
  			message.setLanguageFacetsList(mapSetLanguageFacetsList);
  		}
  		message.setFilterFacetLanguageSelected(null);
  		message.setFilterApplied(null);
		return message;
  	}
  	
  	/**
  	 * Null or empty lists give false. Language filters match on type and value, so several
  	 * languages can coexist; every other type matches on type alone, because one entry per type is
  	 * kept. Type comparison is case-sensitive.
  	 */
  	private boolean filtersContain(List<AtozFilter> filters, String type, String value) {
  		if(filters == null || filters.isEmpty()) {
  			return false;
  		}
  		
  		if (type.equals("filterFacetLanguageSelected")) {
	    	for(AtozFilter filter : filters) {
	    		if(filter.getFilterType().equals(type) && filter.getFilterValue().equals(value)) {
	    			return true;
	    		}
	    	}
  		}else {
  			for(AtozFilter filter : filters) {
	    		if(filter.getFilterType().equals(type)) {
	    			return true;
	    		}
	    	}
  		}
  		
  		return false;
  	}
  	
  	/**
  	 * Returns the list unchanged, possibly null, when filtersContain finds no match. Otherwise it
  	 * removes entries in place through the iterator, avoiding ConcurrentModificationException.
  	 * Language entries go only where the value matches; other entries go by type, ignoring case.
  	 */
  	private List<AtozFilter> removeFromFilters(List<AtozFilter> filters, String filterType, String filterValue) {

  		if(!filtersContain(filters, filterType, filterValue)) {
  			return filters;
  	  	}
  		
    	Iterator<AtozFilter> it = filters.iterator();
    	if(filterType.equals("filterFacetLanguageSelected")) {
    		while(it.hasNext()) {
    			AtozFilter filter = it.next();
    			if(filter.getFilterType().equals("filterFacetLanguageSelected") && filter.getFilterValue().equals(filterValue)) {
    				it.remove();
    			}
    		}
	  	}
    	else {
    		while(it.hasNext()) {
    			AtozFilter filter = it.next();
    			if(filter.getFilterType().equalsIgnoreCase(filterType)) {
    				it.remove();
    			}
    		}
  	}
		return filters;
  	}
  	
  	/**
  	 * Creates the list if it is null, then appends a new entry or, for an existing non-language
  	 * type, overwrites the value of every entry of that type. A language value already present is
  	 * left alone: adding "en" twice keeps one entry, while adding "fr" appends a second language.
  	 */
  	private List<AtozFilter> addToFilters(List<AtozFilter> filters, String filterType, String filterValue) {
  		if(filters == null) {
  			filters = new ArrayList<>();
  		}
  		if(!filtersContain(filters, filterType, filterValue)) {
  			AtozFilter filter = new AtozFilter();
    		filter.setFilterType(filterType);
    		filter.setFilterValue(filterValue);
    		filters.add(filter);
  	  	}else {
  	  		for(AtozFilter filter : filters) {
  	  			if(filterType.equals(filter.getFilterType()) && !filterType.equals("filterFacetLanguageSelected")) {
  	  				filter.setFilterValue(filterValue);
		    	}
  	  		}
  	  	}
  		return filters;
  	}
  	
}
