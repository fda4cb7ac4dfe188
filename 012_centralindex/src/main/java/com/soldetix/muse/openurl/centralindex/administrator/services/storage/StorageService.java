/*
 * Contract for storing an uploaded multipart file, loading a stored file by name as a Resource,
 * listing stored files as a stream of paths, and deleting one file or all of them.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.storage;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/**
 * This interface defines methods which will be implemented
 */

public interface StorageService {

    void save(MultipartFile file);

    Resource load(String filename);

    void deleteAll();

    void deleteFile(String fileValue);

    Stream<Path> loadAll();
}
