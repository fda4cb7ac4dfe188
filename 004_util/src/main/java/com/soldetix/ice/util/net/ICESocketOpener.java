/*
 * Opens a client TCP socket with a time limit by running the blocking Socket constructor on a
 * background thread. Each constructor captures the target, with an optional local bind, in a
 * SocketFactory. makeSocket(timeout) starts the thread and waits up to timeout ms. It then returns
 * the socket, rethrows the thread's IOException or reports a timeout. The socket and ioException
 * fields carry the result from the worker to the caller.
 */
package com.soldetix.ice.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;

public class ICESocketOpener {
	/**
	 * Defers the actual connect so that it runs on the worker thread rather than in the
	 * constructor.
	 */
	interface SocketFactory {
		Socket makeSocket() throws IOException;
	}

	SocketFactory socketFactory;

	Socket socket = null;
	IOException ioException = null;

	public ICESocketOpener(final String host, final int port) {
		socketFactory = new SocketFactory() {
			@Override
			public Socket makeSocket() throws IOException {
				return new Socket(host, port);
			}
		};
	}

	public ICESocketOpener(final InetAddress address, final int port) {
		socketFactory = new SocketFactory() {
			@Override
			public Socket makeSocket() throws IOException {
				return new Socket(address, port);
			}
		};
	}

	public ICESocketOpener(final String host, final int port, final InetAddress localAddr, final int localPort) {
		socketFactory = new SocketFactory() {
			@Override
			public Socket makeSocket() throws IOException {
				return new Socket(host, port, localAddr, localPort);
			}
		};
	}

	public ICESocketOpener(final InetAddress address, final int port, final InetAddress localAddr, final int localPort) {
		socketFactory = new SocketFactory() {
			@Override
			public Socket makeSocket() throws IOException {
				return new Socket(address, port, localAddr, localPort);
			}
		};
	}

	/**
	 * Opens the socket on a daemon thread and waits at most {@code timeout} ms for it.
	 */
	public synchronized  Socket makeSocket(long timeout) throws IOException {
		// Cleared so that a result from an earlier call is never returned.
		socket = null;
		ioException = null;

		// A one-element array serves as both a mutable flag and the lock shared with the worker
		// thread.
		final boolean[] abandoned = { false };
		Thread socketThread = new Thread() {
			@Override
			public void run() {
				try {
					Socket s = ICESocketOpener.this.socketFactory.makeSocket();
					// Checking the flag and storing the socket under the same lock as the caller's
					// check means a finished socket is either handed over or closed, never both
					// and never neither.
					synchronized (abandoned) {
						if (abandoned[0]) {
							try {
								s.close();
							} catch (IOException ignored) {
							}
						} else {
							socket = s;
						}
					}
				} catch (IOException e) {
					ioException = e;
				}
			}
		};
		socketThread.setName("MakeSocketThread");
		// As a daemon, a connect that hangs does not keep the JVM alive.
		socketThread.setDaemon(true);
		socketThread.start();
		try {
			// Per Thread.join, a timeout of 0 waits until the worker finishes; an interrupt ends
			// the wait early and the results are checked anyway.
			socketThread.join(timeout);
		} catch (InterruptedException e) {
		}

		synchronized (abandoned) {
			if (socket == null) {
				abandoned[0] = true;
			}
		}

		if (ioException != null) {
			throw ioException;
		}

		// After a timeout the thread keeps running, and a socket it opens later is closed rather
		// than returned by this call.
		if (socket == null) {
			throw new NoRouteToHostException("Operation timed out: " + timeout);
		}

		return socket;
	}

}
