/*
 * Display record that keeps its metadata in insertion order and answers lookups by label over that
 * list, with getType being the lookup for "type".
 */
package com.soldetix.muse.openurl.centralindex.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A record shown to the user: identifier, title, link and the metadata built from the display
 * mapping. The type is the first value of the metadata labelled "type".
 */
public class Record {

    private String identifier;
    private String title;
    private String url;
    /**
     * Never null; addMetadata appends without checking for a repeated label.
     */
    private List<Metadata> metadataList = new ArrayList<Metadata>();

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getType() {
        List<String> types = getValueMetadata("type");
        // Null when there is no "type" metadata or when its value list is null or empty.
        return types == null || types.isEmpty() ? null : types.get(0);
    }

    public List<Metadata> getMetadataList() {
        return metadataList;
    }

    public void addMetadata(final Metadata metadata) {
        metadataList.add(metadata);
    }

    /**
     * Returns the values of the metadata with the given label, or null when the record has none.
     */
    public List<String> getValueMetadata(final String label) {
        for (Metadata metadata : metadataList) {
            // label must not be null. A Metadata with a null label never matches, and with
            // repeated labels only the first is seen.
            if (label.equals(metadata.getLabel())) {
                return metadata.getValues();
            }
        }
        return null;
    }
}
