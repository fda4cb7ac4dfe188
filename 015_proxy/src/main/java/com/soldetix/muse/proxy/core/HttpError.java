/*
 * Builds an HTTP error response whose body is an XML error document transformed by an XSL
 * stylesheet. Callers construct it with a code and message and may add a redirect URL, custom XML
 * parameters and custom headers. They then call initHttpErrorReply, which fills both reply and
 * content. getReplyWithContent and writeToClient read that content, so initHttpErrorReply must run
 * first.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HttpError {

	private String connectionId = null;

	StringBuffer content = null;

	Reply reply = null;

	private int errorCode = -1;

	private String errorMessage = null;

	private String errorMessageKey = null;

	private String errorStylesheetLocation = null;

	private String errorRedirectURL = null;

	private Map<String, String> customParameters = null;

	private List<Pair<String, String>> customHttpHeaders = null;

	public HttpError(String connectionId, int errorCode, String errorMessage, String errorMessageKey, String errorStylesheetLocation) {
		// The chained constructor allocates the parameter map and header list; the key is set
		// afterwards.
		this(connectionId, errorCode, errorMessage, errorStylesheetLocation);
		this.errorMessageKey = errorMessageKey;
	}

	public HttpError(String connectionId, int errorCode, String errorMessage, String errorStylesheetLocation) {
		this.connectionId = connectionId;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorStylesheetLocation = errorStylesheetLocation;

		customParameters = new HashMap<String, String> ();
		customHttpHeaders = new ArrayList<Pair<String, String>> ();
	}

	public HttpError(String connectionId, int errorCode, String errorMessage) {
		// Uses the ERROR_STYLESHEET_FILE option as the stylesheet and no message key.
		this(connectionId, errorCode, errorMessage, null, MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));
	}

	public void initHttpErrorReply() {
		String error = constructError(errorCode);

		// Start Building the Reply
		reply = new Reply();

		// The protocol is always HTTP/1.0. Example: 404 gives "HTTP/1.0 404 Not Found", and an
		// unlisted 418 gives the generic default text.
		reply.statusLine = "HTTP/1.0 " + errorCode + " " + error;
		reply.setHeaderField("Content-Type", "text/html");
		reply.setHeaderField("Connection", "close");
		
		Boolean ste = (Boolean)MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
		String st = MuseProxy.getOptions().getString("SERVER_TOKENS");
		
		// A Server header is added only when SERVER_TOKENS_ENABLED is Boolean true and
		// SERVER_TOKENS is set.
		if (ste != null && ste.booleanValue() == true && st != null) {
			reply.setHeaderField("Server", st);	
		}
		
		reply.setHeaderField("Pragma", "no-cache");
		reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
		reply.setHeaderField("Expires", "0");

		// Custom headers are applied after the fixed ones, in the order they were added.
		if ( (customHttpHeaders != null) && (customHttpHeaders.size() > 0)) {
			addCustomHeadersToReply(reply);
		}
		
		content = new StringBuffer();
		Document doc = ICEXmlUtil.createXmlDocument();
		// The document has a root ERROR element with children ERROR, ERROR-CODE, MESSAGE, optional
		// MESSAGE_KEY and REDIRECT-URL, one element per custom parameter, then PROXY-URL.
		Node errorNode = doc.createElement("ERROR");

		errorNode.appendChild(ProxyUtil.createXmlNode(doc, "ERROR", error));
		errorNode.appendChild(ProxyUtil.createXmlNode(doc, "ERROR-CODE", (errorCode + "")));
		// The field itself is overwritten with the cleaned message.
		errorMessage = ProxyUtil.removeInvalidXMLCharacters(errorMessage);
		errorNode.appendChild(ProxyUtil.createXmlNode(doc, "MESSAGE", errorMessage));

		if (errorMessageKey != null && !errorMessageKey.isEmpty()) {
			errorNode.appendChild(ProxyUtil.createXmlNode(doc, "MESSAGE_KEY", errorMessageKey));
		}

		if ( (errorRedirectURL != null) && (errorRedirectURL.length() > 0)) {
			errorNode.appendChild(ProxyUtil.createXmlNode(doc, "REDIRECT-URL", ProxyUtil.sanitizeXmlCharsCP(errorRedirectURL)));
		}

		if (customParameters != null) {
			// Each parameter name becomes an element name. HashMap iteration order is unspecified,
			// so their order in the output may vary.
			for (String parameterName : customParameters.keySet()) {
				errorNode.appendChild(ProxyUtil.createXmlNode(doc, parameterName, customParameters.get(parameterName)));
			}
		}

		errorNode.appendChild(ProxyUtil.createXmlNode(doc, "PROXY-URL", MuseProxy.getMuseProxyUrl()));

		doc.appendChild(errorNode);

		String outputString = ProxyUtil.applyXSLtoString(ProxyUtil.writeXMLDocument(doc), errorStylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

		content.append(outputString);

		// String.getBytes() uses the platform default charset, so the length counts encoded bytes,
		// not characters. The same call produces the bytes that are later written.
		reply.setHeaderField("Content-Length", String.valueOf(content.toString().getBytes().length));
	}

	/**
	 * Maps a status code to its reason phrase; any code not listed gets a generic message.
	 */
	public static String constructError(int errorCode) {
		String error = null;

		switch (errorCode) {

			case 400:
				error = "Bad Request";
			break;

			case 401:
				error = "Unauthorized";
			break;

			case 403:
				error = "Forbidden";
			break;

			case 404:
				error = "Not Found";
			break;
			
			case 405:
				error = "Method Not Allowed";
			break;
			
			case 406:
				error = "Not Acceptable";
			break;
			
			case 408:
				error = "Request Timeout";
			break;
			
			case 410:
				error = "Gone";
			break;
			
			case 412:
				error = "Precondition Failed";
			break;
			
			case 500:
				error = "Internal Server Error";
			break;

			case 501:
				error = "Not Implemented";
			break;

			case 502:
				error = "Bad Gateway";
			break;
			
			case 503:
				error = "Service Unavailable";
			break;
			
			case 504:
				error = "Gateway Timeout";
			break;
			
			default:
				error = "The requested URL could not be retrieved";
			break;

		}

		return error;
	}

	public void setErrorRedirectURL(String errorRedirectURL) {
		this.errorRedirectURL = errorRedirectURL;
	}

	public void addCustomParameter(String parameterName, String parameterValue) {
		// Null or empty names are ignored; a repeated name replaces the earlier value.
		if ( (parameterName == null) || (parameterName.length() == 0)) {
			return;
		}

		customParameters.put(parameterName, parameterValue);
	}

	public void addCustomHTTPHeader(String parameterName, String parameterValue) {
		// Null or empty names and null values are skipped. Repeated names are all kept in the
		// list.
		if ( (parameterName == null) || (parameterName.length() == 0)) {
			return;
		} else if (parameterValue == null) {
			return;
		}
		
		Pair<String, String> p = new Pair<String, String>();
		p.key = parameterName;
		p.value = parameterValue;
		customHttpHeaders.add(p);
	}

	/**
	 * Adds the custom HTTP headers to the given reply.
	 * 
	 * @param reply
	 */
	public void addCustomHeadersToReply(Reply reply) {
		if (reply == null) {
			return;
		}
		
		for (Pair<String, String> pair : customHttpHeaders) {
			if ( (pair.key != null) && (pair.value != null)) reply.setHeaderField(pair.key, pair.value);
		}
	}

	public Reply getReply() {
		return reply;
	}

	public String getContent() {
		if (content == null) {
			return null;
		}
		
		return content.toString();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		if (reply != null) {
			buf.append(reply.toString());
		}

		if (content != null) {
			buf.append(content.toString());
		}

		return buf.toString();
	}

	public Reply getReplyWithContent() {
		// Needs initHttpErrorReply to have run. The body is attached to the same Reply object that
		// getReply returns.
		byte[] buffer = getContent().getBytes();

		Reply reply = getReply();
		reply.setContent(new ByteArrayInputStream(buffer));

		return reply;
	}

	public void writeToClient(Client client) throws IOException {
		byte[] buffer = getContent().getBytes();

		Reply reply = getReply();
		reply.setContent(new ByteArrayInputStream(buffer));

		// The head is written through the client, then the body bytes go straight to its output
		// stream and are flushed.
		client.write(reply);
		client.getOutputStream().write(buffer, 0, buffer.length);
		client.getOutputStream().flush();

		if ( (MuseProxy.getLog() != null) && ( (MuseProxy.getLog().getLoggingLevel() & 8) == 8)) {
			String message = "WROTE REPLY: " + reply.toString();
			if (this.connectionId != null) {
				// Prefixes the connection id when one was given, so log lines can be matched to
				// their connection.
				message = "[connection.id=" + this.connectionId + "] " + message;
			}
			MuseProxy.log(8, this.getClass().getSimpleName(), message);
		}
	}

	public String getErrorMessageKey() {
		return errorMessageKey;
	}

	public void setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey = errorMessageKey;
	}
}
