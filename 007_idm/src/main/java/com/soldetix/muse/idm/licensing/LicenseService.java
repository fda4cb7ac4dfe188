/*
 * Contract for reading the installed license. It covers the validity and IP-registration checks,
 * the license details and agreement text for display, and access to the serial properties and
 * serial number, which callers may also replace through the setters.
 */
package com.soldetix.muse.idm.licensing;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.idm.dto.LicenseDto;

import java.io.IOException;
import java.text.ParseException;
import java.util.Optional;

public interface LicenseService {
	boolean shouldCheckIfIpAddressIsRegistered();

	boolean isCurrentLicenseValid();

	LicenseDto getLicenseDetails();

	Optional<String> getLicenseAgreementContent();

	ICESerialProperties getSerialProperties() throws IOException, ParseException;

	ICESerialNumber getSerialNumber();

	void setSerialNumber( ICESerialNumber serialNumber );

	void setSerialProperties( ICESerialProperties properties );

	void checkLicense() throws Exception;
}
