package com.soldetix.muse.proxy.util.location;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.Country;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lookups read a private copy of the database file kept in the temporary GeoIP directory. The
 * imported file can therefore be replaced while the service runs. A read-write lock lets lookups
 * share the reader while refresh and destroy swap or close it.
 */
public class GeoIPLocationService implements IPLocationService {

    /** The max wait time. */
    private static final int MAX_WAIT_TIME = 60 * 1000;

    /** Constant used for concatenate with the temporary directory location. */
    private static final String TMP_DIR = "GeoIP";

    /** The reader used to find the GeoIP location for the searched ip. */
    private DatabaseReader dbReader;

    /** Keep the location database file path. */
    private String locationDatabaseFilePath;

    /** Keep the location database file. */
    private File locationDatabaseFile;

    /** The path to the temporary GeoIP directory. */
    private String tmpGeoIPDirectoryPath;

    /**
     * The reentrant lock, for both obtaining a read lock and a write lock without risk of read lock when the current thread already
     * holds the write lock.
     */
    private ReentrantReadWriteLock reentrantLock = null;

    /**
     * Initialize the IP location service by instantiating a new DatabaseReader, which can and should be shared between threads and
     * closed when needed.
     *
     * @param locationDatabaseFilePath the location database file used to instantiate the new DatabaseReader instance.
     * @param proxyStart indicates if the GeoIP service starts with the application.
     * @throws Exception If any error occurred when initializing GeoIP location service.
     */
    public GeoIPLocationService(String locationDatabaseFilePath, boolean proxyStart) throws Exception {
        // Fair mode, so a waiting refresh is not starved by a steady stream of lookups.
        reentrantLock = new ReentrantReadWriteLock(true);
        this.locationDatabaseFilePath = locationDatabaseFilePath;
        this.tmpGeoIPDirectoryPath = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY").concat(File.separator).concat(TMP_DIR);
        // The copy must run first: initDatabaseReader reads the locationDatabaseFile it sets.
        copyDatabaseFile(proxyStart);
        initDatabaseReader();
    }

    /**
     * Method that returns the country code for the given ip address, according to the GeoIP service.
     *
     * @param ip the ip address.
     * @return the country code for the given ip address (as String) or null if the country code could not be read.
     * @throws Exception if the country code could not be retrieved.
     */
    @Override
    public String getCountryCode(String ip) throws Exception {
        String countryCode = null;
        boolean aquiredReadLock = false;
        try {
            aquiredReadLock = lockForRead();
            // If the read lock is not obtained within 60 seconds, or there is no reader, no lookup
            // happens and null is returned.
            if (aquiredReadLock && dbReader != null) {
                // A host name instead of an address triggers a DNS lookup. An unknown host
                // surfaces as a wrapped exception.
                InetAddress ipAddress = InetAddress.getByName(ip);

                CountryResponse response = dbReader.country(ipAddress);

                Country country = response.getCountry();
                if (country != null) {
                    countryCode = country.getIsoCode();
                }
            }
        } catch (AddressNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // Unlock only what was acquired: releasing an unheld read lock throws
            // IllegalMonitorStateException.
            if (aquiredReadLock) {
                unlockForRead();
            }
        }

        return countryCode;
    }

    /**
     * Method that returns the country name for the given ip address, according to the GeoIP service.
     *
     * @param ip the ip address.
     * @return the country name for the given ip address (as String) or null if the country name could not be read.
     * @throws Exception if the country name could not be retrieved.
     */
    @Override
    public String getCountryName(String ip) throws Exception {
        String countryName = null;
        boolean aquiredReadLock = false;
        try {
            aquiredReadLock = lockForRead();
            if (aquiredReadLock && dbReader != null) {
                InetAddress ipAddress = InetAddress.getByName(ip);

                CountryResponse response = dbReader.country(ipAddress);

                Country country = response.getCountry();
                if (country != null) {
                    countryName = country.getName();
                }
            }
        } catch (AddressNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (aquiredReadLock) {
                unlockForRead();
            }
        }

        return countryName;
    }

    /**
     * The imported database file is copied into a temporary file, the current DatabaseReader is replaced by one reading the new
     * copy and after that the old copy of the file is deleted.
     */
    @Override
    public void refresh() throws Exception {
        // get last imported location database file
        File newDatabaseFile = getImportedDatabaseFile();
        File newTmpDatabaseFile = null;
        try {
            // With a null suffix the copy is named like "db.mmdb.<random>.tmp". If creation fails,
            // the current milliseconds are appended instead.
            newTmpDatabaseFile = File.createTempFile(newDatabaseFile.getName() + ".", null, new File(tmpGeoIPDirectoryPath));
        } catch (IOException e1) {
            newTmpDatabaseFile = new File(tmpGeoIPDirectoryPath, newDatabaseFile.getName() + "." + System.currentTimeMillis());
        }

        boolean aquireWriteLock = false;
        try {
            // If the write lock is not obtained within 60 seconds, refresh returns normally
            // without swapping anything.
            aquireWriteLock = lockForWrite();
            if (aquireWriteLock) {
                MuseProxyServerUtils.copyFile(newDatabaseFile, newTmpDatabaseFile);

                DatabaseReader newDbReader = null;
                try {
                    // MEMORY mode loads the database into memory rather than memory-mapping the
                    // file.
                    newDbReader = new DatabaseReader.Builder(newTmpDatabaseFile).fileMode(Reader.FileMode.MEMORY)
                                    .withCache(new CHMCache()).build();
                } catch (Exception e) {
                    // On failure only the new copy is removed; the current reader and file stay in
                    // use.
                    newTmpDatabaseFile.delete();
                    throw new Exception("GeoIP Location reader can't be instantiated: " + e.getMessage());
                }

                if (newDbReader != null) {
                    try {
                        // The old reader is closed before its file is deleted. Close errors are
                        // ignored so the swap still completes.
                        if (dbReader != null) {
                            dbReader.close();
                            // The pause happens while holding the write lock, so lookups wait at
                            // least one second during a refresh.
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                    }

                    // Must run before locationDatabaseFile is reassigned, because it deletes
                    // whatever file the field points to.
                    tryDeleteLocationDatabaseFile();

                    locationDatabaseFile = newTmpDatabaseFile;

                    dbReader = newDbReader;
                }
            }
        } finally {
            if (aquireWriteLock) {
                unlockForWrite();
            }
        }
    }

    /**
     * Try delete the location database file.
     */
    private void tryDeleteLocationDatabaseFile() {
        try {
            if (locationDatabaseFile != null) {
                boolean deleted = locationDatabaseFile.delete();
                if (!deleted) {
                    try {
                        // When the file cannot be deleted now, it is queued for removal at JVM
                        // exit.
                        locationDatabaseFile.deleteOnExit();
                    } catch (Throwable t) {
                        // Cannot delete and cannot register it to be deleted on JVM exit.
                        // Just ignore it.
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The method close the DatabaseReader.
     */
    @Override
    public void destroy() {
        boolean aquireWriteLock = false;
        try {
            // If the lock times out, the reader is not closed and the copy is kept.
            aquireWriteLock = lockForWrite();
            if (aquireWriteLock) {
                try {
                    if (dbReader != null) {
                        dbReader.close();
                    }

                    tryDeleteLocationDatabaseFile();
                } catch (IOException e) {
                }
            }
        } finally {
            if (aquireWriteLock) {
                unlockForWrite();
            }
        }
    }

    /**
     * Initialize the DatabaseReader.
     *
     * @throws Exception when database reader can't be instantiated.
     */
    private void initDatabaseReader() throws Exception {
        // Builds a reader only when none exists. On failure, the copy made by copyDatabaseFile is
        // removed.
        if (dbReader == null) {
            try {
                dbReader = new DatabaseReader.Builder(locationDatabaseFile).fileMode(Reader.FileMode.MEMORY)
                                .withCache(new CHMCache()).build();
            } catch (Exception e) {
                tryDeleteLocationDatabaseFile();
                throw new Exception("GeoIP Location reader can't be instantiated: " + e.getMessage());
            }
        }
    }

    /**
     * Copy database file to a temporary directory and keep the copy as the location database file.
     *
     * @param proxyStart indicates if the GeoIP service starts with the application.
     *
     * @throws Exception if the database file could not be copied correctly.
     */
    private void copyDatabaseFile(boolean proxyStart) throws Exception {
        // get last imported location database file
        File newDatabaseFile = getImportedDatabaseFile();

        File tmpGeoIPDirectory = new File(tmpGeoIPDirectoryPath);

        if (tmpGeoIPDirectory.isDirectory()) {
            // Old copies in the directory are cleared only at proxy start; otherwise existing
            // files stay.
            if (proxyStart) {
                try {
                    // delete all existing files
                    Arrays.stream(tmpGeoIPDirectory.listFiles()).forEach(File::delete);
                } catch (Exception e) {
                }
            }
        } else {
            // A plain file occupying the directory path is removed first. mkdir creates only the
            // last path element, so the parent must already exist.
            if (tmpGeoIPDirectory.exists()) {
                tmpGeoIPDirectory.delete();
            }

            tmpGeoIPDirectory.mkdir();
        }

        File databaseFile = null;
        try {
            databaseFile = File.createTempFile(newDatabaseFile.getName() + ".", null, tmpGeoIPDirectory);
        } catch (IOException e1) {
            databaseFile = new File(tmpGeoIPDirectoryPath, newDatabaseFile.getName() + "." + System.currentTimeMillis());
        }

        // On copy failure an exception is thrown and locationDatabaseFile keeps its previous
        // value.
        boolean fileCopied = MuseProxyServerUtils.copyFile(newDatabaseFile, databaseFile);
        if (fileCopied) {
            locationDatabaseFile = databaseFile;
        } else {
            throw new Exception("Cannot copy the location database file " + databaseFile.getName() + ".");
        }
    }

    /**
     * Get last imported geo IP location database file.
     *
     * @return the location database file used within this class.
     * @throws Exception when geo IP location database file does not exists.
     */
    private File getImportedDatabaseFile() throws Exception {
        File databaseFile = new File(locationDatabaseFilePath);
        // Only existence is checked; a file that is unreadable or not a database fails later, when
        // the reader is built.
        if (databaseFile.exists() == false) {
            throw new Exception("The " + databaseFile + " location database file wasn't found.");
        }

        return databaseFile;
    }

    /**
     * Lock the resource for write.
     *
     * @return <code>true</code> when the resource is locked for write, otherwise <code>false</code>.
     */
    protected boolean lockForWrite() {
        boolean isLockWrite = false;
        try {
            // Waits at most 60 seconds. An interrupt is logged and reported as false, as is a
            // timeout.
            isLockWrite = reentrantLock.writeLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            MuseProxy.log(2, this, "Cannot obtain write lock for GeoIPLocationService.");
        }
        return isLockWrite;
    }

    /**
     * Lock the resource for read.
     *
     * @return <code>true</code> when the resource is locked for read, otherwise <code>false</code>.
     */
    protected boolean lockForRead() {
        boolean isLockRead = false;
        try {
            isLockRead = reentrantLock.readLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            MuseProxy.log(2, this, "Cannot obtain read lock for GeoIPLocationService.");
        }
        return isLockRead;
    }

    /**
     * Unlock resource.
     */
    protected void unlockForWrite() {
        // Call only after lockForWrite returned true; releasing an unheld write lock throws
        // IllegalMonitorStateException.
        reentrantLock.writeLock().unlock();
    }

    /**
     * Unlock resource.
     */
    protected void unlockForRead() {
        reentrantLock.readLock().unlock();
    }
}
