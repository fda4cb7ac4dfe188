/*
 * Looks up a record by an identifier that may be either the Mongo _id or the recordId field. In
 * each collection it tries _id first and then recordId. getDocument searches the item collection
 * before the title collection and returns null when neither holds a match.
 */
package com.soldetix.muse.openurl.centralindex.mongo.services;

import com.soldetix.muse.openurl.centralindex.mongo.entities.BaseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseDocument;
import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseTitleDocument;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MuseMongoDocumentService {
    @Autowired
    private MuseMongoTitlesRepository museMongoTitlesRepository;
    @Autowired
    private MuseMongoRepository museMongoRepository;

    public MuseTitleDocument getTitleDocument(String recordId) {
        MuseTitleDocument titleDocument = museMongoTitlesRepository.findByRecId(recordId);
        if (titleDocument == null)
            titleDocument = museMongoTitlesRepository.findByRecordId(recordId);
        return titleDocument;
    }

    public MuseDocument getItemDocument(String recordId) {
        MuseDocument document = museMongoRepository.findByRecId(recordId);
        if (document == null)
            document = museMongoRepository.findByRecordId(recordId);
        return document;
    }

    public BaseDocument getDocument(String recordId) {
        // Order matters here: an identifier present in both collections resolves to the item
        // document, and the product collection is not searched at all.
        BaseDocument document = getItemDocument(recordId);
        if (document == null)
            document = getTitleDocument(recordId);
        return document;
    }
}
