/*
 * Starts an embedded Tomcat with two servlets that each add an id cookie, and checks the
 * Set-Cookie header left by the two SameSite filters. The connector listens over plain HTTP on
 * loopback but reports the https scheme and the secure flag, so requests look secure to the
 * filters. SameSiteFilter adds SameSite=None. SameSiteNoneRemovalFilter gets a User-Agent pattern,
 * and agents matching it receive the cookie without the attribute. Both outcomes are checked for a
 * response with a body and for one with only a status.
 */
package com.soldetix.muse.tomcat.filters.samesite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SameSite filters in embedded Tomcat, behind a connector that serves the https scheme. */
class SameSiteFiltersTest {

	@TempDir
	Path dir;

	/**
	 * Registers a filter with one init parameter and maps it to every path. Filters run in the
	 * order their mappings are added, so removal comes before sameSite.
	 */
	static void addFilter(Context context, String name, Class<?> filter, String param, String value) {
		FilterDef def = new FilterDef();
		def.setFilterName(name);
		def.setFilterClass(filter.getName());
		def.addInitParameter(param, value);
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(name);
		map.addURLPatternDecoded("/*");
		context.addFilterMap(map);
	}

	static String setCookie(int port, String userAgent) throws Exception {
		return setCookie(port, "/", userAgent);
	}

	/**
	 * Plain http reaches the connector even though it reports https.
	 */
	static String setCookie(int port, String path, String userAgent) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		// Reads the body so the exchange completes before the header is read. An error status
		// would throw here.
		connection.getInputStream().readAllBytes();
		return connection.getHeaderField("Set-Cookie");
	}

	@Test
	void cookiesGetSameSiteExceptForMatchedAgents() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.toString());
		Connector connector = new Connector();
		// Port 0 takes a free port, which is read back with getLocalPort after start.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		connector.setScheme("https");
		connector.setSecure(true);
		tomcat.setConnector(connector);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "cookie", new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				response.addCookie(new Cookie("id", "1"));
				response.getWriter().print("ok");
			}
		});
		context.addServletMappingDecoded("/", "cookie");
		Tomcat.addServlet(context, "status", new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) {
				// No body is written, so the filters must act on a response that carries only a
				// status.
				response.addCookie(new Cookie("id", "1"));
				response.setStatus(HttpServletResponse.SC_ACCEPTED);
			}
		});
		context.addServletMappingDecoded("/status", "status");
		// The old parameter is a regular expression matched against the User-Agent header.
		addFilter(context, "removal", SameSiteNoneRemovalFilter.class, "old", ".*OldBrowser.*");
		addFilter(context, "sameSite", SameSiteFilter.class, "sameSite", "None");
		tomcat.start();
		try {
			int port = connector.getLocalPort();
			// A new agent gets the attribute, and a matching old agent gets the plain cookie.
			assertEquals("id=1; SameSite=None", setCookie(port, "NewBrowser/2"));
			assertEquals("id=1", setCookie(port, "OldBrowser/1"));
			// a response with a status and no body
			assertEquals("id=1; SameSite=None", setCookie(port, "/status", "NewBrowser/2"));
			assertEquals("id=1", setCookie(port, "/status", "OldBrowser/1"));
		} finally {
			// Stop and destroy release the connector even when an assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
