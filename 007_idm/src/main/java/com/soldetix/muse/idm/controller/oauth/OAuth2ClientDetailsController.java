/*
 * Serves server-rendered pages for managing OAuth2 client registrations: list, add, view, update
 * and delete. Each handler converts between the service's ClientDetails and the form DTO through
 * OAuthClientDetailsMapper. Every view gets the fixed scope and grant type choices. Successful
 * writes redirect to the list with a query flag naming the action, and failed validation
 * re-renders the form with its binding errors.
 */
package com.soldetix.muse.idm.controller.oauth;

import com.soldetix.muse.idm.dto.OAuthClientDetailsDto;
import com.soldetix.muse.idm.mapper.OAuthClientDetailsMapper;
import com.soldetix.muse.idm.service.OAuth2ClientDetailsService;
import com.soldetix.muse.idm.validators.OAuthClientDetailsDtoValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "oauth/clients")
public class OAuth2ClientDetailsController {

    /**
     * One attribute name for the form object, shared by the GET and POST handlers so the view and
     * the binding refer to the same object.
     */
    private static final String CLIENT_DETAILS_MODEL_ATTRIBUTE_NAME = "oAuthClientDetailsDto";
    /**
     * Fixed choices offered to the forms; the lists are wrapped as unmodifiable so these shared
     * static lists cannot be changed through the model.
     */
    private static final List<String> AVAILABLE_SCOPES =
            Collections.unmodifiableList(Arrays.asList("read", "read_profile_info", "user_info"));
    private static final List<String> AVAILABLE_AUTHORIZED_GRANT_TYPES =
            Collections.unmodifiableList(Arrays.asList("authorization_code", "password", "client_credentials", "implicit", "refresh_token"));

    private final OAuth2ClientDetailsService oAuth2ClientDetailsService;
    /**
     * Injected by setter after construction, so it is null until Spring calls
     * setoAuthClientDetailsDtoValidator.
     */
    private OAuthClientDetailsDtoValidator oAuthClientDetailsDtoValidator;

    /**
     * Runs before every handler in this controller, so each rendered view, including a form
     * re-rendered after errors, has both lists.
     */
    @ModelAttribute
    private void addDetails(Model model) {
        model.addAttribute("availableScopes", AVAILABLE_SCOPES);
        model.addAttribute("availableAuthorizedGrantTypes", AVAILABLE_AUTHORIZED_GRANT_TYPES);
    }

    @GetMapping
    public String getClientDetails(Model model) {
        List<ClientDetails> clientDetails = oAuth2ClientDetailsService.findAll();
        List<OAuthClientDetailsDto> clientDetailsDto = OAuthClientDetailsMapper.toClientDetailsDto(clientDetails);
        model.addAttribute("clients", clientDetailsDto);
        return "oauth/clients";
    }

    @GetMapping("/add-client")
    public String addClientDetails(Model model) {
        // Starts the add form from the DTO returned by the mapper's no-argument getClientDetails.
        model.addAttribute(CLIENT_DETAILS_MODEL_ATTRIBUTE_NAME, OAuthClientDetailsMapper.getClientDetails());
        return "oauth/add-client";
    }

    @PostMapping("/add-client")
    public String addClientDetails(@Valid @ModelAttribute(CLIENT_DETAILS_MODEL_ATTRIBUTE_NAME) OAuthClientDetailsDto oAuthClientDetailsDto,
                                   BindingResult bindingResult) {

        // The custom validator runs after annotation validation and adds its errors to the same
        // BindingResult, so the single check below covers both.
        oAuthClientDetailsDtoValidator.validate(oAuthClientDetailsDto, bindingResult);

        if (bindingResult.hasErrors()) {
            return "oauth/add-client";
        }

        // Reached only when neither validation step reported an error.
        oAuth2ClientDetailsService.addNewClient(OAuthClientDetailsMapper.toClientDetails(oAuthClientDetailsDto));

        // Redirect after post, so refreshing the resulting list page does not resend the form.
        return "redirect:/oauth/clients?clientDetailsAdded=true";
    }

    @GetMapping("/{clientId}")
    public String getClientById(@PathVariable String clientId, Model model) {
        ClientDetails foundClient = oAuth2ClientDetailsService.findClientById(clientId);
        OAuthClientDetailsDto clientDetailsDto = OAuthClientDetailsMapper.toClientDetailsDto(foundClient);
        model.addAttribute(CLIENT_DETAILS_MODEL_ATTRIBUTE_NAME, clientDetailsDto);
        return "oauth/edit-client";
    }

    /**
     * Only annotation validation runs here; the custom validator used when adding is not called.
     * An absent updateClientSecret parameter resolves to false for the primitive boolean.
     */
    @PostMapping("/{clientId}")
    public String updateClientById(@RequestParam(required = false) boolean updateClientSecret,
                                   @Valid @ModelAttribute(CLIENT_DETAILS_MODEL_ATTRIBUTE_NAME) OAuthClientDetailsDto oAuthClientDetailsDto,
                                   BindingResult bindingResult) {
        if (bindingResult.hasErrors()) {
            return "oauth/edit-client";
        }
        ClientDetails clientDetails = OAuthClientDetailsMapper.toClientDetails(oAuthClientDetailsDto);
        oAuth2ClientDetailsService.updateExistingClient(clientDetails, updateClientSecret);
        return "redirect:/oauth/clients?clientDetailsUpdated=true";
    }

    /**
     * Deletion is mapped to POST rather than GET, so following a plain link cannot remove a
     * client.
     */
    @PostMapping("/delete/{clientId}")
    public String deleteClientById(@PathVariable String clientId) {
        oAuth2ClientDetailsService.deleteClientById(clientId);
        return "redirect:/oauth/clients?clientDetailsDeleted=true";
    }

    @Autowired
    public void setoAuthClientDetailsDtoValidator(OAuthClientDetailsDtoValidator oAuthClientDetailsDtoValidator) {
        this.oAuthClientDetailsDtoValidator = oAuthClientDetailsDtoValidator;
    }

    public OAuth2ClientDetailsController(OAuth2ClientDetailsService oAuth2ClientDetailsService) {
        this.oAuth2ClientDetailsService = oAuth2ClientDetailsService;
    }

}
