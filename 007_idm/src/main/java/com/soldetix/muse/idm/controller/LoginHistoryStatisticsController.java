/*
 * Serves the login history statistics page by loading the statistics from LoginHistoryService and
 * exposing them to the view.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.LoginHistoryStatisticsDto;
import com.soldetix.muse.idm.service.LoginHistoryService;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for login history statistics page
 * <p>
 */
@Controller
@RequestMapping(value = "/login-history-statistics")
@RequiredArgsConstructor
public class LoginHistoryStatisticsController {

	private static final String PAGE_NAME = "login-history-statistics";

	private final LoginHistoryService loginHistoryService;


	@GetMapping
	public String about(Model model) {
		// Statistics are fetched fresh on every GET; this controller caches nothing.
		LoginHistoryStatisticsDto statistics = loginHistoryService.getStatistics();
		model.addAttribute("loginHistoryStatistics", statistics);

		return PAGE_NAME;
	}

}
