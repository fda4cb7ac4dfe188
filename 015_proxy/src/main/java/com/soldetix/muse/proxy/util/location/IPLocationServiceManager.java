/*
 * Keeps one process-wide IPLocationService, built by reflection and guarded by a fair read/write
 * lock. saveConfig copies the IP_LOCATION section of the proxy configuration into Options.
 * createInstance uses the class name and optional databaseFile parameter from those Options to
 * build the service, replacing the current one. refreshConfig compares old and new Options and
 * rebuilds or destroys the service when the enabled flag, class or parameters differ, recording
 * the outcome in a shared error flag. Readers call getInstance, and every lock attempt waits at
 * most 90 seconds.
 */
package com.soldetix.muse.proxy.util.location;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IPLocationServiceManager {
	public static final String IP_LOCATION_ENABLED = "IP_LOCATION_ENABLED",
							   IP_LOCATION_CLASS = "IP_LOCATION_CLASS",
							   IP_LOCATION_PARAMETERS = "IP_LOCATION_PARAMETERS";

	public static final String DEFAULT_GEO_IP_DATABASE_FILE_PATH = "${MUSE_HOME}/proxy/ext/GeoIP/GeoLite2-Country.mmdb";

	/**
	 * Milliseconds that both lockForRead and lockForWrite wait in tryLock, so 90000 means 90
	 * seconds.
	 */
	private static final int MAX_WAIT_TIME = 90000;

	/**
	 * Written only while the write lock is held and read under the read lock in getInstance.
	 */
	private static IPLocationService instance;

	/**
	 * Volatile so that a value set by refreshConfig is seen by other threads without taking the
	 * lock.
	 */
	private static volatile boolean error = false;

	/**
	 * Fair mode grants the lock roughly in arrival order, so a waiting refresh is not starved by a
	 * steady stream of readers.
	 */
	private static ReentrantReadWriteLock reentrantLock = new ReentrantReadWriteLock(true);


	/**
	 * Returns null both when no service exists and when the read lock times out or the wait is
	 * interrupted. It unlocks only if the lock was acquired, because unlocking an unheld read lock
	 * throws IllegalMonitorStateException.
	 */
	public static IPLocationService getInstance() {
		boolean aquiredReadLock = false;
		try {
			if(!(aquiredReadLock = lockForRead()))
				return null;

			return instance;
		} finally {
			if(aquiredReadLock)
				unlockForRead();
		}
		
	}

	/**
	 * The database path defaults to the resolved default file and is overridden only by a
	 * non-empty databaseFile parameter. The named class needs a public (String, boolean)
	 * constructor, which receives that path and proxyStart. The old instance is destroyed only
	 * after the new one is built, so a failing constructor leaves the previous service in place.
	 */
	public static void createInstance(Options options, boolean proxyStart) throws Exception {
		boolean aquiredWriteLock = false;

		try {
			String locationClassName = options.getString(IP_LOCATION_CLASS);
			String importedDatabaseFilePath = ICEConfiguration.resolveVariables(DEFAULT_GEO_IP_DATABASE_FILE_PATH);

			// This is the map that saveConfig stores, and it is null when the configuration has no
			// PARAMETER elements.
			Map<String, String> ipLocationParams = (Map<String, String>) options.get(IP_LOCATION_PARAMETERS);

			if(ipLocationParams != null) {
				String databaseFile = ipLocationParams.get("databaseFile");

				if(databaseFile != null && !databaseFile.isEmpty())
					importedDatabaseFilePath = databaseFile;
			}

			if (!(aquiredWriteLock = lockForWrite())) {
				String which = (proxyStart)?"the ":"a new ";
				throw new Exception("Cannot create " + which + "IPLocation instance because the write lock could not be obtained. Please try again.");
			}

			if(locationClassName == null || locationClassName.isEmpty()) {
				throw new Exception("IP Location class not defined in the configuration file.");
			}

			Class<?> classForName = null;
			
			try {
				classForName = Class.forName(locationClassName);
			} catch (ClassNotFoundException e) {
				throw new Exception("IP Location class " + locationClassName + " can't be loaded: " + e.getMessage());
			}
			

			File databaseFile = new File(importedDatabaseFilePath);

			if(!databaseFile.exists()) {
				throw new Exception("The " + databaseFile + " location database file wasn't found.");
			}

			// A NoSuchMethodException from here is thrown outside the catch blocks below, so it
			// reaches the caller unwrapped.
			Constructor<?> c = classForName.getConstructor(new Class[] {String.class, boolean.class});


			IPLocationService ipLocationService = null;

			try {
				ipLocationService = (IPLocationService) c.newInstance(new Object[] {importedDatabaseFilePath, proxyStart});

				if(ipLocationService != null) {
					// The write lock is reentrant, so the lockForWrite inside destroyInstance
					// succeeds at once for this thread.
					destroyInstance();
					instance = ipLocationService;
					String which = (proxyStart)?"The ":"A new ";
					MuseProxy.log(4, IPLocationServiceManager.class.getSimpleName(), which + "IPLocationService instance was created. [" + instance + "]");
				}
			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps whatever the constructor threw, so the message
				// is taken from that cause.
				throw new Exception("IP Location class " + locationClassName + " can't be instantiated: " + (e.getTargetException() != null?e.getTargetException().getMessage():e.getMessage()));
			} catch (Exception e) {
				// This also catches a ClassCastException when the loaded class does not implement
				// IPLocationService.
				throw new Exception("IP Location class " + locationClassName + " can't be instantiated: " + e.getMessage());
			}
		} finally {
			if(aquiredWriteLock) {
				unlockForWrite();
			}
		}
	}

	/**
	 * Rereads the configuration file on each call. Any failure, including a missing file, is
	 * swallowed and falls back to the default path, and variables are resolved in either case.
	 */
	public static String getGeoIpDatabaseFilePath(Options options) {

		String currentDatabaseFilePath = DEFAULT_GEO_IP_DATABASE_FILE_PATH;

		try {
			ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();

			configuration.load(MuseProxy.getConfigurationFileName());

			currentDatabaseFilePath = configuration.getRawValueBySelector("IP_LOCATION/PARAMETERS/PARAMETER[@name=\"databaseFile\"]", DEFAULT_GEO_IP_DATABASE_FILE_PATH);

		} catch (Throwable e) {
		}

		return ICEConfiguration.resolveVariables(currentDatabaseFilePath);

	}

	public static void saveConfig(Options options, ICEConfiguration configuration) {
		// The enabled flag is stored as a raw string and defaults to "false". The class may be
		// stored as null.
		String ipLocationEnabled = configuration.getAttributeRawValue("IP_LOCATION", "enabled", "false");

		//ip location enabled/disabled
		options.putString(IP_LOCATION_ENABLED, ipLocationEnabled);

		//ip location class
		String ipLocationClass = configuration.getRawValueBySelector("IP_LOCATION/CLASS", null);
		options.putString(IP_LOCATION_CLASS, ipLocationClass);
		

		Document configurationDocument = null;

		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(new File(ICEConfiguration.resolveVariables(MuseProxy.getConfigurationFileName())), false);
		} catch(Exception e) {

		}

		Map<String, String>	ipLocationParameters = null;
		Element configurationDocumentElement = null;

		// If the file cannot be parsed, IP_LOCATION_PARAMETERS in options is left unchanged. If
		// the file has no PARAMETER elements, null is stored.
		if((configurationDocument != null) && ((configurationDocumentElement = configurationDocument.getDocumentElement()) != null)) {
			Element [] parameterElements = null;

			try {
				parameterElements = ICEXmlUtil.getXPathNodesNS("IP_LOCATION/PARAMETERS/PARAMETER", configurationDocumentElement, null);
			} catch (Exception e) {
				MuseProxy.log(1, IPLocationServiceManager.class.getSimpleName(), e.getMessage());
			}

			if(parameterElements != null && parameterElements.length > 0) {
				// The map exists whenever the loop below runs, since both depend on a non-empty
				// element array.
				ipLocationParameters = new HashMap<String, String>();
			}

			for(int i = 0; ((parameterElements != null) && (i < parameterElements.length)); i++) {
				String name = parameterElements[i].getAttribute("name");
				String value = ICEXmlUtil.getNodeValue(parameterElements[i]);

				//if we get null don't change the configuration
				if((name != null) && (value != null) && (name.trim().length() != 0)) {
					// Only values have variables resolved, not names. A duplicate name keeps the
					// last value.
					ipLocationParameters.put(name, ICEConfiguration.resolveVariables(value));
				}
			}

			options.put(IP_LOCATION_PARAMETERS, ipLocationParameters);

		}
	}

	/**
	 * The error flag becomes true on a lock timeout or any refresh failure, and false on success.
	 * The original failure is wrapped as the cause.
	 */
	public static void refreshConfig(Options options, Options newOptions) throws Exception {
		boolean aquiredWriteLock = false;

		try {
			if (!(aquiredWriteLock = lockForWrite())) {
				setError(true);
				throw new Exception("Cannot change the IPLocation instance because the write lock could not be obtained. Please try again.");
			}

			try {
				doRefreshConfig(options, newOptions);
				setError(false);
			} catch (Exception e) {
				setError(true);
				throw new Exception(e);
			}
		} finally {
			if(aquiredWriteLock)
				unlockForWrite();
		}
	}

	/**
	 * A null-safe equals test detects changes in each of the three settings, and parameter maps
	 * compare entry by entry. Class and parameters are copied into options only after
	 * createInstance succeeds, so a failed rebuild leaves options unchanged and the next refresh
	 * retries it.
	 */
	private static void doRefreshConfig(Options options, Options newOptions) throws Exception {

		Object oldIPLocationEnabledObj = options.get(IP_LOCATION_ENABLED);
		Object newIPLocationEnabledObj = newOptions.get(IP_LOCATION_ENABLED);

		Object oldIPLocationClassObj = options.get(IP_LOCATION_CLASS);
		Object newIPLocationClassObj = newOptions.get(IP_LOCATION_CLASS);

		Object oldIPLocationParametersObj = options.get(IP_LOCATION_PARAMETERS);
		Object newIPLocationParametersObj = newOptions.get(IP_LOCATION_PARAMETERS);

		//options were changed?
		boolean locationEnabledChanged = false;

		// For example, old "true" and new null counts as a change, while both null does not.
		if((newIPLocationEnabledObj == null && oldIPLocationEnabledObj != null) || (newIPLocationEnabledObj != null && !newIPLocationEnabledObj.equals(oldIPLocationEnabledObj))) {
			locationEnabledChanged = true;
		}

		boolean locationClassChanged = false;

		if((newIPLocationClassObj == null && oldIPLocationClassObj != null) || (newIPLocationClassObj != null && !newIPLocationClassObj.equals(oldIPLocationClassObj))) {
			locationClassChanged = true;
		}

		boolean locationParametersChanged = false;

		if((newIPLocationParametersObj == null && oldIPLocationParametersObj != null) || (newIPLocationParametersObj != null && !newIPLocationParametersObj.equals(oldIPLocationParametersObj))) {
			locationParametersChanged = true;
		}

		//if a change has been made to any of the params, apply the change
		if(locationEnabledChanged || locationClassChanged || locationParametersChanged) {
			// parseBoolean ignores case, so "TRUE" enables the service. Any other text disables
			// and destroys it.
			if(Boolean.parseBoolean(newIPLocationEnabledObj.toString())) {
				createInstance(newOptions, false);
				options.put(IP_LOCATION_CLASS, newIPLocationClassObj);
				options.put(IP_LOCATION_PARAMETERS, newIPLocationParametersObj);
			}
			else {
				destroyInstance();
			}

			options.put(IP_LOCATION_ENABLED, newIPLocationEnabledObj);
		}
	}

	/**
	 * If the write lock is not obtained within the wait limit, nothing happens and no error is
	 * reported. Exceptions from destroy are ignored, and the field is cleared regardless.
	 */
	public static void destroyInstance() {
		boolean aquiredWriteLock = false;

		try {
			if((aquiredWriteLock = lockForWrite())) {
				try {
					if(instance != null) {
						instance.destroy();
					}
				} catch(Exception e) {

				}

				instance = null;
			}
		} finally {
			if(aquiredWriteLock)
				unlockForWrite();
		}
	}

	public static boolean isError() {
		return error;
	}

	public static void setError(boolean error) {
		IPLocationServiceManager.error = error;
	}

	/**
	 * Returns false on a timeout. It also returns false when the wait is interrupted, which is
	 * logged.
	 */
	private static boolean lockForWrite() {
		boolean isLockWrite = false;

		try {
			isLockWrite = reentrantLock.writeLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			MuseProxy.log(2, IPLocationServiceManager.class.getName(), "Cannot obtain write lock for IPLocationServiceManager.");
		}

		return isLockWrite;
	}

	public static boolean lockForRead() {
		boolean isLockRead = false;

		try {
			isLockRead = reentrantLock.readLock().tryLock(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			MuseProxy.log(2, IPLocationServiceManager.class.getName(), "Cannot obtain read lock for IPLocationServiceManager.");
		}

		return isLockRead;
	}

	/**
	 * Call this only after lockForWrite returned true, or unlock throws
	 * IllegalMonitorStateException.
	 */
	private static void unlockForWrite() {
		reentrantLock.writeLock(). unlock();
	}

	/**
	 * Public because callers outside the class pair it with lockForRead. It must follow only a
	 * successful lockForRead.
	 */
	public static void unlockForRead() {
		reentrantLock.readLock().unlock();
	}
}
