package com.soldetix.muse.proxy.handler.web.parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for finding, setting and getting parameter values for current request.
 *
 */
public class Parameters {

    /**
     * The map keeps insertion order. Values are normally List<String>, but setParameter can store
     * any object as is.
     */
    private Map<String, Object> parametersHash = null;

    public Parameters() {
        parametersHash = new LinkedHashMap<String, Object>();
    }

    /**
     * Get the parameter object associated with <i>key</i>
     *
     * @param key
     * @return Object
     */
    public Object getParameter(String key) {
        return parametersHash.get(key);
    }

    /**
     * Get the parameter object associated with <i>key</i>
     *
     * @param key
     * @param remove
     * @return Object
     */
    public Object getParameter(String key, boolean remove) {
        if(remove) {
            return parametersHash.remove(key);
        } else {
            return parametersHash.get(key);
        }
    }

    /**
     * Get the first parameter object value associated with <i>key</i>
     *
     * @param key
     * @return Object
     */
    public Object getParameterFirstValue(String key) {
        // Assumes the stored value is a list. Any other stored object raises ClassCastException
        // here.
        List<String> paramValues = (List<String>)parametersHash.get(key);

        if (paramValues != null && !paramValues.isEmpty()) {
            return paramValues.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get the first parameter object value associated with <i>key</i>
     *
     * @param key
     * @param remove
     * @return Object
     */
    public Object getParameterFirstValue(String key, boolean remove) {
        List<String> paramValues = (List<String>)parametersHash.get(key);

        Object value = null;
        if (paramValues != null && !paramValues.isEmpty()) {
            if (remove) {
                // Removes the whole entry with all its values, not just the first one.
                // removeParameterFirstValue does the same.
                value = ((List<String>)parametersHash.remove(key)).get(0);
            } else {
                value = paramValues.get(0);
            }
        }
        return value;
    }

    /**
     * Remove the first parameter object value associated with <i>key</i>
     *
     * @param key
     */
    public void removeParameterFirstValue(String key) {
        getParameterFirstValue(key, true);
    }

    /**
     * Set the parameter object value associated with <i>name</i>
     *
     * @param name
     * @param value
     */
    public void setParameter(String name, Object value) {
        // Null names are ignored. A null value falls to the final branch and is stored under the
        // name.
        if(name == null) {
            return;
        }

        try {
            if(value instanceof String) {
                // Strings append: setting "a" to "1" and then "2" gives ["1", "2"].
                List<String> param = (List<String>)parametersHash.get(name);
                if(param == null) {
                    param = new ArrayList<String>();
                }

                param.add((String)value);

                parametersHash.put(name, param);
            } else if(value instanceof List) {
                List<String> param = (List<String>)parametersHash.get(name);
                if(param == null) {
                    // A new key stores the caller's list itself, so later additions to this key
                    // also change that list.
                    parametersHash.put(name, value);
                } else {
                    param.addAll((List<String>)value);
                    parametersHash.put(name, param);
                }
            } else {
                parametersHash.put(name, value);
            }
        } catch(Throwable t) {
            // Reached when, for example, the existing value is not a list. The new value then
            // replaces it.
            parametersHash.put(name, value);
        }
    }

    /**
     * Set the parameter object value associated with <i>name</i>
     *
     * @param name
     * @param value
     * @param overwrite
     */
    public void setParameter(String name, Object value, boolean overwrite) {
        boolean set = false;

        // Overwrite wraps a String in a fresh one-element list and stores other values as given.
        if(overwrite) {
            if(value instanceof String) {
                List<String> param = new ArrayList<String>();
                param.add((String)value);

                parametersHash.put(name, param);
            } else {
                parametersHash.put(name, value);
            }

            set = true;
        }

        if(!set) {
            setParameter(name, value);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getParameters() {
        return parametersHash;
    }

}
