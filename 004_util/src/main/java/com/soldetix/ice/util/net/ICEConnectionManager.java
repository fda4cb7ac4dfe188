/*
 * A process-wide singleton that opens client TCP connections, optionally wraps them in two-way TLS
 * built from a keystore file, and reads incoming messages on a fixed pool of daemon collector
 * threads, each owning one Selector. createConnection builds the SSLEngine, polls the connect,
 * runs the handshake on the calling thread, then register puts the channel in the shared
 * connectionCache and on one collector's selector chosen round-robin. Collectors read, and for TLS
 * unwrap, bytes into the per-key KeyAttachment, split them into messages ended by '^' '#', and
 * queue each parsed ICEOutput on its ICEConnect. stop only raises a flag; collectors end once the
 * last connection is closed.
 */
package com.soldetix.ice.util.net;

import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputMessageException;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 *	ICEConnectionManager class is used by the caller to manage a communication
 *	between two peers. The caller can use no SSL or 2-way SSL. In case of SSL, the
 *	caller has to provided the keystore file containing certificates & passwords.
 *
 *	<p>
 *	The manager listens for incoming messages planned for each connection object.
 *	<p>
 *	<div> Example: Single machine with no security as default.
 *	<pre>
 *	ICEConnect.ICEConnectionManager ic = ICEConnect.ICEConnectionManager.getInstance();
 *	ICEConnect.ICEConnect ice1 = ic.createConnection("localhost", 3551);
 *	ICEConnect.ICEConnect ice2 = ic.createConnection("localhost", 3551);
 *	...
 *	ic.close(ice1); ic.close(ice2);
 *  ic.stop();
 *  ic = null;
 *	</pre>
 *	</div>
 *	<p>
 *	<div> Example: Single machine with SSL as required.
 *	<pre>
 *	ICEConnect.ICEConnectionManager ic = ICEConnect.ICEConnectionManager.getInstance();
 *	ICEConnect.ICEConnect ice1 = ic.createConnection ("localhost", 3551, "keystore.ks", "password");
 *	ICEConnect.ICEConnect ice2 = ic.createConnection ("localhost", 3551, "keystore.ks", "password");
 *	...
 *	ice1.send (editMessage);
 *	ic.close(ice1); ic.close(ice2);
 *  ic.stop();
 *  ic = null;
 *	</pre>
 *	</div>
 */
public final class ICEConnectionManager {

	/**
	 * Charset used to turn the collected bytes of a complete message into the String handed to
	 * outputFactory.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Capacity of the peerAppData buffer that KeyAttachment allocates for plain connections; a
	 * longer message spans several reads because the parse state lives in the attachment.
	 */
	public static final int RECEIVE_BUFFER_SIZE = 32768;
	public static final int SEND_BUFFER_SIZE = 32768;
	/**
	 * On the wire a message ends with ESC followed by EOM; ESC ESC stands for one literal ESC
	 * byte, and ESC before any other byte keeps both bytes.
	 */
	public static final char EOM = '#';
	public static final char ESC = '^';

	/**
	 * Default number of collector threads, and so of selectors, used by the no-argument
	 * getInstance.
	 */
	public static final int COLLECTORS = 8;

	/**
	 * Upper bound on each select, so a collector rechecks its runnable flag at least this often
	 * even when no key becomes ready.
	 */
	private static final long SELECT_TIMEOUT = 5000;
	/**
	 * Two minutes in milliseconds, a single budget shared by the TCP connect and the TLS
	 * handshake, because both are measured from the same start time.
	 */
	private static final int CONNECT_TIMEOUT = 120000;
	
	/**
	 * Default for how many messages a plain connection may deliver in one readAndUnwrap pass
	 * before its collector moves on to other ready keys.
	 */
	public static final int MAX_CONSECUTIVE_MESSAGES = 5;

	/*
	/ Collection used as cache to manage SocketChannel.
	/ Hashtable is a thread safe collection suitable for this scenario. Only
	/ one thread at a time can register and read from this object.
	/ SocketChannel objects can be removed on close().
	*/
	private final Hashtable<SocketChannel,ICEConnect> connectionCache = new Hashtable<SocketChannel,ICEConnect>(100);
	/**
	 * Reset to null by attemptToStopNow after every collector has been told to stop, so a later
	 * getInstance builds a fresh manager.
	 */
	private static ICEConnectionManager instance = null;
	/**
	 * One factory shared by all collector threads, which call it from readMessage.
	 */
	private final ICEXmlOutputFactory outputFactory = new ICEXmlOutputFactory();
	/**
	 * Length fixed at construction; getSelector cycles through it and close scans every entry.
	 */
	private final MessageCollector[] collectors;
	/**
	 * Changed only inside the synchronized getSelector; it is incremented before use, so with 3
	 * collectors registrations go to indices 1, 2, 0, 1, and so on.
	 */
	private volatile int nextSelectorIndex = 0;
	/**
	 * readAndUnwrap compares each connection's messagesRead against this value to end a plain read
	 * pass.
	 */
	private volatile int maxConsecutiveMessages = MAX_CONSECUTIVE_MESSAGES;
	/**
	 * Never set back to false on this instance; a new instance, created after shutdown completes,
	 * starts with its own false flag.
	 */
	private volatile AtomicBoolean isShuttingDown = new AtomicBoolean(false);

	/*
	/ Private constructor for singleton class.
	*/
	private ICEConnectionManager(int collectorNo, int maxConsecutiveMessages) throws java.io.IOException {
		// Stored before the threads start so every collector sees the configured limit from its
		// first read.
		this.maxConsecutiveMessages = maxConsecutiveMessages;
		collectors = new MessageCollector[collectorNo];
		for (int i = 0; i < collectors.length; i++) {
			// Each collector gets its own Selector; if Selector.open throws partway through, the
			// constructor fails before any thread has been started.
			MessageCollector mc = new MessageCollector(Selector.open());
			collectors[i] = mc;
		}
		// Threads start only after the whole array is filled, because close and getSelector index
		// into every slot.
		for (int i = 0; i < collectors.length; i++) {
			collectors[i].start();
		}
	}

	/*
	/ Returns the singleton instance, created with the default settings if needed.
	*/
	public static ICEConnectionManager getInstance () throws java.io.IOException {
		// Arguments of any getInstance overload matter only on the call that creates the instance.
		return getInstance(COLLECTORS, MAX_CONSECUTIVE_MESSAGES);
	}

	/*
	/ Returns the singleton instance, created with the given number of collectors if needed.
	*/
	public static ICEConnectionManager getInstance (int collectors) throws java.io.IOException {
		// Same as the default overload but with a caller-chosen collector count; ignored if the
		// instance already exists.
		return getInstance(collectors, MAX_CONSECUTIVE_MESSAGES);
	}

	// singleton
	public static synchronized ICEConnectionManager getInstance (int collectors, int maxReadMessages) throws java.io.IOException {
		// Synchronized creation ensures one manager per class loader; a later call with different
		// numbers silently returns the existing instance.
		if (instance == null) {
			instance = new ICEConnectionManager(collectors, maxReadMessages);
		}
		return instance;
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String host, int port) throws java.net.UnknownHostException, java.io.IOException {
		// Plain connection with the default two-minute timeout.
		return createConnection(host, port, CONNECT_TIMEOUT, null, null, null);
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@param int connectTimeout : milliseconds till timeout
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String host, int port, int connectTimeout) throws java.net.UnknownHostException, java.io.IOException {
		return createConnection(host, port, connectTimeout, null, null, null);
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@param String keyStore: keystore file
	 *	@param String keyStorePass : password for the keystore file
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String hostname, int port, String keyStore,
										String keyStorePass) throws java.net.UnknownHostException, java.io.IOException {
		return createConnection(hostname, port, CONNECT_TIMEOUT, keyStore, keyStorePass, null);
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@param String keyStore: keystore file
	 *	@param String keyStorePass : password for the keystore file
	 *	@param String keyManagerFactory : preferred key manager factory algorithm
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String hostname, int port, String keyStore,
										String keyStorePass, String keyManagerFactory) throws java.net.UnknownHostException, java.io.IOException {
		return createConnection(hostname, port, CONNECT_TIMEOUT, keyStore, keyStorePass, keyManagerFactory);
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	<p>
	 *
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@param int connectTimeOut : if the connection was not established after this setting, an exception
	 *		   is thrown.
	 *	@param String keyStore: keystore file
	 *	@param String keyStorePass : password for the keystore file
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String hostname, int port, int connectTimeOut,
										String keyStore, String keyStorePass) throws java.net.UnknownHostException, java.io.IOException {
		return createConnection(hostname, port, connectTimeOut, keyStore, keyStorePass, null);
	}

	/**
	 *	Creates a new connection.
	 *	<p>
	 *	For SSL connections, the keystore file must contain all certificates information.
	 *	<p>
	 *
	 *	@param String host : hostname, IP, etc
	 *	@param int port : port number
	 *	@param int connectTimeOut : if the connection was not established after this setting, an exception
	 *		   is thrown.
	 *	@param String keyStore: keystore file
	 *	@param String keyStorePass : password for the keystore file
	 *	@param String keyManagerFactoryAlgorithm : preferred key manager factory algorithm
	 *	@return ICEConnect : connection object
	 */
	public ICEConnect createConnection(String hostname, int port, int connectTimeOut,
										String keyStore, String keyStorePass, String keyManagerFactoryAlgorithm)
										throws java.net.UnknownHostException, java.io.IOException {
		// Refuses early so no keystore is loaded and no socket opened after stop; register checks
		// the flag again because stop can run in between.
		if (isShuttingDown.get()) {
			throw new java.io.IOException("ICEConnectionManger is scheduled to be stopped. No new connections are allowed.");
		}

		SSLContext sslContext = null;
		SSLEngine sslEngine = null;
		// TLS is used only when both keystore path and password are given; otherwise sslEngine
		// stays null and both handshake and collectors treat the connection as plain.
		if (keyStore != null && keyStorePass != null) {
			try {
				// The same keystore serves as key store and trust store, so the client presents
				// its own key and accepts the peer only through certificates held in this file.
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream keyStoreStream = new FileInputStream(keyStore);
				try {
					ks.load (keyStoreStream, keyStorePass.toCharArray());
				}
				finally {
					keyStoreStream.close();
				}

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
				// The default key manager factory is replaced when a specific algorithm name is
				// passed; an unknown name surfaces as NoSuchAlgorithmException and then
				// IOException.
				if (keyManagerFactoryAlgorithm != null) {
					kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
				}
				kmf.init(ks, keyStorePass.toCharArray());

				sslContext = SSLContext.getInstance("TLS");
				// A null SecureRandom lets the JSSE provider use its default source of randomness.
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				// Host and port are given to the engine as peer hints, which JSSE uses for session
				// reuse.
				sslEngine = sslContext.createSSLEngine(hostname, port);
			}
			catch (KeyStoreException ex) {
				// Every checked security failure is rethrown as an IOException carrying only the
				// original message, so callers deal with one exception type.
				throw new java.io.IOException (ex.getMessage());
			}
			catch (NoSuchAlgorithmException ex) {
				throw new java.io.IOException (ex.getMessage());
			}
			catch (java.security.cert.CertificateException ex) {
				throw new java.io.IOException (ex.getMessage());
			}
			catch (java.security.KeyManagementException ex) {
				throw new java.io.IOException (ex.getMessage());
			}
			catch (java.security.UnrecoverableKeyException ex) {
				throw new java.io.IOException (ex.getMessage());
			}
		}

		// Taken before the ICEConnect is built, so connect polling and the handshake share one
		// deadline.
		long start = System.currentTimeMillis();

		ICEConnect connection = new ICEConnect(this, hostname, port, sslEngine);

		// init connection
		try {
			// Polls finishConnect every 5 ms until connected or out of time; with the default
			// 120000 ms that is up to about 24000 polls.
			while(!connection.getChannel().isConnected() && System.currentTimeMillis() - start < connectTimeOut) {
				connection.getChannel().finishConnect();
				Thread.sleep(5);
			}
			// The channel is closed before throwing, so a timed-out attempt leaves no open socket
			// and is never registered.
			if (!connection.getChannel().isConnected() && System.currentTimeMillis() - start >= connectTimeOut) {
				connection.getChannel().close();
				connection = null;
				throw new java.io.IOException("Connect time out");
			}
		}
		catch (InterruptedException ex) {
		}

		// handshake
		doHandshake (connection.getChannel(), sslEngine, connection.peerNetData, connection.peerAppData, connection.netData, start, connectTimeOut);

		// Registered only after the handshake, so collectors never see handshake records and start
		// with a ready engine.
		register(connection);
		return connection;
	}

	/**
	 *	Closes connection.
	 *	@param ICEConnect connection : connection previously obtained with createConnection()
	 */
	public void close(ICEConnect connection) throws IOException {
		// Closing null is a no-op, but the shutdown check in the finally block is skipped too.
		if (connection == null) {
			return;
		}
		try {
			SocketChannel channel = connection.getChannel();
			// Removed from the cache first, so a collector still holding a selected key for this
			// channel finds no connection and stops queuing messages.
			connectionCache.remove(channel);
			// The chosen selector is not recorded at registration, so every collector's selector
			// is asked for a key and any found is cancelled.
			for (int i = 0; i < collectors.length; i++) {
				SelectionKey key = channel.keyFor(collectors[i].selector);
				if (key != null) {
					key.cancel();
				}
			}
			channel.close();
		}
		finally {
			// In finally so a pending stop can still complete when this was the last connection,
			// even if closing the channel throws.
			attemptToStopNow();
		}
	}

	/**
	 * Stops collectors only once stop has been requested and no connection remains; holding the
	 * Hashtable's own monitor keeps put and remove from changing the size during the check.
	 */
	private void attemptToStopNow() {
		if (isShuttingDown.get()) {
            synchronized(connectionCache) {
                if (connectionCache.size() == 0) {
                	for (int i = 0; collectors != null && i < collectors.length; i++) {
                		collectors[i].stopThread();
                		try {
                			// Interrupting breaks a collector out of its 50 ms sleep or its
                			// blocking select, so it sees runnable false without waiting up to
                			// SELECT_TIMEOUT.
                			collectors[i].interrupt();
                		}
                		catch (Exception ex) {
                		}
                	}
		            instance = null;
		        }
            }
		}
	}

	/**
	 *	Stop message collector objects & thread message collector.
	 */
	public void stop() {
		// The flag is set first so new createConnection and register calls are refused even while
		// connections remain and collectors keep running.
		isShuttingDown.set(true);
		attemptToStopNow();
	}

	/*
	/ For each active connection, the manager listens for incoming messages.
	/	Registers SocketChannel, meaning that the manager will wait for this SocketChannel
	/ to get available bytes. The collector objects use a Selector to keep track
	/ on all registered connections. The select (timeout) blocks until each
	/ SocketChannel keys are ready for reading.
	/ The thread calling register has to make sure that each key belonging to
	/ ICEConnect object is associated to one selector.
	*/
	private void register(ICEConnect connection) throws java.io.IOException {
		// Requires a connected, already handshaken ICEConnect; each channel must end up on exactly
		// one collector's selector.
		if (connection == null) {
			throw new IOException ("Cannot register null connection.");
		}
		if (connection.getChannel() == null) {
			throw new IOException ("Cannot register connection. Null associated channel.");
		}
		if (isShuttingDown.get()) {
			throw new IOException("ICEConnectionManger is scheduled to be stopped. No new connections are allowed.");
		}
		
		// Cached before the channel is registered, so once the key turns readable the collector
		// can look up the connection.
		connectionCache.put(connection.getChannel(), connection);

		IOException exception = null;
		try {
			Selector selector = getSelector();
			// SelectableChannel.register blocks while the target selector sits in select on
			// another thread, so the selector is woken first to let the registration go through.
			selector.wakeup();
			// The attachment carries per-connection read state: engine, buffers, escape state and
			// the partial message.
			KeyAttachment keyAttachment = new KeyAttachment(connection.getSSLEngine(), connection.netData, connection.peerNetData, connection.peerAppData);
			connection.getChannel().register(selector, SelectionKey.OP_READ, keyAttachment);
		}
		catch (java.nio.channels.ClosedChannelException ex) {
			connectionCache.remove(connection.getChannel());
			exception = new IOException ("Unable to register connection: " + ex.getMessage());
		}
		catch (SSLException ex) {
			connectionCache.remove(connection.getChannel());
			exception = new IOException ("Unable to register connection: " + ex.getMessage());
		}
		finally {
			// If shutdown began meanwhile and this connection was the last cached one, its failure
			// lets the stop finish before the exception is thrown.
			if (exception != null) {
				if (isShuttingDown.get()) {
					attemptToStopNow();
				}
				throw exception;
			}
		}
	}

	/*
	/ Returns the selector of the next collector, in round-robin order.
	*/
	public synchronized Selector getSelector() {
		// Round-robin over the collectors, for example with 3 collectors the indices go 1, 2, 0,
		// 1; synchronized so concurrent registrations never skip or overrun the array.
		nextSelectorIndex++;
		if (nextSelectorIndex == collectors.length) {
			nextSelectorIndex = 0;
		}
		return collectors[nextSelectorIndex].selector;
	}

	/**
	 * Returns a new empty buffer and copies nothing: the session's proposed size if larger than
	 * the current capacity, otherwise double, for example 16709 becomes 33418.
	 */
	protected ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
		if (sessionProposedCapacity > buffer.capacity()) {
			buffer = ByteBuffer.allocate(sessionProposedCapacity);
		}
		else {
			buffer = ByteBuffer.allocate(buffer.capacity() * 2);
		}
		return buffer;
	}

	protected ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
	}

	protected ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}

	/**
	 * If the buffer's limit already covers one full TLS packet, more room won't help, so the same
	 * buffer is returned to wait for more bytes; otherwise the buffered bytes are copied into a
	 * larger one.
	 */
	protected ByteBuffer handleBufferUnderflow(SSLEngine engine, ByteBuffer buffer) {
		if (engine.getSession().getPacketBufferSize() <= buffer.limit()) {
			return buffer;
		}
		else {
			ByteBuffer replaceBuffer = enlargePacketBuffer(engine, buffer);
			// The buffer arrives compacted in write mode; flip exposes the bytes read so far so
			// put copies them into the larger buffer.
			buffer.flip();
			replaceBuffer.put(buffer);
			return replaceBuffer;
		}
	}

	/**
	 * Drives the SSLEngine handshake over the channel on the caller's thread until it reports
	 * FINISHED or NOT_HANDSHAKING, the peer closes, or the shared deadline passes.
	 */
	private void doHandshake(SocketChannel socketChannel, SSLEngine sslEngine,
								ByteBuffer peerNetData, ByteBuffer peerAppData,
								ByteBuffer netData, long start, int connectTimeOut) throws IOException {
		if (sslEngine == null) {
			return;
		}

		int appBufferSize = sslEngine.getSession().getApplicationBufferSize();
		// Only the source buffer that wrap requires; during the handshake wrap emits handshake
		// records into netData.
		ByteBuffer dummy = ByteBuffer.allocate(appBufferSize);

		sslEngine.beginHandshake();
		SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();

		while (System.currentTimeMillis() - start < connectTimeOut) {
			switch (hsStatus) {

				case FINISHED : {
					return;
				}

				case NEED_TASK : {
					hsStatus = doTasks(sslEngine);
					break;
				}

				case NEED_UNWRAP : {
					// Cleared every round because anything unwrapped during the handshake is not
					// kept.
					peerAppData.clear();

					// read bytes
					int bytesRead = socketChannel.read(peerNetData);
					// End of stream from the peer ends the handshake attempt after telling the
					// engine no more inbound data will arrive.
					if (bytesRead == -1) {
						sslEngine.closeInbound();
						return;
					}
					// Flip to read, unwrap, then compact, so a partial TLS record stays at the
					// front of peerNetData for the next channel read.
					peerNetData.flip();

					// decode SSL/TLS message
					SSLEngineResult res = sslEngine.unwrap(peerNetData, peerAppData);
					peerNetData.compact();
					hsStatus = res.getHandshakeStatus();

					// check status
					switch (res.getStatus()) {
						case OK : {
							break;
						}
						case BUFFER_OVERFLOW : {
							// The handshake unwrap needed more room than peerAppData has, so the
							// next round uses a larger buffer.
							peerAppData = enlargeApplicationBuffer(sslEngine, peerAppData);
							break;
						}
						case BUFFER_UNDERFLOW : {
							// Only part of a record has arrived; the buffer is grown if needed and
							// the loop reads again.
							peerNetData = handleBufferUnderflow(sslEngine, peerNetData);
							break;
						}
						case CLOSED : {
							socketChannel.close();
							return;
						}
						default : {
							throw new IllegalStateException("Invalid SSL status: " + res.getStatus());
						}
					}
					break;
				}

				case NEED_WRAP : {
					if (netData.hasRemaining()) {
						return;
					}
					else {
						// Clear, wrap, flip: the fresh handshake bytes become readable and the
						// loop writes until none remain.
						netData.clear();
						SSLEngineResult res = sslEngine.wrap(dummy, netData);
						hsStatus = res.getHandshakeStatus();
						netData.flip();

						while (netData.hasRemaining()) {
							try {
								socketChannel.write(netData);
							}
							catch (java.io.IOException ioe) {
								// On a write failure the position jumps to the limit so netData
								// reports nothing pending before the exception propagates.
								netData.position(netData.limit());
								throw ioe;
							}
						}
					}
					break;
				}

				case NOT_HANDSHAKING : {
					return;
				}
			}
		}
		// Reached only when the loop ran out of time; the channel is closed so createConnection
		// never registers a half-handshaken connection.
		if (System.currentTimeMillis() - start >= connectTimeOut) {
			socketChannel.close();
			throw new IOException ("Connection timed out during handshake");
		}
		return;
	}

	/**
	 * Runs every delegated task on the calling thread, one after another, then returns the status
	 * the engine reports after them.
	 */
	private SSLEngineResult.HandshakeStatus doTasks(SSLEngine sslEngine) {
		// handle tasks
		Runnable task = null;
		while ((task = sslEngine.getDelegatedTask()) != null) {
			task.run();
		}
		return sslEngine.getHandshakeStatus();
	}

	/*
	| ================================================================
	|
	| ================================================================
	*/
	private class MessageCollector extends Thread {

		/**
		 * Owned by this thread only; set to null once run has finished and the selector is closed.
		 */
		private Selector selector = null;
		/**
		 * Volatile so the flag set from stopThread on another thread is seen by the loop here.
		 */
		private volatile boolean runnable = true;

		public MessageCollector(Selector selector) {
			super("ICEMessageCollector");
			// Daemon threads do not keep the JVM alive; the priority works out to NORM_PRIORITY
			// minus 4, which is 1.
			setDaemon(true);
			setPriority(NORM_PRIORITY - 4);
			this.selector = selector;
		}

		public void stopThread() {
			runnable = false;
		}

		/*
		/ Selects from a list of ready keys. The keys should be ready for reading.
		/ For each readable key, reads and unwraps the incoming data and queues
		/ the complete messages on the connection.
		*/
		public void run() {
		    // Everything inside is wrapped so any unexpected Throwable ends the loop and still
		    // reaches the cleanup of this selector's connections.
		    try {
		    	
			while (runnable) {
				int n = 0;
				try {
					// A failed select is ignored and treated as zero ready keys.
					n = selector.select(SELECT_TIMEOUT);
				}
				catch (IOException ex) {
				}

				// Nothing ready: pause 50 ms, then recheck runnable; an interrupt from
				// attemptToStopNow only cuts the pause short.
				if (n == 0) {
					try {
						sleep(50);
					}
					catch (InterruptedException ex) {
					}
					continue;
				}

				// The selector never clears selectedKeys itself, so each key is removed while
				// iterating or it would be reported again on the next pass.
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey currentKey = keys.next();
					// always make sure to clean selectedKeys()
					keys.remove();

					if (!currentKey.isValid()) {
						currentKey.cancel();
						continue;
					}

					boolean flag = false;
					try {
						// Checked again and guarded because close on another thread can cancel the
						// key at any moment.
						flag = currentKey.isValid() && currentKey.isReadable();
					}
					catch (CancelledKeyException ex) {
						continue;
					}

					if (flag) {
						try {
							// The key was readable, so its interest set holds OP_READ and the XOR
							// clears it while this connection is read.
							currentKey.interestOps(currentKey.interestOps() ^ SelectionKey.OP_READ);
						}
						catch (CancelledKeyException ex) {
							continue;
						}

						try {
							readAndUnwrap(currentKey);
						}
						catch (java.io.IOException ex) {
							try {
								ICEConnect connection = connectionCache.get(currentKey.channel());
								if (connection != null) {
									connection.close(ex);
								}
							}
							catch (Exception internalExcp) {
							}
						}

						// Read interest is restored only when the key survived the read; a
						// connection closed above stays deregistered.
						if (currentKey.isValid()) {
							try {
								currentKey.interestOps(currentKey.interestOps() | SelectionKey.OP_READ);
							}
							catch (CancelledKeyException ex) {
								continue;
							}
						}
					}
				}

			}

		    }
		    catch (Throwable t) {
		    	System.err.println("Unexpected exception. Please send it to ExampleVendor Support.");
		    	t.printStackTrace();
		    }
			
			// After the loop ends every connection still registered here is closed with one shared
			// Forced stop exception; a channel missing from the cache throws, and that is ignored.
			Iterator<SelectionKey> iterator = selector.keys().iterator();
			Exception forcedStopException = null;
			while (iterator.hasNext()) {
				try {
					if (forcedStopException == null) {
						forcedStopException = new Exception("Forced stop.");
					}
					connectionCache.get(iterator.next().channel()).close(forcedStopException);
				}
				catch (Exception ex) {
				}
			}
			try {
				// Closing the selector deregisters all its keys; failures are ignored because the
				// thread is ending anyway.
				selector.close();
			}
			catch (Exception ex) {
			}
			selector = null;
		}

		/*
		/ Parses the bytes available in peerAppData: '^' escapes the next byte and
		/ "^#" ends a message. Each complete message is queued on the connection.
		*/
		private void readMessage(SelectionKey key) {
			// Reads with absolute gets from index 0, so it relies on peerAppData having been
			// flipped with position 0 and leaves the position unchanged.
			SocketChannel channel = (SocketChannel)key.channel();
			KeyAttachment attachment = (KeyAttachment)key.attachment();
			ByteBuffer buffer = attachment.peerAppData;

			int numBytesRead = -1;
			try {
				ICEConnect connection = connectionCache.get(channel);
				if (connection == null) {
					throw new IOException ("Null connection");
				}
				if ((numBytesRead = buffer.remaining()) > 0) {
					int length = numBytesRead;
					int index = 0;
					int data = 0;
					// Parse state comes from the attachment, so a message split across reads
					// continues: after "ab^" the state is 1, and a following "#" completes "ab".
					int state = attachment.state;
					while (state != -1 && length > 0) {
						if (index < numBytesRead) {
							data = buffer.get(index) & 0xFF;
						}
						// bytes left to process
						length--;
						// next index
						index++;

						switch (state) {
							// State 0: plain byte, kept unless it is ESC, which moves to state 1.
							case 0 : {
								if (data == (int)ESC) {
									state = 1;
								}
								else {
									attachment.buffer.write(data);
								}
								break;
							}

							// State 1, after ESC: ESC again gives one ESC, so "a^^b^#" yields
							// "a^b"; EOM ends the message; any other byte keeps both, so "^x"
							// stays "^x".
							case 1 : {
								if (data == (int)ESC) {
									state = 0;
									attachment.buffer.write(data);
								}
								else
								if (data == (int)EOM) {
									state = -1;
								}
								else {
									attachment.buffer.write((int)ESC);
									attachment.buffer.write(data);
									state = 0;
								}
								break;
							}
						}

						// A complete message is decoded and queued only while the connection is
						// open; a decode failure or an ICEOutputMessageException drops that
						// message, and the collected bytes are reset in every case.
						if (state == -1) {
							try {
								if (connection != null && !connection.isClosed()) {
									String strMsg = null;
									try {
										strMsg = attachment.buffer.toString(ENCODING);
									}
									catch (Throwable thr) {
									}

									if (strMsg != null) {
										ICEOutput output = outputFactory.makeICEOutput(strMsg);
										connection.addMessageToQueue(output);
										// Counts queued messages so readAndUnwrap can end a pass
										// after enough of them.
										attachment.messagesRead.incrementAndGet();
									}
								}
							}
							catch (ICEOutputMessageException ex) {
							}
							finally {
								// clear the collected message bytes
								attachment.buffer.reset();
							}

							//start over for next message.
							if (length > 0) {
								state = 0;
							}
							// Each message starts from state 0; when bytes remain in this read,
							// the local state is reset too so parsing continues with them.
							attachment.state = 0;
						}
					}
					// A message still in progress keeps its state, ESC pending or not, for the
					// next read.
					if (state != -1) {
						attachment.state = state;
					}
				}

				if (numBytesRead == -1) {
					close(connectionCache.get(key.channel()));
				}
			}
			catch (IOException ex) {
				// A missing cache entry means the connection was already closed, so the channel is
				// closed and the key cancelled without queuing anything.
				try {
					key.channel().close();
				}
				catch (IOException ex0) {
				}
				key.cancel();
			}
		}

		/**
		 * Fills peerAppData from the channel and hands each filled chunk to readMessage;
		 * IOException from end of stream reaches run, which closes the connection.
		 */
		private void readAndUnwrap(SelectionKey key) throws IOException{
			SocketChannel socketChannel = (SocketChannel)key.channel();
			KeyAttachment attachment = (KeyAttachment)key.attachment();
			ByteBuffer peerAppData = attachment.peerAppData;
			peerAppData.clear();
			if (attachment.sslEngine == null) {
				int bytesRead = 0;
				// Plain path: each chunk is parsed as soon as it is read, so the bytes never need
				// to outlive one iteration.
				while ((bytesRead = socketChannel.read(peerAppData)) > 0) {
					peerAppData.flip();
					readMessage(key);
					// When the count equals the limit it is reset to 0 and the pass ends, leaving
					// remaining bytes for a later select round so one busy connection does not
					// starve others on the same selector.
					if (attachment.messagesRead.compareAndSet(maxConsecutiveMessages, 0)) {
						return;
					}
				}
				// The peer closed its side; the exception makes run close the connection.
				if (bytesRead == -1) {
					throw new IOException("End of Stream reached.");
				}
				else {
					// The channel is drained (read returned 0), so the per-pass message count
					// starts over.
					attachment.messagesRead.set(0);
				}
			}
			else {
				// TLS path: gather as many encrypted bytes as fit, unwrap every complete record,
				// and repeat while the buffer keeps filling up.
				boolean keepReading = true;
				while (keepReading) {
					ByteBuffer peerNetData = attachment.peerNetData;
					SSLEngine sslEngine = attachment.sslEngine;
					SSLEngineResult.Status status = attachment.status;

					// [1] read the encrypted bytes available on the channel
					int bytesRead = socketChannel.read(peerNetData);
					// Nothing new arrived, so this is the last round once the buffered bytes are
					// unwrapped.
					if (bytesRead <= 0) {
						keepReading = false;
					}

					// read all pending bytes from the SocketChannel, if any
					while (bytesRead > 0) {
						// loops & reads until channel cannot read any more bytes or buffer is full
						bytesRead = socketChannel.read(peerNetData);
					}

					// if the buffer was not completely read, the next read call to SocketChannel.read(..)
					// will return 0 -> unnecessary.
					if (peerNetData.hasRemaining()) {
						keepReading = false;
					}

					// End of stream: the engine is told no more input comes; an IOException is
					// raised only if no complete record could remain, otherwise buffered records
					// are unwrapped first.
					if (bytesRead == -1) {
						// stop here
						sslEngine.closeInbound();

						// nothing left in the buffer, or only an incomplete record
						if (peerNetData.position() == 0 || status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
							throw new IOException("End of Stream reached.");
						}
					}

					// [2] now unwrap the data
					boolean keepUnwrapping = true;
					// Each round decrypts into a freshly cleared peerAppData and parses it before
					// the next round clears it again.
					while (keepUnwrapping) {
	
						// Previous attachment.peerAppData may be flipped already in readMessage.
						peerAppData.clear();
						// make sure to flip buffer !!
						peerNetData.flip();

						SSLEngineResult res = null;
						// Unwraps records back to back, appending to peerAppData, while each
						// succeeds outside a handshake.
						do {
							res = sslEngine.unwrap(peerNetData, peerAppData);
						}
						while (res.getStatus() == SSLEngineResult.Status.OK &&
							   res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);

						// check
						if (!peerNetData.hasRemaining() ||
							res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW ||
							res.getStatus() == SSLEngineResult.Status.CLOSED) {
							keepUnwrapping = false;
						}
	
						// check status
						status = res.getStatus();
						attachment.hsStatus = res.getHandshakeStatus();

						// save the leftover in peerNetData before calling channel.read
						peerNetData.compact();
	
						// prepare the decrypted data for reading
						peerAppData.flip();
	
						// handle the peerAppData buffer BEFORE calling unwrap again,
						// because the buffer gets cleared and would lose the data
						readMessage(key);
					}
				}
			}
		}

	}

	/*
	/ Sub class used to keep track of registered SocketChannels.
	/ The object is attached to the key, as documented in the java api.
	*/
	private static class KeyAttachment {

		/**
		 * Parse state: 0 between bytes, 1 right after ESC, -1 only while a completed message is
		 * handled.
		 */
		public int state = 0;
		/**
		 * Null marks a plain connection; the collectors branch on it.
		 */
		public SSLEngine sslEngine;
		public SSLEngineResult.HandshakeStatus hsStatus;
		/**
		 * For TLS these are the same buffers the ICEConnect used in the handshake, so leftover
		 * bytes in peerNetData carry over; a plain connection only gets peerAppData.
		 */
		public ByteBuffer netData, peerAppData, peerNetData;
		public SSLEngineResult.Status status;
		/**
		 * Accumulates the unescaped bytes of the current message across reads; reset after each
		 * complete message.
		 */
		public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		/**
		 * Atomic counter of messages queued in the current read pass, compared with and reset
		 * against maxConsecutiveMessages.
		 */
		public AtomicInteger messagesRead = new AtomicInteger(0);

		public KeyAttachment(SSLEngine sslEngine, ByteBuffer netData, ByteBuffer peerNetData, ByteBuffer peerAppData)
			throws javax.net.ssl.SSLException {
			if (sslEngine != null) {
				this.sslEngine = sslEngine;
				this.netData = netData;
				this.peerNetData = peerNetData;
				this.peerAppData = peerAppData;
				// Records the engine's handshake status at registration; unwrap results update it
				// later.
				this.hsStatus = sslEngine.getHandshakeStatus();
			}
			else {
				// Plain connections get a private receive buffer of RECEIVE_BUFFER_SIZE bytes.
				this.peerAppData = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE);
			}
		}
	}

}
