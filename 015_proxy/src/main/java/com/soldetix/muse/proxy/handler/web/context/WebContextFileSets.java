/*
 * Keeps the file sets of a web context and, for a resource path, answers with the type and
 * pre-processing flag of the first file set whose pattern matches. Its own loader adds the sets
 * through addFileSet in document order, and both lookups go through one private search.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The file sets of a web context, in the order they were defined. Each file set has a type, an
 * optional FreeMarker pre-processing flag and the URL patterns of its files, relative to the
 * resources directory; the first file set with a matching pattern decides.
 */
public class WebContextFileSets
{
	private List<FileSet> fileSets = new ArrayList<FileSet>();
	private WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = new WebContextFileSetsLoaderXml(this);

	public void addFileSet(WebContextFileSetType type, Boolean preProcessing, List<String> urlPatterns)
	{
		fileSets.add(new FileSet(type, preProcessing, urlPatterns));
	}

	public WebContextFileSetType getFileSetTypeForResource(String resourcePath)
	{
		FileSet fileSet = getFileSetForResource(resourcePath);
		// Null means no file set matched, so callers must handle an unlisted resource apart from
		// every listed type.
		return fileSet == null ? null : fileSet.type;
	}

	public Boolean isPreProcessingForResource(String resourcePath)
	{
		FileSet fileSet = getFileSetForResource(resourcePath);
		// Null here means either no match or a matching set without a PRE_PROCESSING value, and
		// the two cases cannot be told apart.
		return fileSet == null ? null : fileSet.preProcessing;
	}

	private FileSet getFileSetForResource(String resourcePath)
	{
		if (resourcePath == null)
		{
			return null;
		}
		if (!resourcePath.startsWith("/"))
		{
			// Patterns are written from the resources directory root, so "css/a.css" is searched
			// as "/css/a.css".
			resourcePath = "/" + resourcePath;
		}
		// Order decides: a resource matched by a PUBLIC set listed first stays PUBLIC, even if a
		// later PRIVATE set also matches.
		for (FileSet fileSet : fileSets)
		{
			for (String urlPattern : fileSet.urlPatterns)
			{
				if (URLPatternMatcher.matchURLFilePattern(resourcePath, urlPattern))
				{
					return fileSet;
				}
			}
		}
		return null;
	}

	public WebContextFileSetsLoaderXml getWebContextFileSetsLoaderXml()
	{
		return webContextFileSetsLoaderXml;
	}

	private static class FileSet
	{
		private WebContextFileSetType type;
		private Boolean preProcessing;
		private List<String> urlPatterns;

		private FileSet(WebContextFileSetType type, Boolean preProcessing, List<String> urlPatterns)
		{
			this.type = type;
			this.preProcessing = preProcessing;
			// The pattern list is kept as given, not copied.
			this.urlPatterns = urlPatterns;
		}
	}
}
