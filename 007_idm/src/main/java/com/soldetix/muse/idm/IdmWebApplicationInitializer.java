/*
 * Wires two Spring contexts and the filter chain into the servlet context at startup. The base
 * class creates the root and dispatcher contexts from the configuration classes and registers
 * them. This class then pins both contexts to the application's class loader and adds listeners
 * that expose the current request and close the shared pool. It also registers three filters,
 * which run in the order of the addFilter calls. The session and security filters fetch their
 * beans from the root context on each request rather than holding one instance.
 */
package com.soldetix.muse.idm;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletRegistration;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * The start of the web application, called by the servlet container: a refreshable root context
 * ({@link IdmApplicationConfiguration}), the dispatcher servlet with its own refreshable context
 * ({@link IdmWebConfiguration}), and the session and security filters.
 */
public class IdmWebApplicationInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    @Override
    protected Class<?>[] getRootConfigClasses() {
        return new Class<?>[] {IdmApplicationConfiguration.class};
    }

    @Override
    protected WebApplicationContext createRootApplicationContext() {
        return withOwnClassLoader(super.createRootApplicationContext());
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[] {IdmWebConfiguration.class};
    }

    @Override
    protected WebApplicationContext createServletApplicationContext() {
        return withOwnClassLoader(super.createServletApplicationContext());
    }

    /**
     * The beans' class loader is the one of the application's classes, so that class proxies share
     * their package (the container may hand a loader of its own to the thread).
     */
    private WebApplicationContext withOwnClassLoader(WebApplicationContext context) {
        ((AnnotationConfigWebApplicationContext) context).setClassLoader(getClass().getClassLoader());
        return context;
    }

    @Override
    protected String[] getServletMappings() {
        return new String[] {"/"};
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        // The base class must run first, because it registers the root context's loader listener
        // and the dispatcher servlet.
        super.onStartup(servletContext);
        servletContext.addListener(new RequestContextListener());
        servletContext.addListener(new ServletContextListener() {
            @Override
            public void contextDestroyed(ServletContextEvent event) {
                // The pool is static and its bean has no destroy method, so this listener is what
                // closes it when the servlet context ends.
                IdmApplicationConfiguration.closeDataSource();
            }
        });
        // FORWARD and INCLUDE dispatches are not filtered; ERROR is, so error pages still see the
        // session and the security context.
        EnumSet<DispatcherType> types = EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR, DispatcherType.ASYNC);
        CharacterEncodingFilter encoding = new CharacterEncodingFilter("UTF-8", true);
        // Registered first so the request is decoded as UTF-8 before any later filter reads
        // parameters; the true flag also forces UTF-8 on the response.
        servletContext.addFilter("characterEncodingFilter", encoding).addMappingForUrlPatterns(types, false, "/*");
        // The session repository filter comes before security, so security reads and stores its
        // context through the session-backed request.
        servletContext.addFilter("springSessionRepositoryFilter", new RootContextFilter("springSessionRepositoryFilter"))
                .addMappingForUrlPatterns(types, false, "/*");
        servletContext.addFilter("springSecurityFilterChain", new RootContextFilter("springSecurityFilterChain"))
                .addMappingForUrlPatterns(types, false, "/*");
    }

    @Override
    protected void customizeRegistration(ServletRegistration.Dynamic registration) {
        // Enables servlet multipart parsing on the dispatcher, which the
        // StandardServletMultipartResolver of the web context relies on.
        registration.setMultipartConfig(new MultipartConfigElement(""));
    }

    /**
     * A filter bean of the root context, looked up on every request so that a refreshed context
     * ({@code /api/v1/configuration/refresh}) serves the following requests.
     */
    static class RootContextFilter extends DelegatingFilterProxy {

        RootContextFilter(String targetBeanName) {
            super(targetBeanName);
        }

        @Override
        protected void invokeDelegate(Filter delegate, ServletRequest request, ServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {
            // The delegate passed in is ignored and the bean is fetched by name every time, so if
            // the root context lacks the bean, each request fails.
            Filter current = findWebApplicationContext().getBean(getTargetBeanName(), Filter.class);
            current.doFilter(request, response, filterChain);
        }
    }
}
