/*
 * Formats a journal coverage range as "first - last", building each end from an issue date, volume
 * and issue number with getCoverageSection; getCoverage returns null when neither end has any
 * data.
 */
package com.soldetix.muse.openurl.centralindex.utils;

import org.apache.commons.lang3.StringUtils;

public class CoverageUtils {
	public static synchronized String getCoverage(String firstIssueDate, String firstVolume, String firstIssue,
			 String lastIssueDate, String lastVolume, String lastIssue) {
		StringBuilder firstCoverageSection = new StringBuilder();
		StringBuilder lastCoverageSection = new StringBuilder();
		StringBuilder coverageSection = new StringBuilder();

		firstCoverageSection = getCoverageSection(firstIssueDate, firstVolume, firstIssue);
		lastCoverageSection = getCoverageSection(lastIssueDate, lastVolume, lastIssue);
		if (firstCoverageSection.length() > 0) {
			coverageSection.append(firstCoverageSection.toString().trim());
		}
		if (lastCoverageSection.length() > 0) {
			// The separator is written whenever the last end has data, so a range with only a last
			// end reads " - 2005 (Vol.9, No.4)".
			coverageSection.append(" - ");
			coverageSection.append(lastCoverageSection.toString().trim());
		}
		if (coverageSection.length() == 0) {
			return null;
		}
		return coverageSection.toString();
	}
	private static StringBuilder getCoverageSection(String issueDate, String volume, String issue) {
		// Example: date "2001", volume "3", issue "2" give "2001 (Vol.3, No.2)"; an issue alone
		// gives " No.2" without brackets, because the closing bracket is added only when a volume
		// opened one.
		StringBuilder coverageSection = new StringBuilder();
		if(StringUtils.isNoneEmpty(issueDate)){
			coverageSection.append(issueDate + " ");
		}
		if(StringUtils.isNoneEmpty(volume)){
			coverageSection.append("(");
			coverageSection.append("Vol.");
			coverageSection.append(volume);
			coverageSection.append(",");
		}
		if(StringUtils.isNoneEmpty(issue)){
			coverageSection.append(" No.");
			coverageSection.append(issue);
		}
		if(coverageSection.indexOf("(") != -1){
			coverageSection.append(")");
		}
		return coverageSection;
	}
	public static void main(String[] args) {
		System.out.println(CoverageUtils.getCoverage(null, null, null, null, null, null));
	}
}
