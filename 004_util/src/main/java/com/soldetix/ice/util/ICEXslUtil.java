/*
 * Applies XSLT style sheets to XML input and returns the output as text in a StringWriter. The
 * String, InputStream and Reader overloads all lead to the Reader-plus-ClassLoader method. That
 * method finds the style sheet on disk or through a class loader, compiles it to Templates and
 * keeps it in a static expiring cache keyed by sheet name and loader. A cached Templates is reused
 * until the backing file's length or modification time changes. Cached and freshly loaded sheets
 * are rendered through the Templates overload, while the Source overload compiles and renders
 * without the cache.
 */
package com.soldetix.ice.util;

import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.util.cache.ObjectCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class ICEXslUtil {

    /**
     * Holds compiled style sheets keyed by sheet name plus class loader hash; entries expire after
     * twice the session's maximum inactive interval when that can be read.
     */
    private static final ObjectCache<CacheEntry> cachedStyleSheets;
    static {
	  // The default is ObjectCache.EXPIRATION_INTERVAL, one hour in milliseconds. It applies when the
	  // session interval can't be read.
	  long cacheExpirationTime = ObjectCache.EXPIRATION_INTERVAL;
	  // Any failure reading the interval, including errors, leaves the default in place; the 2l
	  // literal makes the product a long.
	  try { cacheExpirationTime = ICESession.getMaxInactiveInterval() * 2l; } catch (Throwable e1) {}
      cachedStyleSheets = new ObjectCache<CacheEntry>(cacheExpirationTime, true);
    }

    /**
     * Recoverable errors and warnings are dropped so the transform carries on; only fatal errors
     * abort it, surfacing as a TransformerException from transform().
     */
    static class ICEXslErrorListener implements ErrorListener {
	    public void error(TransformerException exception) throws TransformerException { }
	    public void fatalError(TransformerException exception) throws TransformerException { throw exception; }
	    public void warning(TransformerException exception) throws TransformerException { }
    }

    /** Can't instantiate */
    private ICEXslUtil() { }

    // XML document xml XSL template and and it's parameters pairs
    public static Writer renderXmlDocument(Source xmlInputSource, Templates preparedStyleSheet,Hashtable parameters) throws SAXException {

	    // Render the XML document using the prepared template
	    Writer out = new StringWriter();
	    Result result = new StreamResult(out);

	    Transformer transformer = null;

	    // Write the document
	    try {
	        // The Templates object is shared through the cache, so a new Transformer is built for
	        // each call rather than reused across calls.
	        transformer = preparedStyleSheet.newTransformer();
	        transformer.setErrorListener( new ICEXslErrorListener() );
	    } catch (TransformerConfigurationException e) {
	        throw new SAXException("Style sheet error: "+e.getMessage());
	    }

	    // A null table means no parameters. Keys go through toString and values are passed on as
	    // objects unchanged, unlike the Source overload, which converts them to strings.
	    if(parameters != null) {
	        Set keys = parameters.keySet();
	        Iterator i = keys.iterator();
	        while(i.hasNext())  {
		        String key = i.next().toString();
		        transformer.setParameter( key , parameters.get(key) );
	        }
	    }

	    try {
	        transformer.transform(xmlInputSource, result);
	    } catch (TransformerException e) {
	        // Only the message is carried over; the TransformerException is not attached as the
	        // cause.
	        throw new SAXException("Style sheet error: "+e.getMessage());
	    }

	    return out;
    }

    // XML document and XSL template (not precompiled) and it's parameters pairs
    public static Writer renderXmlDocument(Source xmlInputSource, Source xslInputSource,Hashtable parameters) throws SAXException {
        // Render the XML document using the template
        Writer out = new StringWriter();

        // Parse the style sheet file and setup our transformer
        Templates preparedStyleSheet = null;
        // Compiles the sheet on every call; this path never reads or fills the cache.
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = null;

        try{
            preparedStyleSheet = factory.newTemplates(xslInputSource);
            transformer = preparedStyleSheet.newTransformer();
            transformer.setErrorListener( new ICEXslErrorListener() );
        } catch ( TransformerConfigurationException e )  {
            throw new SAXException("Style sheet error: "+e.getMessage());
        }

        Result result =  new StreamResult(out);
        if(parameters != null) {
            Set keys = parameters.keySet();
            Iterator i = keys.iterator();
            while(i.hasNext())	{
                String key = i.next().toString();
                String value = parameters.get(key).toString();
                transformer.setParameter(key,value);
            }
        }

	    try {
	        transformer.transform(xmlInputSource, result);
	    } catch (TransformerException e) {
	        throw new SAXException("Style sheet error: "+e.getMessage());
	    }

        return out;
    }

    // XML InputStream and String of a file system file (XSL template) and it's parameters pairs
    public static Writer renderXmlDocument(InputStream xmlInputStream, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {

	    InputStreamReader reader = null;
    	// Decodes the stream as UTF-8, falling back to the platform default charset only if UTF-8
    	// is reported unsupported.
    	try { reader = new InputStreamReader(xmlInputStream,"UTF-8"); } catch (UnsupportedEncodingException e) { reader = new InputStreamReader(xmlInputStream); }
    	return renderXmlDocument(reader, styleSheetName, parameters);
    }

    // XML Reader and String of a file system file (XSL template) and it's parameters pairs
    public static Writer renderXmlDocument(Reader xmlReader, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {
		// Uses the class loader that loaded ICEXslUtil for the resource fallback.
		return renderXmlDocument(xmlReader, styleSheetName, parameters, ICEXslUtil.class.getClassLoader());
    }

    public static Writer renderXmlDocument(Reader xmlReader, String styleSheetName, Hashtable parameters, ClassLoader classLoader) throws FileNotFoundException, SAXException {

    	String key = styleSheetName;
    	// The loader hash keeps the same sheet name resolved by different loaders in separate
    	// entries, e.g. "main.xsl-12345"; a null loader leaves the plain name as the key.
    	if (classLoader != null) key += "-" + Integer.toString(classLoader.hashCode());
    	CacheEntry cacheEntry = cachedStyleSheets.getObject(key);

	    // Flag to ignore or not the already prepared (and cached) template for the given style sheet
	    long lastModified = 0l;
	    // A stored -1, meaning the entry was built from a resource, is compared as 0.
	    if (cacheEntry != null && cacheEntry.getLastModified() != -1) lastModified = cacheEntry.getLastModified();
	    long size = 0l;
	    if (cacheEntry != null && cacheEntry.getSize() != -1) size = cacheEntry.getSize();
	    boolean modified = false;
		// By default a file-backed entry counts as stale, so it is rebuilt if its file has
		// vanished, while a resource-backed entry is reused. If the file exists, its timestamp and
		// length decide instead, so a resource entry compared as (0, 0) is rebuilt as soon as a
		// real file appears at that path.
		if (cacheEntry != null) modified = cacheEntry.isFile();

		File styleSheetFile = new File(styleSheetName);
		if (styleSheetFile.exists()) modified = styleSheetFile.lastModified() != lastModified || styleSheetFile.length() != size;

		if (cacheEntry != null && modified == false) {
	    	Source xmlInputSource = new StreamSource(xmlReader);
	        return renderXmlDocument(xmlInputSource, cacheEntry.getTemplate(), parameters);
		} else {

			InputStream xslStream = null;

	        try {

	            try {

	            	// Tries the disk path first; a missing file falls through to the class loader
	            	// lookups.
	            	xslStream =  new BufferedInputStream(new FileInputStream(styleSheetName));

	            } catch (FileNotFoundException e) {
		            // Load the style sheet using classLoader
		            xslStream = classLoader.getResourceAsStream("/" + styleSheetName);
		            // Tries the name with and without a leading slash, then the bare file name the
		            // same way, e.g. xsl/a.xsl gives /xsl/a.xsl, xsl/a.xsl, /a.xsl, a.xsl.
		            if (xslStream == null) xslStream = classLoader.getResourceAsStream(styleSheetName);
		            if (xslStream == null) {
	            		String shortStyleSheetName = new File(styleSheetName).getName();
		            	xslStream = classLoader.getResourceAsStream("/" + shortStyleSheetName);
		            	if (xslStream == null) xslStream = classLoader.getResourceAsStream(shortStyleSheetName);
		            }
	            	if (xslStream == null) throw new FileNotFoundException(styleSheetName + " (The system cannot find the resource specified)");
	            }

	        	Source xslInputSource = new StreamSource(xslStream);
	        	Source xmlInputSource = new StreamSource(xmlReader);

	            // Render the XML document using the template
	            // Parse the style sheet file and setup our transformer
	            TransformerFactory factory = TransformerFactory.newInstance();
	            Templates preparedStyleSheet = null;
	            try { preparedStyleSheet = factory.newTemplates(xslInputSource); }
  	        	catch (TransformerConfigurationException e) { throw new SAXException("Style sheet error: "+e.getMessage()); }
	            // New entries are added, while existing ones are updated in place under the same
	            // key. A disk-backed entry stores length and time for the next staleness check; a
	            // resource-backed one stores -1 markers.
	            if (cacheEntry == null) {
	            	if (styleSheetFile.exists())
	            		cacheEntry = new CacheEntry(preparedStyleSheet, styleSheetFile.length(), styleSheetFile.lastModified());
	            	else
	            		cacheEntry = new CacheEntry(preparedStyleSheet);
	            	cachedStyleSheets.addObject(key, cacheEntry);
	            } else {
	            	if (styleSheetFile.exists())
	            		cacheEntry.update(preparedStyleSheet, styleSheetFile.length(), styleSheetFile.lastModified());
	            	else
	            		cacheEntry.update(preparedStyleSheet);
	            }
	            return renderXmlDocument(xmlInputSource, preparedStyleSheet, parameters);

	        } catch (FileNotFoundException e) {
	        	// Prefixes the message so both not-found paths report as style sheet errors.
	        	throw new FileNotFoundException("Style sheet error: "+e.getMessage());
	        } finally {
	        	// The Templates object is fully compiled by now, so the sheet stream can be
	        	// closed; the caller's XML reader is left open.
	        	if (xslStream != null) try { xslStream.close(); } catch (IOException e1) {}
	        }

		}
    }

    // XML document and String of a file system file (XSL template) and it's parameters pairs
    public static String renderXmlDocument(String xmlDocumentString, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {
        StringReader stringReader = new StringReader(xmlDocumentString);
        // The cast holds because every path ends in an overload that returns a StringWriter.
        StringWriter stringWriter = (StringWriter)renderXmlDocument(stringReader, styleSheetName, parameters);
	    return stringWriter.toString();
    }

    /**
     * A size and lastModified of -1 mark an entry compiled from a class loader resource;
     * addedTimeStamp is set only for such entries.
     */
    private static class CacheEntry {

    	private Templates template = null;
    	private long size = -1;
    	private long lastModified = -1;
    	private long addedTimeStamp = -1;

		public CacheEntry(Templates preparedStyleSheet, long size, long lastModified) {
			this.template = preparedStyleSheet;
			this.size = size;
			this.lastModified = lastModified;
			this.addedTimeStamp = -1;
		}

		public CacheEntry(Templates preparedStyleSheet) {
			this.template = preparedStyleSheet;
			this.size = -1;
			this.lastModified = -1;
			this.addedTimeStamp = System.currentTimeMillis();
		}

		/**
		 * True when the entry came from a disk file, that is, when a real length was recorded
		 * instead of the -1 marker.
		 */
		public boolean isFile() {
			if (size != -1) return true;
			return false;
		}

		public Templates getTemplate() {
			return this.template;
		}

		public long getSize() {
			return this.size;
		}

		public long getLastModified() {
			return this.lastModified;
		}

		public long getAddedTimeStamp() {
			return this.addedTimeStamp;
		}

		public void update(Templates preparedStylesheet) {
			this.template = preparedStylesheet;
			this.addedTimeStamp = System.currentTimeMillis();
			this.size = -1;
			this.lastModified = -1;
		}

		public void update(Templates preparedStylesheet, long size, long lastModified) {
			this.template = preparedStylesheet;
			this.size = size;
			this.lastModified = lastModified;
			this.addedTimeStamp = -1;
		}

    }

    public static int getCacheSize() {
    	return cachedStyleSheets.size();
    }

    public static int getFullCacheSize() {
    	return cachedStyleSheets.size(true);
    }

    public static void clearCache() {
        cachedStyleSheets.cleanUp();
    }

}
