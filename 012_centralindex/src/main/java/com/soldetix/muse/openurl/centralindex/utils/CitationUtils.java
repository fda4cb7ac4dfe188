package com.soldetix.muse.openurl.centralindex.utils;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CitationUtils {
	
	/**
	 * This method is used for reconstructing the source for journals
	 * If only spage or epage exist, it will construct the corresponding pspage or pepage
	 * If both pages exist the result will be pspage-epage
	 * If only spage and a page count exist, epage is computed from them
	 * 
	 * format is journalTitle, volume (issue), locationId
	 * or, without a locationId, journalTitle, volume (issue), pagesp., pspage-epage
	 * 
	 * @param journalTitle
	 * @param volume
	 * @param issue
	 * @param locationId
	 * @param pages
	 * @param spage
	 * @param epage
	 * @return the computed source or null if it is empty
	 */
	public static String getReformattedSourceForJournals(String journalTitle, String volume, String issue, 
			  											 String locationId, String pages, String spage, String epage){

		// Each entry is a {start, end} page pair with a missing side left null. At most one pair
		// is ever added.
		Vector<String []> startEndPages = new Vector<String []>();
		if (StringUtils.isNoneEmpty(spage)){
			String[] currentStartEndPage = new String[]{spage, null};
			startEndPages.add(currentStartEndPage);
		}
		// epage completes the pair opened by spage. Without spage it gets its own pair with a null
		// start.
		if(StringUtils.isNoneEmpty(epage)){
			String[] currentStartEndPage = null;
			if (startEndPages.size() >0){
				currentStartEndPage = startEndPages.lastElement();
				if (currentStartEndPage[1] == null){
					currentStartEndPage[1] = epage;
				}
			}
			if (currentStartEndPage == null){
				currentStartEndPage = new String[]{null, epage};
				startEndPages.add(currentStartEndPage);
			}
		}
		
		//handle case when epage is empty: compute it from spage and the page count
		if (startEndPages.size() == 1 &&
				pages != null){
			try{
				int pagesInt = Integer.parseInt(pages);
				String[] currentStartEndPage = startEndPages.lastElement();
				if(currentStartEndPage[0] != null &&
						currentStartEndPage[1] == null &&
						pagesInt > 1){
					//compute epage
					int startPageInt = Integer.parseInt(currentStartEndPage[0]);
					// Example: spage 10 with pages 5 gives epage 14. A page count of 1 or less, or
					// a non-numeric spage or pages, leaves epage unset.
					int endPageInt = startPageInt + pagesInt - 1;
					// A negative end page, e.g. spage -10 with 5 pages giving -6, is not stored.
					if (endPageInt >= 0){
						currentStartEndPage[1] = "" + endPageInt;
					}
				}
			}catch (Exception ex){
				//not a number !
			}
		}
	
	
		StringBuffer computedSourceBuffer = new StringBuffer();
	
	
		
		if (journalTitle != null){
			computedSourceBuffer.append(journalTitle);
		}
	
		if (StringUtils.isNoneEmpty(volume)){
			if (computedSourceBuffer.length() > 0){
				computedSourceBuffer.append(", ");
			}
			computedSourceBuffer.append(volume);
		}
		
		if (StringUtils.isNoneEmpty(issue)){
			if (computedSourceBuffer.length() > 0 && volume == null){
				computedSourceBuffer.append(", ");
			}
			computedSourceBuffer.append(" ("); computedSourceBuffer.append(issue); computedSourceBuffer.append(")");
		}
		
		// A locationId replaces both the page count and the page range.
		if (StringUtils.isNoneEmpty(locationId)){
			if (computedSourceBuffer.length() > 0) {
				computedSourceBuffer.append(", ");
			}
			computedSourceBuffer.append(locationId);
		}else{
			if (StringUtils.isNoneEmpty(pages)){
				if (computedSourceBuffer.length() > 0) {
					computedSourceBuffer.append(", ");
				}
				computedSourceBuffer.append(pages); computedSourceBuffer.append("p.");
			}
			//append the start/end pages
			for(String currentStartEndPage[] : startEndPages){
				if (computedSourceBuffer.length() > 0){
					computedSourceBuffer.append(", ");
				}
				// Example: title J, volume 3, pages 5, spage 10 gives "J, 3, 5p., p10-14".
				computedSourceBuffer.append("p");
				
				if(currentStartEndPage[0] != null && currentStartEndPage[1] != null){
					computedSourceBuffer.append(currentStartEndPage[0]);
					computedSourceBuffer.append("-");
					computedSourceBuffer.append(currentStartEndPage[1]);		
					
				}else if (currentStartEndPage[0] != null){
					computedSourceBuffer.append(currentStartEndPage[0]);
				}else if (currentStartEndPage[1] != null){
						computedSourceBuffer.append(currentStartEndPage[1]);
				}
			}
		}
		String computedSource = computedSourceBuffer.toString();
		// A result made only of spaces counts as empty. Otherwise the untrimmed string is
		// returned.
		if (computedSource.trim().length() == 0){
			return null;
		}
		return computedSource;
	}
}
