/*
 * Reads and writes licence property files through ICESerialProperties, always writing the file
 * before load. The first test places the LifeSpan around today so it stays valid on any run. It
 * adds an IP, saves, reloads, and checks that the values survive. It also checks that
 * ICESerialNumber rejects the stored serial number. The second test loads a span that has ended,
 * then a malformed one.
 */
package com.soldetix.ice.util.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceFilesTest {

	@TempDir
	Path dir;

	@Test
	void propertiesAreReadAndSavedWhileTheSerialNumberIsRefused() throws Exception {
		Path file = dir.resolve("serial.properties");
		LocalDate today = LocalDate.now();
		// LifeSpan is start/end. The end lies nine days after today, and getRemainingDays must
		// report 9.
		Files.writeString(file, "SerialNumber=ABC\nLifeSpan=" + today.minusDays(1) + "/" + today.plusDays(9)
				+ "\nIPs=192.0.2.1\nLimit.proxyMaxSources=5\nExtension.licenseID=L1\n");
		ICESerialProperties properties = new ICESerialProperties(file.toString());
		properties.load();
		assertTrue(properties.isLifeSpanValid());
		assertEquals(9, properties.getRemainingDays());
		// Keys prefixed with Limit. are read by getLimit without the prefix, and keys prefixed
		// with Extension. by getExtension.
		assertEquals("5", properties.getLimit("proxyMaxSources").toString());
		properties.addIP("192.0.2.2");
		properties.save(file.toString());

		ICESerialProperties saved = new ICESerialProperties(file.toString());
		saved.load();
		assertEquals("ABC", saved.getSerialNumber());
		assertEquals("L1", saved.getExtension("licenseID"));
		// The added IP is saved after the existing one, and the XML form lists it too.
		assertArrayEquals(new String[] {"192.0.2.1", "192.0.2.2"}, saved.getIPs());
		assertTrue(saved.toXmlString().contains("<IP>192.0.2.2</IP>"));
		// Constructing a serial number from ABC must throw.
		assertThrows(Exception.class, () -> new ICESerialNumber(saved.getSerialNumber(), true));
	}

	@Test
	void expiredOrMalformedLifeSpans() throws Exception {
		Path file = dir.resolve("serial.properties");
		// A span that lies wholly in the past counts as set but not valid.
		Files.writeString(file, "SerialNumber=ABC\nLifeSpan=2020-01-01/2020-12-31\n");
		ICESerialProperties properties = new ICESerialProperties(file.toString());
		properties.load();
		assertTrue(properties.isLifeSpanSet());
		assertFalse(properties.isLifeSpanValid());
		// Month 13 makes reloading the same object throw ParseException.
		Files.writeString(file, "SerialNumber=ABC\nLifeSpan=2020-13-01\n");
		assertThrows(ParseException.class, properties::load);
	}
}
