/*
 * Sets up locale handling for Spring MVC. A session-based LocaleResolver takes its default locale
 * from PageDisplayConfiguration's default language, or Locale.US when that is empty. A
 * LocaleChangeInterceptor, registered for every request, switches the session's locale when a
 * "lang" parameter is present. Both beans are refresh-scoped, so a refresh rebuilds the resolver
 * with the current default language and clears the message cache as it does so.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@Configuration
@RefreshScope
public class LangConfiguration implements WebMvcConfigurer {

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    private ReloadableResourceBundleMessageSource messageSource;

    @Bean
    @RefreshScope
    public LocaleResolver localeResolver() {

        SessionLocaleResolver localeResolver = new SessionLocaleResolver();
        // The whole value is passed as the language code, so "fr" gives Locale("fr"), while null
        // or "" falls back to Locale.US.
        if (pageDisplayConfig.getDefaultLanguage() != null && !pageDisplayConfig.getDefaultLanguage().isEmpty()) {
            localeResolver.setDefaultLocale(new Locale(pageDisplayConfig.getDefaultLanguage()));
        } else {
            localeResolver.setDefaultLocale(Locale.US);
        }
        // Clearing the cache makes the next message lookup reread the bundle files, so a rebuild
        // after a refresh does not serve messages cached under the old settings.
        messageSource.clearCache();
        return localeResolver;
    }

    @Bean
    @RefreshScope
    public LocaleChangeInterceptor localeChangeInterceptor() {
        LocaleChangeInterceptor localeChangeInterceptor = new LocaleChangeInterceptor();
        // A request such as ?lang=de sets the session locale to German, and the
        // SessionLocaleResolver above keeps it for later requests.
        localeChangeInterceptor.setParamName("lang");
        return localeChangeInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Inside a @Configuration class this call goes through the configuration proxy, so the
        // registered interceptor is the container's bean rather than a new object.
        registry.addInterceptor(localeChangeInterceptor());
    }
}
