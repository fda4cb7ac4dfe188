/*
 * Runnable that puts "k4"→"v4" and "k5"→"v5" into the Hashtable given at construction, replacing
 * earlier values of those keys.
 */
package com.soldetix.muse.proxy.session;

import java.util.Hashtable;

	/**
	 * Run puts two fixed entries into the table given at construction.
	 */
	final class ClientSessionSampleEntries implements Runnable {
		final Hashtable tbl;

		ClientSessionSampleEntries(Hashtable tbl) {
			this.tbl = tbl;
		}

		@Override
		public void run() {
			tbl.put( "k4", "v4" );
			tbl.put( "k5", "v5" );
		}
	}
