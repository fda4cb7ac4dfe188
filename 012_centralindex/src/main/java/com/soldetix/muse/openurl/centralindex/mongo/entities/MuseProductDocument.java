/*
 * Entity stored in the collection named by the myMongoProductCollection bean.
 */
package com.soldetix.muse.openurl.centralindex.mongo.entities;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "#{@myMongoProductCollection}")
public class MuseProductDocument extends BaseDocument {
}
