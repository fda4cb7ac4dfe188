/*
 * Builds the root Spring context of the identity application. A static pool is created once and
 * reused across context refreshes, while the schema script runs each time the data source bean is
 * built. JPA, Spring Session, OAuth token storage and client details all sit on that one data
 * source. The delegating user-details service feeds the global authentication manager and the
 * remember-me services, and the session registry drives the per-user session limit. The scan skips
 * controllers, both configuration classes and the failure handler defined here, so none is
 * registered twice.
 */
package com.soldetix.muse.idm;

import com.soldetix.muse.idm.encoder.PasswordEncoderFactory;
import com.soldetix.muse.idm.handler.CustomAccessDeniedHandler;
import com.soldetix.muse.idm.handler.CustomAuthenticationFailureHandler;
import com.soldetix.muse.idm.handler.CustomLogoutSuccessHandler;
import com.soldetix.muse.idm.repository.PersistentLoginsRepository;
import com.soldetix.muse.idm.repository.UserRepository;
import com.soldetix.muse.idm.security.AuthenticationUserDetailsService;
import com.soldetix.muse.idm.security.DelegatingUserDetailsService;
import com.soldetix.muse.idm.security.saml.idp.IdpSamlServerConfiguration;
import com.soldetix.muse.idm.security.session.ConcurrentSessionControlPerUserAuthenticationStrategy;
import com.soldetix.muse.idm.config.SessionManagementConfiguration;
import com.soldetix.muse.idm.security.session.support.ConversionServiceFactory;
import com.soldetix.muse.idm.service.ApplicationSettingsService;
import com.soldetix.muse.idm.service.CustomPersistentTokenBasedRememberMeServices;
import com.stripe.Stripe;
import com.zaxxer.hikari.HikariDataSource;

import java.net.URI;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.security.SpringSessionBackedSessionRegistry;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactoryBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The root configuration of the web application: settings from {@code idm.properties} (system
 * properties win), the database, mail, messages, security and the services, with the beans the
 * application injects that no class of its own defines. The controllers are in the dispatcher's
 * context ({@link IdmWebConfiguration}).
 */
@Configuration
@ComponentScan(basePackages = "com.soldetix.muse.idm", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = CustomAuthenticationFailureHandler.class),
        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {IdmApplicationConfiguration.class, IdmWebConfiguration.class}),
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = {Controller.class, ControllerAdvice.class})})
@PropertySource("classpath:idm.properties")
@EnableJpaRepositories("com.soldetix.muse.idm.repository")
@EnableTransactionManagement
@EnableAsync
@EnableScheduling
public class IdmApplicationConfiguration {

    // Static because it is a BeanFactoryPostProcessor: it must exist before this class is
    // instantiated so that ${...} placeholders in @Value parameters resolve.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /** The application's settings, for the mail templates ({@code applicationConfig}). */
    @Bean
    public PropertiesFactoryBean propertyConfigurer() {
        PropertiesFactoryBean factory = new PropertiesFactoryBean();
        // The file alone is read, so these Properties hold its values and not the -D overrides
        // that the Environment sees.
        factory.setLocation(new ClassPathResource("idm.properties"));
        return factory;
    }

    /** The connection pool; like a container's pool it outlives a refresh of the context. */
    private static HikariDataSource pool;

    /** The database, with the tables JPA does not map and the seed rows created first. */
    @Bean(destroyMethod = "")
    public DataSource dataSource(Environment env) {
        // Locks the class, which is the same monitor as the static synchronized closeDataSource,
        // so creating and closing the pool cannot interleave. After a refresh the existing pool is
        // reused, and changed jdbc settings take effect only once it has been closed.
        synchronized (IdmApplicationConfiguration.class) {
            if (pool == null) {
                pool = new HikariDataSource();
                // jdbc.url is required and a missing value throws at startup; username and
                // password may be absent.
                pool.setJdbcUrl(env.getRequiredProperty("jdbc.url"));
                pool.setUsername(env.getProperty("jdbc.username"));
                pool.setPassword(env.getProperty("jdbc.password"));
            }
        }
        // Runs on every creation of this bean, including each refresh, so the script is executed
        // again against an existing database.
        new ResourceDatabasePopulator(new ClassPathResource("schema-idm.sql")).execute(pool);
        // The bean declares no destroy method, so closing the context leaves the pool open;
        // closeDataSource is the only place it is closed.
        return pool;
    }

    /** Closes the connection pool when the application stops. */
    public static synchronized void closeDataSource() {
        // A second call finds null and does nothing. Clearing the field lets a later dataSource
        // call build a fresh pool.
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    /** Sessions are stored in transactions of their own, which a refresh does not end. */
    @Bean
    public TransactionOperations springSessionTransactionOperations(DataSource dataSource) {
        // A plain JDBC transaction manager over the same pool, separate from the JPA one, so
        // session writes commit on their own. It is not itself a bean.
        return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, Environment env) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("com.soldetix.muse.idm.entity");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties jpa = new Properties();
        // Schema handling defaults to update, which adds missing tables and columns; jpa.ddl-auto
        // overrides it.
        jpa.put("hibernate.hbm2ddl.auto", env.getProperty("jpa.ddl-auto", "update"));
        // Together these map a field such as lastLoginDate to the column last_login_date and
        // derive implicit names as Spring Boot does.
        jpa.put("hibernate.physical_naming_strategy", CamelCaseToUnderscoresNamingStrategy.class.getName());
        jpa.put("hibernate.implicit_naming_strategy", SpringImplicitNamingStrategy.class.getName());
        factory.setJpaProperties(jpa);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // The only PlatformTransactionManager bean, so @Transactional methods run in JPA
        // transactions.
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public TransactionTemplate transactionTemplate(PlatformTransactionManager transactionManager) {
        // Programmatic JPA transactions, handed to the remember-me services below.
        return new TransactionTemplate(transactionManager);
    }

    @Bean
    public JavaMailSenderImpl mailSender(Environment env) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        // Defaults to port 25 on the local host; without mail.username no credentials are passed.
        mailSender.setHost(env.getProperty("mail.host", "localhost"));
        mailSender.setPort(env.getProperty("mail.port", Integer.class, 25));
        mailSender.setUsername(env.getProperty("mail.username"));
        mailSender.setPassword(env.getProperty("mail.password"));
        mailSender.setDefaultEncoding("UTF-8");
        return mailSender;
    }

    /** Templates of the mails. */
    @Bean
    public FreeMarkerConfigurationFactoryBean freemarkerConfiguration() {
        FreeMarkerConfigurationFactoryBean factory = new FreeMarkerConfigurationFactoryBean();
        // Template names resolve below templates/email/ on the classpath and are read as UTF-8.
        factory.setTemplateLoaderPath("classpath:/templates/email/");
        factory.setDefaultEncoding("UTF-8");
        return factory;
    }

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        messageSource.setBasename("classpath:messages");
        messageSource.setDefaultEncoding("UTF-8");
        // When there is no file for the request locale, the base messages file is used rather than
        // one for the server's locale.
        messageSource.setFallbackToSystemLocale(false);
        // A missing key renders as the key itself instead of throwing NoSuchMessageException.
        messageSource.setUseCodeAsDefaultMessage(true);
        return messageSource;
    }

    /**
     * Outside services are reached through settings: a Stripe API base, and a Paystack API base
     * that takes the place of the Paystack host the payment service names.
     */
    @Bean
    public RestTemplate restTemplate(Environment env) {
        RestTemplate restTemplate = new RestTemplate();
        String stripeApiBase = env.getProperty("payment.stripe.api.url");
        // A blank or absent setting leaves the Stripe default. overrideApiBase changes a static
        // setting of the Stripe library, so it affects every Stripe call in the JVM, not only this
        // template.
        if (stripeApiBase != null && !stripeApiBase.isBlank()) {
            Stripe.overrideApiBase(stripeApiBase);
        }
        String paystackApiBase = env.getProperty("payment.paystack.api.url");
        if (paystackApiBase != null && !paystackApiBase.isBlank()) {
            URI base = URI.create(paystackApiBase);
            ClientHttpRequestInterceptor interceptor = (request, body, execution) -> {
                // Requests to any other host pass through unchanged.
                if (!"api.paystack.co".equals(request.getURI().getHost())) {
                    return execution.execute(request, body);
                }
                // Only the scheme, host and port are replaced, and the path and query are kept.
                // build(true) treats them as already encoded, so they are not encoded twice. A
                // base without a port gives -1, which leaves the port out.
                URI local = UriComponentsBuilder.fromUri(request.getURI()).scheme(base.getScheme())
                        .host(base.getHost()).port(base.getPort()).build(true).toUri();
                // The wrapper changes only the URI that the next step sees; method, headers and
                // body stay those of the original request.
                return execution.execute(new HttpRequestWrapper(request) {
                    @Override
                    public URI getURI() {
                        return local;
                    }
                }, body);
            };
            // setInterceptors replaces any existing list, so this is the template's only
            // interceptor.
            restTemplate.setInterceptors(List.of(interceptor));
        }
        return restTemplate;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Used for user passwords and, through jdbcClientDetailsService, for client secrets.
        return PasswordEncoderFactory.createDelegatingPasswordEncoder();
    }

    @Bean
    public AuthenticationUserDetailsService authenticationUserDetailsService() {
        return new AuthenticationUserDetailsService();
    }

    @Bean
    public DelegatingUserDetailsService delegatingUserDetailsService(AuthenticationUserDetailsService authenticationUserDetailsService) {
        // Wraps a list of one delegate; both the authentication manager and the remember-me
        // services use this wrapper.
        return new DelegatingUserDetailsService(List.of(authenticationUserDetailsService));
    }

    /**
     * The global authentication manager: its builder also hands the user details service on to the
     * token services, which load the user again when a refresh token is used.
     */
    @Bean
    public AuthenticationManager authenticationManager(DelegatingUserDetailsService delegatingUserDetailsService,
            PasswordEncoder passwordEncoder, AuthenticationManagerBuilder builder, AuthenticationConfiguration configuration)
            throws Exception {
        // The global builder must be configured before getAuthenticationManager builds from it; in
        // the reverse order the manager would be built without this user service.
        builder.userDetailsService(delegatingUserDetailsService).passwordEncoder(passwordEncoder);
        return configuration.getAuthenticationManager();
    }

    @Bean
    public SpringSessionBackedSessionRegistry<?> sessionRegistry(JdbcIndexedSessionRepository sessionRepository) {
        // Lists sessions stored in the JDBC session repository per user, for the
        // concurrent-session check.
        return new SpringSessionBackedSessionRegistry<>(sessionRepository);
    }

    @Bean
    public ConcurrentSessionControlPerUserAuthenticationStrategy sessionAuthenticationStrategy(
            SpringSessionBackedSessionRegistry<?> sessionRegistry, SessionManagementConfiguration configuration) {
        ConcurrentSessionControlPerUserAuthenticationStrategy strategy = new ConcurrentSessionControlPerUserAuthenticationStrategy(sessionRegistry);
        // The limit, and whether reaching it fails the new login, come from
        // SessionManagementConfiguration and are read when this bean is built.
        strategy.setMaximumSessions(configuration.getMaximumConcurrentSessionsPerUser());
        strategy.setExceptionIfMaximumExceeded(configuration.isExceptionIfMaximumSessionsExceeded());
        return strategy;
    }

    /** Session attributes are stored with the application's own converters. */
    @Bean
    public GenericConversionService springSessionConversionService() {
        return ConversionServiceFactory.createDefaultConversionService();
    }

    @Bean
    public CustomPersistentTokenBasedRememberMeServices rememberMeServices(@Value("${rememberMe.key}") String key,
            DelegatingUserDetailsService delegatingUserDetailsService, PersistentLoginsRepository persistentLoginsRepository,
            UserRepository userRepository, ApplicationSettingsService applicationSettingsService,
            TransactionTemplate transactionTemplate) {
        // rememberMe.key has no default, so an unresolvable placeholder stops startup.
        return new CustomPersistentTokenBasedRememberMeServices(key, delegatingUserDetailsService, persistentLoginsRepository,
                userRepository, applicationSettingsService, transactionTemplate);
    }

    @Bean
    public CustomAccessDeniedHandler accessDeniedHandler() {
        // Refused requests go to /access-denied, which the dispatcher's AccessDeniedController
        // serves.
        return new CustomAccessDeniedHandler("/access-denied");
    }

    @Bean
    public CustomLogoutSuccessHandler customLogoutSuccessHandler() {
        CustomLogoutSuccessHandler handler = new CustomLogoutSuccessHandler();
        // After logout the user lands on the login page with a logout flag.
        handler.setDefaultTargetUrl("/login?logout");
        return handler;
    }

    @Bean
    public CustomAuthenticationFailureHandler customAuthenticationFailureHandler() {
        // Failed logins return to the login page with an error flag; defining the bean here is why
        // the scan excludes this class.
        return new CustomAuthenticationFailureHandler("/login?error");
    }

    @Bean
    public TokenStore tokenStore(DataSource dataSource) {
        // Access and refresh tokens are kept in the database, so they survive restarts and context
        // refreshes.
        return new JdbcTokenStore(dataSource);
    }

    @Bean
    public DefaultTokenServices resourceServerTokenServices(TokenStore tokenStore) {
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        // Only the store is set, so token validity and refresh behaviour keep the
        // DefaultTokenServices defaults.
        tokenServices.setTokenStore(tokenStore);
        return tokenServices;
    }

    @Bean
    public JdbcClientDetailsService jdbcClientDetailsService(DataSource dataSource, PasswordEncoder passwordEncoder) {
        JdbcClientDetailsService clientDetailsService = new JdbcClientDetailsService(dataSource);
        // Client secrets are compared with the same delegating encoder as user passwords.
        clientDetailsService.setPasswordEncoder(passwordEncoder);
        return clientDetailsService;
    }

    /** The identity providers, from the {@code idp.saml.*} settings. */
    @Bean
    public IdpSamlServerConfiguration idpSamlServers(Environment env) {
        // When no matching keys exist, an empty instance is returned instead of the bind failing.
        return Binder.get(env).bind("idp.saml", IdpSamlServerConfiguration.class).orElseGet(IdpSamlServerConfiguration::new);
    }

    @Bean
    public Boolean enableMultiTenantIdp(@Value("${idp.saml.multi-tenant:false}") boolean multiTenant) {
        // Defaults to false when idp.saml.multi-tenant is absent; it is exposed as a Boolean bean
        // for injection.
        return multiTenant;
    }
}
