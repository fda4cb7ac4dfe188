package com.soldetix.muse.proxy.util.limits;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Describe the properties of a limit rule.
 *
 */
public class UsageLimitsRule implements Serializable {

    /**
     * Changing this value makes previously serialized rules fail to deserialize.
     */
    private static final long serialVersionUID = 7749500530707220111L;

    /** The monitoring interval value in minutes, the default value is: 1440 minutes. */
    public static final int INTERVAL = 1440;

    /** The rule identificator. */
    protected String id;

    /** Enabled status. */
    protected boolean enabled = true;

    /** The monitoring interval value in minutes, the default value is: 1440 minutes. */
    protected int interval = INTERVAL;

    /** The max number of request. */
    protected int maxRequests = 0;

    /** The max number of transferred bytes. */
    protected int maxTransferredBytes = 0;

    /** The flag indicating whether a source will be banned automatically after the transgression of the limits. */
    protected boolean triggerBan = false;

    /** When {@link #triggerBan} is enable, the banishment duration is specified in minutes. */
    protected int banTime = 0;

    /** The flag indicating that this limit had to be verified on each source or not. */
    protected boolean applyOnEachSource = false;

    /** The match patterns, grouped by source id. */
    protected Map<String, Set<String>> patterns;

    /**
     * Return a collection of matcher patterns.
     *
     * @param applicationID the application identificator.
     * @param userName the user name.
     * @param sourceID the source identificator.
     *
     * @return the counter keys matched by this rule, or <code>null</code> if the rule is disabled or has no patterns for the source.
     */
    public Set<String> getMatchPatterns(String applicationID, String userName, String sourceID) {
        // Builds the counter keys this rule counts, in the field order application, rule id, user,
        // then source or pattern. For example, application "a", id "r1", user "bob", source "s2"
        // and patterns {s2=[g1, g2]} give {"a;r1;bob;g1", "a;r1;bob;g2"}.
        if (isEnabled()) {
            Set<String> matchPatterns = new HashSet<String>();
            // applyOnEachSource takes precedence over patterns: each source gets its own counter,
            // whatever the map holds.
            if (isApplyOnEachSource()) {
                matchPatterns.add(UsageLimitsKeyFormatUtils.generateKey(applicationID, getId(), userName, sourceID));
                return matchPatterns;
            } else {
                // With no pattern map, one counter without a source part is shared by every
                // source.
                if (patterns == null) {
                    matchPatterns.add(UsageLimitsKeyFormatUtils.generateKey(applicationID, getId(), userName));
                    return matchPatterns;
                }
                matchPatterns = patterns.get(sourceID);
                // A source missing from the map is not covered by this rule, so matchKey returns
                // false for it.
                if (matchPatterns == null) {
                    return null;
                }
                // A new set is built, so the set stored in the patterns map is never modified.
                Set<String> matchPatternKeys = new HashSet<String>();
                for (String matchPattern : matchPatterns) {
                    matchPatternKeys.add(UsageLimitsKeyFormatUtils.generateKey(applicationID, getId(), userName, matchPattern));
                }
                return matchPatternKeys;
            }
        }
        return null;
    }

    /**
     * Check if the key generated for the resource will be counted by this rule.
     *
     * @param applicationID the application identificator.
     * @param userName the user name.
     * @param sourceID the source identificator.
     * @param counterKey the key used to check if is counting by a current limit rule.
     *
     * @return <code>true</code> if is counting otherwise <code>false</code>.
     */
    public boolean matchKey(String applicationID, String userName, String sourceID, String counterKey) {
        // counterKey must come from generateKey with the same field order, or it never matches. A
        // disabled rule never matches.
        Set<String> matchPatterns = getMatchPatterns(applicationID, userName, sourceID);
        if ((matchPatterns != null) && (matchPatterns.contains(counterKey))) {
            return true;
        }
        return false;
    }

    /**
     * @return the rule identificator as {@link String}
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the rule identificator as {@link String}
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return <code>true</code> if the rule is enabled otherwise false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the <code>true</code> if the rule should be enabled otherwise <code>false</code>.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the monitoring interval value as int.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * @param interval the monitoring interval value in minutes.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * @return the maximum number of allowed requests.
     */
    public int getMaxRequests() {
        return maxRequests;
    }

    /**
     * @param maxRequests the maximum number of allowed requests.
     */
    public void setMaxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    /**
     * @return the maximum number of allowed transferred bytes.
     */
    public int getMaxTransferredBytes() {
        return maxTransferredBytes;
    }

    /**
     * @param maxTransferredBytes the maximum number of allowed transferred bytes.
     */
    public void setMaxTransferredBytes(int maxTransferredBytes) {
        this.maxTransferredBytes = maxTransferredBytes;
    }

    /**
     * @return <code>true</code> to trigger a ban on rule violation detection otherwise <code>false</code>.
     */
    public boolean isTriggerBan() {
        return triggerBan;
    }

    /**
     * @param triggerBan <code>true</code> to trigger a ban on rule violation detection otherwise <code>false</code>.
     */
    public void setTriggerBan(boolean triggerBan) {
        this.triggerBan = triggerBan;
    }

    /**
     * @return the ban duration in minutes.
     */
    public int getBanTime() {
        return banTime;
    }

    /**
     * @param banTime the ban duration in minutes.
     */
    public void setBanTime(int banTime) {
        this.banTime = banTime;
    }

    /**
     * @return the value of the flag indicating whether this limit has to be verified on each source or only on the ones defined.
     */
    public boolean isApplyOnEachSource() {
        return applyOnEachSource;
    }

    /**
     * @param applyOnEachSource the value of the flag indicating whether this limit has to be verified on each source. The default
     * value is: <code>FALSE</code>.
     */
    public void setApplyOnEachSource(boolean applyOnEachSource) {
        this.applyOnEachSource = applyOnEachSource;
    }

    /**
     * @return the patterns associated to source.
     */
    public Map<String, Set<String>> getPatterns() {
        return patterns;
    }

    /**
     * @param patterns the patterns associated to source.
     */
    public void setPatterns(Map<String, Set<String>> patterns) {
        // The map is stored by reference, so later changes to it change what getMatchPatterns
        // returns.
        this.patterns = patterns;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Rule(");
        sb.append("id=" + id + ";");
        // Mirrors the precedence in getMatchPatterns. When neither flag nor map is set, no pattern
        // part is printed.
        if (applyOnEachSource) {
            sb.append("pattern=*");
        } else if (patterns != null) {
            sb.append("pattern=[");
            sb.append(patterns.toString());
            sb.append("]");
        }
        sb.append(")");
        return sb.toString();
    }
}
