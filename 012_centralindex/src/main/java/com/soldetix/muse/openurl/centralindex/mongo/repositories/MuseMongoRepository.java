/*
 * Spring Data repository over the document collection. It offers list and single lookups both by
 * _id, through explicit queries, and by the recordId property, through derived queries.
 */
package com.soldetix.muse.openurl.centralindex.mongo.repositories;

import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseDocument;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MuseMongoRepository extends MongoRepository<MuseDocument, String> {
    @Query("{'_id':{'$in':?0}}")
    List<MuseDocument> findByRecIdIn(List<String> recIds);

    List<MuseDocument> findByRecordIdIn(List<String> recordIds);

    /**
     * Yields null when nothing matches, and MuseMongoDocumentService relies on that to fall back
     * to findByRecordId.
     */
    @Query("{'_id':?0}")
    MuseDocument findByRecId(String recordId);

    MuseDocument findByRecordId(String recordId);
}
