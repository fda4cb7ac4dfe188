/*
 * Opens an SSL connection to the request's target host through an upstream HTTP proxy and keeps it
 * as the socket that init() later wraps with streams. The constructor first finds the proxy
 * address, from the navigation session or else from the proxyDetails map. It then picks a
 * Proxy-Authorization value and hands everything to SSLTunnelSocketFactory. When checkSNIExtension
 * is set, it builds a client SSL factory, runs the handshake itself and may retry once with the
 * SNI workaround. Otherwise it keeps the tunnel socket without starting a handshake here. Any
 * failure after the proxy is found is rethrown as an IOException that carries the stack trace.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.SSLTunnelSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class that creates a new connection to the target URL and sets-up  the
 * SSL tunnel through proxy using a custom SSL client socket factory.
 */
public class DecryptedHttpsTunnel extends Http {

	public DecryptedHttpsTunnel(Object consumer, ConnectionsPool pool, Request proxyRequest, 
			Map<String, Object> proxyDetails, 
			String[] sslClientEnabledProtocols, String sslClientProtocol, String clientKeystore, 
			String clientKeystorePwd, boolean checkSNIExtension, byte[] sslClientEnabledCiphers) throws IOException {
		
    	super(consumer, pool);

		host = proxyRequest.getHost();
		port = proxyRequest.getPort();
		source = proxyRequest.getLocalServerIpAddress();
        
        NavigationSession session = proxyRequest.getNavigationSession();

        // A session is required because the proxy settings are read from it; without one no tunnel
        // can be set up.
        if (session == null) {
        	throw new IOException("Internal error: Cannot establish SSL tunnel connection to \""
        			+ host + ":" + port + "\" through proxy.");
        }

        String proxyHost = (String) session.getProperty("PROXY_HOST", false);
        int proxyPort = -1;
        
        // The session's proxy is used only when PROXY_HOST is non-blank and PROXY_PAC is unset.
        // Any other case falls back to proxyDetails, so a PAC setting overrides a fixed session
        // host.
        if (proxyHost == null || proxyHost.trim().length() <= 0 || session.getProperty("PROXY_PAC", true) != null) {
        	if (proxyDetails == null) {
            	throw new IOException("Cannot establish SSL tunnel connection to \"" 
            			+ host + ":" + port + "\" - no proxy details available.");
        	} else {
        		
        		proxyHost = (String) proxyDetails.get("PROXY_HOST");
        		proxyPort = ((Integer) proxyDetails.get("PROXY_PORT")).intValue(); 
        		
        		// Both the map's host and port must be usable; for example, host "p" with port 0
        		// fails here.
        		if(proxyPort <= 0 || proxyHost == null || proxyHost.length() == 0){
        			throw new IOException("Cannot establish SSL tunnel connection to \"" 
                			+ host + ":" + port + "\" - invalid proxy \"" + proxyHost 
                			+ ":" + proxyPort + "\".");
        		}
        	}
        } else {
        	// The session stores the port as a string. A null or non-numeric value such as "80x"
        	// makes parseInt throw, and the error reports the raw string.
        	String proxyPortString = (String) session.getProperty("PROXY_PORT", true);
	        try {
	        	proxyPort = Integer.parseInt(proxyPortString);
	        } catch (Exception x) {
	        	throw new IOException("Cannot establish SSL tunnel connection to \"" 
	        			+ host + ":" + port + "\" - invalid proxy \"" + proxyHost 
	        			+ ":" + proxyPortString + "\".");
	        }
        }

		try {

	        SSLSocketFactory factory = null;
	        
	        // The client factory is built only when this constructor performs the handshake
	        // itself; in the other branch factory is passed on as null.
	        if (checkSNIExtension) {
	        	factory = HttpSocketFactory.createDecryptedSSLSocketFactory(host, port, source, 
	        			sslClientProtocol, clientKeystore, clientKeystorePwd);
	        }
	        
	        String userAgent = proxyRequest.getHeaderField("User-Agent");

	        // A Proxy-Authorization header sent by the client is forwarded as is and takes
	        // precedence over credentials in proxyDetails.
	        String proxyAuthorizationHeaderValue = proxyRequest.getHeaderField("Proxy-Authorization");

	        if(proxyAuthorizationHeaderValue == null && proxyDetails != null){
				String proxyAuthorizationUserName = (String) proxyDetails.get("PROXY_AUTHORIZATION_USER_NAME"); 
				String proxyAuthorizationUserPassword = (String) proxyDetails.get("PROXY_AUTHORIZATION_USER_PASSWORD");
				String proxyAuthorizationScheme = (String)proxyDetails.get("PROXY_AUTHORIZATION_SCHEME");
				// A missing scheme defaults to Basic. Only Basic produces a header value; other
				// schemes leave it null, so the proxy is contacted without credentials.
				if(proxyAuthorizationScheme == null){
					proxyAuthorizationScheme = "Basic";
				}
				if(proxyAuthorizationUserName != null && proxyAuthorizationUserName.length() > 0){
					if("Basic".equalsIgnoreCase(proxyAuthorizationScheme)){
						AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword); 
						proxyAuthorizationHeaderValue = authorizationBasic.computeAuthorization();
					} else if ("Digest".equalsIgnoreCase(proxyAuthorizationScheme)){
					} else if ("NTLM".equalsIgnoreCase(proxyAuthorizationScheme)){
					} else {
						//Unknown scheme
						//Do nothing
					}
				}
			}
			        
	        if (checkSNIExtension) {
		        boolean applySNIWorkaround = false;
		    	// There are at most two attempts: the first without the workaround, and the second
		    	// only if the first handshake failed with one of the two exact unrecognized_name
		    	// messages.
		    	for (int a = 0; a < 2; a++) {
		    		SSLTunnelSocketFactory tunnelFactory = new SSLTunnelSocketFactory(factory, 
		    				proxyHost, proxyPort, source, MuseProxyServerUtils.getTargetConnectTimeout(),
		    				MuseProxyServerUtils.getTargetReadTimeout(), proxyAuthorizationHeaderValue,
		    				userAgent, sslClientEnabledProtocols, applySNIWorkaround, true, sslClientEnabledCiphers);
		
		    		socket = tunnelFactory.createSocket(host, port);
		
		    		try {
		    			((SSLSocket) socket).startHandshake();
		    			break;
		    		} catch (IOException x) {
		    			try {
		    				// The failed socket is closed before retrying or rethrowing, so each
		    				// attempt starts on a fresh connection. A close error is ignored so
		    				// that the handshake error is the one reported.
		    				socket.close();
		    			} catch (IOException ignored) {
		    			}
		    			if (a == 0 && x.getMessage() != null && (x.getMessage().equals("handshake alert:  unrecognized_name")
		    					|| x.getMessage().equals("received handshake warning: unrecognized_name"))) {
		    				
		    				applySNIWorkaround = true;
		    				
		    				MuseProxy.log(4, "DecryptedHttpsTunnel", "Applying SNI Extension workaround for host: " +host + ":" +port+".");		    				
		    				
		    				continue;
		    			}
		    			
		    			// Any other handshake error, or any error on the second attempt, ends the
		    			// loop and is wrapped by the outer catch.
		    			throw x;
		    		}
		    	}
	        } else {

	    		// Without SNI checking, the socket is kept without a handshake, and the workaround
	    		// flag and the following boolean are both false.
	    		SSLTunnelSocketFactory tunnelFactory = new SSLTunnelSocketFactory(factory, 
	    				proxyHost, proxyPort, source, MuseProxyServerUtils.getTargetConnectTimeout(),
	    				MuseProxyServerUtils.getTargetReadTimeout(), proxyAuthorizationHeaderValue,
	    				userAgent, sslClientEnabledProtocols, false, false, sslClientEnabledCiphers);
		    		
	    		socket = tunnelFactory.createSocket(host, port);	    		
	        }
		
		} catch (Exception x) {
        	throw new IOException("Cannot establish SSL tunnel connection to \"" 
        			+ host + ":" + port + "\" through proxy \"" + proxyHost 
        			+ ":" + proxyPort + "\": " + MuseProxyServerUtils.getStackTrace(x));
		}
	}

	@Override
	public void init() throws IOException {
		// This must run only after the constructor has succeeded, since it uses the socket built
		// there.
		setupInputAndOutputStreams(socket);
	}
	
	@Override
    public String getHostPort() {
		return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}
}
