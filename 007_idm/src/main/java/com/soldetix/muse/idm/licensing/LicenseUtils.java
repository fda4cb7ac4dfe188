/*
 * Static helpers behind the license service. They locate the serial properties file on the
 * classpath, check lifespan, product and IP registration, and build and mail failure reports. The
 * checks signal failure by throwing, and ParseException is reserved for lifespan problems so
 * callers can tell those apart. The mail helpers catch and log their own exceptions.
 */
package com.soldetix.muse.idm.licensing;

import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;
import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.idm.utils.URLUtils;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseUtils {

	private static final Logger log = LogManager.getLogger( LicenseUtils.class );
	public static final String SERIAL_PROPERTIES_FILE_NAME = "serial.properties";

	/**
	 * Resolves serial.properties through the class loader and returns its decoded file path. The
	 * result is empty when the resource is missing or its URL has a blank file part.
	 */
	static Optional<String> getSerialPropertiesPath() {
		final URL serialNumberResource = LicenseUtils.class.getClassLoader().getResource( SERIAL_PROPERTIES_FILE_NAME );
		if ( Objects.isNull( serialNumberResource ) ) {
			return Optional.empty();
		}
		// URL.getFile keeps URL escapes such as %20 for spaces, which is why the path goes through
		// utf8Decode before it is used as a file name.
		String resourceFile = serialNumberResource.getFile();

		if ( StringUtils.isBlank( resourceFile ) ) {
			return Optional.empty();
		}

		final String utf8DecodedResourceFIlePath = URLUtils.utf8Decode( resourceFile );

		return Optional.of( utf8DecodedResourceFIlePath );
	}

	/**
	 * Both failures use ParseException with offset 0. Only the message tells an expired lifespan
	 * apart from a missing Lifespan field.
	 */
	public static void checkLifespan( ICESerialProperties serialProperties ) throws ParseException {
		if ( !serialProperties.isLifeSpanValid() ) {
			if ( serialProperties.isLifeSpanSet() ) {
				throw new ParseException( "Current license is expired.", 0 );
			} else {
				throw new ParseException( "The serial properties file that you are using does not contain the Lifespan field.", 0 );
			}
		}
	}

	public static void checkProductAvailability( ICESerialNumber serialNumber ) {
		// 54 is the product code of Muse Identity Manager in the license
		if ( !serialNumber.isProductAvailable( 54 ) ) {
			throw new IllegalStateException( "Muse Identity Manager product is not available in provided license." );
		}
	}

	/**
	 * Returns true at once when the check is disabled, leaving the collector empty. Otherwise it
	 * either returns true or throws, and never returns false.
	 */
	public static boolean isIPRegistered( ICESerialProperties serialProperties, boolean shouldCheckIfIpAddressIsRegistered, List<String> ipAddressesCollector ) throws UnknownHostException, Exception {

		if ( !shouldCheckIfIpAddressIsRegistered ) {
			return true;
		}

		boolean isIPRegistered = false;

		try {
			// Every local address that is tried is appended to the collector for the failure log.
			// The break leaves only the current inner list, so the outer loop keeps scanning and
			// collecting.
			final Map<String, ArrayList<String>> addresses = IPAddress.getLocalIPAddressesAndHostnames( false );
			final Collection<ArrayList<String>> entries = addresses.values();
			for ( ArrayList<String> entry : entries ) {
				for ( String thisIPAddress : entry ) {
					ipAddressesCollector.add( thisIPAddress );
					if ( serialProperties.isIPRegistered( thisIPAddress ) ) {
						isIPRegistered = true;
						break;
					}
				}
			}
		} catch ( final Exception ex ) {
			final String localhostAddress = InetAddress.getLocalHost().getHostAddress();
			ipAddressesCollector.add( localhostAddress );
			if ( serialProperties.isIPRegistered( localhostAddress ) ) {
				isIPRegistered = true;
			}
		}

		if ( !isIPRegistered ) {
			throw new Exception( "The IP address of this Muse Identity Manager is not registered." );
		}

		return isIPRegistered;
	}

	/**
	 * Sends a report mail with the serial file attached; every exception is logged rather than
	 * thrown.
	 */
	public static void sendEmail( final ICESerialProperties serialProperties, final String emailSubject, final String styleSheetFileName, final Hashtable<String, String> messages ) {
		try {
			final String from = "Muse Identity Manager <registration@vendor.example>";
			final String to = "support@vendor.example";
			final String serialPropertiesXmlString = serialProperties.toXmlString();
			final String bodyMessage = getEmailMessage( serialProperties, styleSheetFileName, messages, serialPropertiesXmlString );
			final Vector<String> attachments = new Vector<>( 1 );
			// Falls back to the bare file name. Missing attachments are ignored below, so the mail
			// is still sent.
			String serialFilePath = LicenseUtils.getSerialPropertiesPath().orElse( "serial.properties" );
			attachments.add( serialFilePath );

			ICEMailUtil mailUtil = new ICEMailUtil( from, to, emailSubject, bodyMessage, "mail.vendor.example" );
			mailUtil.setAttachments( attachments );
			mailUtil.setIgnoreNotFoundAttachments( true );
			mailUtil.setBodyMessageHeader( "" );
			mailUtil.setBodyMessageFooter( "" );
			mailUtil.setReturnPath( "support@vendor.example" );
			mailUtil.sendMail();
		} catch ( final Exception e ) {
			log.error( "Failed to send the notification email.", e );
		}
	}

	/**
	 * The plain body with the serial string is kept if stylesheet rendering throws.
	 */
	static String getEmailMessage( ICESerialProperties serialProperties, String styleSheetFileName, Hashtable<String, String> messages, String serialPropertiesXmlString ) {
		String bodyMessage = "Unauthorized install. " + serialProperties.getSerialNumber();
		try {
			bodyMessage = ICEXslUtil.renderXmlDocument( serialPropertiesXmlString, styleSheetFileName, messages );
		} catch ( final Exception exc ) {
			log.error( "Failed to render the email message from {} stylesheet.", styleSheetFileName, exc );
		}
		return bodyMessage;
	}

	/**
	 * With a registered IP, the message is built from the class, the message and the cause. For
	 * example, an IllegalStateException("x") without a cause gives "class
	 * java.lang.IllegalStateException (x).". Otherwise only the exception message is used, which
	 * appends "null" when it is absent.
	 */
	public static String getDebugMessage( boolean isIPRegistered, Exception exception ) {
		final StringBuilder debugMessage = new StringBuilder();
		String exceptionMessage = exception.getMessage();
		if ( isIPRegistered ) {
			debugMessage.append( exception.getClass().toString() );
			if ( Objects.nonNull( exceptionMessage ) ) {
				debugMessage.append( " (" ).append( exceptionMessage ).append( ")" );
			}

			if ( Objects.nonNull( exception.getCause() ) ) {
				final Throwable cause = exception.getCause();
				debugMessage.append( ", caused by " ).append( cause.getClass().toString() ).append( " (" + cause.getMessage() + ")" );
			}

			debugMessage.append( "." );
		} else {
			debugMessage.append( exceptionMessage );
		}
		return debugMessage.toString();
	}

	public static String getIPAdressesAsString( List<String> allIPAddresses ) {
		return allIPAddresses.stream().collect( Collectors.joining( ", ", "[", "]" ) );
	}

	/**
	 * Throwing here blocks instantiation, even through reflection.
	 */
	private LicenseUtils() {
		throw new IllegalStateException();
	}
}
