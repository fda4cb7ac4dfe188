/*
 * Turns exceptions thrown during request handling into error views. Not-found failures, including
 * missing handlers, missing data, unknown OAuth clients, missing tokens and missing users, render
 * the 404 page directly. Every other failure logs the stack trace and redirects to the
 * internal-server-error URL. The localized error message for that redirect travels as a flash
 * attribute. Spring chooses among the handlers by the closest superclass of the thrown type, so
 * the specific handlers win and the Exception and Throwable handlers only catch what is left.
 */
package com.soldetix.muse.idm.handler;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.exceptions.DataNotFoundException;
import com.soldetix.muse.idm.exceptions.ExpiredTokenException;
import com.soldetix.muse.idm.exceptions.NotRegisteredStatusException;
import com.soldetix.muse.idm.exceptions.TokenAlreadyUsedException;
import com.soldetix.muse.idm.exceptions.TokenNotFoundException;
import com.soldetix.muse.idm.exceptions.UserNotFoundByEmailAndTokenException;
import com.soldetix.muse.idm.exceptions.UserNotFoundException;
import com.soldetix.muse.idm.i18n.BundleConstants;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;

import freemarker.core.ParseException;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;

import javax.mail.MessagingException;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Global exception handler.
 *
 */
@ControllerAdvice
@RequiredArgsConstructor
public class GlobalExceptionHandler {

    /**
     * Every handler logs at error level with the full stack trace before choosing a view, so plain
     * 404s also show up as errors in the log.
     */
    private static final Logger log = LogManager.getLogger(GlobalExceptionHandler.class);

    /**
     * The "redirect:" prefix makes Spring send a client redirect instead of rendering a template.
     * Model data on the returned ModelAndView is therefore lost, and the message must go through
     * RedirectAttributes.
     */
    private static final String ERROR_PAGE_NAME = "redirect:/internal-server-error";
    /**
     * These two are rendered directly as template names, with the HTTP status set on the
     * ModelAndView instead of through a redirect.
     */
    private static final String PAGE_NOT_FOUND_NAME = "errorPages/page-not-found";
    private static final String ACCESS_DENIED_PAGE_NAME = "errorPages/access-denied";

    /**
     * Resolves bundle keys with the locale of the current request, taken from LocaleContextHolder
     * when no locale is passed.
     */
    private final InternationalizationUtils internationalizationUtils;

    /**
     * Each exception type may be mapped only once in this advice; mapping one of these types in a
     * second handler makes Spring fail at startup with an ambiguous-mapping error.
     */
    @ExceptionHandler({NoHandlerFoundException.class, DataNotFoundException.class, NoSuchClientException.class,
                       TokenNotFoundException.class, UserNotFoundException.class})
    public ModelAndView notFoundException(Exception ex) {
        log.error("Page was not found.", ex);
        return createPageNotFoundModelAndView();
    }

    /**
     * This produces the same 404 page as notFoundException and differs only in its log text.
     */
    @ExceptionHandler(UserNotFoundByEmailAndTokenException.class)
    public ModelAndView userNotFoundByEmailAndTokenException(UserNotFoundByEmailAndTokenException ex) {
        log.error("User was not found based on email and token.", ex);
        return createPageNotFoundModelAndView();
    }

    /**
     * MaxUploadSizeExceededException extends MultipartException, so the deeper match sends
     * oversize uploads to the next handler, and this one receives the other multipart failures.
     */
    @ExceptionHandler(MultipartException.class)
    public ModelAndView handleMultipartException(MultipartException me, RedirectAttributes redirectAttributes) {
        log.error("Multipart exception.", me);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.MULTIPART_EXCEPTION), redirectAttributes);
    }

    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ModelAndView handleMaxUploadSizeExceededException(MaxUploadSizeExceededException et, RedirectAttributes redirectAttributes) {
        log.error("Max upload size exceeded exception.", et);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.MULTIPART_MAX_UPLOAD_SIZE_EXCEPTION), redirectAttributes);
    }

    @ExceptionHandler(ExpiredTokenException.class)
    public ModelAndView handleExpiredTokenException(ExpiredTokenException et, RedirectAttributes redirectAttributes) {
        log.error("The token is expired.", et);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.TOKEN_EXPIRED), redirectAttributes);
    }

    @ExceptionHandler(TokenAlreadyUsedException.class)
    public ModelAndView handleTokenAlreadyUsedException(TokenAlreadyUsedException ex, RedirectAttributes redirectAttributes) {
        log.error("The token is already used.", ex);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.TOKEN_ALREADY_USED), redirectAttributes);
    }

    @ExceptionHandler(NotRegisteredStatusException.class)
    public ModelAndView handleNotRegisteredStatusException(NotRegisteredStatusException et, RedirectAttributes redirectAttributes) {
        log.error("User doesn't have registered status.", et);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.USER_NOT_REGISTERED), redirectAttributes);
    }

    /**
     * This catches javax.mail failures while sending mail; the user sees EMAIL_ERROR instead of
     * the generic message.
     */
    @ExceptionHandler(MessagingException.class)
    public ModelAndView handleMessagingException(MessagingException me, RedirectAttributes redirectAttributes) {
        log.error("Failed to send the email.", me);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.EMAIL_ERROR), redirectAttributes);
    }

    /**
     * FreeMarker's TemplateException is not an IOException, so without this handler it would fall
     * through to handleException.
     */
    @ExceptionHandler(TemplateException.class)
    public ModelAndView handleFreemarkerTemplateException(TemplateException te, RedirectAttributes redirectAttributes) {
        log.error("Freemarker template exception.", te);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.FREEMARKER_TEMPLATE_ERROR),
                                       redirectAttributes);
    }

    /**
     * TemplateNotFoundException, MalformedTemplateNameException and ParseException all extend
     * IOException in FreeMarker. Depth matching routes them here and to the next two handlers
     * rather than to handleIOException. Only this one has its own message; the other two show the
     * generic text.
     */
    @ExceptionHandler(TemplateNotFoundException.class)
    public ModelAndView handleFreemarkerTemplateNotFoundException(TemplateNotFoundException te,
            RedirectAttributes redirectAttributes) {
        log.error("The email template was not found.", te);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.EMAIL_TEMPLATE_NOT_FOUND),
                                       redirectAttributes);
    }

    @ExceptionHandler(MalformedTemplateNameException.class)
    public ModelAndView handleMalformedTemplateNameException(MalformedTemplateNameException te, RedirectAttributes redirectAttributes) {
        log.error("The email template name is malformed.", te);
        return createErrorModelAndView(redirectAttributes);
    }

    @ExceptionHandler(ParseException.class)
    public ModelAndView handleParseException(ParseException pe, RedirectAttributes redirectAttributes) {
        log.error("The freemarker email template cannot be parsed.", pe);
        return createErrorModelAndView(redirectAttributes);
    }

    /**
     * This receives IOExceptions that are not one of the three FreeMarker subtypes handled above.
     */
    @ExceptionHandler(IOException.class)
    public ModelAndView handleIOException(IOException io, RedirectAttributes redirectAttributes) {
        log.error("An IO exception occured.", io);
        return createErrorModelAndView(redirectAttributes);
    }

    /**
     * This is the fallback for any Exception without a closer handler, shown with the
     * EXCEPTION_ERROR text.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleException(Exception ex, RedirectAttributes redirectAttributes) {
        log.error("An exception occured during execution.", ex);
        return createErrorModelAndView(redirectAttributes);
    }

    /**
     * Exception is always a closer match for Exceptions, so this handler is reached only by
     * throwables that are not Exceptions, and they get THROWABLE_ERROR instead.
     */
    @ExceptionHandler(Throwable.class)
    public ModelAndView handleThrowable(Throwable t, RedirectAttributes redirectAttributes) {
        log.error("An exception occured during execution.", t);
        return createErrorModelAndView(internationalizationUtils.getMessage(BundleConstants.THROWABLE_ERROR), redirectAttributes);
    }

    /**
     * For example, handleIOException lands here, looks up EXCEPTION_ERROR in the request locale,
     * and passes that text to the two-argument overload.
     */
    public ModelAndView createErrorModelAndView(RedirectAttributes redirectAttributes) {
        String errorMessage = internationalizationUtils.getMessage(BundleConstants.EXCEPTION_ERROR);
        return createErrorModelAndView(errorMessage, redirectAttributes);
    }

    /**
     * The message is resolved before this call. If its key has no bundle entry, Spring's
     * MessageSource throws, unless it is configured to fall back to the code, and the handler
     * itself fails.
     */
    public ModelAndView createErrorModelAndView(String errorMessage, RedirectAttributes redirectAttributes) {
        ModelAndView model = new ModelAndView();
        model.setViewName(ERROR_PAGE_NAME);

        // The DTO carrying the single error message is handed to redirectAttributes through
        // addAsFlashAttribute. The returned ModelAndView holds only the redirect view name.
        ResponseDto<Object> response = new ResponseDto<>();
        response.addErrorMessage(errorMessage);
        response.addAsFlashAttribute(redirectAttributes);

        return model;
    }

    /**
     * Sets 404 with no message attached; the not-found handlers rely on this instead of a
     * redirect.
     */
    public ModelAndView createPageNotFoundModelAndView() {
        return new ModelAndView(PAGE_NOT_FOUND_NAME, HttpStatus.NOT_FOUND);
    }

    /**
     * Returns the access-denied template with 401 status, built the same way as the 404 view.
     */
    public ModelAndView createAccessDeniedModelAndView() {
        return new ModelAndView(ACCESS_DENIED_PAGE_NAME, HttpStatus.UNAUTHORIZED);
    }

}
