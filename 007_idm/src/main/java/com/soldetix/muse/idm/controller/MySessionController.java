package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.UserHttpSessionDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.service.UserSessionService;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/my-sessions")
@RequiredArgsConstructor
public class MySessionController {
    private static final String MY_SESSIONS_PAGE_NAME = "my-sessions";
    private static final String REDIRECT_MY_SESSIONS_PAGE_NAME = "redirect:/" + MY_SESSIONS_PAGE_NAME;

    private final UserSessionService sessionService;
    private final UserService userService;

    /**
     * Displays all active sessions for the current user
     *
     * @param authentication the current authentication
     * @param httpSession    the current HTTP session
     * @param model          the model view
     * @return sessions page
     */
    @GetMapping
    public String getAllSessions(Authentication authentication, HttpSession httpSession, Model model) {
        Collection<UserHttpSessionDto> sessions = sessionService.getAllSessions(authentication, httpSession);
        model.addAttribute("userSessions", sessions);
        return MY_SESSIONS_PAGE_NAME;
    }

    /**
     * Logout sessions for a user
     *
     * @param sessionIds     the unique ids which identify the current user sessions
     * @param authentication the current authentication
     * @return sessions page
     */
    @PostMapping(value = "/logout")
    public String logoutSessions(@RequestParam("ids") Set<String> sessionIds, Authentication authentication) {
        // Relies on the authentication name being the user's email.
        User user = userService.findByEmail(authentication.getName());
        // The "ids" parameter is required, so a request without it is rejected before this method
        // runs. Duplicate ids collapse into one entry in the Set.
        sessionService.logoutSessions(user, sessionIds);

        // Redirecting after the POST keeps a refresh from resubmitting the logout.
        return REDIRECT_MY_SESSIONS_PAGE_NAME;
    }

}
