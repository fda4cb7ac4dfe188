/*
 * The public constructor first copies file jars into the temporary folder, then hands the parent
 * URLClassLoader the copies' URLs in place of the originals, while recording the original files
 * and their timestamps by index. modified() rechecks those original timestamps, so replacing a jar
 * is noticed even though classes come from its copy. stop() closes the loader and only then
 * deletes the copies.
 */
package com.soldetix.ice.core.loader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.catalina.LifecycleException;

/**
 * A class loader over jar files and folders that tells when one of its files has changed, so
 * that the caller can stop it and load the classes again. With a temporary folder, each jar is
 * loaded from a copy made there, so the original can be replaced while the loader is in use.
 */
public class ICEClassLoader extends URLClassLoader {

	private final File[] files;
	private final long[] lastModified;
	private final File[] copies;

	public ICEClassLoader(URL[] urls, ClassLoader parent) {
		this(urls, null, parent, null);
	}

	/**
	 * @param factory       the stream handler factory of the URLs, may be null
	 * @param tempDirectory where the jars are copied, may be null
	 */
	public ICEClassLoader(URL[] urls, URLStreamHandlerFactory factory, ClassLoader parent, File tempDirectory) {
		// copyJars runs inside the this(...) call because the copies must exist before super()
		// receives the URL list.
		this(urls, factory, parent, tempDirectory, copyJars(urls, tempDirectory));
	}

	private ICEClassLoader(URL[] urls, URLStreamHandlerFactory factory, ClassLoader parent, File tempDirectory, File[] copies) {
		super(loadedUrls(urls, copies), parent, factory);
		this.copies = copies;
		this.files = new File[urls.length];
		this.lastModified = new long[urls.length];
		for (int i = 0; i < urls.length; i++) {
			files[i] = toFile(urls[i]);
			lastModified[i] = files[i] == null ? 0 : files[i].lastModified();
		}
	}

	private static File toFile(URL url) {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			// A URL that is not a valid URI falls back to its raw path, where escapes such as %20
			// are left as written.
			return new File(url.getPath());
		}
	}

	private static File[] copyJars(URL[] urls, File tempDirectory) {
		File[] copies = new File[urls.length];
		if (tempDirectory == null) {
			return copies;
		}
		for (int i = 0; i < urls.length; i++) {
			File file = toFile(urls[i]);
			// Only existing regular files are copied; folders and other protocols keep their
			// original URL.
			if (file != null && file.isFile()) {
				try {
					tempDirectory.mkdirs();
					copies[i] = File.createTempFile("ice", "-" + file.getName(), tempDirectory);
					Files.copy(file.toPath(), copies[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
					copies[i].deleteOnExit();
				} catch (IOException e) {
					// A failed copy leaves null here, so that jar is loaded from its original
					// file.
					copies[i] = null;
				}
			}
		}
		return copies;
	}

	private static URL[] loadedUrls(URL[] urls, File[] copies) {
		URL[] loaded = urls.clone();
		for (int i = 0; i < urls.length; i++) {
			if (copies[i] != null) {
				try {
					loaded[i] = copies[i].toURI().toURL();
				} catch (MalformedURLException e) {
				}
			}
		}
		return loaded;
	}

	/** Tells if one of the files has been changed, added or removed since it was loaded. */
	public boolean modified() {
		for (int i = 0; i < files.length; i++) {
			// A deleted file reads as 0, so removal counts as a change; a file missing from the
			// start stays at 0 and is never reported.
			if (files[i] != null && files[i].lastModified() != lastModified[i]) {
				return true;
			}
		}
		return false;
	}

	/** Closes the loader and deletes its copies. */
	public void stop() throws LifecycleException {
		try {
			// The loader is closed before the deletes so the copies are no longer open; if close
			// fails, the exception is wrapped and the copies remain until exit.
			close();
		} catch (IOException e) {
			throw new LifecycleException(e);
		}
		for (File copy : copies) {
			if (copy != null) {
				copy.delete();
			}
		}
	}
}
