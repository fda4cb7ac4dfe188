/*
 * Entity stored in the collection named by the myMongoTitleCollection bean.
 */
package com.soldetix.muse.openurl.centralindex.mongo.entities;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "#{@myMongoTitleCollection}")
public class MuseTitleDocument extends BaseDocument {
}
