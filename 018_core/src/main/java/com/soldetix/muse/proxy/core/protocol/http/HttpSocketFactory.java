/*
 * Builds client sockets for the proxy's outgoing connections: plain TCP sockets, and TLS sockets
 * layered over a plain connection. createDecryptedSSLSocketFactory prepares an SSLContext,
 * optionally with a client key store for mutual authentication.
 * createAndConnectToDecryptedSSLSocket uses that factory, binds to the local source address when
 * it is not loopback, and may retry the handshake once with the SNI workaround. Connect and read
 * timeouts come from MuseProxyServerUtils. The two static fields hold the loopback host name and
 * address, resolved once when the class loads.
 */
package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ipmap.IPMapSocketFactory;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.AccessControlException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpSocketFactory {
	
	static public String localhost = InetAddress.getLoopbackAddress().getHostName();
	static public String _127_0_0_1 = InetAddress.getLoopbackAddress().getHostAddress();
	/*
	 * Return and connect to a socket using the information provided
	 * @param host  targed host
	 * @param port  target port
	 * @param source  local inetaddress (local server IP address)
	 */
	static public Socket createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {

		Socket socket = null;
		
		int tmpConnectTimeout = MuseProxyServerUtils.getTargetConnectTimeout();

		// A non-loopback source is handed to IPMapSocketFactory. Otherwise a default socket is
		// used, and it is connected only when host is non-null, so a null host returns an
		// unconnected socket.
		if(source != null && !source.isLoopbackAddress()){
			socket = IPMapSocketFactory.getSocket(source, host, port, tmpConnectTimeout);
		} else {
			socket = new Socket();
	
			SocketAddress tmpSocketAddress1 = null;
			
			if(host != null){
				tmpSocketAddress1 = new InetSocketAddress(host, port);
			}
	
			if(tmpSocketAddress1 != null){
				socket.connect(tmpSocketAddress1, tmpConnectTimeout);
			}
		}
		
		return socket;
	}

	public static SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source, 
			String sslClientProtocol, String clientKeyStore, String clientKeyStorePwd) throws Exception {
		
		SSLSocketFactory sslSocketFactory = null;
		
		SSLContext aSSLContext = null;
		// A null protocol falls back to the generic "TLS" context.
		if(sslClientProtocol != null){
			aSSLContext = SSLContext.getInstance(sslClientProtocol);
		} else {
			aSSLContext = SSLContext.getInstance("TLS");
		}
		
		//Support specific keystore (client certificate for Mutual authentication)
		KeyStore ks = KeyStore.getInstance("JKS");

        boolean keystoreFileReadEnabled = false;
		if(clientKeyStore != null){
			keystoreFileReadEnabled = true;
			try {
				try (InputStream tmpInputStream=new BufferedInputStream(new FileInputStream(clientKeyStore))) {
					// A null password is read as empty. The same value later unlocks the key
					// entries, so the store and its keys must share one password.
					if (clientKeyStorePwd == null) clientKeyStorePwd = "";
					ks.load(tmpInputStream, clientKeyStorePwd.toCharArray());
				}
			} catch(AccessControlException ace){
				 //If keystore file cannot be read, ignore it
				 keystoreFileReadEnabled = false;
			}
		}
		if(keystoreFileReadEnabled){
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, clientKeyStorePwd.toCharArray());
			// Null trust managers make the context use the JDK's default trust store, so server
			// certificates are checked against it.
			aSSLContext.init(kmf.getKeyManagers(), null, null);
		} else {
			aSSLContext.init(null, null, null);
		}
		
		sslSocketFactory = aSSLContext.getSocketFactory();

	    return sslSocketFactory;
	}

	/**
	 * Return and connect to a SSL socket using the information provided
	 * 
	 * @param host  target host
	 * @param port  target port
	 * @param source  local inetaddress (local server IP address)
	 */
	static public Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source, String[] sslClientEnabledProtocols, String sslCientProtocol,
		 													  String clientKeyStore, String clientKeyStorePwd) throws Exception {

		SSLSocketFactory sslSocketFactory = createDecryptedSSLSocketFactory(host, port, source, sslCientProtocol, clientKeyStore, clientKeyStorePwd);
			
		Socket tmpSocket = null;
		
		SSLSocket socket = null;
		
        boolean applySNIWorkaround = false;
		for (int a = 0; a < 2; a++) {
		
			// Each attempt opens a new TCP connection, because the previous one was closed along
			// with its failed SSL socket.
			tmpSocket = new Socket();
	
			if(source != null && !source.isLoopbackAddress()){
				// Port 0 lets the system choose the local port while the outgoing address is
				// pinned to source.
				tmpSocket.bind(new InetSocketAddress(source, 0));
			}
	
			tmpSocket.connect(new InetSocketAddress(host, port), MuseProxyServerUtils.getTargetConnectTimeout());

			// The retry wraps the connection with an empty host in place of the target name; the
			// first attempt passes the real host.
			if(applySNIWorkaround){
				//Workaround for "unrecognized_name" server warning regarding SNI Extension
				socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, "", port, true); 
			}else{
				socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, host, port, true); 
			}
			// The certificate must be issued for the host; with the SNI workaround the socket takes
			// the host name from tmpSocket.
			SSLParameters sslParameters = socket.getSSLParameters();
			// HTTPS endpoint identification makes the handshake check the server certificate
			// against the host name given to the socket.
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParameters);

	        if(sslClientEnabledProtocols != null){
	        	socket.setEnabledProtocols(sslClientEnabledProtocols);
	        }
			
			socket.setUseClientMode(true);
			socket.setWantClientAuth(false);
	
			socket.setKeepAlive(true); 
			// The read timeout is set before the handshake, so a silent server cannot stall
			// startHandshake indefinitely.
			socket.setSoTimeout(MuseProxyServerUtils.getTargetReadTimeout());
	
	    	try {
	    		socket.startHandshake();
	    		break;
	    	} catch (IOException x) {
	    		// Closing the failed SSL socket also closes tmpSocket.
	    		try { socket.close(); } catch (IOException closeEx) { }
	    		// Only the first attempt may retry, and only on these two exact messages. Anything
	    		// else, or a failure on the second attempt, is rethrown unchanged.
	    		if (a == 0 && x.getMessage() != null && (x.getMessage().equals("handshake alert:  unrecognized_name")
	    				|| x.getMessage().equals("received handshake warning: unrecognized_name"))) {
        			
	    			applySNIWorkaround = true;
	    			
	    			MuseProxy.log(4, "HttpSocketFactory", "Applying SNI Extension workaround for host: " +host + ":" +port+".");
	    			
	    			continue;
	    		}
	    		
	    		throw x;
	    	}
		}

		return socket;		
	}

	/**
	 * Binds a socket to a fixed local IPv6 address with a scope suffix, then connects to a fixed
	 * bracketed IPv6 address on port 80 with a 60 second timeout, printing any failure.
	 */
	static public void main(String args[]){
		String ipv6Addr = "[fe80::862b:2bff:fe5b:6dbe]";
		int port = 80;
		try{
			InetAddress ipv6Local = InetAddress.getByName("fe80:0:0:0:9902:e9ac:92b:7e32%eth3");
			Socket socket = new Socket();

			SocketAddress localAddress = new InetSocketAddress(ipv6Local, 0);
			if(localAddress != null){
				socket.bind(localAddress);
			}

			SocketAddress sAddress = null;
			if(ipv6Addr != null)
			{
				sAddress = new InetSocketAddress(ipv6Addr, port);
			}

			if(sAddress != null){
				socket.connect(sAddress, 60000);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
