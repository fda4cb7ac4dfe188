/*
 * Walks the given names in order, opening each as a file or else as a class-loader resource, and
 * adds every certificate found to one in-memory store of the default type. The store is made only
 * at the first source found, so null means no name was readable.
 */
package com.soldetix.ice.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Builds a key store of trusted X.509 certificates.
 */
public class ICEKeystoreFactory {

	/** Can't instantiate */
	private ICEKeystoreFactory() { }

	/**
	 * A key store holding the certificates of the given files, each read from the file system
	 * or, when there is no such file, from the class loader.
	 *
	 * @return the key store, or null when none of the certificates is found
	 */
	public static KeyStore createKeystore(String[] certificateFiles, String password, ClassLoader classLoader) throws FileNotFoundException, IOException {
		KeyStore keyStore = null;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < certificateFiles.length; i++) {
				File file = new File(certificateFiles[i]);
				InputStream in = file.isFile() ? new FileInputStream(file)
						: (classLoader == null ? null : classLoader.getResourceAsStream(certificateFiles[i]));
				if (in == null) {
					continue;
				}
				try {
					if (keyStore == null) {
						keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						// Loading a null stream initializes an empty store.
						keyStore.load(null, password == null ? null : password.toCharArray());
					}
					int n = 0;
					for (Certificate certificate : factory.generateCertificates(in)) {
						// Aliases join file index and certificate index, so the third certificate
						// of the second file becomes cert1-2 and entries never collide.
						keyStore.setCertificateEntry("cert" + i + "-" + (n++), certificate);
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// IOExceptions pass through; other failures, such as a bad certificate, are wrapped as
			// IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return keyStore;
	}
}
