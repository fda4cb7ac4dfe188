/*
 * Loads the license key file and its serial number once at construction and keeps both in fields
 * that the checks and the setters share. checkLicense reports the first failing stage as an
 * exception with a localized message. isCurrentLicenseValid instead returns a boolean and, on
 * failure, logs and emails a report through LicenseUtils.
 */
package com.soldetix.muse.idm.licensing;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.idm.dto.LicenseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class LicenseServiceImpl implements LicenseService {
	private static final Logger log = LogManager.getLogger( LicenseServiceImpl.class );
	@Autowired
	InternationalizationUtils internationalizationUtils;
	private ICESerialProperties serialProperties;
	private ICESerialNumber serialNumber;

	/**
	 * The order is required: getSerialNumber reads the serialProperties field, so it must run
	 * after that field is assigned. If the two lines were swapped, serialNumber would always be
	 * null.
	 */
	public LicenseServiceImpl() {
		this.serialProperties = getSerialProperties();
		this.serialNumber = getSerialNumber();
	}

	@PostConstruct
	private void checkLicenseValidityOnStartup() {
	}

	@Override
	public LicenseDto getLicenseDetails() {
		// A missing agreement becomes an empty string, so the details view still gets built.
		final String licenseAgreement = getLicenseAgreementContent().orElse( "" );
		if ( serialProperties != null ) {
			return new LicenseDto( licenseAgreement, serialProperties, serialNumber );
		}
		return new LicenseDto( licenseAgreement );
	}

	@Override
	public Optional<String> getLicenseAgreementContent() {
		final Resource resource = new ClassPathResource( "license/License.txt" );
		try {
			String license = IOUtils.toString( resource.getInputStream() );
			return Optional.ofNullable( license );
		} catch ( Exception e ) {
			log.error( "No license agreement found on disk.", e );
		}
		return Optional.empty();
	}

	@Override
	public final boolean shouldCheckIfIpAddressIsRegistered() {
		// Always false here, so isCurrentLicenseValid never performs the local IP lookup.
		return false;
	}

	@Override
	public final ICESerialProperties getSerialProperties() {
		// Returns null only when the file is not found. If load fails with a parse or I/O error,
		// the object is still returned after the error is logged.
		ICESerialProperties loadedSerialProperties = null;

		final Optional<String> serialPropertiesFilePath = LicenseUtils.getSerialPropertiesPath();

		if ( serialPropertiesFilePath.isPresent() ) {
			loadedSerialProperties = new ICESerialProperties( serialPropertiesFilePath.get() );
			try {
				loadedSerialProperties.load();
			} catch ( final ParseException pex ) {
				log.error( "The License Key File is expired. [" + pex.getMessage() + "]" );
			} catch ( final IOException ipex ) {
				log.error( "The License Key File is invalid. [" + ipex.getMessage() + "]" );
			}
		} else {
			log.error( "The License Key File was not found." );
		}
		return loadedSerialProperties;
	}

	@Override
	public final ICESerialNumber getSerialNumber() {
		ICESerialNumber serialNumber = null;
		// Stays null when no properties are loaded or when constructing ICESerialNumber throws.
		if ( serialProperties != null ) {
			final String encryptedSerialNumber = serialProperties.getSerialNumber();
			try {
				serialNumber = new ICESerialNumber( encryptedSerialNumber, true );
			} catch ( final Exception e ) {
				log.error( "The License Key File is invalid." + e.getMessage() );
			}
		}
		return serialNumber;
	}

	@Override
	public void checkLicense() throws Exception {
		// The stages run in order: missing file, then lifespan, then product. The first failure
		// ends the check with a localized message looked up by key, and the underlying exception
		// is only logged, not attached.
		if ( serialProperties == null ) {
			log.error( "The License Key File is not installed or is invalid." );
			throw new Exception( internationalizationUtils.getMessage( "license_key_file.missing_or_invalid" ) );
		}
		try {
			LicenseUtils.checkLifespan( serialProperties );
		} catch ( Exception e ) {
			log.error( "The Current License Key File is expired." );
			throw new Exception( internationalizationUtils.getMessage( "license_key_file.expired" ) );
		}
		try {
			// A null serialNumber also fails here and is reported with the invalid-key message.
			LicenseUtils.checkProductAvailability( serialNumber );
		} catch ( Exception e ) {
			log.error( e.getMessage() );
			throw new Exception( internationalizationUtils.getMessage( "license_key_file.invalid" ) );
		}
	}

	@Override
	public final boolean isCurrentLicenseValid() {
		boolean isIPRegistered = false;
		String encryptedSerialNumber = null;
		final List<String> allIPAddresses = new ArrayList<>();
		try {
			// The checks run in the order IP, lifespan, product. The serial string is read between
			// them so the failure logs can show it, and it stays null there if an earlier step
			// throws.
			final boolean shouldCheckIfIpAddressIsRegistered = shouldCheckIfIpAddressIsRegistered();
			isIPRegistered = LicenseUtils.isIPRegistered( serialProperties, shouldCheckIfIpAddressIsRegistered, allIPAddresses );

			LicenseUtils.checkLifespan( serialProperties );

			encryptedSerialNumber = serialProperties.getSerialNumber();

			LicenseUtils.checkProductAvailability( serialNumber );

			return true;

		} catch ( final UnknownHostException e ) {
			throw new IllegalStateException( "Cannot find the local IP [" + e.getMessage() + "]." );
		} catch ( final ParseException e ) {
			log.error( "The licensed period for this system prevents the Muse Identity Manager from starting. [" + serialProperties.getLifeSpan() +
					"]. The installation might have not been completed (possibly because it has been interrupted or the registration form has not been " +
					"successfully delivered) or certain files have been corrupted. [" + encryptedSerialNumber + "]. Please contact your software " +
					"distributor." );
			String subject = "Muse Identity Manager LifeSpan Conflict";
			String styleSheetFileName = "license/lifeSpan.xsl";
			LicenseUtils.sendEmail( serialProperties, subject, styleSheetFileName, new Hashtable<>() );
		} catch ( final Exception e ) {
			final String debugMessage = LicenseUtils.getDebugMessage( isIPRegistered, e );
			final String ipAddresesAsString = LicenseUtils.getIPAdressesAsString( allIPAddresses );
			log.error( "Unauthorized installation. " + ipAddresesAsString + ". The installation might have not been completed (possibly because it has " +
					"been interrupted or the registration form has not been successfully delivered) or certain files have been corrupted. [" + encryptedSerialNumber +
					"]. Please contact your software distributor. [" + debugMessage + "]" );
			Hashtable<String, String> messages = new Hashtable<>();
			messages.put( "debugMessage", debugMessage );
			String subject = "Muse Identity Manager Unauthorized Install";
			String styleSheetFileName = "license/serialNumber.xsl";
			LicenseUtils.sendEmail( serialProperties, subject, styleSheetFileName, messages );

		}
		return false;
	}

	@Override
	public void setSerialNumber( ICESerialNumber serialNumber ) {
		this.serialNumber = serialNumber;
	}

	@Override
	public void setSerialProperties( ICESerialProperties serialProperties ) {
		this.serialProperties = serialProperties;
	}
}
