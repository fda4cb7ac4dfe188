package com.soldetix.muse.idm.security;

import com.soldetix.muse.idm.entity.Roles;
import com.soldetix.muse.idm.handler.CustomAuthenticationFailureHandler;
import com.soldetix.muse.idm.handler.CustomAuthenticationSuccessHandler;
import com.soldetix.muse.idm.handler.CustomLogoutSuccessHandler;
import com.soldetix.muse.idm.security.saml.idp.IdpSamlIdentityProviderServerBeanConfiguration;
import com.soldetix.muse.idm.security.saml.idp.IdpSamlServerConfiguration;

import java.security.Security;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.error.OAuth2AccessDeniedHandler;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.saml.provider.identity.config.SamlIdentityProviderSecurityConfiguration;
import org.springframework.security.saml.provider.identity.config.SamlIdentityProviderSecurityDsl;
import org.springframework.security.saml.util.StringUtils;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(
        jsr250Enabled = true,
        prePostEnabled = true,
        securedEnabled = true // Enables @Secured on methods
)
public class SecurityConfig {

    /**
     * Also used by the SAML chain to log the path it is configured on.
     */
    private static final Logger log = LogManager.getLogger(SecurityConfig.class);
    /**
     * Injected once through the constructor and shared by the SAML and application chains, so both
     * apply the same session handling when a user authenticates.
     */
    private final SessionAuthenticationStrategy sessionAuthenticationStrategy;

    static {
        // Runs once when the class is loaded, before any chain is built; addProvider appends
        // BouncyCastle after the providers already installed, so it serves algorithms they lack or
        // calls that name it explicitly.
        Security.addProvider(new BouncyCastleProvider());
        log.info("The BouncyCastleProvider was added as Security Provider.");
    }

    /**
     * Shared by the SAML, resource server and application chains so all three send the same
     * headers. Frame options allow framing only from the same origin, Spring Security writes the
     * HSTS header only on secure requests, and the X-XSS-Protection header is turned off.
     */
    void configureSecurityHeaders(HttpSecurity http) throws Exception {
        http.headers().xssProtection().disable();
        http.headers().frameOptions().sameOrigin();
        http.headers().httpStrictTransportSecurity();
    }

    public SecurityConfig(SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        this.sessionAuthenticationStrategy = sessionAuthenticationStrategy;
    }

    @Configuration
    @Order(1)
    public class SamlIdpSecurityConfig extends SamlIdentityProviderSecurityConfiguration {

        /**
         * Base path of this chain; passed to the superclass and read back through getPrefix() in
         * configure.
         */
        public static final String PREFIX = "/saml/idp";

        private final IdpSamlServerConfiguration idpSamlServerConfiguration;
        private final IdpSamlIdentityProviderServerBeanConfiguration idpSamlIdentityProviderServerBeanConfiguration;

        public SamlIdpSecurityConfig(IdpSamlIdentityProviderServerBeanConfiguration idpSamlIdentityProviderServerBeanConfiguration, IdpSamlServerConfiguration idpSamlServerConfiguration) {
            super(PREFIX, idpSamlIdentityProviderServerBeanConfiguration);
            this.idpSamlIdentityProviderServerBeanConfiguration = idpSamlIdentityProviderServerBeanConfiguration;
            this.idpSamlServerConfiguration = idpSamlServerConfiguration;
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            String filterChainPattern = "/" + StringUtils.stripSlashes(getPrefix()) + "/**";

            SecurityConfig.log.info("Configuring SAML IDP on path:" + filterChainPattern);
            // Rules are checked in order and the first match wins, so the permitted metadata rule
            // has to stay ahead of the catch-all that requires a USER, ADMIN or SUPER_ADMIN
            // authority. Users for this chain's form login are loaded through the delegating user
            // details service of the bean configuration.
            http
                    .antMatcher(filterChainPattern)
                    .csrf()
                    .disable()
                    .authorizeRequests()
                    .antMatchers("/metadata")
                    .permitAll()
                    .antMatchers("/**")
                    .hasAnyAuthority(Roles.USER.getRoleName(), Roles.ADMIN.getRoleName(), Roles.SUPER_ADMIN.getRoleName())
                    .and()
            .userDetailsService(idpSamlIdentityProviderServerBeanConfiguration.getDelegatingUserDetailsService())
                    .formLogin()
                    .and()
                    .csrf()
                    .disable();
            // Adds the SAML identity provider filters, set up with the default identity provider
            // settings.
            http
                    .apply(SamlIdentityProviderSecurityDsl.identityProvider()).configure(idpSamlServerConfiguration.getDefaultIdentityProvider());

            // NEVER means this chain does not create a session itself but uses one that already
            // exists, such as one made by a login on the application chain.
            http
                    .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.NEVER).sessionAuthenticationStrategy(sessionAuthenticationStrategy);

            SecurityConfig.this.configureSecurityHeaders(http);

        }

    }

	/**
	 * Its collaborators arrive through the setters below, which Spring calls while building the
	 * bean, before any configure method uses them.
	 */
	@Configuration
	@EnableAuthorizationServer
	@Order(2)
    public class OAuth2AuthorizationServerConfig implements AuthorizationServerConfigurer {

        private DataSource dataSource;
        private AuthenticationManager authenticationManager;
        private ClientDetailsService clientDetailsService;
        private TokenStore tokenStore;
        private PasswordEncoder passwordEncoder;

        @Override
        public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
            // Calls to the check-token and token-key endpoints must be authenticated; clients may
            // send their id and secret as form parameters, secrets are compared through the
            // injected encoder, and denials get the OAuth2 error response.
            security
                    .checkTokenAccess("isAuthenticated()")
                    .tokenKeyAccess("isAuthenticated()")
                    .allowFormAuthenticationForClients()
                    .passwordEncoder(passwordEncoder)
                    .accessDeniedHandler(new OAuth2AccessDeniedHandler());
        }

        @Override
        public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
            // Client registrations are read from the database behind the data source, with their
            // secrets checked through the same encoder.
            clients
                    .jdbc(dataSource)
                    .passwordEncoder(passwordEncoder)
                    .build();
        }

        @Override
        public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
            // Supplying the authentication manager lets the token endpoint accept the password
            // grant, checking user credentials against it.
            endpoints
                    .authenticationManager(authenticationManager);
            endpoints.tokenStore(tokenStore);
            // The endpoints look up requesting clients through the injected client details
            // service.
            endpoints.setClientDetailsService(clientDetailsService);
        }

        @Autowired
        public void setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Autowired
        public void setAuthenticationManager(AuthenticationManager authenticationManager) {
            this.authenticationManager = authenticationManager;
        }

        @Autowired
        public void setClientDetailsService(ClientDetailsService clientDetailsService) {
            this.clientDetailsService = clientDetailsService;
        }

        @Autowired
        public void setTokenStore(TokenStore tokenStore) {
            this.tokenStore = tokenStore;
        }

        @Autowired
        public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
            this.passwordEncoder = passwordEncoder;
        }
    }

	/**
	 * Protects the user-info endpoint with bearer tokens checked by the injected token services.
	 */
	@Configuration
	@EnableResourceServer
	@Order(3)
    public class OAuth2ResourceServerConfig extends ResourceServerConfigurerAdapter {

        private final ResourceServerTokenServices resourceServerTokenServices;

        @Override
        public void configure(HttpSecurity http) throws Exception {
            http
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED).and()
                    .antMatcher("/oauth/userinfo/**")
                    .authorizeRequests()
                    .anyRequest().authenticated();
            SecurityConfig.this.configureSecurityHeaders(http);

        }

        @Override
        public void configure(ResourceServerSecurityConfigurer resourceServerSecurityConfigurer) {
            // With a null resource ID, tokens are not checked against one, so a token is accepted
            // whatever resource IDs its client lists.
            resourceServerSecurityConfigurer
                    .resourceId(null)
                    .tokenServices(resourceServerTokenServices);
        }

        public OAuth2ResourceServerConfig(ResourceServerTokenServices resourceServerTokenServices) {
            this.resourceServerTokenServices = resourceServerTokenServices;
        }
    }

	/**
	 * Main Application Security Configuration that is processed last after the others are processed.
	 *
	 */
	@Order(4)
	@Configuration
    public class AppSecurityConfig extends WebSecurityConfigurerAdapter {

        /**
         * Used both as the login page and as the URL the login form posts to.
         */
        public static final String LOGIN_PATH = "/login";
        /**
         * Only this path triggers logout; the matcher names no HTTP method, so any method matches.
         */
        public static final String LOGOUT_IMPL_PATH = "/logoutImpl";
        /**
         * These handlers are set by the setters below before configure runs.
         */
        private RememberMeServices rememberMeServices;
        private AccessDeniedHandler accessDeniedHandler;
        private CustomLogoutSuccessHandler customLogoutSuccessHandler;
        private CustomAuthenticationSuccessHandler customAuthenticationSuccessHandler;
        private CustomAuthenticationFailureHandler customAuthenticationFailureHandler;

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.antMatcher("/**")
                    .authorizeRequests()
                    .antMatchers("/resources/**", LOGIN_PATH, "/confirm", "/error", "/welcome",
                            "/contact-us", "/payment/**/webhook/**").permitAll()
                    .antMatchers("/profile", "/totp/**").hasAnyAuthority(
                        Roles.USER.getRoleName(),
                        Roles.ADMIN.getRoleName()
                    )
                    .antMatchers("/api/v1/profile**", "/access/**").authenticated()
                    .antMatchers("/", LOGOUT_IMPL_PATH,
                            "/oauth/authorize", "/oauth/userinfo").hasAnyAuthority(
                        Roles.USER.getRoleName(),
                        Roles.ADMIN.getRoleName(),
                        Roles.SUPER_ADMIN.getRoleName()
                    )
                    .antMatchers("/api/**", "/users/**", "/user-statistics/**",
                            "/login-history/**",
                            "/login-history-statistics/**", "/user-register-approval/**",
                            "/oauth/clients/**", "/utils/**", "/about/**",
                            "/my-sessions/**", "/sessions/**", "/session-statistics/**",
                            "/totp-admin").hasAnyAuthority(
                        Roles.ADMIN.getRoleName(),
                        Roles.SUPER_ADMIN.getRoleName()
                    )
                    .antMatchers("/reset-expired-password").hasAuthority("RESET_EXPIRED_PASSWORD")
                    .antMatchers("/payment/**").hasAuthority(Roles.USER.getRoleName())
                    .antMatchers("/totp-login", "/totp-logout", LOGOUT_IMPL_PATH).hasAnyAuthority(
                        "LOGIN_LOGOUT_TOTP",
                        Roles.USER.getRoleName(),
                        Roles.ADMIN.getRoleName(),
                        Roles.SUPER_ADMIN.getRoleName()
                    )
                    .antMatchers("/totp-configure").hasAuthority("CONFIGURE_TOTP")
                    .antMatchers("/license", "/license-error").hasAuthority("INSTALL_UPDATE_LICENSE")
                    .antMatchers("/license/install").hasAnyAuthority(
                        "INSTALL_UPDATE_LICENSE",
                        Roles.ADMIN.getRoleName(),
                        Roles.SUPER_ADMIN.getRoleName()
                    );
            // The form fields are named email and password, and the custom handlers decide where
            // the user goes after a successful or failed login.
            http.formLogin().permitAll()
                    .loginPage(LOGIN_PATH)
                    .loginProcessingUrl(LOGIN_PATH)
                    .usernameParameter("email")
                    .passwordParameter("password")
                    .successHandler(customAuthenticationSuccessHandler)
                    .failureHandler(customAuthenticationFailureHandler);

            // Logout ends the session, clears the security context and removes the session and
            // remember-me cookies before the custom success handler writes the response.
            http.logout().deleteCookies("JSESSIONID", "SESSION","remember-me")
                    .invalidateHttpSession(true)
                    .clearAuthentication(true)
                    .logoutRequestMatcher(new AntPathRequestMatcher(LOGOUT_IMPL_PATH))
                    .logoutSuccessHandler(customLogoutSuccessHandler);

            // IF_REQUIRED lets this chain create the session that the SAML chain, which never
            // creates one, later reuses.
            http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                    .sessionAuthenticationStrategy(sessionAuthenticationStrategy);


            // With basic auth off, only form login and remember-me authenticate on this chain.
            http.httpBasic().disable();
            // The licence and payment pages, and the providers' webhooks, post without the token.
            http.csrf().ignoringAntMatchers("/payment/**", "/license/**");
            http.cors().disable();

            // Handles requests from signed-in users who lack the authority a matching rule
            // demands.
            http.exceptionHandling().accessDeniedHandler(accessDeniedHandler);

            // Logins restored from the remember-me cookie run through the same success handler as
            // form logins.
            http.rememberMe()
                    .authenticationSuccessHandler(customAuthenticationSuccessHandler)
                    .rememberMeServices(rememberMeServices);

            SecurityConfig.this.configureSecurityHeaders(http);
        }

        @Override
        public void configure(WebSecurity web) {
            web.ignoring().antMatchers("/resources/**");
        }

        @Autowired
        public void setRememberMeServices(RememberMeServices rememberMeServices) {
            this.rememberMeServices = rememberMeServices;
        }

        @Autowired
        public void setAccessDeniedHandler(AccessDeniedHandler accessDeniedHandler) {
            this.accessDeniedHandler = accessDeniedHandler;
        }

        @Autowired
        public void setCustomLogoutSuccessHandler(CustomLogoutSuccessHandler customLogoutSuccessHandler) {
            this.customLogoutSuccessHandler = customLogoutSuccessHandler;
        }

        @Autowired
        public void setCustomAuthenticationSuccessHandler(CustomAuthenticationSuccessHandler customAuthenticationSuccessHandler) {
            this.customAuthenticationSuccessHandler = customAuthenticationSuccessHandler;
        }

        @Autowired
        public void setCustomAuthenticationFailureHandler(CustomAuthenticationFailureHandler customAuthenticationFailureHandler) {
            this.customAuthenticationFailureHandler = customAuthenticationFailureHandler;
        }
    }

}
