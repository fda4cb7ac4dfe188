/*
 * Lets an administrator view and delete the persistent remember-me logins of one user, whose UUID
 * is given in the path. The GET handler resolves the user, lists the tokens by the user's email
 * and renders them. The delete handler removes the selected token ids, logs the administrator's
 * name and the ids, and redirects back to the GET handler. Once no tokens remain, the GET handler
 * in turn redirects to the user list.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.UserEmailDto;
import com.soldetix.muse.idm.entity.PersistentLogins;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.RememberMeTokensService;
import com.soldetix.muse.idm.service.UserService;

import java.security.Principal;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/users/{userId}/remember-me-tokens")
public class RememberMeTokensController {

    private static final Logger log = LogManager.getLogger(RememberMeTokensController.class);

    private static final String REMEMBER_ME_TOKENS_PAGE_NAME = "remember-me-tokens";

    private final UserService userService;
    private final RememberMeTokensService rememberMeTokensService;

    @GetMapping
    public String getUserTokens(@PathVariable("userId") UUID userId, Model model) {
        User user = userService.findById(userId);
        List<PersistentLogins> tokens = rememberMeTokensService.getAllUserTokens(user.getEmail());
        // With no tokens there is nothing to show, so the administrator goes back to /users
        // instead of seeing an empty page.
        if (CollectionUtils.isEmpty(tokens))
            return "redirect:/users";
        model.addAttribute("tokens", tokens);
        model.addAttribute("user", new UserEmailDto(user));
        model.addAttribute("userId", userId);
        return REMEMBER_ME_TOKENS_PAGE_NAME;
    }

    @PostMapping("/delete")
    public String delete(@PathVariable("userId") UUID userId, @RequestParam("ids") List<String> ids, RedirectAttributes redirectAttributes, Principal principal, Model model) {
        // Tokens are deleted by the submitted ids only. The redirect below reloads the list, so a
        // delete that empties it ends on /users.
        rememberMeTokensService.deleteTokens(ids);
        log.info("The [{}] administrator successfully deleted {} tokens.", principal.getName(), ids);
        return "redirect:/users/" + userId + "/remember-me-tokens";
    }


    public RememberMeTokensController(UserService userService, RememberMeTokensService rememberMeTokensService) {
        this.userService = userService;
        this.rememberMeTokensService = rememberMeTokensService;
    }
}
