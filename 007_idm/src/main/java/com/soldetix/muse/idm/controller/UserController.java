/*
 * Serves the administrator's user management pages under /users: a searchable list, add and edit
 * forms, and bulk actions (profile update, delete, password reset, bulk email, TOTP key reset).
 * Each POST action hands its work to a service, turns the returned ResponseDto into flash
 * attributes and redirects, so the messages survive exactly one redirect. The search criteria live
 * in the HTTP session through @SessionAttributes, so filters persist across list requests until
 * reset-search clears them. The add and edit views share one helper that loads the attribute
 * descriptor and roles, and one named validator checks both forms.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.config.SessionManagementConfiguration;
import com.soldetix.muse.idm.controller.common.AbstractController;
import com.soldetix.muse.idm.controller.common.BaseController;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptor;
import com.soldetix.muse.idm.descriptor.UserAttributesDescriptorService;
import com.soldetix.muse.idm.dto.AdminUpdateUserProfileDto;
import com.soldetix.muse.idm.dto.AdminUserAddDto;
import com.soldetix.muse.idm.dto.BulkEmailDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.dto.RoleDto;
import com.soldetix.muse.idm.dto.UserSearchDto;
import com.soldetix.muse.idm.entity.PaymentStatus;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.RoleMapper;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.service.RoleService;
import com.soldetix.muse.idm.service.TOTPService;
import com.soldetix.muse.idm.service.UserResetPasswordService;
import com.soldetix.muse.idm.service.UserService;
import com.soldetix.muse.idm.validators.AdminUserAddDtoValidator;
import com.soldetix.muse.idm.validators.UserSearchDtoValidator;

import java.security.Principal;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that represents users management page.
 */
@Controller
@RequestMapping("/users")
@SessionAttributes("userSearchDto")
public class UserController extends BaseController implements AbstractController {

    private static final Logger log = LogManager.getLogger(UserController.class);

    protected static final String USERS_PAGE_NAME = "users";

    /**
     * Every list-side POST action returns this redirect rather than rendering the view, so
     * reloading the list afterwards does not resubmit the form.
     */
    protected static final String REDIRECT_USERS_PAGE_NAME = "redirect:/users";

    private final UserService userService;

    private final RoleService roleService;

    private final UserResetPasswordService userResetPasswordService;

    private final AdminUserAddDtoValidator adminUserAddDtoValidator;

    private final UserSearchDtoValidator userSearchDtoValidator;

    private final UserAttributesDescriptorService userAttributesDescriptorService;

    /**
     * Supplies the default concurrent-session limit that a blank add form starts with and that
     * replaces a stored limit of zero on the edit form.
     */
    private final SessionManagementConfiguration sessionManagementConfiguration;

    //TOTP
    private final TOTPService totpService;

    /**
     * Read for the totpState setting, which list views receive as appTotpState.
     */
    private final ApplicationSettingsService applicationSettingsService;

    /**
     * Runs before every handler in this controller, so each view rendered here can offer all
     * Status values.
     */
    @ModelAttribute("statuses")
    public Status[] statuses() {
        return Status.values();
    }

    @ModelAttribute("paymentStatuses")
    public PaymentStatus[] paymentStatuses() {
        return PaymentStatus.values();
    }

    /**
     * Because userSearchDto is a session attribute, Spring calls this only when the session holds
     * no such object yet, so a fresh empty filter appears on the first visit and again after
     * reset-search.
     */
    @ModelAttribute("userSearchDto")
    public UserSearchDto userSearchDto() {
        return new UserSearchDto();
    }

    /**
     * Request parameters bind onto the filter kept in the session, so a GET with new parameters
     * updates the saved criteria and a bare GET reuses the last ones; the page of users, roles,
     * affiliations and TOTP state then go into the model.
     */
    @GetMapping
    public String searchUsers(@ModelAttribute("userSearchDto") UserSearchDto userSeachDto, Model model) {
        Page<User> users = userService.findAll(userSeachDto);
        addAttributes(model);
        return getPage(users, model, USERS_PAGE_NAME);
    }

    @GetMapping("/reset-search")
    public String resetSearch(SessionStatus sessionStatus) {
        // Marking the session complete removes userSearchDto from the session; on the redirected
        // GET, userSearchDto() builds an empty filter and the list shows unfiltered.
        sessionStatus.setComplete();
        return REDIRECT_USERS_PAGE_NAME;
    }

    @GetMapping("/add-user")
    public String addUser(Model model) {
        // Prefills the configured session limit so the admin sees the default instead of zero.
        addAdminUserAddDtoModelAttribute(model);
        addUserDescriptorAndUserRolesModelAttributes(model);

        return "add-user";
    }

    @PostMapping("/add-user")
    public String addUser(@Valid @ModelAttribute("adminUserAddDto") AdminUserAddDto addUserDto, BindingResult bindingResult, RedirectAttributes redirectAttributes,
                          Errors errors, HttpServletRequest request, Model model, Principal principal) {
        // On errors the form is rendered directly, not redirected, so field errors stay in the
        // BindingResult; the descriptor and roles must be added again because this request's model
        // does not have them yet.
        if (bindingResult.hasErrors()) {
            addUserDescriptorAndUserRolesModelAttributes(model);
            return "add-user";
        }

        // The service result travels as flash attributes through the redirect back to an empty add
        // form, so the admin can add another user straight away.
        ResponseDto<Object> responseDto = userService.adminAddNewUser(addUserDto, request);
        responseDto.addAsFlashAttribute(redirectAttributes);

        log.info("The [{}] administrator successfully added [{}] user account.", principal.getName(), addUserDto.getEmail());
        return "redirect:/users/add-user";
    }

    @GetMapping("/{id}")
    public String editUser(@PathVariable("id") UUID userId, Model model) {
        User user = userService.findById(userId);
        model.addAttribute("userId", userId);
        AdminUserAddDto adminUserAddDto = new AdminUserAddDto(user);
        // A stored limit of 0 is shown as the configured default; for example, with a default of 3
        // the form field reads 3 instead of 0.
        if (adminUserAddDto.getMaximumConcurrentSessions() == 0) {
            adminUserAddDto.setMaximumConcurrentSessions(sessionManagementConfiguration.getMaximumConcurrentSessionsPerUser());
        }
        model.addAttribute("adminUserAddDto", adminUserAddDto);
        addUserDescriptorAndUserRolesModelAttributes(model);

        return "edit-user";
    }

    @PostMapping("/{id}")
    public String editUser(@Valid @ModelAttribute("adminUserAddDto") AdminUserAddDto adminUserAddDto, BindingResult bindingResult, @PathVariable("id") UUID userId,
                           Model model, RedirectAttributes redirectAttributes, HttpServletRequest request, Principal principal) {
        // The user id comes from the path, not the form; on errors, userId, descriptor and roles
        // are re-added because the edit view is rendered again in this same request.
        if (bindingResult.hasErrors()) {
            model.addAttribute("userId", userId);
            addUserDescriptorAndUserRolesModelAttributes(model);
            return "edit-user";
        }

        ResponseDto<Object> responseDto = userService.adminEditUser(userId, adminUserAddDto, request);
        responseDto.addAsFlashAttribute(redirectAttributes);

        log.info("The [{}] administrator successfully edited [{}] user account.", principal.getName(), adminUserAddDto.getEmail());

        // Unlike add, editing returns to the list rather than to the form.
        return REDIRECT_USERS_PAGE_NAME;
    }

    @PostMapping("/update")
    public String bulkUpdate(@Valid @ModelAttribute("adminUpdateUserProfileDto") AdminUpdateUserProfileDto updateUserDto,
                             BindingResult bindingResult,
                             RedirectAttributes redirectAttributes,
                             Principal principal) {
        ResponseDto<Object> responseDto = new ResponseDto<>();

        // A failed binding or validation re-renders no form: it becomes one generic error message
        // flashed to the list, and the service is not called.
        if (bindingResult.hasErrors()) {
            responseDto.addErrorMessage(getMessage("user_profile.failed_to_update"));
        } else {
            log.info("The [{}] administrator requested a bulk update.", principal.getName());
            responseDto = userService.bulkUpdate(updateUserDto);
        }

        responseDto.addAsFlashAttribute(redirectAttributes);
        return REDIRECT_USERS_PAGE_NAME;
    }

    @PostMapping("/delete")
    public String delete(@RequestParam("ids") List<UUID> userIds, RedirectAttributes redirectAttributes, Principal principal) {
        // The ids parameter is required, so a request without it is rejected by Spring before this
        // body runs.
        ResponseDto<Object> responseDto = userService.deleteUsers(userIds);
        responseDto.addAsFlashAttribute(redirectAttributes);

        log.info("The [{}] administrator successfully deleted {} user accounts.", principal.getName(), userIds);
        return REDIRECT_USERS_PAGE_NAME;
    }

    @PostMapping("/reset-password")
    public String resetPassword(@RequestParam("ids") List<UUID> userIds,
                                @RequestParam(value = "all", required = false, defaultValue = "false") boolean all, RedirectAttributes redirectAttributes,
                                HttpServletRequest request, Principal principal) {
        log.info("The [{}] administrator started to reset passwords for {} users.", principal.getName(), userIds.size());
        // The all flag defaults to false when absent and goes to the service together with the
        // ids, which remain required.
        ResponseDto<Object> responseDto = userResetPasswordService.resetPasswords(userIds, all, request);

        responseDto.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_USERS_PAGE_NAME;
    }

    @PostMapping("/send-bulk-email")
    public String sendBulkEmail(@Valid @ModelAttribute("bulkEmailDto") BulkEmailDto bulkEmailDto, BindingResult bindingResult, RedirectAttributes redirectAttributes,
                                HttpServletRequest request, Principal principal) {

        ResponseDto<Object> responseDto = new ResponseDto<>();

        // Checks run in order: binding errors yield the subject-and-content message; next, a null
        // or empty id list with selectAll false yields the select-one message; only otherwise does
        // the service send mail. For example, ids=[] with selectAll=true reaches the service.
        if (bindingResult.hasErrors()) {
            responseDto.addErrorMessage(getMessage("email_form.required_content_and_subject"));
        } else if (CollectionUtils.isEmpty(bulkEmailDto.getIds()) && !bulkEmailDto.isSelectAll()) {
            responseDto.addErrorMessage(getMessage("user.select_at_least_one"));
        } else {
            log.info("The [{}] administrator started to send bulk email with [{}] subject.", principal.getName(), bulkEmailDto.getSubject());
            responseDto = userService.sendBulkEmail(request, bulkEmailDto);
        }

        responseDto.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_USERS_PAGE_NAME;
    }

    //TOTP
    /**
     * For reset the TOTP secret key for just one user by an administrator
     */
    @PostMapping("/reset-totp-key")
    public String resetTOTPSecretKey(@RequestParam("id") UUID userId, RedirectAttributes redirectAttributes,
                                     HttpServletRequest request, Principal principal) {
        log.info("The [{}] administrator started to reset the TOTP secret key.", principal.getName());
        // Passes the single required id to the TOTP service; the result is flashed to the list
        // like the bulk actions.
        ResponseDto<Object> responseDto = totpService.resetTOTPSecretKeyFromAdmin(userId, request);

        responseDto.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_USERS_PAGE_NAME;
    }

    /**
     * For bulk-reset the TOTP secret key for multiple users by an administrator
     */
    @PostMapping("/bulk-reset-totp-key")
    public String bulkResetTOTPSecretKey(@RequestParam("ids") List<UUID> userIds,
                                @RequestParam(value = "all", required = false, defaultValue = "false") boolean all,
                                RedirectAttributes redirectAttributes, HttpServletRequest request, Principal principal) {
        log.info("The [{}] administrator started to reset the TOTP secret key for {} users.", principal.getName(), userIds.size());
        // As with password reset, all defaults to false and ids stays required.
        ResponseDto<Object> responseDto = totpService.bulkResetTOTPSecretKeyFromAdmin(userIds, all, request);

        responseDto.addAsFlashAttribute(redirectAttributes);

        return REDIRECT_USERS_PAGE_NAME;
    }

    /**
     * Used only for the blank add form; editUser builds its DTO from the stored user instead.
     */
    private void addAdminUserAddDtoModelAttribute(Model model) {
        AdminUserAddDto adminUserAddDto = new AdminUserAddDto();
        adminUserAddDto.setMaximumConcurrentSessions(sessionManagementConfiguration.getMaximumConcurrentSessionsPerUser());
        model.addAttribute("adminUserAddDto", adminUserAddDto);
    }

    /**
     * Both add and edit views receive the attribute descriptor and roles as RoleDto, on first
     * display and when re-rendered after validation errors; the list page gets Role entities from
     * addAttributes instead.
     */
    void addUserDescriptorAndUserRolesModelAttributes(Model model) {
        UserAttributesDescriptor userAttributesDescriptor = userAttributesDescriptorService.getUserAttributesDescriptor();
        model.addAttribute("userAttributesDescriptor", userAttributesDescriptor);
        List<Role> roles = roleService.findAll();
        Set<RoleDto> mappedRoles = RoleMapper.mapToDto(roles);
        model.addAttribute("rolesDto", mappedRoles);
    }

    /**
     * Collects list-page data on every list request: all roles, distinct affiliations from
     * userService, and the totpState setting.
     */
    void addAttributes(Model model) {
        List<Role> roles = roleService.findAll();
        model.addAttribute("roles", roles);

        List<String> distinctAffiliations = userService.findDistinctAffiliations();
        model.addAttribute("affiliations", distinctAffiliations);

        //TOTP
        model.addAttribute("appTotpState", applicationSettingsService.getSettingValue("totpState"));
    }

    /**
     * Scoped by attribute name, so adminUserAddDtoValidator runs alongside bean validation for the
     * adminUserAddDto form on both the add and edit POSTs, and for no other attribute.
     */
    @InitBinder("adminUserAddDto")
    private void initBinderUserAdd(WebDataBinder binder) {
        binder.addValidators(new Validator[]{adminUserAddDtoValidator});
    }

    @InitBinder("userSearchDto")
    private void initBinderFilter(WebDataBinder binder) {
        // Attaches userSearchDtoValidator only to the binder for userSearchDto.
        binder.addValidators(new Validator[]{userSearchDtoValidator});
    }

    /**
     * All collaborators arrive through the constructor, so every field is final and set once.
     */
    public UserController(UserService userService, RoleService roleService, UserResetPasswordService userResetPasswordService,
                          AdminUserAddDtoValidator adminUserAddDtoValidator,
                          UserSearchDtoValidator userSearchDtoValidator,
                          UserAttributesDescriptorService userAttributesDescriptorService,
                          SessionManagementConfiguration sessionManagementConfiguration,
                          TOTPService totpService, ApplicationSettingsService applicationSettingsService) {
        this.userService = userService;
        this.roleService = roleService;
        this.userResetPasswordService = userResetPasswordService;
        this.adminUserAddDtoValidator = adminUserAddDtoValidator;
        this.userSearchDtoValidator = userSearchDtoValidator;
        this.userAttributesDescriptorService = userAttributesDescriptorService;
        this.sessionManagementConfiguration = sessionManagementConfiguration;
        this.totpService = totpService;
        this.applicationSettingsService = applicationSettingsService;
    }
}
