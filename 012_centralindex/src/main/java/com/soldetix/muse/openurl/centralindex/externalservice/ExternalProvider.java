/*
 * Turns incoming request parameters into one external provider's request parameters and search
 * URL. The constructor copies the description, HTTP method, map file name and search URL from a
 * ServiceProviderCfg, and a loader then supplies the mapping text through setTransformationMapStr.
 * transform parses that text as a FieldsFormat. It evaluates the optional condition and each field
 * mapping as FreeMarker templates over the input, then refills providerRequestParameters and
 * display. processURL must run after transform: when rewriting is active, it folds those
 * parameters into the configured rewrite pattern, replaces searchUrl with the rewritten result and
 * empties the parameter map.
 */
package com.soldetix.muse.openurl.centralindex.externalservice;

import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig.ServiceProviderCfg;
import com.soldetix.muse.openurl.centralindex.externalservice.freemarker.FieldMapping;
import com.soldetix.muse.openurl.centralindex.externalservice.freemarker.FieldsFormat;
import com.soldetix.muse.openurl.centralindex.externalservice.freemarker.ParamTemplateMethod;
import com.soldetix.muse.openurl.centralindex.utils.rewrittingurl.RewritingUtil;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ExternalProvider {

    private static final Logger log = LogManager.getLogger(ExternalProvider.class);

    private String id;
    private String searchUrl;
    private String description;
    private String httpMethod;
    private String transformationMapFile;
    private String transformationMapStr;
    /**
     * Replaced by a new insertion-ordered map on every transform call, so the order of the field
     * mappings becomes the order of the query string built by getParametersAsString.
     */
    private Map<String, String> providerRequestParameters;
    /**
     * Set to true at the start of transform and to false only when a non-empty condition template
     * renders to anything other than "true" (case ignored).
     */
    private Boolean display;

    /**
     * Also assigned by the constructor; processURL reads its rewriting flag, its pattern and its
     * search URL from here.
     */
    @Autowired
    private ExternalServiceProviderConfig.ServiceProviderCfg serviceProviderCfg;



    public ExternalProvider(String id, ServiceProviderCfg serviceProviderCfg) {
        setServiceProviderCfg(serviceProviderCfg);
        setId(id);
        setDescription(serviceProviderCfg.getDescription());
        setHttpMethod(serviceProviderCfg.getHttpMethod());
        setTransformationMapFile(serviceProviderCfg.getTransformationMap());
        setSearchUrl(serviceProviderCfg.getSearchUrl());
    }

    /**
     * Each call discards earlier results, because the map is replaced and display is reset before
     * any early return. A null or empty input, or empty mapping text, therefore leaves no
     * parameters and the provider shown.
     */
    public void transform(Map<String, String> inputParameters) {
        providerRequestParameters = new LinkedHashMap<String, String>();
        setDisplay(true);

        if(inputParameters == null || inputParameters.isEmpty()) {
            return;
        }
        if(StringUtils.isEmpty(transformationMapStr)) {
            return;
        }

        try {
            FieldsFormat fieldsFormat = FieldsFormat.fromXML(transformationMapStr);

            // A map with no field mappings yields no parameters, even when it has a condition.
            if(fieldsFormat.getFieldMappings() == null) {
                return;
            }

            String condition = fieldsFormat.getCondition();
            if(StringUtils.isNoneEmpty(condition)) {
                String conditionStr = "";
                try {
                    conditionStr = processValue(inputParameters, condition);
                    // Boolean.parseBoolean accepts only "true" in any case, so a render of "yes",
                    // "1" or "" hides the provider.
                    if (!Boolean.parseBoolean(conditionStr)) {
                        setDisplay(false);
                        return;
                    }
                }catch (TemplateException e) {
                    // A condition that fails to render leaves display true and adds no parameters.
                    return;
                }
            }

            for(FieldMapping fieldMapping : fieldsFormat.getFieldMappings()) {
                String fieldName = fieldMapping.getName();
                String fieldvalue = null;

                try {
                    fieldvalue = processValue(inputParameters, fieldMapping.getFieldValueMapping());
                } catch (TemplateException e) {
                    // A field whose template fails is left out, while the remaining fields are
                    // still added.
                    continue;
                }

                // If a later mapping has the same name, it overwrites the value but keeps the
                // key's first position in the linked map.
                providerRequestParameters.put(fieldName, fieldvalue);
            }
        } catch (IOException e) {
            // Parse or template I/O failures are logged, and any fields already put stay in the
            // map.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing when rewriting is off. When it is on, the parameters are serialized and spliced
     * into the pattern, and searchUrl is rebuilt from the configured URL rather than the current
     * one. The map is then cleared, so the parameters exist only inside the URL.
     */
    public void processURL() throws UnsupportedEncodingException {

        if(serviceProviderCfg.getRewrittingActive()) {
            String parametersStr= getParametersAsString();
            String toRewriteSequence = processURLForRewritting(serviceProviderCfg.getSearchUrlRewrittingPattern(), parametersStr);
            setSearchUrl(rewriteUrl(serviceProviderCfg.getSearchUrl(), toRewriteSequence));
            providerRequestParameters.clear();
        }
    }

    // Appends the query parameters to the URL inside the "#{...}" expression of the pattern
    private String processURLForRewritting(String rewritePattern, String parameters) throws UnsupportedEncodingException {
        String toRewriteSequence;

        // A pattern shorter than three characters cannot hold "#{" plus content, so it is returned
        // unchanged.
        if(StringUtils.isEmpty(rewritePattern) || rewritePattern.length() < 3) {
            return rewritePattern;
        }

        toRewriteSequence = rewritePattern;
        int index = toRewriteSequence.indexOf("#{");
        if(index == -1) {
            return toRewriteSequence;
        }

        String expression = toRewriteSequence.substring(index+2, toRewriteSequence.length()-1);
        if(expression.contains("encodeURLParam(")) {
            String urlToBeEncoded = expression.substring((expression.indexOf("encodeURLParam(")+"encodeURLParam(".length()), expression.lastIndexOf(")"));
            toRewriteSequence = toRewriteSequence.replace(urlToBeEncoded, (urlToBeEncoded+"?"+parameters));
        }else {

            toRewriteSequence = toRewriteSequence.replace(expression, (expression+"?"+parameters));
        }


        return toRewriteSequence;
    }


    /**
     * Joins name=value pairs with "&", form-encoding both sides in UTF-8, so {q: "a b", t: "x&y"}
     * gives "q=a+b&t=x%26y"; an empty map gives "".
     */
    private String getParametersAsString() throws UnsupportedEncodingException {

        StringBuilder parameters = new StringBuilder();

        for(String paramName : providerRequestParameters.keySet()) {
            if(parameters.length()>0) {
                parameters.append("&");
            }

            parameters.append(URLEncoder.encode(paramName, "UTF-8"));
            parameters.append("=");
            parameters.append(URLEncoder.encode(providerRequestParameters.get(paramName), "UTF-8"));

        }

        return parameters.toString();
    }



    /**
     * Renders one template string using square-bracket tag syntax ([#if] instead of <#if>). The
     * model exposes parameter, built over the input map, and UUID for java.util.UUID static
     * methods. A new Configuration and Template are built on every call.
     */
    private String processValue(Map<String, String> parameters, String fieldMappingStr)
            throws IOException, TemplateException {
        HashMap model = new HashMap();
        model.put("parameter", new ParamTemplateMethod(parameters));

        BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
        TemplateHashModel staticModels = wrapper.getStaticModels();
        TemplateHashModel UUIDStatics = (TemplateHashModel) staticModels.get("java.util.UUID");
        model.put("UUID", UUIDStatics);
        Configuration c = new Configuration();
        c.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        StringWriter writer = new StringWriter();
        Template template = new Template("", new StringReader(fieldMappingStr), c);
        template.process(model, writer);

        return writer.toString();

    }

    /**
     * Runs the pattern through RewritingUtil.rewriteField with an empty lookup table and returns
     * the second element of the result. It falls back to the given search URL when the pattern is
     * empty or the result has fewer than two elements.
     */
    private String rewriteUrl(String searchUrl, String rewritePattern) {
        if(StringUtils.isEmpty(rewritePattern)) {
            return searchUrl;
        }

       String[] s = RewritingUtil.rewriteField(rewritePattern, new Hashtable<String, String>());
       if(s == null || s.length < 2) {
           return searchUrl;
       } else {
           return s[1];
       }
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setSearchUrl(final String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setTransformationMapFile(final String transformationMapFile) {
        this.transformationMapFile = transformationMapFile;
    }

    public void setTransformationMapStr(final String transformationMapStr) {
        this.transformationMapStr = transformationMapStr;
    }

    public void setProviderRequestParameters(final Map<String, String> providerRequestParameters) {
        this.providerRequestParameters = providerRequestParameters;
    }

    public void setDisplay(final Boolean display) {
        this.display = display;
    }

    public void setServiceProviderCfg(final ServiceProviderCfg serviceProviderCfg) {
        this.serviceProviderCfg = serviceProviderCfg;
    }

    public String getId() {
        return id;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getTransformationMapFile() {
        return transformationMapFile;
    }

    public String getTransformationMapStr() {
        return transformationMapStr;
    }

    public Map<String, String> getProviderRequestParameters() {
        return providerRequestParameters;
    }

    public Boolean getDisplay() {
        return display;
    }

    public ServiceProviderCfg getServiceProviderCfg() {
        return serviceProviderCfg;
    }

}
