/*
 * Loads usage limit rules from an XML file inside each application's directory and computes a
 * signature of that file so callers can tell when it changed. `load` goes through the application
 * definitions, parses each existing file into rules keyed by application identifier, and records
 * the file's signature in a map the caller passes in. Parsing walks root, then `USER_LIMIT`
 * elements, then their children, checking ids, numbers and `APPLY` patterns. Any parse error is
 * logged and rethrown, which ends the load. The single instance holds the relative file path and a
 * sample rate, both settable.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.limits.UsageLimitsRule;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UsageLimitsLoaderXml {

	/**
	 * Separates the source identifiers inside an `APPLY` value, so "a;b" yields "a" and "b".
	 */
	@SuppressWarnings("unused")
	private static final String SOURCES_SEPARATOR = ";";
	/**
	 * Relative path, resolved against each application's directory.
	 */
	@SuppressWarnings("unused")
	private static final String APPLICATION_DEFAULT_USAGE_LIMITS_FILE = "profiles/Limits.xml";

	/**
	 * Created on the first `getInstance` call and reused afterwards.
	 */
	private static UsageLimitsLoaderXml instance = null;

	private String usageLimitsFilePath = APPLICATION_DEFAULT_USAGE_LIMITS_FILE;

	/**
	 * Only stored and returned in this class.
	 */
	private int usageLimitSampleRate = 1;
	private UsageLimitsLoaderXml() {
	}

	public static UsageLimitsLoaderXml getInstance() {
		if(instance==null) {
			instance = new UsageLimitsLoaderXml();
		}
		return instance;
	}


	/**
	 * Returns a ConcurrentHashMap; a null list gives an empty map, and applications without a
	 * limits file get no entry. The signature map is filled as a side effect, so it must be
	 * non-null once any file exists. If a later file fails, the entries already added for earlier
	 * applications stay in it.
	 */
	public Map<String, List<UsageLimitsRule>> load(List<ApplicationDefinition> applicationDefinitions, Map<String, String> usageLimitsFilesSignature) throws Exception{
		Map<String, List<UsageLimitsRule>> rules = new ConcurrentHashMap<>();
		if(applicationDefinitions != null) {
			for(ApplicationDefinition applicationDefinition: applicationDefinitions) {
				String applicationID = applicationDefinition.getIdentifier();
				File limitsFile = new File(applicationDefinition.getDirectory(), getUsageLimitsFilePath());
				if(limitsFile.exists() && limitsFile.isFile()) {
					try {
						List<UsageLimitsRule> usageLimitsRules = getUsageLimits(limitsFile);
						rules.put(applicationID, usageLimitsRules);

						// The signature is taken only after parsing succeeds, so a file that fails
						// to parse records no signature.
						String usageLimitsRulesFileSignature = computeConfigurationUsageLimitsSignature(limitsFile);
						usageLimitsFilesSignature.put(applicationID, usageLimitsRulesFileSignature);

					} catch (Exception e) {
						// The error is logged and printed, then rethrown so the caller's whole
						// load fails rather than silently skipping the application.
						MuseProxy.log(1, this, "Loading usage limits file for " + applicationID + " application generated the error: " + e.getMessage());
						System.err.println("Loading usage limits file for " + applicationID + " application generated the error: " + e.getMessage());
						throw e;
					}
				}
			}

		}
		return rules;
	}

	/**
	 * Reads only direct children of the root named `USER_LIMIT` and ignores other elements and
	 * text.
	 */
	private static List<UsageLimitsRule> getUsageLimits(File limitsFile) throws Exception {
		Document limitsDocument = ICEXmlUtil.createXmlDocument(limitsFile, false);
		List<UsageLimitsRule> usageLimitsRules = new ArrayList<>();
		Element rootElement = limitsDocument.getDocumentElement();
		for (Node currentNode=rootElement.getFirstChild(); currentNode!=null; currentNode = currentNode.getNextSibling()) {
			if(currentNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String currentNodeName = currentNode.getNodeName();
			if("USER_LIMIT".equals(currentNodeName)) {
				UsageLimitsRule usageLimitsRule = parseUsageLimitRule((Element)currentNode);
				if(usageLimitsRule != null) {
					usageLimitsRules.add(usageLimitsRule);
				}
			}
		}
		// Ids are compared exactly as written, without trimming, so "a" and " a" count as
		// different. Two rules both with id "a" fail the load.
		if (!usageLimitsRules.isEmpty()) {
			Set<String> ids = new HashSet<>();
			for (UsageLimitsRule usageLimitsRule : usageLimitsRules) {
				String id = usageLimitsRule.getId();
				if (!ids.add(id)) {
					throw new Exception("USER_LIMIT " + id + " id is duplicated.");
				}
			}
		}

		return usageLimitsRules;
	}
	
	/**
	 * Values missing from the element keep their defaults of 0 or false. If `INTERVAL`,
	 * `MAX_REQUESTS`, `MAX_TRAFFIC` or `BAN` appears more than once, the last one wins.
	 */
	private static UsageLimitsRule parseUsageLimitRule(Element limitElement) throws Exception {
		int interval = 0;
		int maxRequests = 0;
		int maxTraffic = 0;
		int banTime = 0;
		boolean triggerBan = false;
		boolean applyOnEachSource = false;
		boolean applyOnAllSources = false;
		
		// DOM `getAttribute` returns an empty string for a missing attribute, so the trim check
		// also rejects an absent id.
		String id = limitElement.getAttribute("id");
		if(id.trim().isEmpty()) {
			throw new Exception("Each USER_LIMIT element must have a non-empty, unique, id attribute.");
		}
		// `Boolean.valueOf` is true only for "true" in any case; a missing attribute gives false.
		boolean enabled = Boolean.valueOf(limitElement.getAttribute("enabled"));
		// `applyOnGroups` maps a key to its raw split sources, `applyOnSources` holds sources
		// limited individually, and `patterns` later maps each source to the set of names it
		// counts under.
		HashMap<String, String[]> applyOnGroups = new HashMap<>();
		Set<String> applyOnSources = new HashSet<>();
		HashMap<String, Set<String>> patterns = new HashMap<>();

		for (Node currentNode=limitElement.getFirstChild(); currentNode!=null; currentNode = currentNode.getNextSibling()) {
			if(currentNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String currentNodeName = currentNode.getNodeName();
			if("INTERVAL".equals(currentNodeName)) {
				try{
					// Unlike `MAX_REQUESTS`, a blank `INTERVAL` is not skipped; it fails parsing,
					// as does a value with surrounding spaces.
					interval = Integer.valueOf(ICEXmlUtil.getNodeValue(currentNode));
				} catch (NumberFormatException e) {
					throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for INTERVAL node.");
				}
			} else if("MAX_REQUESTS".equals(currentNodeName)) {
				String maxRequestsString = ICEXmlUtil.getNodeValue(currentNode);
				// A blank value keeps 0; a non-blank one is parsed untrimmed, so " 5 " is
				// rejected.
				if(maxRequestsString != null && !maxRequestsString.trim().isEmpty()) {
					try {
					maxRequests = Integer.valueOf(maxRequestsString);
					} catch (NumberFormatException e) {
						throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for MAX_REQUESTS node.");
					}
				}
			} else if("MAX_TRAFFIC".equals(currentNodeName)) {
				String maxTrafficString = ICEXmlUtil.getNodeValue(currentNode);
				if(maxTrafficString != null && !maxTrafficString.trim().isEmpty()) {
					try {
						maxTraffic = Integer.valueOf(maxTrafficString);
						// The file gives megabytes and the rule stores bytes, e.g. 5 becomes 5 *
						// 1024 * 1024 = 5242880. The rule holds an int, so 2048 or more stops at
						// Integer.MAX_VALUE bytes.
						maxTraffic = (int) Math.min((long) maxTraffic * 1024 * 1024, Integer.MAX_VALUE);
					} catch (NumberFormatException e) {
						throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for MAX_TRAFFIC node.");
					}
				}
			} else if("BAN".equals(currentNodeName)) {
				// The `for` attribute is read only when the text is "true"; a missing `for` keeps
				// `banTime` at 0.
				triggerBan = Boolean.valueOf(ICEXmlUtil.getNodeValue(currentNode));
				if(triggerBan) {
					String banTimeString = ((Element)currentNode).getAttribute("for");
					if(banTimeString != null && !banTimeString.trim().isEmpty()) {
						try {
							banTime = Integer.valueOf(banTimeString);
						} catch (NumberFormatException e) {
							throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for BAN/@for attribute.");
						}
					}
				}
			} else if("APPLY".equals(currentNodeName)) {
				// Both the text and the `on` attribute are required; "*" sets a flag, and anything
				// else is split on the separator.
				String on = ((Element)currentNode).getAttribute("on");
				String applyValue = ICEXmlUtil.getNodeValue(currentNode);
				if(applyValue == null || applyValue.trim().isEmpty() ) {
					throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for APPLY node. This can not be empty.");
				}
				if(on==null || on.trim().isEmpty() ) {
					throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for APPLY/@on attribute. This can not be empty." );
				}
				applyValue = applyValue.trim();
				
				if(applyValue.equals("*")) {
					if("each".equals(on)) {
						applyOnEachSource = true;
					} else if(on.equals("all")) {
						applyOnAllSources = true;
					} else {
						throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for APPLY/@on attribute. This should be 'each' or 'all'.");
					}
				} else {
					String[] sources = applyValue.split(SOURCES_SEPARATOR);
					// Parts are stored as split, without trimming. The conflict check here covers
					// keys already seen, and the `all` branch covers sources already seen, so
					// either order of `APPLY` elements is caught.
					if(on.equals("each")) {
						for (String source : sources) {
							if(applyOnGroups.containsKey(source)) {
								throw new Exception("USER_LIMIT with id " + id + " is invalid: " + source +" is used both as a source ID and a key." );
							}
							applyOnSources.add(source);
						}
					} else if(on.equals("all")) {
						// The key names the group. Its sources are trimmed, and empty parts
						// skipped, only when `patterns` is built below.
						String keyValue = ((Element)currentNode).getAttribute("key");
						if(keyValue == null || (keyValue = keyValue.trim()).isEmpty()) {
							throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for APPLY/@key node. This cannot be null" );
						}
						if (applyOnGroups.containsKey(keyValue)) {
							throw new Exception("USER_LIMIT with id " + id + " is invalid: " + keyValue +" key is duplicated." );
						}
						if (applyOnSources.contains(keyValue)) {
							throw new Exception("USER_LIMIT with id " + id + " is invalid: " + keyValue +" is used both as a source ID and a key." );
						}
						applyOnGroups.put(keyValue, sources);
					} else {
						throw new Exception("USER_LIMIT with id " + id + " is invalid: Invalid value for APPLY/@on attribute. This should be 'each' or 'all'." );
					}
				}
			}
		}
		// validate group and apply on all
		if (applyOnEachSource && (!applyOnSources.isEmpty() || !applyOnGroups.isEmpty())) {
			throw new Exception("User limit with id " + id + " is invalid: You cannot mix <APPLY on='each'>*</APPLY> with other <APPLY> patterns." );
		}

		if (applyOnAllSources && (!applyOnSources.isEmpty() || !applyOnGroups.isEmpty())) {
			throw new Exception("User limit with id " + id + " is invalid: You cannot mix <APPLY on='all'>*</APPLY> with other <APPLY> patterns." );
		}

		if (applyOnEachSource && applyOnAllSources) {
			throw new Exception("User limit with id " + id + " is invalid: You cannot mix <APPLY on='each'>*</APPLY> with other <APPLY> patterns." );
		}
		// load sources from groups
		for (String sourceId : applyOnSources) {
			Set<String> groups = new HashSet<String>();
			groups.add(sourceId);
			patterns.put(sourceId, groups);
		}
		for (Map.Entry<String, String[]> entry : applyOnGroups.entrySet()) {
			String groupId = entry.getKey();
			String[] sourcesIDs = entry.getValue();
			for (int i=0;i<sourcesIDs.length; i++) {
				String sourceID = sourcesIDs[i].trim();
				if (sourceID.isEmpty()) {
					continue;
				}
				Set<String> groupsContainingSource = patterns.get(sourceID);
				if (groupsContainingSource == null){
					groupsContainingSource = new HashSet<String>();
					patterns.put(sourceID, groupsContainingSource);
				}
				groupsContainingSource.add(groupId);
			}
		}

		UsageLimitsRule usageLimitsRule = new UsageLimitsRule();
		// With a "*" form `patterns` stays empty and is not set on the rule.
		if(!patterns.isEmpty()) {
			usageLimitsRule.setPatterns(patterns);
		}
		usageLimitsRule.setId(id);
		usageLimitsRule.setEnabled(enabled);
		usageLimitsRule.setInterval(interval);
		usageLimitsRule.setBanTime(banTime);
		usageLimitsRule.setMaxRequests(maxRequests);
		usageLimitsRule.setMaxTransferredBytes(maxTraffic);
		usageLimitsRule.setTriggerBan(triggerBan);
		usageLimitsRule.setApplyOnEachSource(applyOnEachSource);
		return usageLimitsRule;
	}
	/**
	 * Resolves the file with the currently configured path, matching the file `load` reads.
	 */
	public String computeConfigurationUsageLimitsSignature(ApplicationDefinition applicationDefinition) {
		File usageLimitsConfigurationFile = new File(applicationDefinition.getDirectory(), getUsageLimitsFilePath());
		return computeConfigurationUsageLimitsSignature(usageLimitsConfigurationFile);
	}
	/**
	 * Returns null if the file is missing or hashing throws. The hashed text is the modification
	 * time followed by the length: 1000 and 20 give "100020".
	 */
	public static String computeConfigurationUsageLimitsSignature(File usageLimitsConfigurationFile) {
		String currentUsageLimitsSignature = null;
		if(usageLimitsConfigurationFile.exists() && usageLimitsConfigurationFile.isFile()) {
            String fileCode = String.valueOf(usageLimitsConfigurationFile.lastModified()) + usageLimitsConfigurationFile.length();
			try {
				currentUsageLimitsSignature = ICEPasswordUtil.encodeToString(fileCode, "MD5", true);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			}
		}
		return currentUsageLimitsSignature;
	}
	public String getUsageLimitsFilePath() {
		return usageLimitsFilePath;
	}
	/**
	 * Affects only later calls to `load` and the signature methods.
	 */
	public void setUsageLimitsFilePath(String usageLimitsFilePath) {
		this.usageLimitsFilePath = usageLimitsFilePath;
	}

	public int getUsageLimitSampleRate() {
		return usageLimitSampleRate;
	}

	public void setUsageLimitSampleRate(int usageLimitSampleRate) {
		this.usageLimitSampleRate = usageLimitSampleRate;
	}
}
