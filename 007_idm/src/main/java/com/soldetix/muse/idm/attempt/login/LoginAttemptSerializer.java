/*
 * Keeps login failure counts across restarts by saving the login cache's contents to a file on
 * shutdown and loading them back at startup. readLoginAttempts runs after construction and copies
 * a deserialized map into the cache through its asMap view. writeLoginAttempts runs before
 * destruction and writes a HashMap copy with Java serialization. Both methods reach the cache
 * through the repository, so they act on the same instance the login service uses. Read and write
 * errors are logged rather than rethrown, except that IOException from creating the file
 * propagates.
 */
package com.soldetix.muse.idm.attempt.login;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LoginAttemptSerializer {

    private static final Logger log = LogManager.getLogger(LoginAttemptSerializer.class);

    /**
     * Relative path, resolved against the process working directory; createNewFile needs the tmp
     * directory to exist already.
     */
    private static final String DEFAULT_SERIALIZATION_FILE_NAME = "tmp/login_attempts.ser";

    private final LoginAttemptRepository loginAttemptRepository;

    @PostConstruct
    void readLoginAttempts() throws IOException {
        File serializationFile = getLoginAttemptSerializationFile();
        // On a first start there is no file, so loading is skipped without a message.
        if (serializationFile.isFile() && serializationFile.exists()) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(
                    new FileInputStream(serializationFile)))) {
                Map<LoginAttemptModel, AtomicInteger> attemptsCacheMap =
                        (Map<LoginAttemptModel, AtomicInteger>) objectInputStream.readObject();
                log.debug("Login attempts map {} was successfully deserialized.", attemptsCacheMap);
                if (MapUtils.isNotEmpty(attemptsCacheMap)) {
                    // Puts through asMap count as writes, so restored counts start a fresh expiry
                    // window at startup instead of keeping their old age.
                    getAttemptsCacheMap().putAll(attemptsCacheMap);
                }
            } catch (Exception e) {
                log.error("Failed to read the serialized login attempts from serialization file.", e);
            }
        }
    }

    @PreDestroy
    void writeLoginAttempts() throws IOException {
        File serializationFile = getLoginAttemptSerializationFile();
        // Writing is skipped only when the file is absent and cannot be created; an existing file
        // is overwritten from the start by FileOutputStream.
        if (!serializationFile.exists() && !serializationFile.createNewFile()) {
            log.warn("Cannot create login attempts serialization file {}.", serializationFile);
            return;
        }
        var attemptsCacheMap = getAttemptsCacheMap();
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(serializationFile)))) {
            // A plain HashMap copy is written, which is the Map type readLoginAttempts casts back
            // to.
            var toBeWritten = new HashMap<>(attemptsCacheMap);
            objectOutputStream.writeObject(toBeWritten);
            log.debug("Login attempts map {} was successfully serialized.", attemptsCacheMap);
        } catch (IOException e) {
            log.error("Failed to write the login attempts to serialization file.", e);
        }
    }

    /**
     * A live view, so changes made through this map go straight into the cache.
     */
    ConcurrentMap<LoginAttemptModel, AtomicInteger> getAttemptsCacheMap() {
        return loginAttemptRepository.getAttemptCache().asMap();
    }

    File getLoginAttemptSerializationFile() {
        FileSystemResource fileSystemResource = new FileSystemResource(DEFAULT_SERIALIZATION_FILE_NAME);
        return fileSystemResource.getFile();
    }
}
