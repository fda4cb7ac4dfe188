/*
 * Builds the web security setup for the admin side of the application: which requests need the
 * ADMIN role, where CSRF tokens are checked, how form login and logout work, and which paths skip
 * security entirely. configure(HttpSecurity) puts LinkresolverAuthFilter ahead of the
 * username/password filter, so it sees each request before form login does. CSRF is enforced only
 * for state-changing methods (not GET, HEAD, TRACE or OPTIONS) sent to admin and refresh-config
 * URLs. Form login posts app_username and app_password to /appLogin and lands on the general
 * configuration page. Logout ends the session and deletes the JSESSIONID cookie, and the single
 * admin account comes from AdministratorConfiguration.
 */
package com.soldetix.muse.openurl.centralindex.security.config;

import com.soldetix.muse.openurl.centralindex.config.AdministratorConfiguration;
import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;
import com.soldetix.muse.openurl.centralindex.security.LinkresolverAuthFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@EnableWebSecurity
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true, securedEnabled = true)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter 
{
  
	@Value("${root.path}")
  private String rootPath;
  @Autowired
  private AdministratorConfiguration administratorConfig;
  
  /**
   * Handed, together with rootPath, to the LinkresolverAuthFilter placed in the filter chain.
   */
  @Autowired
  private AuthenticationConfiguration authenticationConfig;

  /* (non-Javadoc)
   * @see org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter#configure(org.springframework.security.config.annotation.web.builders.HttpSecurity)
   */
  @Override
  protected void configure(HttpSecurity http) throws Exception 
  {
    // The admin pages send the session's CSRF token with each change; the OpenURL, A-Z, statistics and login
    // requests, which other sites send too, go without it
    http.csrf().requireCsrfProtectionMatcher(new AndRequestMatcher(CsrfFilter.DEFAULT_CSRF_MATCHER,
						new OrRequestMatcher(new AntPathRequestMatcher(rootPath + "/admin/**"), new AntPathRequestMatcher(rootPath + "/refresh-config"))))
				.and()
						.addFilterBefore(new LinkresolverAuthFilter(authenticationConfig, rootPath), UsernamePasswordAuthenticationFilter.class)
				  .authorizeRequests()
				  	.antMatchers(rootPath + "/login")
				    .hasRole("ADMIN")
				    .antMatchers(rootPath + "/admin/**")
				  	.hasRole("ADMIN")
				    .antMatchers(rootPath + "/refresh-config")
				    .hasRole("ADMIN")
				  .and()
				  .formLogin()
				    .loginPage(rootPath + "/login")
            	    .loginProcessingUrl(rootPath + "/appLogin")
                .usernameParameter("app_username")
                .passwordParameter("app_password")
                .defaultSuccessUrl(rootPath + "/admin/generalConfiguration")
                .and()
                    .logout()
                		.logoutUrl(rootPath + "/admin/logout")
                .logoutSuccessUrl(rootPath + "/login")
                        .invalidateHttpSession(true)
                        .deleteCookies("JSESSIONID");
  }

  @Override
  public void configure(WebSecurity web) throws Exception 
  {
    // Matching requests bypass the whole filter chain, so neither the auth filter, the CSRF check
    // nor the role rules run for them.
    web.ignoring().antMatchers("/css/**", "/js/**", "/img/**", "/lib/**", "/favicon.ico", rootPath + "/login");
  }

  @Autowired
  public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception 
  {
    // Registers one in-memory user whose configured plain password is BCrypt-hashed at startup;
    // roles("ADMIN") grants ROLE_ADMIN, which is what the hasRole("ADMIN") rules check.
    auth
        .inMemoryAuthentication()
        .withUser(administratorConfig.getUsername())
        .password(passwordEncoder().encode(administratorConfig.getPassword()))
        .roles("ADMIN");
  }

  @Bean
  public PasswordEncoder passwordEncoder() 
  {
    // BCrypt salts each hash, so encoding the same password twice gives different strings, yet
    // matches() accepts either against the plain password.
    return new BCryptPasswordEncoder();
  }
}
