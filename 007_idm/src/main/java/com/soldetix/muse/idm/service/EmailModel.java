/*
 * Carries everything needed to build one email: recipients, reply-to, subject, body or template
 * with its model, attachments and locale. Instances are built through the Lombok builder, which
 * gives html true and priority 1 unless they are set.
 */
package com.soldetix.muse.idm.service;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.core.io.Resource;

@Builder
@Getter
@ToString
public class EmailModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> to;
    private String replyTo;
    private List<String> bcc;
    private List<String> cc;
    private String subject;
    private String emailContent;
    private String templateName;
    /**
     * Attachments and model are transient, so Java serialization leaves them null on the receiving
     * side.
     */
    private transient List<Resource> attachments;
    @Builder.Default
    private boolean html = true;
    @Builder.Default
    private int priority = 1;
    private transient Map<String, Object> model;
    private Locale locale;
}
