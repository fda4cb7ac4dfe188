/*
 * Forwards a contact-us form by email to the contact address set in IDMConfiguration. The sender's
 * own address becomes the reply-to, so replies go back to the person who filled in the form. The
 * email body comes from a template whose model holds the whole form under one key, in the
 * application's default locale. The email service arrives through the constructor and the two
 * configuration objects through setters, and both setters must have run before sendContactUsEmail
 * is called.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.config.ApplicationConfiguration;
import com.soldetix.muse.idm.config.IDMConfiguration;
import com.soldetix.muse.idm.dto.ContactUsDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ContactUsServiceImpl implements ContactUsService {
    private static final Logger log = LogManager.getLogger(ContactUsServiceImpl.class);

    private final EmailService emailService;
    private IDMConfiguration idmConfiguration;
    private ApplicationConfiguration applicationConfiguration;

    @Override
    public void sendContactUsEmail(ContactUsDto contactUsDto) {
        String contactUsEmail = idmConfiguration.getContactUsEmail();
        String replyTo = contactUsDto.getEmail();

        log.info("Send contact us email from [{}] email address with [{}] subject.", contactUsDto.getEmail(),
                contactUsDto.getSubject());
        // The locale is the application default rather than anything taken from the form.
        emailService.sendEmail(contactUsEmail
                , replyTo
                , "email_subject.contactUs"
                , "contactUs.ftl"
                , getEmailModel(contactUsDto)
                , applicationConfiguration.getDefaultLocale());
        // Logged only after sendEmail returns; an exception thrown there skips this line and
        // reaches the caller.
        log.info("The contact us email from [{}] email address was successfully sent."
                , contactUsDto.getEmail());
    }

    private Map<String, Object> getEmailModel(ContactUsDto contactUsDto) {
        Map<String, Object> emailModel = new HashMap<String, Object>();
        // The template reaches every form field through the single key contactUs.
        emailModel.put("contactUs", contactUsDto);
        return emailModel;
    }

    @Autowired
    public void setIdmConfiguration(IDMConfiguration idmConfiguration) {
        this.idmConfiguration = idmConfiguration;
    }

    @Autowired
    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public ContactUsServiceImpl(EmailService emailService) {
        this.emailService = emailService;
    }
}
