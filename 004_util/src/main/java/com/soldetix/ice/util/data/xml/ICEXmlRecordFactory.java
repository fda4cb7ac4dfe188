/*
 * Makes empty XML records, the only way to build one outside its package.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.data.ICERecord;

/**
 * Creates XML records.
 */
public class ICEXmlRecordFactory {

	public ICEXmlRecordFactory() {
	}

	public ICERecord createEmptyRecord() {
		return new ICEXmlRecord();
	}
}
