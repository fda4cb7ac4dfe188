/*
 * Turns a per-request navigation-mode string into settings stored on the request's navigation
 * session. filter reads the request attribute, splits it at commas, and sends each entry down a
 * branch chosen by its prefix: transparent include/exclude rules, host-rewrite and content-type
 * flags, SSL client protocols, and IF_HTTP/IF_HTTPS values. Entries with no known prefix make up
 * the rewriting mode. That mode is merged once with any rewriting pattern already held by the
 * session, and every result is then written to the session under its lock. main repeats only the
 * transparent/mode split on a sample string.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NavigationManagerModeFilter implements RequestFilter{
	Handler handler;
	Prefs prefs;
	NavigationManagerMode factory;	
	
	/**
	 * Overwritten on each filter call that has a session, first with the raw attribute and then
	 * with the parsed mode, so it only holds the latest such request's value.
	 */
	private String navigationPatterns;
	    
	public NavigationManagerModeFilter(NavigationManagerMode factory) {
		this.factory = factory;
	}	

	public void setPrefs(Prefs prefs) {
		this.prefs = prefs;		
	}
	
	/**
	 * Returns at once when there is no navigation session or the attribute is missing or empty.
	 * Otherwise the attribute is consumed and removed, so a second pass over the same request does
	 * nothing.
	 */
	public void filter(Request request) throws FilterException{
		NavigationSession session = request.getNavigationSession();
		if(session != null){        
			navigationPatterns = (String)request.getAttribute("NAVIGATION_MANAGER_MODE");
	        if(navigationPatterns != null && navigationPatterns.length() != 0){
	        	String transparentPatterns = "";
	        	boolean rewriteByHost = false;
	        	boolean contentType = false;
	        	String mode = "";
	        	String delim = "";
	        	String delimT = "";
	        	String[] sslClientEnabledProtocolsSplit = null;
	        	String sslClientProtocolRes = null;
	        	// Defaults come from the global options; ifHttp:/ifHttps: entries below replace
	        	// them, and the results are written to the session whenever they are non-null.
	        	String ifHttpRes = MuseProxy.getOptions().getRawString("IF_HTTP");
	        	String ifHttpsRes = MuseProxy.getOptions().getRawString("IF_HTTPS");
	        	try{
		        	// Prefixes are tested on the trimmed entry, so spaces after a comma do not
		        	// stop a prefix from matching.
		        	List<String> patterns = MuseProxyServerUtils.split(navigationPatterns, ",");
		        	for(String pattern: patterns){
		        		if(pattern.trim().startsWith("includeT:") ){
		        			transparentPatterns += delimT + "include:" + pattern.trim().substring("includeT:".length());
		        			delimT = ",";
		        		} else if(pattern.trim().startsWith("excludeT:") ){
		        			transparentPatterns += delimT + "exclude:" + pattern.trim().substring("excludeT:".length());
		        			delimT = ",";
		        		} else if(pattern.trim().startsWith("rewriteByHost:") ){
		        			String rbhStr = pattern.trim().substring("rewriteByHost:".length()).trim();
		        			if (rbhStr.length() > 0){
		        				List<String> bools = MuseProxyServerUtils.split(rbhStr, ";");
		        				if (bools.size() > 0){
		        					// Only the first ';' token counts, and Boolean.valueOf gives
		        					// true only for "true" in any letter case, so "yes" or "1"
		        					// leaves the flag false.
		        					rewriteByHost = Boolean.valueOf(bools.get(0));
		        				}
		        			}
		        		} else if(pattern.trim().startsWith("contentType:") ){
		        			String ctStr = pattern.trim().substring("contentType:".length()).trim();
		        			if (ctStr.length() > 0){
		        				List<String> bools = MuseProxyServerUtils.split(ctStr, ";");
		        				if (bools.size() > 0){
		        					contentType = Boolean.valueOf(bools.get(0));
		        				}
		        			}
		        		} else if(pattern.trim().startsWith("sslClientEnabledProtocols:") ){
		        			String sslClientEnabledProtocols = pattern.trim().substring("sslClientEnabledProtocols:".length()).trim();
		        			if (sslClientEnabledProtocols.length() > 0){
		        				// Blank tokens are dropped, so "TLSv1.2;;TLSv1.3;" yields two
		        				// protocols.
		        				StringTokenizer protocolTokenizer = new StringTokenizer(sslClientEnabledProtocols, ";");
		        				List<String> cep = new ArrayList<String>();
		        				while (protocolTokenizer.hasMoreTokens()) {
		        		            String proto = protocolTokenizer.nextToken();
		        		            if (proto.trim().length() > 0){
		        		            	cep.add(proto.trim());
		        		            }
		        		        }
		        				int n = cep.size();	
		        				if (n > 0){
		        					String[] initCep =  cep.toArray(new String[n]);
		        					// Protocols the JVM does not support are dropped. A null
		        					// result leaves the session on the main configuration; a
		        					// shorter array is still used, and the kept names are logged.
		        					String[] resultCep = Options.filterSslEnabledProtocols(initCep); 
		        					if (resultCep == null){
		        						
		        						MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER "+
		                                        "sslClientEnabledProtocols was specified to: [" + sslClientEnabledProtocols +
		                                        "]. Due to the JVM supported protocols this must be ignored - the Main Configuration one will be used.");
		        					} else if (initCep.length != resultCep.length){
		        						// Joins the kept protocols with ';' for the log message
		        						// only.
		        						String res = "";
		        						for (int i=0; i<resultCep.length; i++){
		        							if (i>0){
		        								res += ";";
		        							}
		        							res += resultCep[i];
		        						}
		        						MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER "+
		                                        "sslClientEnabledProtocols was specified to: [" + sslClientEnabledProtocols +
		                                        "]. Due to the JVM supported protocols only these will be used ["+res+"].");
		        					}
		        					sslClientEnabledProtocolsSplit = resultCep;
		        		        }
		        			}
		        		} else if(pattern.trim().startsWith("sslClientProtocol:") ){
		        			String sslClientProtocol = pattern.trim().substring("sslClientProtocol:".length()).trim();
		        			if (sslClientProtocol.length() > 0){
		        				List<String> list = MuseProxyServerUtils.split(sslClientProtocol, ";");
		        				if (list.size() > 0){
		        					sslClientProtocol = list.get(0).trim();
		        					if (sslClientProtocol.length() > 0){
			        					// Only the first ';' token is checked. When the JVM
			        					// rejects it the result is null, so no SSL_CLIENT_PROTOCOL
			        					// is stored and the main configuration applies.
			        					sslClientProtocolRes = Options.filterSslProtocol(sslClientProtocol);
			        					if (sslClientProtocolRes == null){
			        						MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER "+
			                                        "SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol +
			                                        "]. Due to the JVM supported protocols this must be ignored - "
			                                        + "the Main Configuration one will be used.");
			        					}
		        					}
		        		        }
		        			}
		        		} else if(pattern.trim().startsWith("ifHttp:") ){
		        			String ifHttp = pattern.trim().substring("ifHttp:".length()).trim();
		        			if (ifHttp.length() > 0){
		        				List<String> list = MuseProxyServerUtils.split(ifHttp, ";");
		        				if (list.size() > 0){
		        					ifHttp = list.get(0).trim();
		        					if (ifHttp.length() > 0){
			        					// A blank first token leaves the option default in place.
			        					ifHttpRes = ifHttp;
		        					}
		        		        }
		        			}
		        		} else if(pattern.trim().startsWith("ifHttps:") ){
		        			String ifHttps = pattern.trim().substring("ifHttps:".length()).trim();
		        			if (ifHttps.length() > 0){
		        				List<String> list = MuseProxyServerUtils.split(ifHttps, ";");
		        				if (list.size() > 0){
		        					ifHttps = list.get(0).trim();
		        					if (ifHttps.length() > 0){
			        					ifHttpsRes = ifHttps;
		        					}
		        		        }
		        			}
		        		} else {
		        			// Unprefixed entries are appended without trimming, comma-joined in
		        			// input order, to form the rewriting mode.
		        			mode += delim + pattern;
		        			delim = ",";
		        		}	        		
		        	}
		        	// When every entry carried a prefix, the mode is empty and only the overrides
		        	// parsed above are stored.
		        	navigationPatterns = mode;		        	
	        	}catch (StringIndexOutOfBoundsException e) { }
	        	// Removing the attribute keeps later filters from reprocessing the raw string.
	        	request.removeAttribute("NAVIGATION_MANAGER_MODE");
	        	boolean rewritingPatternProcessed = false;
	        	String currentRewritingPattern = null;
	        	// Both values are read together under the session lock, so the merge decision
	        	// below sees one consistent state.
	        	synchronized (session) {
	        		Object rewritingPatternProcessedValue = session.getProperty("REWRITING_PATTERN_PROCESSED", true);
	        		if(rewritingPatternProcessedValue != null)	            	
	        			rewritingPatternProcessed = (Boolean) rewritingPatternProcessedValue;
	            	
	            	currentRewritingPattern = (String) session.getProperty("REWRITING_PATTERN", true);	            	
	        		
	            }
	        	// The merge happens only once per session. If an earlier pattern exists and the
	        	// new mode does not contain it, the result is "old,new": "include:a.example" plus
	        	// "include:b.example" gives "include:a.example,include:b.example". Once the flag
	        	// below is set, later requests store their own mode without merging.
	        	if( !rewritingPatternProcessed && navigationPatterns.length() > 0 && currentRewritingPattern != null && currentRewritingPattern.length() > 0 && 
		        	!MuseProxyServerUtils.rewritingPatternContains(navigationPatterns, currentRewritingPattern ) ) {
	        		StringBuilder newPath = new StringBuilder();	            		
	        		newPath.append(currentRewritingPattern);
	        		newPath.append(",");	            		
	        		newPath.append(navigationPatterns);
	        		navigationPatterns = newPath.toString();
	        	}
	        	synchronized (session) {
		            if(navigationPatterns.length() > 0 ){
		            	// An empty mode leaves both the stored pattern and the processed flag
		            	// untouched.
		            	session.setProperty("REWRITING_PATTERN", navigationPatterns);	                	
		            	session.setProperty("REWRITING_PATTERN_PROCESSED", Boolean.valueOf(true));
		            }
		            
		            if(transparentPatterns.trim().length() > 0){
		            	session.setProperty("TRANSPARENT_CONTENT_PATTERN", transparentPatterns);	            	
		            }
		            
		            // ContentType3 is set only together with Type3, so contentType:true without
		            // rewriteByHost:true has no effect.
		            if(rewriteByHost){
		            	session.setProperty("Type3", "true");	            	
		            	if (contentType){
		            		session.setProperty("ContentType3", "true");
		            	}
		            }
		            if(sslClientEnabledProtocolsSplit != null){
		            	session.setProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabledProtocolsSplit);
		            }
		            if(sslClientProtocolRes != null){
		            	session.setProperty("SSL_CLIENT_PROTOCOL", sslClientProtocolRes);
		            }
		            if(ifHttpRes != null){
		            	session.setProperty("IF_HTTP", ifHttpRes);
		            }
		            if(ifHttpsRes != null){
		            	session.setProperty("IF_HTTPS", ifHttpsRes);
		            }
		            // Set on every processed request, recording the protocol of the request that
		            // carried the mode.
		            session.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(request));
	        	}
	        }
        }else
        	return;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
		
	}
	/**
	 * Covers only the includeT/excludeT/mode branches on a fixed sample, then prints the mode, the
	 * transparent rules and whether a sample URL matches the mode.
	 */
	public static void main(String[] args) {
		String navigationPatterns = "excludeT: sample-global.example, *.sample-lib.example;,includeT:www.sample-lib.example;www.sample-global-ro.example;, exclude: license.sample-lib.example;, include:*.sample-lib-ro.example";
		String transparentPatterns = "";
		String mode = "";
    	String delim = "";
    	String delimT = "";
		List<String> patterns = MuseProxyServerUtils.split(navigationPatterns, ",");
    	for(String pattern: patterns){
    		if(pattern.trim().startsWith("includeT:") ){
    			transparentPatterns += delimT + "include:" + pattern.trim().substring("includeT:".length());
    			delimT = ",";
    		} else if(pattern.trim().startsWith("excludeT:") ){
    			transparentPatterns += delimT + "exclude:" + pattern.trim().substring("excludeT:".length());
    			delimT = ",";
    		} else {
    			mode += delim + pattern;
    			delim = ",";
    		}	        		
        }	        		
    	System.out.println("new NavMode: " +mode);
		System.out.println("transparent:"+  transparentPatterns);
		
		System.out.println("match:"+  MuseProxyUtils.matchRewritingPatterns("http://aaa.sample-lib.example/",  mode, null));
	}
	 
}
