/*
 * Shows the license page and installs an uploaded license file. importLicense runs the upload
 * through a fixed order of stages: write it to serial.properties in the system temp directory,
 * load it, check the server IP, decode the serial number and check the product, then copy it over
 * the classpath serial.properties and hand the parsed objects to LicenseService. A failing stage
 * records an error message in the ResponseDto. The check that follows it deletes the temp file and
 * returns the redirect chosen at the start, so a stage runs only if no earlier one recorded an
 * error.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.licensing.LicenseService;
import com.soldetix.muse.idm.licensing.LicenseUtils;
import com.soldetix.muse.idm.security.SecurityUtils;
import com.soldetix.muse.idm.utils.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequiredArgsConstructor
public class LicenseController {

	private static final Logger log = Logger.getLogger(LicenseController.class);
	public static final String ABOUT_PAGE_NAME = "/about";
	public static final String REDIRECT_ABOUT_PAGE_NAME = "redirect:" + ABOUT_PAGE_NAME;
	public static final String LICENSE_PAGE_NAME = "/license";
	public static final String REDIRECT_LICENSE_PAGE_NAME = "redirect:" + LICENSE_PAGE_NAME;
	public static final String LICENSE_INSTALL = LICENSE_PAGE_NAME + "/install";
	public static final String LICENSE_ERROR_PAGE_NAME = "/license-error";
	public static final String ERROR_PAGE_NAME = "error";
	public static final String REDIRECT_ERROR_PAGE_NAME = "redirect:/" + ERROR_PAGE_NAME;
	public static final String LICENSE_DETAILS_PAGE_NAME = "license-details";
	private static final String REDIRECT_LICENSE_DETAILS_PAGE_NAME = "redirect:/" + LICENSE_DETAILS_PAGE_NAME;

	private final LicenseService licenseService;
	private final InternationalizationUtils internationalizationUtils;

	@GetMapping(LICENSE_PAGE_NAME)
	public String getLicense(HttpSession httpSession, Model model) {
		// The session attribute is copied as-is, so the model value is null when the session holds
		// none.
		model.addAttribute("licenseError", httpSession.getAttribute("licenseError"));
		// A null serial number in LicenseService marks that no license is loaded.
		if (licenseService.getSerialNumber() == null) {
			// show the correct message when the license file is missing or not installed properly
			model.addAttribute("missingLicense", true);
		}
		return LICENSE_PAGE_NAME;
	}

	@GetMapping(LICENSE_ERROR_PAGE_NAME)
	public String getLicenseError(HttpSession httpSession, RedirectAttributes redirectAttributes) {
		ResponseDto<Object> responseDto = new ResponseDto<>();
		responseDto.addAsFlashAttribute(redirectAttributes);
		responseDto.addErrorMessage(
				internationalizationUtils.getMessage("license_key_file.error")
		);
		SecurityUtils.invalidateCurrentAuthentication();
		return REDIRECT_ERROR_PAGE_NAME;
	}

	@PostMapping(LICENSE_INSTALL)
	public String importLicense(
			@RequestParam(name = "licenseFile", required = true) MultipartFile aLicenseFile,
			@RequestParam(name = "licensePage", defaultValue = "false") boolean licensePage,
			RedirectAttributes redirectAttributes
	) {
		ResponseDto<Object> responseDto = new ResponseDto<>();
		responseDto.addAsFlashAttribute(redirectAttributes);
		// The about page is the default target, and licensePage=true switches it to /license.
		// Every early return uses this value; only a successful install from the license page
		// changes it again.
		String returnedPage = REDIRECT_ABOUT_PAGE_NAME;
		if (licensePage) {
			returnedPage = REDIRECT_LICENSE_PAGE_NAME;
		}

		// first check that the file is provided, otherwise reading the bytes
		// of a missing file would throw an exception
		if (aLicenseFile == null) {
			// show the correct message if the license key file was not imported
			log.error(internationalizationUtils.getMessage("license_key_file.missing"));
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.missing")
			);
			return returnedPage;
		}


		// The upload always goes to the same file name in java.io.tmpdir, replacing any file left
		// there.
		File licenseTmpFolder = new File(System.getProperty("java.io.tmpdir"));
		File newSerialPropertiesFile = new File(licenseTmpFolder, "serial.properties");

		//copy new serial properties file to temporary directory

		ICESerialProperties serialProperties;

		// check if it's the MultipartFile is successfully written to the temporary file
		try {
			// set new serial.properties file for validation
			FileOutputStream fos = new FileOutputStream(newSerialPropertiesFile);
			// getBytes reads the whole upload into memory before writing it.
			byte[] toWrite = aLicenseFile.getBytes();
			fos.write(toWrite, 0, toWrite.length);
			fos.flush();
			fos.close();
			// This assignment makes the variable definitely assigned for the compiler, because the
			// real assignment below sits inside a try. Whenever no error is recorded, that later
			// assignment replaces it before use.
			serialProperties = null;
		} catch (IOException e) {
			log.error("The License Key File cannot be installed. Cannot copy \"" + newSerialPropertiesFile.getName() +
					"\" file to temporary directory: " +
					e.getMessage());
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.invalid")
			);

			// we delete the temporary file
			try {
				// Failures while deleting are swallowed so the error redirect is still returned.
				newSerialPropertiesFile.delete();
			} catch (Throwable e1) {
			}
			return returnedPage;
		}


		// check if the serial properties file is valid
		try {
			// A ParseException while loading is reported as an expired license; any other
			// exception is reported as an invalid one.
			serialProperties = new ICESerialProperties(newSerialPropertiesFile.getAbsolutePath());

			// test load and possible exception
			serialProperties.load();
		} catch (ParseException e) {
			log.error("The License Key File is expired. [" + e.getMessage() + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.expired")
			);
		} catch (Exception e) {
			log.error("The License Key File is invalid. [" + e.getMessage() + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.invalid")
			);
		}


		// A non-empty error list here means loading failed, so the IP and serial checks are
		// skipped.
		if (responseDto.getErrorMessages().size() > 0) {
			// we delete the temporary file
			try {
				newSerialPropertiesFile.delete();
			} catch (Throwable e) {
			}
			return returnedPage;
		}
		// check IP
		boolean isIPRegistered = false;
		// Passed to isIPRegistered and later logged when the IP check throws.
		List<String> allIPAddresses = new ArrayList<>();
		try {
			// LicenseService decides whether the IP must be checked. LicenseUtils fills
			// allIPAddresses, which is read again only for the failure log.
			boolean shouldCheckIfIpAddressIsRegistered = licenseService.shouldCheckIfIpAddressIsRegistered();

			// check if server IP is in range
			isIPRegistered = LicenseUtils.isIPRegistered(serialProperties, shouldCheckIfIpAddressIsRegistered, allIPAddresses);
		} catch (UnknownHostException e) {
			log.error("Cannot find the local IP for License Key File installation.  [" + e.getMessage() + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.not_find_local_ip")
			);
		} catch (Exception e) {
			// When isIPRegistered throws, the assignment never completes, so false is passed to
			// the debug message.
			String debugMessage = LicenseUtils.getDebugMessage(isIPRegistered, e);
			String ipAddresesAsString = LicenseUtils.getIPAdressesAsString(allIPAddresses);
			log.error("Unauthorized License Key File installation. " + ipAddresesAsString + ". [" + debugMessage + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.unauthorised_installation")
			);
		}

		if (responseDto.getErrorMessages().size() > 0) {
			// we delete the temporary file
			try {
				newSerialPropertiesFile.delete();
			} catch (Throwable e) {
			}
			return returnedPage;
		}
		// check the serial and its rights
		ICESerialNumber serialNumber = null;
		String encryptedSerialNumber = null;
		try {

			// get the serial
			encryptedSerialNumber = serialProperties.getSerialNumber();

			// Any exception from reading, decoding or the product check ends in the same
			// invalid-license message.
			serialNumber = new ICESerialNumber(encryptedSerialNumber, true);

			LicenseUtils.checkProductAvailability(serialNumber);
		} catch (Exception e) {
			log.error("The License Key File is invalid. [" + e.getMessage() + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.invalid")
			);
		}

		if (responseDto.getErrorMessages().size() > 0) {
			// we delete the temporary file
			try {
				newSerialPropertiesFile.delete();
			} catch (Throwable e) {

			}
			return returnedPage;
		}

		// replace the old serial with the new one
		try {
			File defaultSerialFile;

			// If the classpath has a serial.properties, that file is overwritten. Otherwise a new
			// one is created in the directory the class loader returns for the classpath root. The
			// URL path is decoded before the File is built.
			URL filePathURI = getClass().getClassLoader().getResource("serial.properties");
			if (null != filePathURI) {
				// we get the old serial.properties files from classloader.resources so it
				// can be over written by the new serial.properties file
				String utf8DecodedResourceFilePath = URLUtils.utf8Decode(filePathURI.getFile());
				defaultSerialFile = new File(utf8DecodedResourceFilePath);
			} else {
				// no serial.properties on the classpath, so it is created in the classpath root
				filePathURI = getClass().getClassLoader().getResource("");
				String utf8DecodedResourceFilePath = URLUtils.utf8Decode(filePathURI.getFile());
				defaultSerialFile = new File(utf8DecodedResourceFilePath, "serial.properties");
			}

			// createNewFile returns false when a directory has that name. The FileOutputStream
			// below then throws, which leads to the installation_failed message.
			if ((!defaultSerialFile.exists()) || defaultSerialFile.isDirectory()) {
				defaultSerialFile.createNewFile();
			}

			InputStream input = new FileInputStream(newSerialPropertiesFile);
			OutputStream output = new FileOutputStream(defaultSerialFile);
			// The copy uses a 10 KB buffer; read returns -1 at end of stream, which ends the loop.
			byte[] buffer = new byte[1024 * 10];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			output.flush();
			output.close();
			input.close();

			// we delete the temporary file
			newSerialPropertiesFile.delete();

			// LicenseService is updated only after the copy completes, so a failed copy leaves the
			// previous license objects in place.
			licenseService.setSerialProperties(serialProperties);
			licenseService.setSerialNumber(serialNumber);

			// From the license page, authentication is cleared and the user goes to
			// license-details without a success message. From the about page, the user gets a
			// success message instead.
			if (licensePage) {
				SecurityUtils.invalidateCurrentAuthentication();
				returnedPage = REDIRECT_LICENSE_DETAILS_PAGE_NAME;
			} else {
				responseDto.addSuccessMessage(
						internationalizationUtils.getMessage("license_key_file.successfully_installed")
				);
			}
			log.info("The License Key File was successfully installed.");
		} catch (Exception e) {
			// Any exception while copying or updating is reported as installation_failed, and the
			// redirect target chosen earlier is returned.
			log.error("The License Key File installation failed. [" + e.getMessage() + "]");
			responseDto.addErrorMessage(
					internationalizationUtils.getMessage("license_key_file.installation_failed")
			);
		}
		return returnedPage;
	}
}
