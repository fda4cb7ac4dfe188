/*
 * Reads and writes the licence properties file and answers questions about it. load parses the
 * serial number, life span, IP list and the Limit. and Extension. entries into fields. save writes
 * those fields back as properties, and toXmlString renders them as XML. Date checks use whole days
 * in the default time zone, and the end day counts in full.
 */
package com.soldetix.ice.util.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The licence file, a properties file:
 * <pre>
 * SerialNumber=...
 * LifeSpan=2025-01-01/2025-12-31      (first and last valid day)
 * IPs=192.0.2.1,192.0.2.2             (the registered machines)
 * Limit.proxyMaxApplications=10
 * Extension.licenseID=...
 * </pre>
 * This class only reads and writes the fields; the serial number itself is checked by
 * ICESerialNumber.
 */
public class ICESerialProperties {

	public static final String SERIAL_NUMBER = "SerialNumber";
	public static final String LIFE_SPAN = "LifeSpan";
	public static final String IPS = "IPs";
	public static final String LIMIT = "Limit.";
	public static final String EXTENSION = "Extension.";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private final String fileName;
	private String serialNumber = null;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * Keeps the order of first appearance. addIP keeps the list free of duplicates, but load keeps
	 * duplicates found in the file.
	 */
	private final List<String> ips = new ArrayList<String>();
	/**
	 * TreeMap keeps the names sorted, so toXmlString lists them in name order.
	 */
	private final Map<String, String> limits = new TreeMap<String, String>();
	private final Map<String, String> extensions = new TreeMap<String, String>();

	public ICESerialProperties(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @throws IOException      when the file cannot be read or has no serial number
	 * @throws ParseException   when the life span is not two dates
	 */
	public void load() throws IOException, ParseException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			// Properties.load reads the stream as ISO-8859-1, with backslash escapes for other
			// characters.
			properties.load(in);
		}
		serialNumber = properties.getProperty(SERIAL_NUMBER);
		// A blank serial number counts as missing.
		if (serialNumber == null || serialNumber.trim().isEmpty()) {
			throw new IOException("No " + SERIAL_NUMBER + " in " + fileName);
		}
		serialNumber = serialNumber.trim();
		// The dates are cleared first, so loading a file without LifeSpan unsets dates from an
		// earlier load.
		startDate = null;
		endDate = null;
		String lifeSpan = properties.getProperty(LIFE_SPAN);
		if (lifeSpan != null && !lifeSpan.trim().isEmpty()) {
			// Splits on a slash with optional spaces around it: "2025-01-01 / 2025-12-31" gives
			// two dates, while "2025-01-01" alone gives one and fails.
			String[] dates = lifeSpan.trim().split("\\s*/\\s*");
			if (dates.length != 2) {
				throw new ParseException("The " + LIFE_SPAN + " must be two dates: " + lifeSpan, 0);
			}
			startDate = dateFormat().parse(dates[0]);
			// If the end date fails to parse, startDate stays set and endDate stays null, so
			// isLifeSpanSet reports false.
			endDate = dateFormat().parse(dates[1]);
		}
		ips.clear();
		// Blank items are dropped: "a, ,b" gives a and b.
		for (String ip : properties.getProperty(IPS, "").split(",")) {
			if (!ip.trim().isEmpty()) {
				ips.add(ip.trim());
			}
		}
		limits.clear();
		extensions.clear();
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(LIMIT)) {
				// The prefix is stripped: Limit.proxyMaxApplications=10 stores 10 under
				// proxyMaxApplications.
				limits.put(name.substring(LIMIT.length()), properties.getProperty(name).trim());
			} else if (name.startsWith(EXTENSION)) {
				extensions.put(name.substring(EXTENSION.length()), properties.getProperty(name).trim());
			}
		}
	}

	private static SimpleDateFormat dateFormat() {
		// A new instance is made per call because SimpleDateFormat keeps parse state and is not
		// thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Strict parsing rejects dates such as 2025-02-30 instead of rolling them over into March.
		format.setLenient(false);
		return format;
	}

	public void save(String fileName) throws IOException {
		Properties properties = new Properties();
		if (serialNumber != null) {
			properties.setProperty(SERIAL_NUMBER, serialNumber);
		}
		if (isLifeSpanSet()) {
			properties.setProperty(LIFE_SPAN, getLifeSpan());
		}
		// IPs is always written, as an empty value when the list is empty.
		properties.setProperty(IPS, String.join(",", ips));
		for (Map.Entry<String, String> entry : limits.entrySet()) {
			properties.setProperty(LIMIT + entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : extensions.entrySet()) {
			properties.setProperty(EXTENSION + entry.getKey(), entry.getValue());
		}
		try (OutputStream out = new FileOutputStream(fileName)) {
			// store adds a comment line with the current date; no other comment is written.
			properties.store(out, null);
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public boolean isLifeSpanSet() {
		return startDate != null && endDate != null;
	}

	/** The life span as written in the file ("start/end"), or null when it is not set. */
	public String getLifeSpan() {
		return isLifeSpanSet() ? dateFormat().format(startDate) + "/" + dateFormat().format(endDate) : null;
	}

	/** Tells if today is within the life span, both days included. */
	public boolean isLifeSpanValid() {
		long now = System.currentTimeMillis();
		// The span runs from midnight of the first day to midnight after the last day. With an end
		// of 2025-12-31, it stays valid until 2026-01-01 00:00 local time.
		return isLifeSpanSet() && now >= startDate.getTime() && now < endDate.getTime() + TimeUnit.DAYS.toMillis(1);
	}

	/** The number of days left after today, negative once it is over, -1 when not set. */
	public int getRemainingDays() {
		if (!isLifeSpanSet()) {
			return -1;
		}
		// Counts whole days up to midnight after the last day, rounding down. At noon on the last
		// day 0.5 days remain, giving 0; at noon the day before it gives 1, and at noon the day
		// after, -1.
		return (int) Math.floorDiv(endDate.getTime() + TimeUnit.DAYS.toMillis(1) - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
	}

	public String[] getIPs() {
		// Returns a copy, so changes to the array do not reach the list.
		return ips.toArray(new String[ips.size()]);
	}

	public boolean isIPRegistered(String ip) {
		// The argument is trimmed, then compared as exact text.
		return ip != null && ips.contains(ip.trim());
	}

	public void addIP(String ip) {
		if (ip != null && !ip.trim().isEmpty() && !isIPRegistered(ip)) {
			ips.add(ip.trim());
		}
	}

	/** The value of a limit (its text), or null. */
	public Object getLimit(String name) {
		// Limits are kept as their trimmed text and are never parsed into numbers.
		return limits.get(name);
	}

	public String getExtension(String name) {
		return extensions.get(name);
	}

	public Map<String, String> getExtensions() {
		// Returns the map itself, not a copy, so changes to it reach save and toXmlString.
		return extensions;
	}

	/** The fields as XML, e.g. to be rendered into a message. */
	public String toXmlString() {
		Document document = ICEXmlUtil.createXmlDocument();
		Element root = document.createElement("SERIAL_PROPERTIES");
		document.appendChild(root);
		root.appendChild(ICEXmlUtil.createNode(document, "SERIAL_NUMBER", serialNumber));
		if (isLifeSpanSet()) {
			Element lifeSpan = ICEXmlUtil.createNode(document, "LIFESPAN", getLifeSpan());
			lifeSpan.setAttribute("start", dateFormat().format(startDate));
			lifeSpan.setAttribute("end", dateFormat().format(endDate));
			// Computed when the XML is made, so the value depends on the time of the call.
			lifeSpan.setAttribute("remainingDays", Integer.toString(getRemainingDays()));
			root.appendChild(lifeSpan);
		}
		// IPS is always present, empty when no addresses are registered.
		Element ipsElement = document.createElement("IPS");
		root.appendChild(ipsElement);
		for (String ip : ips) {
			ipsElement.appendChild(ICEXmlUtil.createNode(document, "IP", ip));
		}
		for (Map.Entry<String, String> entry : limits.entrySet()) {
			Element limit = ICEXmlUtil.createElement(document, "LIMIT", "name", entry.getKey());
			limit.setTextContent(entry.getValue());
			root.appendChild(limit);
		}
		for (Map.Entry<String, String> entry : extensions.entrySet()) {
			Element extension = ICEXmlUtil.createElement(document, "EXTENSION", "name", entry.getKey());
			extension.setTextContent(entry.getValue());
			root.appendChild(extension);
		}
		return ICEXmlUtil.documentToString(document, true);
	}
}
