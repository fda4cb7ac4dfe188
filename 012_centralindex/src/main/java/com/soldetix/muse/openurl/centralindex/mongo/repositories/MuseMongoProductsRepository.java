/*
 * Spring Data repository over the product collection. One finder matches ids against _id through
 * an explicit query, and the other matches them against the recordId property, derived from its
 * method name.
 */
package com.soldetix.muse.openurl.centralindex.mongo.repositories;

import com.soldetix.muse.openurl.centralindex.mongo.entities.MuseProductDocument;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MuseMongoProductsRepository extends MongoRepository<MuseProductDocument, String> {
    @Query("{'_id':{'$in':?0}}")
    List<MuseProductDocument> findByRecIdIn(List<String> recIds);

    List<MuseProductDocument> findByRecordIdIn(List<String> recordIds);
}
