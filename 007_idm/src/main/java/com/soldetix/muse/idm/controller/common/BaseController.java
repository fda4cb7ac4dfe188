/*
 * Shared Spring MVC support made up of three parts. A static routine puts a page of results, an
 * optional extra list and pagination data into a view model. Thin delegates pass calls to the user
 * service and to message lookup. The class also attaches the email form validator to the emailForm
 * attribute.
 */
package com.soldetix.muse.idm.controller.common;

import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.utils.PaginationUtils;
import com.soldetix.muse.idm.validators.EmailFormValidator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

@Controller
public class BaseController {

    @Autowired
    private UserService userService;
    @Autowired
    private InternationalizationUtils internationalizationUtils;
    @Autowired
    private EmailFormValidator resendEmailFormValidator;

    public static String getPage(final Page<?> data, final Model model, final String pageURL ) {
        return getPage(data, model, pageURL, null);
    }

    /**
     * Always returns pageURL unchanged as the view name, and the model always gets dataFound. The
     * model gets objects only when the page is non-null and has content. For an empty page,
     * dataFound is false and objects is absent, so templates must check the flag before reading
     * objects.
     */
    public static String getPage(final Page<?> data, final Model model, final String pageURL,
                                 final Collection<?> list) {
        boolean dataFound = false;
        if (Objects.nonNull(data) && data.hasContent()) {
            Map<String, Object> objects = new HashMap<>();
            objects.put("data", data);
            if (list != null) {
                objects.put("list", list);
            }
            // Spring Data page numbers are zero-based, so viewing the third of five pages passes
            // (2, 5).
            objects.put("pagination", PaginationUtils.pagination(data.getNumber(), data.getTotalPages()));
            model.addAttribute("objects", objects);
            dataFound = true;
        }
        model.addAttribute("dataFound", dataFound);
        return pageURL;
    }

    @SuppressWarnings({"squid:MethodCyclomaticComplexity"})
    protected String getMessage(final String code) {
        return internationalizationUtils.getMessage(code);
    }

    protected User findByEmail(String email) {
        return userService.findByEmail(email);
    }

    protected User findByEmailAndTokenAndThrowExceptionIfNotFound(String email, String token) {
        return userService.findByEmailAndTokenAndThrowExceptionIfNotFound(email, token);
    }

    /**
     * Scoped to the emailForm attribute, so this validator runs only when that attribute is bound
     * and validated, not for other model attributes.
     */
    @InitBinder("emailForm")
    private void initBinder(WebDataBinder binder) {
        binder.addValidators(new Validator[]{resendEmailFormValidator});
    }
}
