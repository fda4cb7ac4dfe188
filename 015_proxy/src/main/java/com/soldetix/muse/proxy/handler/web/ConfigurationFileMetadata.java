/*
 * A value object over File's absolute path, length and lastModified. It has no setters, so a
 * snapshot never changes after construction and can be kept and compared with a later one.
 */
package com.soldetix.muse.proxy.handler.web;

import java.io.File;
import java.io.Serializable;

/**
 * The path, size and last modification time of a configuration file. Two metadata objects are
 * equal when all three match, so a refresher can tell whether the file changed since it was
 * loaded.
 */
public class ConfigurationFileMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String path = null;
	private long length = 0;
	private long lastModified = 0;

	public ConfigurationFileMetadata(String path, long length, long lastModified)
	{
		this.path = path;
		this.length = length;
		this.lastModified = lastModified;
	}

	/**
	 * Returns the metadata of the given file, or null for a null or missing file.
	 */
	public static ConfigurationFileMetadata getConfigurationFileMetadata(File file)
	{
		// A missing file yields null rather than a zero-length snapshot, so callers must treat
		// null as "no file".
		if (file == null || !file.exists())
		{
			return null;
		}
		return new ConfigurationFileMetadata(file.getAbsolutePath(), file.length(), file.lastModified());
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ConfigurationFileMetadata))
		{
			return false;
		}
		ConfigurationFileMetadata metadata = (ConfigurationFileMetadata) other;
		// The path is compared null-safely. Length and timestamp must match exactly, so touching a
		// file without changing its contents still makes the snapshots differ.
		return length == metadata.length && lastModified == metadata.lastModified
				&& (path == null ? metadata.path == null : path.equals(metadata.path));
	}

	@Override
	public int hashCode()
	{
		// The three hashes are combined with XOR, so equal objects always get equal hash codes, as
		// equals requires.
		return (path == null ? 0 : path.hashCode()) ^ Long.hashCode(length) ^ Long.hashCode(lastModified);
	}
}
