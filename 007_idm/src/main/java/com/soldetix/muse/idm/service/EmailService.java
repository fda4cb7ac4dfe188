/*
 * Builds and sends mail whose body comes from a FreeMarker template file or from inline template
 * text. Every public entry point, the bulk ones included, builds an EmailModel and passes it to
 * sendEmail(EmailModel). That method renders the body through constructEmailContent, fills a
 * multipart MIME message and hands it to the mail sender. Rendering merges the caller's model with
 * values added by populateModel: expiry settings, the application properties, static-class access
 * and the email configuration. The mail sender comes through the constructor, while the template
 * configuration, email configuration, property bean and message lookup come through setters, and
 * all must be set before the first send.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.EmailConfiguration;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.SimpleMapModel;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.Version;
import freemarker.template._TemplateAPI;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.time.Period;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Future;

import javax.mail.internet.MimeMessage;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
public class EmailService {

    private static final Logger log = LogManager.getLogger(EmailService.class);

    /**
     * Charset for the MIME message parts and for loading and parsing templates.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private final JavaMailSender mailSender;

    private Configuration freemarkerConfiguration;
    private EmailConfiguration emailConfiguration;
    private PropertiesFactoryBean propertyConfigurer;
    private InternationalizationUtils internationalizationUtils;

    /**
     * Receives the concrete JavaMailSenderImpl but keeps it behind the JavaMailSender interface,
     * since only createMimeMessage and send are used.
     */
    public EmailService(JavaMailSenderImpl mailSender) {
        this.mailSender = mailSender;
    }

    /**
     * Sends an email described by the given email model. If the send operation fails the error is logged and the
     * returned future holds {@code false}.
     */
    @Async
    public Future<Boolean> sendEmail(EmailModel emailModel) {
        // This check sits before the try block, so a null model throws to the caller instead of
        // giving a false result.
        Objects.requireNonNull(emailModel, "The email model must be not null.");

        log.info("Start sending email with [{}] subject and [{}] template name to [{}] address.",
                emailModel.getSubject(), emailModel.getTemplateName(), emailModel.getTo());

        // Stays false unless send returns normally, because every exception below is caught and
        // only logged, whether it comes from rendering, addressing, subject lookup or transport.
        boolean result = false;

        try {
            String content = constructEmailContent(emailModel.getTemplateName(),
                    emailModel.getEmailContent(), emailModel.getModel(), emailModel.getLocale());
            log.debug("Constructed [{}] email with content [{}].", emailModel.getTo(), content);

            MimeMessage message = mailSender.createMimeMessage();

            // Multipart mode is needed for addAttachment further down, and the encoding applies to
            // the subject and the text.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, DEFAULT_ENCODING);
            // A null recipient list throws here and ends as a false result, while cc and bcc are
            // optional and skipped when null or empty.
            helper.setTo(emailModel.getTo().toArray(new String[emailModel.getTo().size()]));

            if (CollectionUtils.isNotEmpty(emailModel.getCc())) {
                String[] cc = emailModel.getCc().toArray(new String[emailModel.getCc().size()]);
                helper.setCc(cc);
            }

            if (CollectionUtils.isNotEmpty(emailModel.getBcc())) {
                String[] bcc = emailModel.getBcc().toArray(new String[emailModel.getBcc().size()]);
                helper.setBcc(bcc);
            }

            if (CollectionUtils.isNotEmpty(emailModel.getAttachments())) {
                for (Resource attachment : emailModel.getAttachments()) {
                    if (Objects.nonNull(attachment)) {
                        // The resource's description becomes the attachment's file name, and null
                        // entries in the list are skipped.
                        helper.addAttachment(attachment.getDescription(), attachment);
                    }
                }
            }

            helper.setFrom(emailConfiguration.getEmailFrom());
            // A per-message reply-to overrides the configured default, and only a null value falls
            // back to it.
            helper.setReplyTo(emailModel.getReplyTo() == null
                    ? emailConfiguration.getEmailReplyTo() : emailModel.getReplyTo());
            // The subject is not set as given but resolved through
            // internationalizationUtils.getMessage with the model's locale.
            helper.setSubject(internationalizationUtils.getMessage(emailModel.getLocale(), emailModel.getSubject()));
            // The isHtml flag decides whether the rendered body is sent as HTML or as plain text.
            helper.setText(content, emailModel.isHtml());

            helper.setPriority(emailModel.getPriority());
            helper.setSentDate(new Date());

            mailSender.send(message);
            // asynchronous result
            result = true;

            log.info("The email with [{}] subject and [{}] template name was successfully sent to [{}] address.",
                    emailModel.getSubject(), emailModel.getTemplateName(), emailModel.getTo());
        } catch (Exception e) {
            log.error("Failed to send the email.", e);
        }

        // The future is already complete when returned, and it holds true only when send finished
        // without an exception.
        return new AsyncResult<>(result);
    }

    /**
     * Sends an email to the email address given by receiver email wrapper. The email subject and the email template
     * name are taken from the email model. The method keeps a delay between each sent email if it is configured.
     */
    @Async
    @SneakyThrows
    public void sendBulkEmail(List<EmailRequestDto> emails, EmailModel emailModel) {
        // Nothing is sent for a null or empty list or a null model.
        if (CollectionUtils.isEmpty(emails) || Objects.isNull(emailModel)) {
            return;
        }

        log.debug("Start sending bulk emails to {} users with {} milliseconds delay.",
                emails.size(), emailConfiguration.getBulkEmailDelay());

        // Each recipient gets one address and its own template model. Subject, template name,
        // inline content, attachments and locale are shared from emailModel, while its reply-to,
        // cc, bcc, priority and HTML flag are not carried over.
        for (EmailRequestDto emailRequestDto : emails) {
            // The pause comes before every message, the first one included. With a 500 ms delay,
            // three recipients wait at least 1.5 s before the last send starts. The
            // InterruptedException from Thread.sleep escapes undeclared through @SneakyThrows.
            if (emailConfiguration.getBulkEmailDelay() > 0) {
                Thread.sleep(emailConfiguration.getBulkEmailDelay());
            }

            sendEmail(emailRequestDto.getEmail(), emailModel.getSubject(), emailModel.getTemplateName(),
                    emailModel.getEmailContent(), emailModel.getAttachments(), emailRequestDto.getModel(),
                    emailModel.getLocale());
        }

        log.debug("All bulk emails were successfully sent.");
    }

    /**
     * Packs one bulk recipient and the shared settings into an EmailModel.
     */
    @Async
    private Future<Boolean> sendEmail(String to, String subject, String templateName, String emailContent,
        List<Resource> attachments, Map<String, Object> model, Locale locale) {
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .to(Arrays.asList(to))
                .subject(subject)
                .templateName(templateName)
                .emailContent(emailContent)
                .attachments(attachments)
                .locale(locale)
                .model(model)
                .build();

        return sendEmail(emailModel);
    }

    /**
     * Overloaded.
     */
    @Async
    public Future<Boolean> sendEmail(List<String> to, String subject, String templateName, Map<String, Object> model,
            Locale locale) {
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .to(to)
                .subject(subject)
                .templateName(templateName)
                .model(model)
                .locale(locale)
                .build();

        return sendEmail(emailModel);
    }

    /**
     * Overloaded.
     */
    @Async
    public Future<Boolean> sendEmail(String to, String subject, String templateName, Map<String, Object> model,
            Locale locale) {
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .to(Arrays.asList(to))
                .subject(subject)
                .templateName(templateName)
                .locale(locale)
                .model(model)
                .build();

        return sendEmail(emailModel);
    }

    /**
     * Overloaded.
     */
    @Async
    public Future<Boolean> sendEmail(String to, String replyTo, String subject, String templateName,
            Map<String, Object> model, Locale locale) {
        // replyTo replaces the configured default reply-to address for this one message only.
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .to(Arrays.asList(to))
                .replyTo(replyTo)
                .subject(subject)
                .templateName(templateName)
                .locale(locale)
                .model(model)
                .build();

        return sendEmail(emailModel);
    }

    /**
     * Sends an email to the email address given by receiver email wrapper. The email subject and the email content
     * are given as parameters. The method keeps a delay between each sent email if it is configured.
     */
    @Async
    public void sendBulkEmail(List<EmailRequestDto> emails, String subject, String content,
        List<Resource> attachments, Locale locale) {
        // Content here is inline template text, so no template name is set, because
        // constructEmailContent rejects a model that has both.
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .subject(subject)
                .emailContent(content)
                .attachments(attachments)
                .locale(locale)
                .build();

        sendBulkEmail(emails, emailModel);
    }

    @Async
    public void sendBulkEmail(List<EmailRequestDto> emails, String subject, String templateName, Locale locale) {
        // No shared model is set here, because each recipient's data comes from its own
        // EmailRequestDto.
        EmailModel emailModel = new EmailModel.EmailModelBuilder()
                .subject(subject)
                .templateName(templateName)
                .locale(locale)
                .build();

        sendBulkEmail(emails, emailModel);
    }

    /**
     * Returns the content of the email.
     */
    protected String constructEmailContent(String templateName, String emailContent,
            final Map<String, Object> model,
            Locale locale)
    {
        // Template name and inline content must not both be set. This IllegalArgumentException is
        // thrown outside the try, so it reaches the caller unwrapped.
        if (Objects.nonNull(emailContent) && Objects.nonNull(templateName)) {
            throw new IllegalArgumentException("Only an email content or a template name must be set.");
        }

        try {
            final Map<String, Object> newModel = populateModel(model);
            final Template template = constructTemplate(templateName, emailContent, locale);

            return FreeMarkerTemplateUtils.processTemplateIntoString(template, newModel);

        } catch (Exception e) {
            log.error("Failed to create the email from FreeMarker template.", e);

            final String errorMessage = String.format("Failed to construct the email based on [%s] template name or [%s] email content.",
                    templateName, emailContent);

            // Any failure in the try becomes an IllegalStateException whose message names both
            // inputs, such as a missing template, a syntax error, an undefined variable or an
            // unparsable expiry property. The original exception is only logged, not chained.
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Adds shared template variables to the given map and returns that same map. A null map is
     * replaced by a new HashMap; otherwise the caller's map is changed in place, so it must be
     * mutable, and existing entries under these keys are overwritten.
     */
    protected Map<String, Object> populateModel(Map<String, Object> model) throws IOException {
        if (Objects.isNull(model)) {
            model = new HashMap<>();
        }

        Properties properties = propertyConfigurer.getObject();

        // user token and account expiry
        if (Objects.nonNull(properties)) {
            // Both expiry settings are optional, and Objects.toString turns a missing property
            // into null, so its key is simply left out of the model.
            var userTokenExpiry = Objects.toString(properties.get("user.token.expiry"), null);

            if (Objects.nonNull(userTokenExpiry)) {
                // Expects ISO-8601 duration text, so PT24H gives a 24-hour Duration. Malformed
                // text throws DateTimeParseException and fails the whole email.
                Duration userTokenExpiryDuration = Duration.parse(userTokenExpiry);
                model.put("userTokenExpiryDuration", userTokenExpiryDuration);
            }

            var userAccountExpiry = Objects.toString(properties.get("user.account.expiry"), null);

            if (Objects.nonNull(userAccountExpiry)) {
                // Expects ISO-8601 period text, so P30D gives a 30-day Period.
                Period userAccountExpiryPeriod = Period.parse(userAccountExpiry);
                model.put("userAccountExpiryPeriod", userAccountExpiryPeriod);
            }
        }

        // application config
        SimpleMapModel applicationConfigModel = new SimpleMapModel(properties,
                new DefaultObjectWrapper(new Version(_TemplateAPI.VERSION_INT_2_3_28)));
        // Templates can read any application property through applicationConfig, which is wrapped
        // with FreeMarker 2.3.28 compatibility settings.
        model.put("applicationConfig", applicationConfigModel);

        // statics
        model.put("statics", new BeansWrapper(new Version(_TemplateAPI.VERSION_INT_2_3_28)).getStaticModels());

        // Together with statics, this lets templates call static methods and read the email
        // configuration bean directly.
        model.put("usersManagerConfig", this.emailConfiguration);

        return model;
    }

    /**
     * A non-blank name is loaded through the shared FreeMarker configuration for the given locale;
     * otherwise emailContent is parsed as template text.
     */
    protected Template constructTemplate(String templateName, String emailContent, Locale locale) throws IOException {
        log.info("Sending [{}] email with [{}] locale.", templateName, locale);

        Template template = null;

        if (StringUtils.isNotBlank(templateName)) {
            // getTemplate uses FreeMarker's localized lookup and template cache, so the locale can
            // select a language-specific variant of the file.
            template = freemarkerConfiguration.getTemplate(templateName, locale, DEFAULT_ENCODING);
        } else {
            // Inline text is parsed again on every call and not cached, and the name "Unknown"
            // only labels the template in FreeMarker error messages.
            template = new Template("Unknown", new StringReader(emailContent), freemarkerConfiguration, DEFAULT_ENCODING);
        }

        return template;
    }

    /**
     * The setters provide the four dependencies that the constructor does not take.
     */
    @Autowired
    public void setFreemarkerConfiguration(Configuration freemarkerConfiguration) {
        this.freemarkerConfiguration = freemarkerConfiguration;
    }

    @Autowired
    public void setEmailConfiguration(EmailConfiguration emailConfiguration) {
        this.emailConfiguration = emailConfiguration;
    }

    @Autowired
    public void setPropertyConfigurer(PropertiesFactoryBean propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }

    @Autowired
    public void setInternationalizationUtils(InternationalizationUtils internationalizationUtils) {
        this.internationalizationUtils = internationalizationUtils;
    }

}
