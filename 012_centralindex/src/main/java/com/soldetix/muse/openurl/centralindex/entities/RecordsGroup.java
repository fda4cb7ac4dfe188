/*
 * Holder for a list of records that are displayed as one group.
 */
package com.soldetix.muse.openurl.centralindex.entities;

import java.util.List;

/**
 * Records that share title, type and identifier, shown together.
 */
public class RecordsGroup {

    /**
     * Null until setRecords; the list is kept as given.
     */
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(final List<Record> records) {
        this.records = records;
    }
}
