/*
 * Two POST endpoints write a structured statistics entry when a user follows an external link or
 * opens a record. Each builds an ordered map holding the entry type, the client IP and, when
 * present, the session's applicationID and clientName, then adds fields for the request. The map
 * is logged only if the referenced provider or document is found. For records, the document from
 * the Mongo service is serialized to JSON and queried with JsonPath, and the first value of
 * several fields is copied into the map.
 */
package com.soldetix.muse.openurl.centralindex.controllers;

import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProvider;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviders;
import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.services.MuseMongoDocumentService;
import com.soldetix.muse.openurl.centralindex.utils.HttpRequestUtils;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.logstash.logback.argument.StructuredArguments;
import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${root.path}")
public class MuseStatisticsController {

    private static final Logger log =  LogManager.getLogger(MuseStatisticsController.class);

    /**
     * Statistics go to a logger named stats-log, apart from the class logger used for the
     * USER_ADDRESS lines.
     */
    private org.slf4j.Logger statistics_log = LoggerFactory.getLogger("stats-log");

    @Autowired
    private ExternalProviders externalProviders;

    @Autowired
    MuseMongoDocumentService museMongoDocumentService;


    @PostMapping("/externalLinksStatistics")
    public void externalLinksStatistics(HttpServletRequest request, @RequestParam Map<String, String> parameters, Model model) {
        String clientIP = HttpRequestUtils.getClientIpAddress(request);
        log.info("USER_ADDRESS: " + clientIP);
        // A LinkedHashMap keeps insertion order, so logged fields appear as added: type, IP,
        // session attributes, code, then the link or document fields.
        Map stats = new LinkedHashMap<>();
        stats.put("logEntryType", "STAT_MUSE_LINKRESOLVER");
        stats.put("clientIP", clientIP);

        // getSession() with no argument creates a session if none exists. The attributes are added
        // only when set, so their keys may be absent.
        if (request.getSession().getAttribute("applicationID") != null) {
            stats.put("applicationID", request.getSession().getAttribute("applicationID"));
        }
        if (request.getSession().getAttribute("clientName") != null) {
            stats.put("clientName", request.getSession().getAttribute("clientName"));
        }

        // With one argument, isNoneEmpty is true only for a non-null, non-empty value. A missing
        // or unknown externalLinksId produces no statistics entry.
        if (StringUtils.isNoneEmpty(parameters.get("externalLinksId"))) {
            ExternalProvider externalProvider = externalProviders.getById(parameters.get("externalLinksId"));
            if (externalProvider != null) {
                // External link entries always carry the fixed code 201, and the provider
                // description is stored under the externlLink key as spelled.
                stats.put("logEntryCode", 201);
                stats.put("externlLink", externalProvider.getDescription());
                // StructuredArguments.entries exposes each map entry as a separate structured
                // field and also fills the "{}" placeholder in the message text.
                statistics_log.info("{}", StructuredArguments.entries(stats));
            }
        }
    }

    @PostMapping("/recordStatistics")
    public void recordStatistics(HttpServletRequest request, @RequestParam Map<String, String> parameters) {
        String clientIP = HttpRequestUtils.getClientIpAddress(request);
        log.info("USER_ADDRESS: " + clientIP);
        Map stats = new LinkedHashMap<>();
        stats.put("logEntryType", "STAT_MUSE_LINKRESOLVER");
        stats.put("clientIP", clientIP);

        if (request.getSession().getAttribute("applicationID") != null) {
            stats.put("applicationID", request.getSession().getAttribute("applicationID"));
        }
        if (request.getSession().getAttribute("clientName") != null) {
            stats.put("clientName", request.getSession().getAttribute("clientName"));
        }

        if (StringUtils.isNoneEmpty(parameters.get("id"))) {
            BaseDocument document = museMongoDocumentService.getDocument(parameters.get("id"));
            if (document != null) {
                // The code is copied verbatim from the request. If the parameter is absent, the
                // map stores null under this key.
                stats.put("logEntryCode", parameters.get("logEntryCode"));
                // getDocumentMetadata adds to the map it receives and returns that same map, so
                // this reassignment keeps the same object.
                stats = getDocumentMetadata(document, stats);

                statistics_log.info("{}", StructuredArguments.entries(stats));
            }
        }
    }

    /**
     * Copies the first value of record_id, title, providerID, type and publisher.name into the map
     * when present. It then picks one onlineIdentifier, electronic before print, by document type.
     */
    private Map getDocumentMetadata(BaseDocument document, Map stats) {
        // Each call reparses the whole document JSON. A result may be null (path missing or error)
        // or empty, and CollectionUtils.isEmpty treats both alike.
        List<String> ids = getFieldValues(document, "$.record_id");
        List<String> title = getFieldValues(document, "$.title");
        List<String> provider = getFieldValues(document, "$.providerID");
        List<String> type = getFieldValues(document, "$.type");
        List<String> publishers = getFieldValues(document, "$.publisher.name");
        List<String> isbn = getFieldValues(document, "$.identifier.isbn");
        List<String> eisbn = getFieldValues(document, "$.identifier.eisbn");
        List<String> issn = getFieldValues(document, "$.identifier.issn");
        List<String> eissn = getFieldValues(document, "$.identifier.eissn");

        if(!CollectionUtils.isEmpty(ids)){
            stats.put("documentID", ids.get(0));
        }
        if(!CollectionUtils.isEmpty(title)){
            stats.put("title", title.get(0));
        }
        if(!CollectionUtils.isEmpty(provider)){
            stats.put("provider", provider.get(0));
        }
        if(!CollectionUtils.isEmpty(type)){
            // The logged type is lowercased with the root locale, but the switch below uses the
            // original value. That is why both "book" and "Book" appear as cases.
            stats.put("type", StringUtils.toRootLowerCase(type.get(0)));
        }
        if(!CollectionUtils.isEmpty(publishers)){
            stats.put("publisher", publishers.get(0));
        }
        // the electronic identifier is preferred over the print one
        if(!CollectionUtils.isEmpty(type)) {
            // type.get(0) is never null, because getFieldValues keeps only non-blank strings.
            // Matching is case-sensitive: "BOOK" is logged as "book" but falls to the default
            // branch.
            switch (type.get(0)) {
                case "book":
                    if (!CollectionUtils.isEmpty(eisbn)) {
                        stats.put("onlineIdentifier", eisbn.get(0));
                    } else if (!CollectionUtils.isEmpty(isbn)) {
                        stats.put("onlineIdentifier", isbn.get(0));
                    }
                    break;
                case "Book":
                    if (!CollectionUtils.isEmpty(eisbn)) {
                        stats.put("onlineIdentifier", eisbn.get(0));
                    } else if (!CollectionUtils.isEmpty(isbn)) {
                        stats.put("onlineIdentifier", isbn.get(0));
                    }
                    break;
                case "journal":
                    if (!CollectionUtils.isEmpty(eissn)) {
                        stats.put("onlineIdentifier", eissn.get(0));
                    } else if (!CollectionUtils.isEmpty(issn)) {
                        stats.put("onlineIdentifier", issn.get(0));
                    }
                    break;
                case "Journal":
                    if (!CollectionUtils.isEmpty(eissn)) {
                        stats.put("onlineIdentifier", eissn.get(0));
                    } else if (!CollectionUtils.isEmpty(issn)) {
                        stats.put("onlineIdentifier", issn.get(0));
                    }
                    break;
                // Articles use the ISSN pair, like journals, preferring eissn over issn.
                case "article":
                    if (!CollectionUtils.isEmpty(eissn)) {
                        stats.put("onlineIdentifier", eissn.get(0));
                    } else if (!CollectionUtils.isEmpty(issn)) {
                        stats.put("onlineIdentifier", issn.get(0));
                    }
                    break;
                // Any other type tries eissn, issn, eisbn, isbn in that order. For example, type
                // "report" with only isbn and issn set logs the issn.
                default:
                    if (!CollectionUtils.isEmpty(eissn)) {
                        stats.put("onlineIdentifier", eissn.get(0));
                    } else if (!CollectionUtils.isEmpty(issn)) {
                        stats.put("onlineIdentifier", issn.get(0));
                    } else if (!CollectionUtils.isEmpty(eisbn)) {
                        stats.put("onlineIdentifier", eisbn.get(0));
                    } else if (!CollectionUtils.isEmpty(isbn)) {
                        stats.put("onlineIdentifier", isbn.get(0));
                    }
                    break;
            }
        }
        return stats;
    }

    /**
     * Returns null if the path is missing or evaluation fails, otherwise a list of non-blank
     * string values, which may be empty.
     */
    private static List<String> getFieldValues(BaseDocument document, String jsonPathExp) {
        Object valueObj = null;
        try {
            valueObj = JsonPath.parse(document.toJson()).read(jsonPathExp);
        } catch (PathNotFoundException e) {
            // A missing path is logged only at debug level, since optional fields such as eisbn
            // are often absent.
            log.debug("Fail to evaluate the expression '" + jsonPathExp + "' for document " + document.toJson());
            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }

        List<String> values = new ArrayList<String>();

        // Array results keep each element's string form. For ["a", " "], only "a" is kept.
        if (valueObj instanceof JSONArray) {
            JSONArray objectArray = (JSONArray) valueObj;

            for (int i = 0; i < objectArray.size(); i++) {
                // String.valueOf turns a null element into the text "null", which is not blank and
                // so is kept. Nested objects keep their toString form.
                String valueJson = String.valueOf(objectArray.get(i));
                if(StringUtils.isNoneBlank(valueJson)){
                    values.add(valueJson);
                }
            }
        } else if ((valueObj instanceof String) && StringUtils.isNoneBlank(String.valueOf(valueObj))) {
            values.add(String.valueOf(valueObj));
        }

        return values;
    }
}
