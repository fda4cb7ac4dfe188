/*
 * Renders the user statistics page with figures from UserStatisticsService plus the totpState
 * application setting, exposed as appTotpState, the same attribute name the user list uses.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.UserStatisticsDto;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.service.UserStatisticsService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller that represents statistics page.
 */
@Controller
@RequestMapping("/user-statistics")
public class UserStatisticsController {

    private static final String PAGE_NAME = "user-statistics";

    private final UserStatisticsService userStatisticsService;

    private final ApplicationSettingsService applicationSettingsService;

    @GetMapping
    public String getUserStatistics(Model model) {
        // Both values are fetched anew on every GET; this controller caches nothing.
        UserStatisticsDto userStatistics = userStatisticsService.getStatistics();
        model.addAttribute("userStatistics", userStatistics);

        //TOTP
        model.addAttribute("appTotpState", applicationSettingsService.getSettingValue("totpState"));

        return PAGE_NAME;
    }

    public UserStatisticsController(UserStatisticsService userStatisticsService, ApplicationSettingsService applicationSettingsService) {
        this.userStatisticsService = userStatisticsService;
        this.applicationSettingsService = applicationSettingsService;
    }
}
