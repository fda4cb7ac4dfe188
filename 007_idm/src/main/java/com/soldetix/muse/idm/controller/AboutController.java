/*
 * Serves the about page by putting the ApplicationConfiguration info and the LicenseService
 * license details into the model. It also logs the application name, version and build date once,
 * after Spring has built the bean.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.config.ApplicationConfiguration;
import com.soldetix.muse.idm.dto.ApplicationInfoDto;
import com.soldetix.muse.idm.dto.LicenseDto;
import com.soldetix.muse.idm.licensing.LicenseService;

import java.text.MessageFormat;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for about page
 * <p>
 */
@Controller
@RequestMapping(value = "/about")
@Log4j2
@RequiredArgsConstructor
public class AboutController {

	private static final String PAGE_NAME = "about";

	private final ApplicationConfiguration applicationConfiguration;
	private final LicenseService licenseService;

	@GetMapping
	public String about(Model model) {
		ApplicationInfoDto applicationInfo = applicationConfiguration.getApplicationInfo();
		model.addAttribute("applicationInfo", applicationInfo);
		LicenseDto licenseDetailsDto = licenseService.getLicenseDetails();
		model.addAttribute("licenseDto", licenseDetailsDto);

		return PAGE_NAME;
	}

	@PostConstruct
	private void logApplicationInfoOnStartup() {
		// The Supplier is evaluated at once by get(), so the message is always formatted.
		// htmlUnescape turns HTML entities in the configured name back into plain characters for
		// the log line.
		Supplier<String> message = () -> MessageFormat.format(
				"{0} version {1} built at: {2} started successfully.",
				HtmlUtils.htmlUnescape(applicationConfiguration.getApplicationName()),
				applicationConfiguration.getApplicationVersion(),
				applicationConfiguration.getApplicationBuildDate());
		log.info(message.get());
	}

}
