/*
 * Entity stored in the collection named by the myMongoCollection bean.
 */
package com.soldetix.muse.openurl.centralindex.mongo.entities;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "#{@myMongoCollection}")
public class MuseDocument extends BaseDocument {
}
