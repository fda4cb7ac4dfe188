/*
 * Mongo document read as a plain field map, with the record_id field and a score held outside the
 * map.
 */
package com.soldetix.muse.openurl.centralindex.mongo.entities;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A free-form Mongo record read as a map of its fields. record_id is the alternative identifier
 * that the derived queries findByRecordId and findByRecordIdIn match. The score is computed by the
 * services for ordering and is never stored.
 */
public class BaseDocument extends org.bson.Document {

    @Field("record_id")
    private String recordId;

    @Transient
    private Integer score;

    public String get_id() {
        // String.valueOf gives "null" when the map has no _id.
        return String.valueOf(get("_id"));
    }

    public Integer getScore() {
        return score;
    }

    /**
     * The int is autoboxed, and getScore stays null until this is first called.
     */
    public void setScore(final int score) {
        this.score = score;
    }
}
