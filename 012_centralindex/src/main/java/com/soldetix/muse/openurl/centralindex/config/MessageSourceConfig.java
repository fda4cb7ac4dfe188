/*
 * Provides the application's MessageSource, reading bundles from the classpath under the basename
 * in i18n.messages.basename. Files are decoded as UTF-8 and cached for an hour. LangConfiguration
 * clears this cache when it rebuilds its locale resolver.
 */
package com.soldetix.muse.openurl.centralindex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class MessageSourceConfig {

    /**
     * The placeholder has no default, so startup fails if i18n.messages.basename is not defined.
     */
    @Value("${i18n.messages.basename}")
    private String messagesBaseName;

    private static final String ENCODING = "UTF-8";
    private static final int DEFAULT_CACHE_DURATION = 3600;

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        messageSource.setBasename("classpath:" + messagesBaseName);
        messageSource.setDefaultEncoding(ENCODING);
        // The value is in seconds, so bundle files are checked for changes at most once an hour
        // unless the cache is cleared.
        messageSource.setCacheSeconds(DEFAULT_CACHE_DURATION);
        return messageSource;
    }
}
