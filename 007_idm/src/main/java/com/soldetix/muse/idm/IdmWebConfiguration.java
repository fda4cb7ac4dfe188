/*
 * Configures the dispatcher's own context, which scans only controllers and controller advice
 * while the root context supplies the services. Requests pass the interceptors in registration
 * order, from the open entity manager through the session, license, password, TOTP and payment
 * checks, before reaching a controller or a view controller. FreeMarker resolves view names to
 * .ftlh templates under classpath:/templates/. Message converters are reordered so that XML comes
 * last.
 */
package com.soldetix.muse.idm;

import com.soldetix.muse.idm.captcha.CaptchaConfig;
import com.soldetix.muse.idm.config.IDMConfiguration;
import com.soldetix.muse.idm.interceptor.IPChangeSessionInterceptor;
import com.soldetix.muse.idm.interceptor.InvalidLicenseInterceptor;
import com.soldetix.muse.idm.interceptor.ResetExpiredPasswordInterceptor;
import com.soldetix.muse.idm.interceptor.TOTPAuthenticationInterceptor;
import com.soldetix.muse.idm.interceptor.payment.PaymentAccessCheckerInterceptor;
import com.soldetix.muse.idm.interceptor.payment.PaymentAuthenticatedInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * The dispatcher's context: the controllers, FreeMarker pages, static resources, the interceptors
 * and the pages that no controller serves.
 */
@Configuration
@EnableWebMvc
@ComponentScan(basePackages = "com.soldetix.muse.idm", useDefaultFilters = false, includeFilters =
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = {Controller.class, ControllerAdvice.class}))
public class IdmWebConfiguration implements WebMvcConfigurer {

    // Both forms are excluded from the payment access check: the first matches the webhook path
    // itself, the second anything beneath it.
    private static final String[] PAYMENT_WEBHOOKS = {"/payment/**/webhook", "/payment/**/webhook/**"};

    @Bean
    public FreeMarkerConfigurer freeMarkerConfigurer(CaptchaConfig captchaConfig, IDMConfiguration idmConfiguration) {
        FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
        configurer.setTemplateLoaderPath("classpath:/templates/");
        configurer.setDefaultEncoding("UTF-8");
        Properties settings = new Properties();
        // Rethrow makes a template error fail the request instead of writing the error into the
        // page.
        settings.setProperty("template_exception_handler", "rethrow");
        // Booleans print as true or false in templates without a format being given.
        settings.setProperty("boolean_format", "c");
        configurer.setFreemarkerSettings(settings);
        // These become shared variables of every template. Map.of rejects nulls, so a null captcha
        // site key stops this bean from being created.
        configurer.setFreemarkerVariables(Map.of("captchaSiteKey", captchaConfig.getCaptchaSiteKey(),
                "captchaLoginEnabled", idmConfiguration.isCaptchaLoginEnabled()));
        return configurer;
    }

    /** A redirect carries only the attributes a controller gives it, not the model. */
    @Bean
    public static BeanPostProcessor ignoreDefaultModelOnRedirect() {
        // Static so that the post-processor can be created before this configuration class is
        // instantiated. It sets the flag on the handler adapter before that adapter initializes.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof RequestMappingHandlerAdapter) {
                    ((RequestMappingHandlerAdapter) bean).setIgnoreDefaultModelOnRedirect(true);
                }
                return bean;
            }
        };
    }

    @Bean
    public StandardServletMultipartResolver multipartResolver() {
        // DispatcherServlet looks up the multipart resolver by the bean name multipartResolver,
        // which the method name supplies.
        return new StandardServletMultipartResolver();
    }

    /** Entities stay loadable while a view renders. */
    @Bean
    public OpenEntityManagerInViewInterceptor openEntityManagerInViewInterceptor() {
        return new OpenEntityManagerInViewInterceptor();
    }

    // The payment interceptors are beans, so the context can inject into them; the other
    // interceptors are created with new and are not managed by it.
    @Bean
    public PaymentAccessCheckerInterceptor paymentAccessCheckerInterceptor() {
        return new PaymentAccessCheckerInterceptor();
    }

    @Bean
    public PaymentAuthenticatedInterceptor paymentAuthenticatedInterceptor() {
        return new PaymentAuthenticatedInterceptor();
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // A view name such as login resolves to templates/login.ftlh on the classpath, through the
        // configurer's loader path.
        FreeMarkerViewResolver resolver = new FreeMarkerViewResolver("", ".ftlh");
        resolver.setContentType("text/html;charset=UTF-8");
        // Templates reach the Spring RequestContext as rc, for example for messages and URLs.
        resolver.setRequestContextAttribute("rc");
        registry.viewResolver(resolver);
    }

    /** JSON is the answer when a client accepts any type; XML only when asked for. */
    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        List<HttpMessageConverter<?>> xml = new ArrayList<>();
        // The predicate has a side effect: each XML converter is collected as it is removed, since
        // add returns true, and is then appended at the end. A list [xml, json] becomes [json,
        // xml].
        converters.removeIf(converter -> converter instanceof MappingJackson2XmlHttpMessageConverter && xml.add(converter));
        converters.addAll(xml);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // A request for /resources/css/site.css is served from static/css/site.css on the
        // classpath.
        registry.addResourceHandler("/resources/**").addResourceLocations("classpath:/static/");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registered first, so the entity manager opens before the other interceptors run and
        // closes only after the view renders.
        registry.addWebRequestInterceptor(openEntityManagerInViewInterceptor());
        registry.addInterceptor(new IPChangeSessionInterceptor());
        registry.addInterceptor(new InvalidLicenseInterceptor()).excludePathPatterns("/resources/**");
        registry.addInterceptor(new ResetExpiredPasswordInterceptor()).excludePathPatterns("/resources/**");
        registry.addInterceptor(new TOTPAuthenticationInterceptor()).excludePathPatterns("/resources/**");
        // The payment access check runs only under /payment/, except for the webhook paths.
        registry.addInterceptor(paymentAccessCheckerInterceptor()).addPathPatterns("/payment/**")
                .excludePathPatterns(PAYMENT_WEBHOOKS);
        // Every path except payment, logout, contact, resource and error paths must pass the
        // payment authentication check.
        registry.addInterceptor(paymentAuthenticatedInterceptor()).excludePathPatterns("/payment/**", "/logout",
                "/logoutImpl", "/contact-us", "/resources/**", "/error", "/errors");
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        registry.addViewController("/").setViewName("index");
        // Each page maps its path to the template of the same name, for example /login to
        // login.ftlh.
        for (String page : new String[] {"login", "welcome", "confirm", "error", "register-confirm-email", "register-details",
                "reset-lost-password-details", "reset-expired-password-details", "totp-configure-details", "license-details"}) {
            registry.addViewController("/" + page).setViewName(page);
        }
        // This page's template lives under errorPages/, unlike the pages above.
        registry.addViewController("/internal-server-error").setViewName("errorPages/internal-server-error");
    }

    /** The access-denied page answers every method: a refused request is forwarded to it as it came. */
    @Controller
    static class AccessDeniedController {
        @RequestMapping("/access-denied")
        public String accessDenied() {
            return "errorPages/access-denied";
        }
    }
}
