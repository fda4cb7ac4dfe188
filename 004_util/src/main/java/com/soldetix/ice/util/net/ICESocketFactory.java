/*
 * Hands out either plain or TLS sockets and server sockets. TLS is used only when both key
 * material and a password were given to a constructor. Each constructor records where the key
 * store comes from (a file path, a stream or a ready KeyStore), plus the key manager algorithm,
 * context protocol, enabled protocols and disabled cipher names. Every create method checks
 * useSSL, lazily builds the matching underlying factory through initSSLSocketFactory or
 * initSocketFactory, and then adjusts the new socket with initSSLServerSocket or initSSLSocket.
 * Client and server SSL factories are built and cached separately. Settings changed through the
 * setters after a side's factory exists do not rebuild that factory.
 */
package com.soldetix.ice.util.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ICESocketFactory extends SSLSocketFactory {
	/**
	 * Initial value of keyStoreFile; every String-path constructor replaces it with its own
	 * argument.
	 */
	public static String KEYSTORE = "${ICE_HOME}/ice.keystore";
	private static String KEYSTORE_PASSWORD = "changeit";
	/**
	 * Last-resort key manager algorithm, used only when KeyManagerFactory.getDefaultAlgorithm()
	 * returns null.
	 */
	public static String KEY_MANAGER_FACTORY = "SunX509";

	/**
	 * Four lazily built delegates, one per side and mode; each stays null until the first create
	 * call for that side and mode.
	 */
	private SSLServerSocketFactory sslServerSocketFactory = null;
	private SSLSocketFactory sslSocketFactory = null;
	private ServerSocketFactory serverSocketFactory = null;
	private SocketFactory socketFactory = null;

	private String keyStoreFile = KEYSTORE;
	/**
	 * Supplied directly by the KeyStore constructor, or filled in the first time a stream is
	 * loaded so that the stream is read only once.
	 */
	private KeyStore keyStore =null;
	private InputStream keyStoreInputStream = null;
	private String keyStorePassword = KEYSTORE_PASSWORD;
	private boolean clientAuth = true;
	/**
	 * Chooses the branch taken by every create method and by the cipher-suite getters.
	 */
	private boolean useSSL = false;
	private String keyManagerFactory = null;
	private String[] enabledProtocols = null;
	private String protocol = null;
	/**
	 * Stays null unless at least one name was given. Suites are upper-cased before lookup, so an
	 * entry written in lower case never matches.
	 */
	private Set<String> disabledCiphers = null;

	public ICESocketFactory(String keyStore, String keyStorePassword) {
		// Passes null for keyManagerFactory, enabledProtocols and protocol, which lands in the
		// five-argument constructor and then the six-argument one.
		this(keyStore, keyStorePassword, null, null, null);
	}

	public ICESocketFactory(String keyStore, String keyStorePassword, String keyManagerFactory) {
		this(keyStore, keyStorePassword, keyManagerFactory, null, null, null);
	}

	public ICESocketFactory(String keyStore, String keyStorePassword, String keyManagerFactory, String[] enabledProtocols, String protocol) {
		this(keyStore, keyStorePassword, keyManagerFactory, enabledProtocols, protocol, null);
	}
	
	public ICESocketFactory(String keyStore, String keyStorePassword, String keyManagerFactory, String[] enabledProtocols, String protocol, String[] disabledCiphers) {

		// With a path but a null password, the factory stays in plain-socket mode and the path is
		// never read.
		if (keyStore != null && keyStorePassword != null){
			useSSL = true;
		}

		keyStoreFile = keyStore;
		this.keyStorePassword = keyStorePassword;

		// The algorithm is resolved in three steps: the explicit argument, then the JVM default,
		// then SunX509.
		if (keyManagerFactory != null){
			this.keyManagerFactory = keyManagerFactory;
		}else {
			this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm();
			if (this.keyManagerFactory == null)
				this.keyManagerFactory = KEY_MANAGER_FACTORY;
		}

		this.enabledProtocols = enabledProtocols;
		this.protocol = protocol;
		
		// An empty array is treated the same as null, leaving disabledCiphers null.
		if (disabledCiphers != null && disabledCiphers.length >0) {
			this.disabledCiphers = new HashSet<String>(Arrays.asList(disabledCiphers));
		}

	}

	public ICESocketFactory(InputStream keyStore, String keyStorePassword) {
		this(keyStore, keyStorePassword, null);
	}

	public ICESocketFactory(InputStream keyStore, String keyStorePassword, String keyManagerFactory) {
		this(keyStore, keyStorePassword, keyManagerFactory, null, null, null);
	}

	public ICESocketFactory(InputStream keyStore, String keyStorePassword, String keyManagerFactory, String[] enabledProtocols, String protocol) {
		this(keyStore, keyStorePassword, keyManagerFactory, enabledProtocols, protocol, null);
	}
	
	public ICESocketFactory(InputStream keyStore, String keyStorePassword, String keyManagerFactory, String[] enabledProtocols, String protocol, String[] disabledCiphers) {
		if (keyStore != null && keyStorePassword != null){
			useSSL = true;
		}

		// This class reads the stream at most once and never closes it.
		keyStoreInputStream = keyStore;
		this.keyStorePassword = keyStorePassword;

		if (keyManagerFactory != null){
			this.keyManagerFactory = keyManagerFactory;
		}else {
			this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm();
			if (this.keyManagerFactory == null)
				this.keyManagerFactory = KEY_MANAGER_FACTORY;
		}

		this.enabledProtocols = enabledProtocols;
		this.protocol = protocol;
		
		if (disabledCiphers != null && disabledCiphers.length >0) {
			this.disabledCiphers = new HashSet<String>(Arrays.asList(disabledCiphers));
		}
	}

	/**
	 * Every field keeps its initial value, so each create method uses the JVM default plain socket
	 * factories.
	 */
	public ICESocketFactory() {
		useSSL = false;
	}

	public ICESocketFactory(KeyStore keyStore, String keyStorePassword) throws IOException {
		this(keyStore, keyStorePassword, null);
	}

	/**
	 * enabledProtocols, protocol and disabledCiphers stay null here, so sockets get a plain "TLS"
	 * context and the default suites.
	 */
	public ICESocketFactory(KeyStore keyStore, String keyStorePassword, String keyManagerFactory) throws IOException {

		this.keyStore = keyStore;

		if (keyStore != null && keyStorePassword != null){
			useSSL = true;
		}

		if (keyStorePassword != null){
			this.keyStorePassword = keyStorePassword;
		}

		if (keyManagerFactory != null){
			this.keyManagerFactory = keyManagerFactory;
		}else {
			this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm();
			if (this.keyManagerFactory == null)
				this.keyManagerFactory = KEY_MANAGER_FACTORY;
		}
	}

	/**
	 * The same pattern appears in each server create method: build or reuse the server-side
	 * delegate, create the socket, then for TLS apply the cipher, protocol and client-auth
	 * settings.
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		if (useSSL){
			initSSLSocketFactory(true);
			ServerSocket socket = sslServerSocketFactory.createServerSocket(port);
			initSSLServerSocket(socket);
			return socket;
		}else {
			initSocketFactory(true);
			return serverSocketFactory.createServerSocket(port);
		}
	}
	


	public ServerSocket createServerSocket(int port, int backlog, long timeout) throws IOException {
		if (useSSL){
			initSSLSocketFactory(true);
			ServerSocket socket = sslServerSocketFactory.createServerSocket(port, backlog);
			initSSLServerSocket(socket);
			return socket;
		}else {
			initSocketFactory(true);
			return serverSocketFactory.createServerSocket(port, backlog);
		}
	}
	
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		// Passes 0 as the timeout to the three-argument overload.
		return createServerSocket(port, backlog, 0);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		if (useSSL){
			initSSLSocketFactory(true);
			ServerSocket socket = sslServerSocketFactory.createServerSocket(port, backlog, ifAddress);
			initSSLServerSocket(socket);
			return socket;
		}else {
			initSocketFactory(true);
			return serverSocketFactory.createServerSocket(port, backlog, ifAddress);
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if (useSSL){
			initSSLSocketFactory(false);
			Socket socket = sslSocketFactory.createSocket(host, port);
			initSSLSocket(socket);
			return socket;
		}else {
			initSocketFactory(false);
			return socketFactory.createSocket(host, port);
		}
	}

	@Override
	public Socket createSocket(InetAddress ipAddress, int port) throws IOException {
		// getHostName may do a reverse lookup; the name is then resolved again by the string-host
		// overload.
		return createSocket(ipAddress.getHostName(), port);
	}

	/**
	 * Only the delegate for the requested side is filled, and only if it is still null.
	 */
	private void initSocketFactory(boolean server){
		if (server && serverSocketFactory == null){
			serverSocketFactory = ServerSocketFactory.getDefault();
		}

		if (!server && socketFactory == null){
			socketFactory = SocketFactory.getDefault();
		}
	}

	/**
	 * Builds the server or client SSL factory at most once per side. When no KeyStore object was
	 * supplied, a store read from a stream is kept for the other side, while a file path is read
	 * by each side. Non-IO failures are wrapped, so callers only ever see IOException.
	 */
	private void initSSLSocketFactory(boolean server) throws IOException {
		if (server && sslServerSocketFactory != null){
			return;
		}
		if (!server && sslSocketFactory != null){
			return;
		}

		try {

			// A local copy is used, so a store read from a file is not cached and is read again
			// when the other side is built.
			KeyStore kstore = keyStore;

			if (kstore == null){
				if (keyStoreInputStream != null){
					// Caching matters here because the stream is consumed by the first load and
					// could not supply the second side.
					kstore = keyStore = initKeyStore(keyStoreInputStream, keyStorePassword);
				}else {
					kstore = initKeyStore(keyStoreFile, keyStorePassword);
				}
			}

			SSLContext context = null;
			// With no protocol given, the context name defaults to "TLS".
			if (protocol != null) {
				context = SSLContext.getInstance(protocol);
			}
			else {
				context = SSLContext.getInstance("TLS");
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(getKeyManagerFactory());
			// The same password unlocks the store and the private keys. It is non-null whenever
			// useSSL is true.
			kmf.init(kstore, keyStorePassword.toCharArray());

			// Trust managers come from the same key store; without client auth the JVM defaults are used
			TrustManager[] tm = null;
			if (clientAuth){
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(kstore);
				tm = tmf.getTrustManagers();
			}

			// A null SecureRandom makes the context use its default source of randomness.
			context.init (kmf.getKeyManagers (), tm, null);

			if (server){
				sslServerSocketFactory = context.getServerSocketFactory ();
			}else{
				sslSocketFactory = context.getSocketFactory ();
			}

		} catch (Exception e) {
			// An IOException passes through unchanged, while any other failure, such as an unknown
			// algorithm or an unrecoverable key, is wrapped with its cause.
			if (e instanceof IOException){
				throw (IOException) e;
			}
			throw new IOException(e.getMessage(), e);
		}

	}

	/**
	 * Starts from the default enabled suites and then removes the disabled
	 * ones. Protocols are restricted only if enabledProtocols was given. Client certificates are
	 * required whenever clientAuth is set.
	 */
	private void initSSLServerSocket(ServerSocket ssocket){
		SSLServerSocket socket = (SSLServerSocket) ssocket;
		// Filtering starts from the suites the new socket enables by default.
		String[] cipherSuites = socket.getEnabledCipherSuites();

		try {
			if (disabledCiphers != null && disabledCiphers.size() >0 && cipherSuites != null) {
				List<String> lst = new LinkedList<String>(Arrays.asList(cipherSuites));
	
				// For example, enabled [A, B, C] with disabledCiphers {B} leaves [A, C]; null
				// entries are kept.
				lst.removeIf(el -> el !=null && disabledCiphers.contains(el.toUpperCase(Locale.ROOT)));
	
				cipherSuites =  lst.toArray(new String[lst.size()]);
			}
		}
		catch (Exception e) {}
		
		// Runs even when nothing was filtered, resetting the socket to its own default list.
		socket.setEnabledCipherSuites(cipherSuites);
		

		if (enabledProtocols != null) {
			socket.setEnabledProtocols(enabledProtocols);
		}

		// clientAuth is read here on every socket, so setClientAuth still changes this flag later.
		// The trust managers, however, were fixed when the context was built.
		socket.setNeedClientAuth(clientAuth);
	}

	/**
	 * Client sockets keep the default enabled suites. disabledCiphers and enabledProtocols apply only
	 * to server sockets, and setNeedClientAuth has no effect on a socket in client mode.
	 */
	private void initSSLSocket(Socket ssocket){
		SSLSocket socket = (SSLSocket) ssocket;
		socket.setNeedClientAuth(clientAuth);
	}

	/**
	 * Opens the file, delegates to the stream overload, and always closes the file in finally,
	 * ignoring close errors.
	 */
	private KeyStore initKeyStore(String keystoreFile, String keyPass) throws IOException {
		InputStream istream = null;
		try {
			istream = new FileInputStream(keystoreFile);
			return initKeyStore(istream, keyPass);
		}catch (FileNotFoundException fnfe){
			// FileNotFoundException is an IOException and is rethrown as is, keeping the missing
			// path in its message.
			throw fnfe;
		}catch (IOException ioe){
			throw ioe;
		}catch (Exception ex){
			// The message names the path, but the original exception is not attached as a cause.
			throw new IOException("Exception trying to load keystore " + keystoreFile + ": " + ex.getMessage());
		}finally {
			if (istream != null){
				try {
					istream.close();
				}catch (IOException e){
				}
			}
		}
	}
		
	private KeyStore initKeyStore(InputStream keystoreInputStream, String keyPass) throws IOException {
		try {
			// The store type is fixed to JKS whatever the source.
			KeyStore kstore = KeyStore.getInstance("JKS");

			// The password is also used to check the store's integrity, so a wrong password fails
			// the load with an IOException.
			kstore.load(keystoreInputStream, keyPass.toCharArray());

			return kstore;

		}catch (IOException ioe){
			throw ioe;
		}catch (Exception ex){
			throw new IOException("Exception trying to load keystore : " + ex.getMessage());
		}
	}

	public String getKeyManagerFactory() {
		return keyManagerFactory;
	}

	/**
	 * Only affects a side whose SSL factory has not been built yet.
	 */
	public void setKeyManagerFactory(String keyManagerFactory) {
		this.keyManagerFactory = keyManagerFactory;
	}
	
	@Override
	public synchronized String[] getDefaultCipherSuites() {
		// Builds the client-side delegate as a side effect. Returns null in plain mode or when the
		// SSL setup fails.
		if (useSSL){
			try {
				initSSLSocketFactory(false);
			} catch (IOException e) {
				return null;
			}
			return sslSocketFactory.getDefaultCipherSuites();
		} else {
			return null;
		}
	}

	@Override
	public synchronized String[] getSupportedCipherSuites() {
		if (useSSL){
			try {
				initSSLSocketFactory(false);
			} catch (IOException e) {
				return null;
			}
			return sslSocketFactory.getSupportedCipherSuites();
		} else {
			return null;
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		if (useSSL){
			initSSLSocketFactory(false);
			Socket socket = sslSocketFactory.createSocket();
			initSSLSocket(socket);
			return socket;
		}else {
			initSocketFactory(false);
			return socketFactory.createSocket();
		}
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException 
	{
		if (useSSL){
			initSSLSocketFactory(false);
			Socket socket = sslSocketFactory.createSocket(host, port, localHost, localPort);
			initSSLSocket(socket);
			return socket;
		}else {
			initSocketFactory(false);
			return socketFactory.createSocket(host, port, localHost, localPort);
		}
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException 
	{
		if (useSSL){
			initSSLSocketFactory(false);
			Socket socket = sslSocketFactory.createSocket(address, port, localAddress, localPort);
			initSSLSocket(socket);
			return socket;
		}else {
			initSocketFactory(false);
			return socketFactory.createSocket(address, port, localAddress, localPort);
		}
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException 
	{
		if (useSSL){
			initSSLSocketFactory(false);
			Socket socket = sslSocketFactory.createSocket(s, host, port, autoClose);
			initSSLSocket(socket);
			return socket;
		} else {
			return null;
		}
	}

	public boolean isClientAuth() {
		return clientAuth;
	}

	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

}
