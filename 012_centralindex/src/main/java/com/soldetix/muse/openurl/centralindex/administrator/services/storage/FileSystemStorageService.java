/*
 * Spring service that keeps uploaded files in the folder behind the "providers" classpath
 * location. Each method resolves that folder anew through root(), reduces any incoming name to its
 * last path element, then saves, looks up, lists or deletes files there. Read and delete failures
 * are logged and swallowed, returning null, an empty stream or nothing. A failed save is logged
 * and rethrown unchecked.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stores uploaded transformation maps in the classpath folder "providers", where
 * ExternalProvidersService and ExternalProvidersLoader read them by file name.
 */
@Service
public class FileSystemStorageService implements StorageService {

    private static final String PROVIDERS_DIRECTORY = "classpath:providers";

    private Logger log = LoggerFactory.getLogger(FileSystemStorageService.class);

    @Autowired
    private ResourceLoader resourceLoader;

    private Path root() throws IOException {
        // getFile works only when the classpath location is a directory on disk. Otherwise Spring
        // throws FileNotFoundException, which every caller handles as an IOException.
        return resourceLoader.getResource(PROVIDERS_DIRECTORY).getFile().toPath();
    }

    @Override
    public void save(MultipartFile file) {
        try (InputStream in = file.getInputStream()) {
            // getName drops directories, so "maps/a.xsl" is stored as a.xsl directly in the
            // folder, and an upload with the same name replaces the old file.
            Path target = root().resolve(new File(file.getOriginalFilename()).getName());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Fail to store the file " + file.getOriginalFilename(), e);
            throw new UncheckedIOException("Fail to store the file " + file.getOriginalFilename(), e);
        }
    }

    @Override
    public Resource load(String filename) {
        try {
            // The resource is created even when no such file exists, so callers must check
            // exists().
            return new FileSystemResource(root().resolve(new File(filename).getName()));
        } catch (IOException e) {
            log.error("Fail to load the file " + filename, e);
            return null;
        }
    }

    @Override
    public void deleteAll() {
        try {
            // Removes the folder with all its contents, then recreates it empty.
            FileSystemUtils.deleteRecursively(root());
            Files.createDirectories(root());
        } catch (IOException e) {
            log.error("Fail to delete the stored files", e);
        }
    }

    @Override
    public void deleteFile(String fileValue) {
        try {
            Files.deleteIfExists(root().resolve(new File(fileValue).getName()));
        } catch (IOException e) {
            log.error("Fail to delete the file " + fileValue, e);
        }
    }

    @Override
    public Stream<Path> loadAll() {
        try {
            Path root = root();
            // Names come back relative to the folder. Files.list keeps the directory open until
            // the stream is closed, so callers should close it.
            return Files.list(root).map(root::relativize);
        } catch (IOException e) {
            log.error("Fail to list the stored files", e);
            return Stream.empty();
        }
    }
}
