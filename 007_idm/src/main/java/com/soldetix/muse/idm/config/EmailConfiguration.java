/*
 * Holds the sender and reply-to addresses for outgoing mail plus a delay between bulk emails.
 * After injection it checks both addresses with EmailUtils and checks that the delay is not
 * negative.
 */
package com.soldetix.muse.idm.config;

import com.soldetix.muse.idm.utils.Assert;
import com.soldetix.muse.idm.utils.EmailUtils;
import com.soldetix.muse.idm.validators.ConfigurationValidator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmailConfiguration implements ConfigurationValidator {

    /**
     * Defaults to 0 when the property is absent.
     */
    @Value("${email.bulk.delay.between.emails:0}")
    private int bulkEmailDelay;

    @Value("${email.from}")
    private String emailFrom;

    @Value("${email.replyTo}")
    private String emailReplyTo;

    @Override
    @PostConstruct
    public void validateConfigurations() {
        Assert.isTrue(EmailUtils.isSyntacticallyValid(emailFrom), "Configured email from is syntactically invalid.");
        Assert.isTrue(EmailUtils.isSyntacticallyValid(emailReplyTo), "Configured email reply to is syntactically invalid.");
        // For an int, > -1 is the same as >= 0, so 0 is accepted and -1 is rejected.
        Assert.isTrue(bulkEmailDelay > -1, "Configured bulk email delay must have a value greater than or equal with 0.");
    }

    public int getBulkEmailDelay() {
        return bulkEmailDelay;
    }

    public String getEmailFrom() {
        return emailFrom;
    }

    public String getEmailReplyTo() {
        return emailReplyTo;
    }
}
