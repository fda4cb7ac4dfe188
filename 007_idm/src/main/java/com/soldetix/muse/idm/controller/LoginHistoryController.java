package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.controller.common.AbstractController;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.dto.LoginHistorySearchDto;
import com.soldetix.muse.idm.entity.LoginHistory;
import com.soldetix.muse.idm.entity.LoginHistoryStatus;
import com.soldetix.muse.idm.service.LoginHistoryService;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;

/**
 * Controller for login history page
 * <p>
 */
@Controller
@RequestMapping(value = "/login-history")
@RequiredArgsConstructor
@SessionAttributes("loginHistorySearchDto")
public class LoginHistoryController implements AbstractController {

	private static final String LOGIN_HISTORY_PAGE_NAME = "login-history";
	private static final String REDIRECT_LOGIN_HISTORY_PAGE_NAME = "redirect:/login-history";

	private final LoginHistoryService loginHistoryService;

	/**
	 * Added to every model of this controller, so the status filter options are always available.
	 */
	@ModelAttribute("statuses")
	public LoginHistoryStatus[] statuses() {
		return LoginHistoryStatus.values();
	}

	@ModelAttribute("loginHistorySearchDto")
	public LoginHistorySearchDto loginHistorySearchDto() {
		return new LoginHistorySearchDto();
	}

	/**
	 * Displays the login history page
	 *
	 * @param loginHistorySearchDto the login history search dto
	 * @param model                 the model view
	 * @return login history page
	 */
	@GetMapping
	public String loginHistory(@ModelAttribute("loginHistorySearchDto") LoginHistorySearchDto loginHistorySearchDto, Model model) {
		// The DTO comes from the session, holding the previous filters, updated by any query
		// parameters of this request.
		Page<LoginHistory> loginHistory = loginHistoryService.findAll(loginHistorySearchDto);
		return BaseController.getPage(loginHistory, model, LOGIN_HISTORY_PAGE_NAME);
	}

	/**
	 * Reset the search filters of the login history list
	 *
	 * @param sessionStatus the session status
	 * @return login history page with no filters
	 */
	@GetMapping("/reset-search")
	public String resetSearch(SessionStatus sessionStatus) {
		// setComplete drops the stored search DTO from the session, so the redirect starts with a
		// fresh DTO and no filters.
		sessionStatus.setComplete();
		return REDIRECT_LOGIN_HISTORY_PAGE_NAME;
	}

}
