/*
 * Exercises utility classes: XSL rendering with style sheet reloading, the reference-counted
 * object cache and its clean-up thread, the key-store socket factory, password digest and cipher
 * helpers, configuration variables, IP address matching, and prefixed XPath through ICEXmlUtil.
 * Files are written to a JUnit temporary directory. configurationResolvesVariables sets the
 * MUSE_HOME system property, which stays set for the rest of the JVM.
 */
package com.soldetix.ice.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.ice.util.cache.CacheCleanUpThread;
import com.soldetix.ice.util.cache.ObjectCache;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;
import com.soldetix.muse.openurl.centralindex.utils.security.RegExpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ICEUtilTest {

	/**
	 * JUnit injects a new temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * The sheet prints the given text, then the value of /a, "-" and parameter p. xsl("A:") on
	 * <a>1</a> with p=x gives "A:1-x".
	 */
	static String xsl(String text) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:param name=\"p\"/><xsl:template match=\"/\">" + text + "<xsl:value-of select=\"/a\"/>-<xsl:value-of select=\"$p\"/></xsl:template></xsl:stylesheet>";
	}

	@Test
	void xslRendersAndReloadsAChangedStyleSheet() throws Exception {
		File styleSheet = dir.resolve("t.xsl").toFile();
		Files.writeString(styleSheet.toPath(), xsl("A:"));
		Hashtable<String, String> params = new Hashtable<>();
		params.put("p", "x");
		assertEquals("A:1-x", ICEXslUtil.renderXmlDocument("<a>1</a>", styleSheet.getPath(), params));
		// The second render must show the new text "Bb:", so a style sheet file changed on disk is
		// read again rather than served from a stale copy.
		Files.writeString(styleSheet.toPath(), xsl("Bb:"));
		assertEquals("Bb:2-x", ICEXslUtil.renderXmlDocument("<a>2</a>", styleSheet.getPath(), params));
	}

	@Test
	void cacheCountsReferencesAndCleansUpExpiredObjects() throws Exception {
		List<Object> cleaned = new ArrayList<>();
		// Every object the cache drops is passed to the callback and collected in cleaned.
		ObjectCache<String> cache = new ObjectCache<>(1, true, cleaned::add);
		cache.addObject("a", "A");
		// Each getObject adds a reference, so the two gets leave two references.
		assertSame("A", cache.getObject("a"));
		assertSame("A", cache.getObject("a"));
		cache.freeObject("a");
		assertTrue(cache.contains("a"));
		// The second free drops the last reference, which removes "a" and hands "A" to the
		// callback.
		cache.freeObject("a");
		assertFalse(cache.contains("a"));
		cache.addObject("b", "B");
		// After a 20 ms wait, a direct cleanUp call removes "b" as expired, so the callback list
		// ends as A then B.
		Thread.sleep(20);
		CacheCleanUpThread.getInstance().cleanUp();
		assertNull(cache.getObject("b"));
		assertEquals(List.of("A", "B"), cleaned);
	}

	@Test
	void socketFactoryReadsItsKeyStoreStreamOnceForBothSides() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		// An empty JKS store is saved with a password, and its bytes become the factory's only
		// input stream.
		store.load(null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		store.store(bytes, "secret".toCharArray());
		ICESocketFactory factory = new ICESocketFactory(new ByteArrayInputStream(bytes.toByteArray()), "secret");
		// Port 0 takes any free port. Server and client come from one factory built on one stream
		// that can be read only once.
		try (SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = factory.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			assertTrue(client instanceof SSLSocket);
		}
	}

	@Test
	void passwordsAreDigestedEncryptedAndDecrypted() throws Exception {
		// "admin" digested with SHA must give this fixed string.
		assertEquals("0DAgIoQAyaVbI1MLZbh7hVmEcPi=", ICEPasswordUtil.encodeToString("admin", "SHA", true));
		String key = "a key of thirty characters!!!!";
		// A 30-character key under DESede encrypts text with a non-ASCII letter in UTF-16BE. The
		// round trip through toHex and hexToString must give back the same text.
		byte[] data = ICEPasswordUtil.encrypt("DESede", key, "pässword", "UTF-16BE");
		assertEquals("pässword", ICEPasswordUtil.decrypt("DESede", key, ICEPasswordUtil.hexToString(ICEPasswordUtil.toHex(data)), "UTF-16BE"));
		// A ten-character key under DES round-trips "pw" in UTF-8.
		assertEquals("pw", ICEPasswordUtil.decrypt("DES", "ten chars!", ICEPasswordUtil.encrypt("DES", "ten chars!", "pw", "UTF-8"), "UTF-8"));
	}

	@Test
	void configurationResolvesVariables() throws Exception {
		System.setProperty("MUSE_HOME", "/opt/muse");
		Path file = dir.resolve("c.xml");
		Files.writeString(file, "<ICE-CONFIG><LOG a=\"1\">${MUSE_HOME}/logs/${NO_SUCH_VARIABLE}</LOG><LOGGER name=\"x\"><LOG_LEVEL>DEBUG</LOG_LEVEL></LOGGER></ICE-CONFIG>");
		ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
		configuration.load(file.toString());
		// getValue substitutes a known variable and leaves an unknown one as written.
		assertEquals("/opt/muse/logs/${NO_SUCH_VARIABLE}", configuration.getValue("LOG"));
		assertEquals("${MUSE_HOME}/logs/${NO_SUCH_VARIABLE}", configuration.getRawValue("LOG"));
		assertEquals("1", configuration.getAttributeRawValue("LOG", "a"));
		// A selector with an attribute predicate reaches the nested LOG_LEVEL text.
		assertEquals("DEBUG", configuration.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"x\"]/LOG_LEVEL", null));
		// There is only one LOGGER, so LOGGER[2] gives null.
		assertNull(configuration.getRawValueBySelector("LOGGER[2]", null));
		ICEProperties user = new ICEProperties();
		user.setValue("user", "ann");
		// Names in the given [ ] delimiters come from the user properties, while ${MUSE_HOME}
		// still comes from the system property.
		assertEquals("/opt/muse/users/ann.xml", ICEConfiguration.resolveVariables("${MUSE_HOME}/users/[user].xml", user, true, "[", "]"));
		// Reverting replaces the known value /opt/muse with its variable.
		assertEquals("${MUSE_HOME}/keys", ICEConfiguration.revertVariables("/opt/muse/keys", new ICEProperties(java.util.Map.of("MUSE_HOME", "/opt/muse")), false, null));
	}

	@Test
	void ipAddressesMatchNetworksRangesAndNames() throws Exception {
		assertTrue(IPAddress.checkAddressInNetwork("10.1.2.3", "10.1.0.0", "255.255.0.0"));
		assertFalse(IPAddress.checkAddressInNetwork("10.2.2.3", "10.1.0.0", new IPAddress(16).toString()));
		// The address must lie between the two range ends. Changing the third octet from 0 to 1
		// puts it outside.
		assertTrue(IPAddress.matchByNetworkRange("10.0.0.5", InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.9")));
		assertFalse(IPAddress.matchByNetworkRange("10.0.1.5", InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.9")));
		// The name match ignores case and treats * as a wildcard for the first label.
		assertTrue(IPAddress.matchByName("Node.Example.org", "*.example.org"));
		// A dot in the pattern is literal, so "X" does not match it.
		assertFalse(IPAddress.matchByName("nodeXexample.org", "node.example.org"));
		// In this match, ? stands for one character, so "80?0" matches "8080".
		assertTrue(RegExpUtil.match("8080", "80?0"));
		assertArrayEquals(new byte[] {127, 0, 0, 1}, new IPAddress("127.0.0.1").getOctetArray());
	}

	@Test
	void xPathWithPrefixesMatchesAParsedDocument() throws Exception {
		// The prefix p is declared on the root and the parse is namespace-aware, so p:b keeps its
		// namespace URI.
		Element root = ICEXmlUtil.createXmlDocument("<a xmlns:p=\"urn:p\"><p:b>1</p:b></a>", false).getDocumentElement();
		// The map binds p to the same URI, so exactly one element is selected.
		assertEquals(1, ICEXmlUtil.getXPathNodesNS("p:b", root, Map.of("p", "urn:p")).length);
	}
}
