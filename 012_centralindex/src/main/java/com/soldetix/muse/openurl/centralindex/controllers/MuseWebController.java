/*
 * Serves two link-resolver pages. The first stores the incoming request parameters in the session
 * and redirects to the A-to-Z page. The second filters and normalizes the parameters, queries
 * DocumentService and fills the Spring model for the records view. The search path runs in a fixed
 * order: theme selection, parameter filtering and identifier normalization, the search, one
 * structured statistics entry, URL rewriting, choosing each record's link, grouping duplicates,
 * then page settings and external provider links. The controller is a singleton, so all requests
 * share its injected beans, and the ExternalProviders bean is changed per request and is locked
 * while in use.
 */
package com.soldetix.muse.openurl.centralindex.controllers;

import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;
import com.soldetix.muse.openurl.centralindex.config.URLRewrittingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.Record;
import com.soldetix.muse.openurl.centralindex.entities.RecordsGroup;
import com.soldetix.muse.openurl.centralindex.entities.RequestMessage;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProvider;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviders;
import com.soldetix.muse.openurl.centralindex.services.DocumentService;
import com.soldetix.muse.openurl.centralindex.utils.Filters;
import com.soldetix.muse.openurl.centralindex.utils.HttpRequestUtils;
import com.soldetix.muse.openurl.centralindex.utils.RecordUtils;
import com.soldetix.muse.openurl.centralindex.utils.identifiers.IdentifierUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("${root.path}")
@Scope
public class MuseWebController {

    private Logger log = LoggerFactory.getLogger(MuseWebController.class);
    /**
     * Separate logger named stats-log; processRequest writes one structured entry to it for each
     * search that does not end on the error page.
     */
    private Logger statistics_log = LoggerFactory.getLogger("stats-log");
    private static final String SID_PARAMETER = "sid";
    private static final String ASPECT_PARAMETER = "aspect";
    private static final String LANGUAGE_PARAMETER = "lang";
    /**
     * Session keys under which redirectToAtoZ keeps the raw parameters and the HTTP method, so
     * they survive the redirect.
     */
    private static final String LINKRESOLVER_PARAMS = "linkresolver_params";
    private static final String LINKRESOLVER_REQUEST_METHOD = "linkresolver_request_method";

    @Autowired
    private MappingConfiguration mappingConfig;

    @Autowired
    private URLRewrittingConfiguration urlRewrittingConfig;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    private Filters filters;

    @Autowired
    private DocumentService documentService;

    @Autowired
    private ExternalProviders externalProviders;

    @Autowired
    public  ExternalServiceProviderConfig externalServiceProviderConfig;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private AuthenticationConfiguration authenticationConfig;

    /**
     * Handles GET and POST alike. The parameter map comes from the query string or the form body,
     * so a missing or blank lang is set to en before the map is stored.
     */
    @RequestMapping(value = "goatoz", method = {RequestMethod.POST, RequestMethod.GET})
    public String redirectToAtoZ(HttpSession session, HttpServletRequest request, @RequestParam Map<String, String> parameters, RedirectAttributes redirectAttributes) {

        if(StringUtils.isBlank(parameters.get(LANGUAGE_PARAMETER))){
            parameters.put(LANGUAGE_PARAMETER,"en");
        }
        // The same map instance, including the added lang, is saved in the session together with
        // the original HTTP method.
        session.setAttribute(LINKRESOLVER_PARAMS, parameters);
        session.setAttribute(LINKRESOLVER_REQUEST_METHOD, request.getMethod());

        String authenticationType = authenticationConfig.getType();
        // Only under JWT authentication is the token copied onto the redirect, because a redirect
        // does not carry a POST body to the next request.
        if (StringUtils.isNoneBlank(authenticationType) && authenticationType.equalsIgnoreCase("JWT")) {
            String tokenParam = authenticationConfig.getJwt().getTokenParam();
            // If the configured token parameter is absent, the literal token becomes the value, so
            // the blank check below only drops a value that was sent blank.
            String token = parameters.getOrDefault(tokenParam, "token");
            if (StringUtils.isNoneBlank(token)) {
                redirectAttributes.addAttribute(tokenParam, token);
            }
        }

        String sid = getParameter(parameters, SID_PARAMETER);
        String aspect = getParameter(parameters, ASPECT_PARAMETER);

        // sid and aspect are forwarded only as a pair; if either is blank, neither is added to the
        // redirect.
        if(StringUtils.isNoneBlank(sid) && StringUtils.isNoneBlank(aspect)) {
            redirectAttributes.addAttribute(SID_PARAMETER, sid);
            redirectAttributes.addAttribute(ASPECT_PARAMETER,aspect);
        }
        // Because lang was put into the map above, getLanguage returns that value here rather than
        // the configured default.
        String language = getLanguage(parameters);
        if (StringUtils.isNoneBlank(language)) {
            redirectAttributes.addAttribute(LANGUAGE_PARAMETER, language);
        }
        // Attributes added through RedirectAttributes become query parameters of the redirect, for
        // example atoz?sid=x&aspect=y&lang=en.
        return "redirect:atoz";
    }

    /**
     * Main search endpoint. It returns the error-500 view when the search reports an error, and
     * the records view otherwise.
     */
    @RequestMapping(value = "/v0.1", method = {RequestMethod.POST, RequestMethod.GET})
    private String processRequest(HttpServletRequest request, @RequestParam Map<String, String> parameters, Model model) {

        String requestMethod = request.getMethod();
        String clientIP = HttpRequestUtils.getClientIpAddress(request);
        log.info("USER_ADDRESS: " + clientIP);

        // The application version is looked up by bean name on each request and passed to the
        // page.
        String version = (String) context.getBean("appVersion");

        model.addAttribute("requestURI", request.getRequestURI());
        model.addAttribute("requestMethod", requestMethod);
        model.addAttribute("parameters", parameters);
        model.addAttribute("applicationVersion", version);

        String language = getLanguage(parameters);
        // Only Arabic switches the page to right-to-left.
        if (StringUtils.isNoneBlank(language) && language.equals("ar")) {
            model.addAttribute("direction_rtl", "rtl");
        }
        String sid = getParameter(parameters, SID_PARAMETER);
        log.info("Request performed by: {}", sid);
        // sid is kept in the session as applicationID for later requests in the same session.
        request.getSession().setAttribute("applicationID", sid);
        String aspect = getParameter(parameters, ASPECT_PARAMETER);

        log.debug("The request is perforbed by: {} with theme aspect: {}", sid, aspect);
        MappingConfiguration.CSSThemeMapping cssThemeMapping = mappingConfig.getCSSTheme().get("default");
        // Theme lookup falls back to the default mapping when sid is missing or has no mapping of
        // its own; for example, sid=abc with no abc entry gets the default theme.
        if (StringUtils.isEmpty(sid) || mappingConfig.getCSSTheme().get(sid) == null) {
            cssThemeMapping = mappingConfig.getCSSTheme().get("default");
        } else {
            cssThemeMapping = mappingConfig.getCSSTheme().get(sid);
        }

        String bodyClass = cssThemeMapping.getBodyClass();
        // Empty theme values become null, so the template can treat them as absent.
        if (StringUtils.isEmpty(bodyClass)) {
            bodyClass = null;
        }
        String baseCSSPrefix = cssThemeMapping.getBaseCssPrefix();
        // A non-empty aspect parameter overrides the theme's base CSS prefix.
        if(StringUtils.isNoneEmpty(aspect)){
            baseCSSPrefix = aspect;
        }
        String integrationCss = cssThemeMapping.getIntegrationCss();
        if (StringUtils.isEmpty(integrationCss)) {
            integrationCss = null;
        }

        model.addAttribute("bodyClass", bodyClass);
        model.addAttribute("baseCSSPrefix", baseCSSPrefix);
        model.addAttribute("integrationCss", integrationCss);

        log.debug("start searching...");
        // Only parameters kept by the filter and the mapping configuration reach the search. The
        // unfiltered map is still used for the model, the request summary and the statistics.
        Map<String, String> reqParams = filters.filterv01ReqParams(parameters, mappingConfig);
        log.debug("Recieve the following message: " + reqParams.toString());

        // normalize values
        reqParams=normalizeIdentifiers(reqParams);
        // The response starts empty, so an exception whose message lacks Error from server leaves
        // no error message. The page then renders as having no records instead of showing the
        // error page.
        ResponseMessage response = new ResponseMessage();
        try {
            response = documentService.searchDocuments(reqParams, mappingConfig);
        } catch (Exception e) {
            log.error("Error while searching documents....", e);
            // Only exceptions whose message mentions Error from server are turned into the 500
            // error view.
            if (e.getMessage() != null && e.getMessage().contains("Error from server")) {
                response = new ResponseMessage();
                response.setErrorMessage("500 SERVER ERROR");
            }
        }
        if (response != null && response.getErrorMessage() != null) {
            model.addAttribute("noRecords", true);
            model.addAttribute("errormsg", response.getErrorMessage());
            log.debug("ERROR: " + response.getErrorMessage());
            // End local process
            return "error-500";
        }

        // Built from the unfiltered parameters so the page can echo what was sent, with labels
        // taken from the mapping configuration.
        RequestMessage reqMessage = getRequestMessage(parameters, mappingConfig);
        model.addAttribute("requestMessage", reqMessage);

        if (response.getRecords() == null || response.getRecords().size() == 0) {
            model.addAttribute("noRecords", true);
        } else {
            model.addAttribute("noRecords", false);
        }

        // Log statistics
        Map stats = new LinkedHashMap();
        // LinkedHashMap keeps insertion order, so the structured log fields appear in the order
        // they are put here.
        stats.put("logEntryType", "STAT_MUSE_LINKRESOLVER");
        stats.put("clientIP", clientIP);
        if (request.getSession().getAttribute("clientName") != null) {
            stats.put("clientName", request.getSession().getAttribute("clientName"));
        }
        if (StringUtils.isNoneEmpty(sid)) {
            stats.put("applicationID", sid);
        }

        // Code 100 means direct records were found, 102 means only related records exist and
        // suggestions are on, and 101 covers everything else. For example, 0 records and 3 related
        // records with suggestions off gives 101 with recordsNo 0.
        if (response.getRecords() != null && response.getRecords().size() > 0) {
            stats.put("logEntryCode", 100);
            stats.put("queryParameters", parameters);
            stats.put("recordsNo", response.getRecords().size());
        } else if (response.getRelatedRecords() != null && response.getRelatedRecords().size() > 0 && pageDisplayConfig.getSuggestions()) {
            stats.put("logEntryCode", 102);
            stats.put("queryParameters", parameters);
            stats.put("recordsNo", response.getRelatedRecords().size());
        } else {
            stats.put("logEntryCode", 101);
            stats.put("queryParameters", parameters);
            stats.put("recordsNo", 0);
        }
        // StructuredArguments.entries writes each map entry as its own field of the log event
        // instead of as one text value.
        statistics_log.info("{}", StructuredArguments.entries(stats));

        // Rewrite Article's full text URL
        if (urlRewrittingConfig.isActive()) {
            // Applied to both the direct and the related records before link selection and
            // grouping.
            RecordUtils.rewriteRecordsUrl(response.getRecords(), urlRewrittingConfig);
            RecordUtils.rewriteRecordsUrl(response.getRelatedRecords(), urlRewrittingConfig);
        }

        //Set persistent / DOI as url
        setURLToRecords(response.getRecords(), mappingConfig);
        // A record's URL is replaced only where one of the identifier URL fields has a value; see
        // setURLToRecord.
        setURLToRecords(response.getRelatedRecords(), mappingConfig);

        //Merge records that have the same title, type and identifier
        groupRecords(response, true);
        // The first call groups the direct records and the second the related ones, each filling
        // its own list of groups in the response.
        groupRecords(response, false);

        model.addAttribute("recordsGroups", response.getRecordsGroups());
        model.addAttribute("recordsRelatedGroups", response.getRelatedRecordsGroups());

        // page display properties
        model.addAttribute("perPage", pageDisplayConfig.getPerPage());
        model.addAttribute("displaySugestions", pageDisplayConfig.getSuggestions());
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
        model.addAttribute("showAtozLink", pageDisplayConfig.getShowAtozLink());

        // Provider links are built only when page display configuration enables them.
        if(pageDisplayConfig.getExternalLinks()){
            // The view gets copies, since the shared providers change again with the next request.
            List<ExternalProvider> externalProviderList = new ArrayList<ExternalProvider>();
            // The lock covers transform, processUrl and the copy, so another request cannot change
            // the shared providers between filling them with these parameters and copying them.
            synchronized (externalProviders) {
                externalProviders.transform(parameters);
                externalProviders.processUrl();

                for (ExternalProvider externalProvider : externalProviders.getExternalProviders()) {
                    ExternalProvider requestProvider = new ExternalProvider(externalProvider.getId(), externalProvider.getServiceProviderCfg());
                    requestProvider.setDescription(externalProvider.getDescription());
                    requestProvider.setHttpMethod(externalProvider.getHttpMethod());
                    requestProvider.setSearchUrl(externalProvider.getSearchUrl());
                    requestProvider.setDisplay(externalProvider.getDisplay());
                    // The provider's parameter map is copied into a new LinkedHashMap, which keeps
                    // its order and detaches it from the shared provider.
                    requestProvider.setProviderRequestParameters(new LinkedHashMap<String, String>(externalProvider.getProviderRequestParameters()));
                    externalProviderList.add(requestProvider);
                }
            }

            model.addAttribute("externalProviders", externalProviderList);
        }

        return "records";
    }

    /**
     * Builds the summary shown on the page: a display title and a list of labelled parameters.
     * atitle wins as the title, and when both are given, title becomes the alternative title; for
     * example, atitle=Foo and title=Bar give title Foo and alternative Bar. With only one of them,
     * that one becomes the title.
     */
    private RequestMessage getRequestMessage(Map<String, String> parameters, MappingConfiguration mappingConfig) {
        RequestMessage requestMessage = new RequestMessage();
        if (parameters == null || parameters.isEmpty()) {
            return requestMessage;
        }
        //set all params;
        requestMessage.setOriginalParameters(parameters);
        if (StringUtils.isNoneBlank(parameters.get("atitle")) && StringUtils.isNoneBlank(parameters.get("title"))) {
            requestMessage.setTitle(parameters.get("atitle"));
            requestMessage.setAlternativetitle(parameters.get("title"));
        } else if (StringUtils.isNoneBlank(parameters.get("atitle")) && StringUtils.isBlank(parameters.get("title"))) {
            requestMessage.setTitle(parameters.get("atitle"));
        } else if (StringUtils.isBlank(parameters.get("atitle")) && StringUtils.isNoneBlank(parameters.get("title"))) {
            requestMessage.setTitle(parameters.get("title"));
        }
        // Every other parameter is added only if the mapping configuration has a label for it and
        // its value is non-empty.
        for (String paramName : parameters.keySet()) {
            if(paramName.equals("atitle") || paramName.equals("title")){
                continue;
            }
            String fieldLangLabel = mappingConfig.getRequestFieldLabel(paramName);
            if (StringUtils.isEmpty(fieldLangLabel)) {
                continue;
            }
            String paramValue = parameters.get(paramName);
            if (StringUtils.isEmpty(paramValue)) {
                continue;
            }
            requestMessage.addParameter(fieldLangLabel, paramValue);
        }
        return requestMessage;
    }

    /**
     * Returns null for a null or empty map. A missing lang key falls back to the configured
     * default language, or to en if none is configured; a present key is returned as it is, even
     * if blank.
     */
    private String getLanguage(Map<String, String> parameters) {
        String language;
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        if (!parameters.containsKey(LANGUAGE_PARAMETER)) {
            if ((pageDisplayConfig.getDefaultLanguage() == null) || (pageDisplayConfig.getDefaultLanguage().isEmpty())) {
                language = "en";
            } else {
                language = pageDisplayConfig.getDefaultLanguage();
            }
        } else {
            language = parameters.get(LANGUAGE_PARAMETER);
        }
        return language;
    }

    /**
     * Returns null for a null or empty map instead of looking the name up.
     */
    private String getParameter(Map<String, String> parameters, String parameterName) {
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        return parameters.get(parameterName);
    }

    /**
     * Does nothing when there are no records or no display mapping is configured.
     */
    private void setURLToRecords(List<Record> records, MappingConfiguration mappingConfig) {
        if(records==null || records.isEmpty()){
            return;
        }
        Map<String, MappingConfiguration.DisplayMapping> displayMetadata = mappingConfig.getDisplay();
        if(displayMetadata==null || displayMetadata.isEmpty()){
            return;
        }
        for(Record record:records){
            setURLToRecord(record,displayMetadata);
        }

    }

    /**
     * Picks the record's URL in the order identifier-url, identifier-persistent-url,
     * identifier-doi-url. A field is tried only when the display mapping has that key and the
     * earlier fields gave no value. The first value of the chosen field is used; if none is found,
     * the record's URL stays as it was.
     */
    private void setURLToRecord(Record record, Map<String, MappingConfiguration.DisplayMapping> displayMetadata) {
        List<String> metadataValues = null;
        if(displayMetadata.containsKey("identifier-url")){
            metadataValues= record.getValueMetadata("identifier-url");
        }

        if((metadataValues==null || metadataValues.isEmpty()) && displayMetadata.containsKey("identifier-persistent-url")){
            metadataValues= record.getValueMetadata("identifier-persistent-url");
        }

        if((metadataValues==null || metadataValues.isEmpty()) && displayMetadata.containsKey("identifier-doi-url")){
            metadataValues= record.getValueMetadata("identifier-doi-url");
        }

        if(metadataValues!=null && !metadataValues.isEmpty()){
            record.setUrl(metadataValues.get(0));
        }
    }

    /**
     * Replaces isbn, issn and eissn values in place with their normalized form and returns the
     * same map. If a normalizer returns blank, the original value stays, and other keys are left
     * untouched.
     */
    private Map<String, String> normalizeIdentifiers(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return parameters;
        }
        for (String key : parameters.keySet()) {
            String value =null;
            if(key.equals("isbn")) {
                value = IdentifierUtils.normalizeISBN(parameters.get(key));
            }else if(key.equals("issn") || key.equals("eissn")){
                value = IdentifierUtils.normalizeISSN(parameters.get(key));
            }
            if(StringUtils.isNoneBlank(value)){
                // Only existing keys are overwritten, so the key set does not change while it is
                // being iterated.
                parameters.put(key, value);
            }
        }
        return parameters;
    }

    /**
     * Groups one list, the direct records when isRecordsList is true and the related ones
     * otherwise. The key is built from title, type and the first available identifier, and one
     * RecordsGroup per key is added to the response.
     */
    private void groupRecords(ResponseMessage response, boolean isRecordsList) {
        Map<String, List<Record>> recordGroups = new HashMap<String, List<Record>>();

        List<Record> recordsList = null;

        if(isRecordsList) {
            recordsList = response.getRecords();
        } else {
            recordsList = response.getRelatedRecords();
        }

        if(recordsList == null) {
            return;
        }

        for(Record r : recordsList) {
            String title = r.getTitle();
            String type = r.getType();
            StringBuilder keyStr = new StringBuilder(title);
            keyStr.append("-").append(type);

            // Only the first identifier found counts, checked in the order issn, eissn, isbn,
            // eisbn, doi; a record with none of them is keyed by title and type alone. For
            // example, title Nature, type journal and issn 0028-0836 give
            // Nature-journal-0028-0836.
            if(r.getValueMetadata("identifier-issn") != null && r.getValueMetadata("identifier-issn").size() > 0) {
                keyStr.append("-").append(r.getValueMetadata("identifier-issn").get(0));
            } else if(r.getValueMetadata("identifier-eissn") != null && r.getValueMetadata("identifier-eissn").size() > 0) {
                keyStr.append("-").append(r.getValueMetadata("identifier-eissn").get(0));
            } else if(r.getValueMetadata("identifier-isbn") != null && r.getValueMetadata("identifier-isbn").size() > 0) {
                keyStr.append("-").append(r.getValueMetadata("identifier-isbn").get(0));
            } else if(r.getValueMetadata("identifier-eisbn") != null && r.getValueMetadata("identifier-eisbn").size() > 0) {
                keyStr.append("-").append(r.getValueMetadata("identifier-eisbn").get(0));
            } else if(r.getValueMetadata("identifier-doi") != null && r.getValueMetadata("identifier-doi").size() > 0) {
                keyStr.append("-").append(r.getValueMetadata("identifier-doi").get(0));
            }
            // The key is the Base64 form of that string's platform-default bytes, so records with
            // equal strings share a group. Within a group, records keep their list order.
            String key = new String(Base64.getEncoder().encode(keyStr.toString().getBytes()));
            if(recordGroups.isEmpty()) {
                List<Record> records = new ArrayList<>();
                records.add(r);
                recordGroups.put(key, records);
            } else {
                List<Record> records = recordGroups.get(key);
                if(records == null) {
                    records = new ArrayList<>();
                    records.add(r);
                    recordGroups.put(key, records);
                } else {
                    records.add(r);
                }
            }
        }

        // Groups are added in HashMap iteration order, which need not match the order of the
        // records.
        if(isRecordsList) {
            for (String key : recordGroups.keySet()) {
                RecordsGroup recordsGroup = new RecordsGroup();
                recordsGroup.setRecords(recordGroups.get(key));
                response.addRecordsGroup(recordsGroup);
            }
        } else {
            for (String key : recordGroups.keySet()) {
                RecordsGroup recordsGroup = new RecordsGroup();
                recordsGroup.setRecords(recordGroups.get(key));
                response.addRelatedRecordsGroup(recordsGroup);
            }
        }
    }

    /**
     * Checks the headers in array order and returns the first value that is non-empty and not
     * unknown; if none qualifies, it returns the socket's remote address.
     */
    private String getClientIpAddress(HttpServletRequest request) {
        final String[] HEADERS_TO_TRY = {
            "X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "HTTP_X_FORWARDED",
            "HTTP_X_CLUSTER_CLIENT_IP",
            "HTTP_CLIENT_IP",
            "HTTP_FORWARDED_FOR",
            "HTTP_FORWARDED",
            "HTTP_VIA",
            "REMOTE_ADDR"
        };
        for (String header : HEADERS_TO_TRY) {
            String ip = request.getHeader(header);
            if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
        }

        return request.getRemoteAddr();
    }
}
