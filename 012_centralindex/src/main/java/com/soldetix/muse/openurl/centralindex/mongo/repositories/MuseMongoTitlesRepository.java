/*
 * Spring Data repository over the title collection. Like the document repository, it looks records
 * up by _id through explicit queries and by the recordId property through derived queries, for one
 * id or a list.
 */
package com.soldetix.muse.openurl.centralindex.mongo.repositories;

import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseTitleDocument;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MuseMongoTitlesRepository extends MongoRepository<MuseTitleDocument, String> {
    @Query("{'_id':{'$in':?0}}")
    List<MuseTitleDocument> findByRecIdIn(List<String> recIds);

    List<MuseTitleDocument> findByRecordIdIn(List<String> recordIds);

    /**
     * Yields null when no title has this recordId, which ends the lookup chain in
     * MuseMongoDocumentService.
     */
    MuseTitleDocument findByRecordId(String recId);

    @Query("{'_id':?0}")
    MuseTitleDocument findByRecId(String recordId);
}
