package com.soldetix.ice.util.data;

/**
 * A record made of named fields. A field name may carry attributes in XPath form, e.g.
 * <code>URL[@scheme="URL"]</code>, and a field may occur several times.
 */
public abstract class ICERecord {

	/** Adds one more occurrence of the field. */
	public abstract void addField(String field, String value);

	/** Sets the first occurrence of the field, adding it when there is none. */
	public abstract void setField(String field, String value);

	/** Removes every occurrence of the field. */
	public abstract void removeField(String field);

	/** Tells if the section holds fields nested in fields; callers look for this method. */
	public abstract boolean isMultiLevel(Object section);
}
