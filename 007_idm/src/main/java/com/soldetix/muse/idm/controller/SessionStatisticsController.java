/*
 * Renders the session statistics page from a single SessionStatisticsDto fetched from the
 * statistics service on each GET.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.SessionStatisticsDto;
import com.soldetix.muse.idm.service.SessionStatisticsService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/session-statistics")
public class SessionStatisticsController {

    private static final String PAGE_NAME = "session-statistics";

    private final SessionStatisticsService sessionStatisticsService;

    @GetMapping
    public String getSessionStatistics(Model model) {
        // Statistics are fetched anew from the service on every GET and exposed under the
        // sessionStatistics model name.
        SessionStatisticsDto sessionStatistics = sessionStatisticsService.getStatistics();
        model.addAttribute("sessionStatistics", sessionStatistics);

        return PAGE_NAME;
    }

    public SessionStatisticsController(SessionStatisticsService sessionStatisticsService) {
        this.sessionStatisticsService = sessionStatisticsService;
    }
}
