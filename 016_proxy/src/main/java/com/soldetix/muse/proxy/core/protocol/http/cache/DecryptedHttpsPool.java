/*
 * Creates and initialises connections for this pool whose traffic the proxy decrypts. Client TLS
 * settings are read from moreParameters when that map is present, and each setting stays null
 * otherwise. A proxied call that also supplies a request and proxy details gets a tunnel through
 * that proxy. Every other call gets a DecryptedHttps. Each connection has init() called before it
 * is returned.
 */
package com.soldetix.muse.proxy.core.protocol.http.cache;

import com.soldetix.muse.proxy.core.DecryptedHttps;
import com.soldetix.muse.proxy.core.DecryptedHttpsTunnel;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

public class DecryptedHttpsPool extends ConnectionsPool {

	@Override
	protected Http createConnection(Object logObj, ConnectionsPool pool, InetAddress local, String dstHost, int dstPort, boolean proxy, Map<String, Object> moreParameters) throws IOException{
		String[] strCSocketProt = null;
		String strCSocketStore = null;	
		String strCSocketStorePwd = null;
		String strCSocketProtVer = null;
		if(moreParameters != null){
			strCSocketProt = (String [])moreParameters.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
			strCSocketProtVer = (String)moreParameters.get("SSL_CLIENT_PROTOCOL");
			strCSocketStore = (String)moreParameters.get("CLIENT_KEYSTORE");
			strCSocketStorePwd = (String)moreParameters.get("CLIENT_KEYSTORE_PWD");
		}
		
		// If proxy is true but the request or the proxy details are missing, this falls through to
		// a DecryptedHttps built with proxy still true.
		if(proxy && moreParameters != null){
			Request request = (Request)moreParameters.get("REQUEST");
			Map<String, Object> moreProxyDetails = (Map<String, Object>)moreParameters.get("PROXY_DETAILS"); 
			if(request != null && moreProxyDetails != null){				
				Http https = new DecryptedHttpsTunnel(logObj, pool, request, moreProxyDetails, strCSocketProt, strCSocketProtVer, strCSocketStore, strCSocketStorePwd);
				https.init();
				return https;
			}
		}
		// The cast requires the pool argument to be a DecryptedHttpsPool, or a ClassCastException
		// is thrown.
		Http http = new DecryptedHttps(logObj, (DecryptedHttpsPool)pool, local, dstHost, dstPort, proxy, strCSocketProt, strCSocketProtVer, strCSocketStore, strCSocketStorePwd);
		http.init();
		return http;
	}
}
