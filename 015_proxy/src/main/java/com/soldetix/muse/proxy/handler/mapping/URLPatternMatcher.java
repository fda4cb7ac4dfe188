package com.soldetix.muse.proxy.handler.mapping;

/**
 * Matches URL files such as "/admin/index.html?x=1" against patterns in which '*' stands for any
 * sequence of characters, for example "/admin/*", "*.html" or "/*". A pattern ending with "/*"
 * also matches its prefix without the slash, so "/admin/*" matches "/admin".
 */
public class URLPatternMatcher
{
	public static boolean matchURLFilePattern(String urlFile, String pattern)
	{
		if (urlFile == null || pattern == null)
		{
			return false;
		}
		pattern = pattern.trim();
		if (pattern.endsWith("/*") && urlFile.equals(pattern.substring(0, pattern.length() - 2)))
		{
			return true;
		}
		return matches(urlFile, 0, pattern, 0);
	}

	private static boolean matches(String text, int textIndex, String pattern, int patternIndex)
	{
		while (patternIndex < pattern.length())
		{
			char patternChar = pattern.charAt(patternIndex);
			if (patternChar == '*')
			{
				for (int i = text.length(); i >= textIndex; i--)
				{
					if (matches(text, i, pattern, patternIndex + 1))
					{
						return true;
					}
				}
				return false;
			}
			if (textIndex >= text.length() || text.charAt(textIndex) != patternChar)
			{
				return false;
			}
			textIndex++;
			patternIndex++;
		}
		// Anchored at both ends: with the pattern used up, only an exhausted text matches, so "/a"
		// fails on "/a/b".
		return textIndex == text.length();
	}
}
