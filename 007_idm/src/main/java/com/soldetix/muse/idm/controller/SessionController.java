/*
 * Lists stored HTTP sessions for an administrator, with search criteria that persist between
 * requests. The session service pages the session records using a SessionSearchDto kept in the
 * HTTP session. Each record is joined with its live Session from the Spring Session repository,
 * and the combined list is rendered through BaseController.getPage together with the configured
 * inactivity timeout. The reset-search handler clears the stored criteria, so the next listing
 * starts from a fresh dto.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.config.SessionManagementConfiguration;
import com.soldetix.muse.idm.controller.common.AbstractController;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.dto.SessionSearchDto;
import com.soldetix.muse.idm.entity.HTTPSession;
import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.service.SpringSessionService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;

@Controller
@RequestMapping("/sessions")
@SessionAttributes("sessionSearchDto")
public class SessionController implements AbstractController {

    private static final String SESSIONS_PAGE_NAME = "sessions";
    private static final String REDIRECT_SESSIONS_PAGE_NAME = "redirect:/" + SESSIONS_PAGE_NAME;

    private final SpringSessionService springSessionService;
    private final FindByIndexNameSessionRepository<? extends Session> sessionRepository;

    private final SessionManagementConfiguration sessionManagementConfiguration;

    @ModelAttribute(value = "sessionSearchDto")
    public SessionSearchDto sessionSearchDto() {
        return new SessionSearchDto();
    }

    @GetMapping
    public String sessions(@ModelAttribute("sessionSearchDto") SessionSearchDto sessionSearchDto, Model model, SessionStatus sessionStatus) {
        Page<SpringSession> springSessions = springSessionService.findAll(sessionSearchDto);

        List<HTTPSession> httpSessions = new ArrayList<>();
        for (SpringSession springSession : springSessions) {
            // Ids the repository no longer resolves return null and are skipped, so the rendered
            // list can be shorter than the page of records.
            Session session = sessionRepository.findById(springSession.getSessionId());
            if (session != null) {
                httpSessions.add(new HTTPSession(session, springSession));
            }
        }
        model.addAttribute("maxInactiveIntervalInSeconds", sessionManagementConfiguration.getMaxInactiveIntervalInSeconds());
        return BaseController.getPage(springSessions, model, SESSIONS_PAGE_NAME, httpSessions);
    }

    @GetMapping("/reset-search")
    public String resetSearch(SessionStatus sessionStatus) {
        // Marks the session attributes complete, which removes the stored criteria; the redirect
        // then triggers the factory method above.
        sessionStatus.setComplete();
        return REDIRECT_SESSIONS_PAGE_NAME;
    }

    public SessionController(SpringSessionService springSessionService, FindByIndexNameSessionRepository<? extends Session> sessionRepository, SessionManagementConfiguration sessionManagementConfiguration) {
        this.springSessionService = springSessionService;
        this.sessionRepository = sessionRepository;
        this.sessionManagementConfiguration = sessionManagementConfiguration;
    }
}
