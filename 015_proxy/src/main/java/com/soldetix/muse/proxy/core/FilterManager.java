/*
 * Keeps the navigation manager's proxy filters. It reads filter definitions from the
 * NAVIGATION_MANAGER_FILTERS proxy option and turns each enabled definition into a FilterFactory
 * with its own preferences; each factory then builds the Filter instances that resetFilters hands
 * out. Definitions and enabled factories sit in volatile arrays that are only ever replaced whole,
 * so readers copy the reference once and iterate a stable snapshot. enable, disable,
 * setEnabledFilters and disableAll flip flags on the shared definitions, clear configured and
 * rebuild the factories. One lock object guards class loader replacement, refresh and the swap of
 * the factory array.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.filter.FilterDefinition;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.prefs.FilterPrefs;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.LifecycleException;

/**
 * This is the main repository class for the Navigation Manager Filters.
 **/
public class FilterManager {

    /**
     * The two jars searched by the dedicated class loader. If either URL is malformed the
     * constructor leaves this empty, so only classes on the application class path can load.
     */
    private URL [] mnmClassPathURLs = new URL[0];

    /**
     * Created by setClassLoader and replaced there whenever it reports modified(); creation,
     * replacement and loading through it happen under lock.
     */
    ICEClassLoader mnmClassLoader = null;

    /**
     * True once createFilters has built filters for the current definitions. Any change to enabled
     * state or any class loader replacement clears it, which makes the next resetFilters rebuild
     * the filters instead of only resetting them.
     */
    boolean configured = false;

    /**
     * Snapshot of the definitions read from the proxy options. The arrays are replaced, but the
     * definition objects inside are shared and mutated in place by enable, disable,
     * setEnabledFilters and disableAll.
     */
    private volatile FilterDefinition [] supportedFiltersDefinitions = new FilterDefinition[0];
    /**
     * Factories from the last enableMuseProxyFilters run, in definition order, holding only
     * definitions that were enabled and whose class loaded as a FilterFactory.
     */
    private volatile FilterFactory[] enabledFilters = new FilterFactory[0];

    /**
     * Preferences keyed by filter name, not class name. Entries survive rebuilds and are reused,
     * except on refresh, which publishes a freshly filled map.
     */
    private Map<String, FilterPrefs> filterPrefs = new ConcurrentHashMap<String, FilterPrefs>();

    private Filters filters = null;

    private Object lock = new Object();

    public FilterManager (){
        try{
            // Order matters here: the jar URLs must exist before setClassLoader builds the loader,
            // and definitions must be read before createFilters, otherwise no filter is enabled.
            mnmClassPathURLs = new URL[]{
                    new URL (ICEConfiguration.resolveVariables("file:${MUSE_HOME}/proxy/lib/museproxyfilters.jar")),
                    new URL (ICEConfiguration.resolveVariables("file:${MUSE_HOME}/proxy/lib/mnm.jar"))
            };
        }catch(MalformedURLException mue){
            // On a bad URL the loader is still created, but with no extra jars.
            MuseProxy.log(2, this, "Invalid URL: " + mue.getMessage());
        }
        getSettingsFromRequestHandlersGeneralOptions();

        MuseProxy.log(4, this, "Enabling the "+Constants.getProperty("PLATFORM_ID")+
            " Navigation Manager filters.");
        setClassLoader();
        createFilters(null);
    }

    /**
     * Reloads definitions and rebuilds every factory against a new empty preferences map, so each
     * filter gets newly created FilterPrefs. The timeout check runs only after the rebuild, so a
     * failing check throws while the new filters and preferences are already in place.
     */
    public void refresh() throws Exception{
        synchronized (lock){
            getSettingsFromRequestHandlersGeneralOptions();
            Map<String, FilterPrefs> newFilterPrefs = new ConcurrentHashMap<String, FilterPrefs>();
            createFilters(newFilterPrefs);
            // The new map is filled while createFilters runs and published only afterwards, so
            // getFilterPrefs keeps answering from the old map until this point.
            filterPrefs = newFilterPrefs;

            MuseProxy.log(4, this, "Refresh was called - recreated "+
                Constants.getProperty("PLATFORM_ID")+" Navigation Manager filters.");

            long atTimeout = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
            long nsTimeout = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
            // The token timeout must exceed the session timeout by at least 120000. Example:
            // nsTimeout 1800000 and atTimeout 1900000 gives 1900000 < 1920000, so it logs and
            // throws; atTimeout 1920000 passes.
            if (atTimeout < nsTimeout + 120000){
                System.err.println("AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml must be " +
                        "significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml. " +
                        "Current values: " + atTimeout + ", " + nsTimeout + ".");
                MuseProxy.log(1, this, "AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml must be " +
                        "significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml. " +
                        "Current values: " + atTimeout + ", " + nsTimeout + ".");
                throw new Exception("AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml " +
                        "must be significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml. " +
                        "Current values: " + atTimeout + ", " + nsTimeout + ".");
            }
        }
    }

    /**
     * Builds a fresh factory list from the enabled definitions and publishes it in one swap at the
     * end. A null argument means the current preferences map is used and extended.
     */
    private void enableMuseProxyFilters(Map<String, FilterPrefs> newFilterPrefs) {
        setClassLoader();

        Map<String, FilterPrefs> theFilterPrefs = null;
        if (newFilterPrefs != null) {
            theFilterPrefs = newFilterPrefs;
        }
        else {
            theFilterPrefs = this.filterPrefs;
        }

        List<FilterFactory> tmpEnabledFiltersList = new ArrayList<FilterFactory>();
        List<FilterDefinition> allSupportedFilterDefinitions = new ArrayList<FilterDefinition> ();

        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            allSupportedFilterDefinitions.add(currentSupportedFiltersDefinition);
        }

        for (FilterDefinition currentFilterDefinition : allSupportedFilterDefinitions) {
            // Disabled definitions get no factory and no new preferences entry, but any
            // preferences they already have stay in the map.
            if (false == currentFilterDefinition.isEnabled()) {
                continue;
            }
            String filterName = currentFilterDefinition.getName();
            String filterClassName = currentFilterDefinition.getClassName();
            String filterConfigurationFile = currentFilterDefinition.getConfigurationFileName();
            Object supposedFilterFactory;
            try{
                try {
                    // First tries this class's own class path. Any Throwable, for example a
                    // missing class or a linkage error, falls back to the dedicated loader under
                    // lock, so the loader cannot be swapped mid-load. An Exception from the
                    // fallback is logged below and skips the filter; an Error from it propagates
                    // out of this method.
                    supposedFilterFactory = Class.forName (filterClassName).newInstance ();
                } catch (Throwable e) {
                    synchronized (lock) {
                        supposedFilterFactory = mnmClassLoader.loadClass (filterClassName).newInstance ();
                    }
                }
                // instanceof is already false for null, so a class that is not a FilterFactory is
                // only logged and skipped.
                if(supposedFilterFactory != null && supposedFilterFactory instanceof FilterFactory)
                {
                    FilterFactory filterFactory = (FilterFactory)supposedFilterFactory;
                    filterFactory.setManager(this);
                    // The first time a name is seen, its preferences are created, given the
                    // definition's configuration file under CONFIGURATION_FILE if there is one,
                    // and stored. Later rebuilds reuse that same object, so changes made to it
                    // persist.
                    FilterPrefs prefs = theFilterPrefs.get(filterName);
                    if (prefs == null) {
                        prefs = FilterPrefs.createFilterPrefs(filterName);
                        if(filterConfigurationFile != null) {
                            prefs.put("CONFIGURATION_FILE", filterConfigurationFile);
                        }
                        theFilterPrefs.put(filterName, prefs);
                    }
                    filterFactory.setPrefs(prefs);
                    if (!prefs.isInitialized()) {
                        prefs.setInitialized(true);
                    }
                    tmpEnabledFiltersList.add(filterFactory);
                }
                else
                {
                    MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It does not implement the FilterFactory interface");
                }
            } catch (Exception x){
                MuseProxy.log(1, this, "WARNING: Can't load "+filterClassName+": "+x + ". You may need to restart " +
                    Constants.getProperty("PRODUCT_ID") + " with a different CLASSPATH.");
            }
        }

        synchronized (lock) {
            // Readers never take the lock; because the field is volatile they see either the whole
            // old array or the whole new one.
            enabledFilters = tmpEnabledFiltersList.toArray(new FilterFactory[tmpEnabledFiltersList.size()]);
        }
    }

    /**
     * Replaces the loader only when there is none or it reports modified(). The old loader is
     * stopped, and a LifecycleException from stopping is ignored. Clearing configured makes the
     * next resetFilters recreate filters from classes of the new loader.
     */
    private void setClassLoader()
    {
        synchronized (lock) {
            if(this.mnmClassLoader == null || this.mnmClassLoader.modified()) {
                //stop the class loader.
                try
                {
                    if (this.mnmClassLoader != null)
                    {
                        MuseProxy.log(4, this, "Stopping the class loader for "+
                            Constants.getProperty("PLATFORM_ID")+" Navigation Manager.");
                        this.mnmClassLoader.stop ();
                        this.mnmClassLoader = null;
                    }
                }
                catch (LifecycleException e) {
                }
                this.configured = false;
                System.gc();

                MuseProxy.log(4, this, "Creating the class loader for "+
                    Constants.getProperty("PLATFORM_ID")+" Navigation Manager.");

                String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
                File tempFile = null;
                if ((tmpDir != null) && (tmpDir.length() > 0)) {
                    tempFile = new File(tmpDir);
                }
                // The temporary directory is passed only when the option is set and is an absolute
                // path; a relative or empty value falls back to the two-argument constructor.
                if ((tempFile != null) && ( tempFile.isAbsolute() == true )) {
                    this.mnmClassLoader = new ICEClassLoader (this.mnmClassPathURLs, null, this.getClass().getClassLoader (), tempFile);
                }
                else {
                    this.mnmClassLoader = new ICEClassLoader (this.mnmClassPathURLs, this.getClass().getClassLoader ());
                }
                try{
                    // The version is read only for the log message; an IOException just skips that
                    // message.
                    String version = MuseProxyServerUtils.getMNMVersion(mnmClassLoader);
                    if(version != null && version.length() > 0){
                        MuseProxy.log(4, this, "Loaded the version "+version+" of "+
                            Constants.getProperty("PLATFORM_ID")+" Navigation Manager component.");
                    }
                }catch(IOException e){
                    //ignored
                }
            }
        }
    }

    /**
     * Checks for a modified loader only when one already exists; before the first setClassLoader
     * call this returns null.
     */
    public ICEClassLoader getClassLoader (){
        if(this.mnmClassLoader != null){
            setClassLoader ();
        }
        return mnmClassLoader;
    }

    /**
     * The argument is compared with each enabled factory's fully qualified class name, so a short
     * filter name never matches.
     */
    public boolean isEnabled (String filterName){
        boolean result = false;
        FilterFactory[] lastEnabledFilters = this.enabledFilters;
        for(FilterFactory currentEnabledFilterFactory : lastEnabledFilters) {
            if(currentEnabledFilterFactory.getClass().getName().compareTo(filterName) == 0){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The definition's description, with variables resolved against the Constants properties,
     * takes priority. Only when no definition has the class does it ask an enabled factory; null
     * if neither matches.
     */
    public String getDescription (String filterClassName){
        String filterDescription = null;
        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            if (currentSupportedFiltersDefinition.getClassName().equals(filterClassName))
            {
                filterDescription = ICEConfiguration.resolveVariables(currentSupportedFiltersDefinition.getDescription(), Constants.getPropertiesAsICEProperties());
                break;
            }
        }
        if(filterDescription != null)
        {
            return filterDescription;
        }
        FilterFactory[] lastEnabledFilters = this.enabledFilters;
        for(FilterFactory currentEnabledFilterFactory : lastEnabledFilters) {
            if (currentEnabledFilterFactory.getClass().getName().equals(filterClassName)){
                filterDescription = currentEnabledFilterFactory.getDescription();
                break;
            }
        }
        if(filterDescription != null)
        {
            return filterDescription;
        }
        return null;
    }

    /**
     * Class names in definition order, disabled ones included; duplicates are kept.
     */
    public List<String> getSupportedFiltersAsStrings () {
        List<String> resultList = new ArrayList<String>(32);

        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            String filterClassName = currentSupportedFiltersDefinition.getClassName();
            resultList.add(filterClassName);
        }
        return resultList;
    }

    /**
     * The list is new, but its elements are the manager's own definition objects, so calling
     * setEnabled on them changes what the next rebuild enables.
     */
    public List<FilterDefinition> getSupportedFiltersDefinitions () {
        List<FilterDefinition> resultList = new ArrayList<FilterDefinition> ();

        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            resultList.add(currentSupportedFiltersDefinition);
        }
        return resultList;
    }

    /**
     * A copy of the current snapshot; later rebuilds do not change a list already returned.
     */
    public List<FilterFactory> getEnabledFilters () {
        List<FilterFactory> resultList = new ArrayList<FilterFactory>();
        FilterFactory[] lastEnabledFilters = this.enabledFilters;
        for(FilterFactory currentEnabledFilter : lastEnabledFilters) {
            resultList.add (currentEnabledFilter);
        }
        return resultList;
    }

    /**
     * Rebuilds the factories, then asks each one for a filter. A factory that throws is logged and
     * skipped, so the result can be shorter than the factory array. configured is set even when
     * some factories failed.
     */
    private Filter[] createFilters(Map<String, FilterPrefs> newFilterPrefs) {
        enableMuseProxyFilters(newFilterPrefs);
        FilterFactory[] lastEnabledFilters = this.enabledFilters;
        List<Filter> currentEnabledFiltersList = new ArrayList<Filter>();
        for(int i=0; i < lastEnabledFilters.length; i++)
        {
            FilterFactory currentEnabledFilterFactory = lastEnabledFilters[i];
            try
            {
                Filter currentFilter = currentEnabledFilterFactory.createFilter();
                currentEnabledFiltersList.add(currentFilter);
            }
            catch(Throwable e)
            {
                MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
            }
        }

        this.configured = true;

        Filter[] enabledFiltersArray = currentEnabledFiltersList.toArray(new Filter[currentEnabledFiltersList.size()]);
        return enabledFiltersArray;
    }

    /**
     * setClassLoader may clear configured first. If configured is false, createFilters rebuilds
     * everything, which sets configured, so the second block runs as well: resetFilter is called
     * on each new factory, and those results replace the createFilters array.
     */
    public Filter[] resetFilters(){
        setClassLoader();
        Filter[] filtersArray = null;
        synchronized(lock) {
            if(this.configured == false){
                filtersArray = createFilters(null);
                MuseProxy.log(4, this, "Recreated "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager filters.");
            }
        }
        if (this.configured) {
            FilterFactory[] lastEnabledFilters = this.enabledFilters;
            List<Filter> currentFiltersList = new ArrayList<Filter>();
            for( int i=0; i<lastEnabledFilters.length; i++)
            {
                FilterFactory currentFilterFactory = lastEnabledFilters[i];
                try
                {
                    Filter currentFilter = currentFilterFactory.resetFilter();
                    currentFiltersList.add(currentFilter);
                }
                catch(Throwable e)
                {
                    MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
                }
            }
            filtersArray = currentFiltersList.toArray(new Filter[currentFiltersList.size()]);
        }
        return filtersArray;
    }

    /**
     * Splits on commas and trims each token. StringTokenizer drops empty runs, so "a,,b" gives [a,
     * b], but "a, ,b" gives [a, "", b], and the empty name then fails the supported check.
     */
    public boolean setEnabledFilters(String filterClassesNamesAsString) {
        StringTokenizer stringTokenizer = new StringTokenizer(filterClassesNamesAsString,",");
        String[] filterClassNamesArray = new String[stringTokenizer.countTokens()];
        int i = 0;
        while(stringTokenizer.hasMoreTokens())
        {
            String filterClassName = stringTokenizer.nextToken().trim();
            filterClassNamesArray[i] = filterClassName;
            i++;
        }
        return setEnabledFilters(filterClassNamesArray);
    }

    /**
     * Validation is all-or-nothing: any unknown name returns false before any definition changes.
     * Duplicates collapse in the set, and an empty array disables every definition. Factories are
     * rebuilt with the existing preferences, but filters are not recreated until resetFilters.
     */
    public boolean setEnabledFilters(String[] filterClassesNames) {
        Set<String> enabledFiltersClassesSet = new HashSet<String>();
        for(String enabledFilterClassName : filterClassesNames) {
            enabledFiltersClassesSet.add(enabledFilterClassName);
        }
        Set<String> supportedFiltersClassesSet = new HashSet<String>();
        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            String filterClassName = currentFilterDefinition.getClassName();
            supportedFiltersClassesSet.add(filterClassName);
        }
        for(String currentEnabledFilterClassName : enabledFiltersClassesSet) {
            if(!supportedFiltersClassesSet.contains(currentEnabledFilterClassName)) {
                MuseProxy.log(2, this, "WARNING: Can't load "+currentEnabledFilterClassName+": It was not found in the list of supported filters.");
                return false;
            }
        }
        //at this point we know that all names that were passed here are supported filters' names, so no parsing for them needs to be done
        //the next step is to extract the filter definitions for those filter that were passed here as parameters

        for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions) {
            String currentFilterClassName = currentFilterDefinition.getClassName();
            if(enabledFiltersClassesSet.contains(currentFilterClassName)) {
                currentFilterDefinition.setEnabled(true);
            } else {
                currentFilterDefinition.setEnabled(false);
            }
        }
        this.configured = false;
        enableMuseProxyFilters(null);
        return true;
    }

    /**
     * Returns true only when the state actually changed. It returns false for null, for an unknown
     * class, or for a filter that is already enabled; only the unknown case is logged.
     */
    public boolean enable(String filterClassName) {
        if (filterClassName == null) {
            return false;
        }
        FilterDefinition chosenFilterDefinition = null;
        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if(filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }
        if(chosenFilterDefinition == null) {
            MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It was not found in the list of supported filters.");
            return false;
        }
        if(chosenFilterDefinition.isEnabled()) {
            return false;
        }
        MuseProxy.log(4, this, "Enabling "+filterClassName);
        chosenFilterDefinition.setEnabled(true);
        this.configured = false;
        enableMuseProxyFilters(null);
        return true;
    }

    /**
     * Mirror of enable: false for null, for an unknown class, or for a filter that is already
     * disabled.
     */
    public boolean disable(String filterClassName) {
        if (filterClassName == null) {
            return false;
        }
        FilterDefinition chosenFilterDefinition = null;
        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if(filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }
        if(chosenFilterDefinition == null) {
            MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It was not found in the list of supported filters.");
            return false;
        }
        if(!chosenFilterDefinition.isEnabled()) {
            return false;
        }
        MuseProxy.log(4, this, "Disabling "+filterClassName);
        chosenFilterDefinition.setEnabled(false);
        this.configured = false;
        enableMuseProxyFilters(null);
        return true;
    }

    public void disableAll() {
        // Marks the proxy options as not initialized before disabling every filter; the rebuild
        // below then leaves the factory array empty.
        MuseProxy.getOptions().setInitialized(false);
        FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
        for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if(currentFilterDefinition.isEnabled())
            {
                MuseProxy.log(4, this, "Disabling "+currentFilterDefinition.getClassName());
                currentFilterDefinition.setEnabled(false);
            }
        }
        this.configured = false;
        enableMuseProxyFilters(null);
    }

    /**
     * Matches on the definition's name, not its class name, and keeps scanning, so with duplicate
     * names the last definition wins. Returns null for null or empty input, or when nothing
     * matches.
     */
    public String getConfigFile(String filterName){
        if(filterName != null && filterName.length() != 0)
        {
            FilterDefinition chosenFilterDefinition = null;
            FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
            for(FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
            {
                if(filterName.equals(currentFilterDefinition.getName()))
                {
                    chosenFilterDefinition = currentFilterDefinition;
                }
            }
            if(chosenFilterDefinition != null)
            {
                return chosenFilterDefinition.getConfigurationFileName();
            }
            return null;
        }
        return null;
    }

    /**
     * Null for a null or empty name, or for a name that has no preferences yet.
     */
    public Prefs getFilterPrefs(String filterName){
        if(filterName != null && filterName.length() > 0) {
            return filterPrefs.get(filterName);
        }
        return null;
    }

    public Prefs getFilterPrefs(Class filterClass){
        // Uses the class's simple name: com.a.FooFilter looks up FooFilter. This only finds
        // preferences when the filter's configured name equals that simple name.
        String filterName = filterClass.getName();
        if(filterName.indexOf(".") != -1) {
            filterName = filterName.substring(filterName.lastIndexOf(".")+1);
        }
        return getFilterPrefs(filterName);
    }

    /**
     * Matches on class name without breaking out of the loop, so the last matching definition is
     * returned.
     */
    public FilterDefinition getFilterDefinitionForFilterClassName(String filterClassName)
    {
        if(filterClassName != null && filterClassName.length() != 0)
        {
            FilterDefinition chosenFilterDefinition = null;
            FilterDefinition [] lastSupportedFiltersDefinitions = this.supportedFiltersDefinitions;
            for(FilterDefinition currentFilterDefinition:lastSupportedFiltersDefinitions)
            {
                if(filterClassName.equals(currentFilterDefinition.getClassName()))
                {
                    chosenFilterDefinition = currentFilterDefinition;
                }
            }
            return chosenFilterDefinition;
        }
        return null;
    }

/**
 * When the option is missing or is not a Filters object, the previous definitions stay in place;
 * on the constructor's call they stay empty, and no filter gets enabled.
 */
private void getSettingsFromRequestHandlersGeneralOptions()
{
    Object tmpFiltersObject = MuseProxy.getOptions().get("NAVIGATION_MANAGER_FILTERS");
    if(tmpFiltersObject != null && tmpFiltersObject instanceof Filters)
    {
        this.filters = (Filters)tmpFiltersObject;
        this.supportedFiltersDefinitions = filters.getFilterDefinitions().toArray(new FilterDefinition[0]);
    }
    else
    {
        return;
    }
}
}
