/*
 * Lists one user's active HTTP sessions and logs chosen ones out; both handlers first load the
 * user from the id in the path. Logging out redirects back to the session list, which itself falls
 * back to the user list when no sessions remain, so logging out the last session ends on /users.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.UserEmailDto;
import com.soldetix.muse.idm.dto.UserHttpSessionDto;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.service.UserSessionService;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/users/{userId}/sessions")
public class UserSessionsController {

    private static final String SESSIONS_PAGE_NAME = "user-sessions";

    private final UserService userService;

    private final UserSessionService userSessionService;

    @GetMapping
    public String getUserSessions(@PathVariable("userId") UUID userId, Model model) {
        User user = userService.findById(userId);
        Collection<UserHttpSessionDto> userSessions = userSessionService.getAllSessions(user);
        // A null or empty collection sends the admin to the user list instead of showing an empty
        // page.
        if (CollectionUtils.isEmpty(userSessions)) {
            return "redirect:/users";
        }

        model.addAttribute("userId", userId);
        model.addAttribute("userSessions", userSessions);
        // The view gets the user wrapped in UserEmailDto rather than the entity itself.
        model.addAttribute("user", new UserEmailDto(user));

        return SESSIONS_PAGE_NAME;
    }

    @PostMapping("/logout")
    public String logoutUserSessions(@PathVariable("userId") UUID userId, @RequestParam("ids") Set<String> sessionIds,
                                     Model model) {
        // Session ids arrive as a Set, so a repeated id in the request reaches the service only
        // once.
        User user = userService.findById(userId);
        userSessionService.logoutSessions(user, sessionIds);

        return "redirect:/users/" + userId + "/sessions";
    }

    public UserSessionsController(UserService userService, UserSessionService userSessionService) {
        this.userService = userService;
        this.userSessionService = userSessionService;
    }
}
