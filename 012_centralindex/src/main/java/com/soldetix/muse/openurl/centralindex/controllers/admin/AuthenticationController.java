/*
 * Renders the admin authentication page as a read-only view of configuration. It fills an
 * AuthenticationDTO with the administrator credentials and IP allow and deny lists from
 * AdministratorConfiguration. It adds the authentication type, JWT secret key, token parameter and
 * client IP lists from AuthenticationConfiguration. It then shows the DTO with any pending session
 * message. No route here changes those settings.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.AuthenticationDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.AuthenticationService;
import com.soldetix.muse.openurl.centralindex.config.AdministratorConfiguration;
import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${root.path}")
@Scope
public class AuthenticationController {

    private static final Logger log = LogManager.getLogger(AuthenticationController.class);

    @Autowired
    AuthenticationConfiguration authenticationConfiguration;

    @Autowired
    AdministratorConfiguration administratorConfiguration;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    AuthenticationService authenticationService;

    @Value("${root.path}")
    private String rootPath;

    @GetMapping("/admin/authentication")
    public String authentication(HttpSession session, Model model, AuthenticationDTO authenticationDTO) {
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());

        authenticationDTO.setUsername(administratorConfiguration.getUsername());
        authenticationDTO.setPassword(administratorConfiguration.getPassword());
        authenticationDTO.setAdminIpAllowList(administratorConfiguration.getIpListAllow());
        authenticationDTO.setAdminIpDenyList(administratorConfiguration.getIpListDeny());
        authenticationDTO.setType(authenticationConfiguration.getType());
        // getJwt() and getIp() are dereferenced directly, so both nested settings must be non-null
        // or the request fails with a NullPointerException.
        authenticationDTO.setJwtSecretKey(authenticationConfiguration.getJwt().getSecretKey());
        authenticationDTO.setJwtTokenParam(authenticationConfiguration.getJwt().getTokenParam());
        authenticationDTO.setIpListAllow(authenticationConfiguration.getIp().getListAllow());
        authenticationDTO.setIpListDeny(authenticationConfiguration.getIp().getListDeny());

        // Messages left in the session by an earlier request are moved to the model and removed,
        // so they appear only once.
        if (session.getAttribute("messageSuccess") != null) {
            model.addAttribute("messageSuccess", session.getAttribute("messageSuccess"));
            session.removeAttribute("messageSuccess");
        }
        if (session.getAttribute("messageError") != null) {
            model.addAttribute("messageError", session.getAttribute("messageError"));
            session.removeAttribute("messageError");
        }

        // Exposed as authentication, including the password and JWT secret key values copied
        // above.
        model.addAttribute("authentication", authenticationDTO);
        model.addAttribute("rootPath", rootPath);
        return "admin/authentication";
    }
}
