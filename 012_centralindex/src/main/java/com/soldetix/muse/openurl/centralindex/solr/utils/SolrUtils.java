/*
 * Collects the data record id of each Solr result document, for both plain and title documents,
 * keeping input order.
 */
package com.soldetix.muse.openurl.centralindex.solr.utils;

import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrDocument;
import com.soldetix.muse.openurl.centralindex.solr.entities.MuseSolrTitleDocument;

import java.util.ArrayList;
import java.util.List;

public class SolrUtils {

	/**
	 * Gives one id per document, duplicates and null ids included; an empty list yields an empty
	 * list, a null list throws NullPointerException.
	 */
	public static List<String> getRecIdsFromSolrDocument(List<MuseSolrDocument> documents){
		List<String> recordIds = new ArrayList <String>();
		for(MuseSolrDocument document : documents){
			recordIds.add(document.getDataRecordId());
		}
		return recordIds;
	}

	public static List<String> getRecIdsFromSolrTitlesDocument(List<MuseSolrTitleDocument> documents){
		List<String> recordIds = new ArrayList <String>();
		for(MuseSolrTitleDocument document : documents){
			recordIds.add(document.getDataRecordId());
		}
		return recordIds;
	}
}
