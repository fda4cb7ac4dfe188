/*
 * Lets a FreeMarker template look up a value in a string map by key, returning an empty string
 * when the argument is null or the key is absent.
 */
package com.soldetix.muse.openurl.centralindex.externalservice.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

/**
 * Provides access to fields stored in Map using specific key.
 */
public class ParamTemplateMethod implements TemplateMethodModelEx {

    Map<String, String> parameters;

    public ParamTemplateMethod(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object exec(List arguments) throws TemplateModelException {

        Object fieldArgument = arguments.get(0);
        if (fieldArgument == null) {
            return "";
        }
        // The template argument becomes the key through toString. With parameters {title=Nature},
        // the argument "title" returns Nature and "issn" returns "".
        String fieldName = fieldArgument.toString();
        String value = parameters.get(fieldName);
        if(value==null){
            return "";
        }
        return value;
    }
}
