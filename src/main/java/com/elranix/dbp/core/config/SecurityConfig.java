/*
 * Sets up Spring Security for the service: logins are checked by the injected
 * CustomAuthenticationProvider, and any path under /dbpservice/ needs an authenticated session.
 * Spring calls both configure methods while it builds its filter chain.
 */
package com.elranix.dbp.core.config;

import com.elranix.dbp.core.auth.CustomAuthenticationProvider;
import com.elranix.dbp.core.auth.RestAuthenticationEntryPoint;
import com.elranix.dbp.core.auth.SavedAuthenticationSuccessHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Form login at POST /dbpservice/login for the JSON clients: the handlers of BeanConfig answer
 * instead of redirecting, and unauthenticated calls get 401 from RestAuthenticationEntryPoint.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

	@Autowired
	private CustomAuthenticationProvider customAuthenticationProvider;

	@Autowired
	private RestAuthenticationEntryPoint restAuthenticationEntryPoint;

	@Autowired
	private SavedAuthenticationSuccessHandler authenticationSuccessHandler;

	@Autowired
	private SimpleUrlAuthenticationFailureHandler authenticationFailureHandler;

	@Override
	protected void configure(AuthenticationManagerBuilder auth) {
		// No other provider or user store is registered here, so each login is decided by this one
		// provider.
		auth.authenticationProvider(customAuthenticationProvider);
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// With CSRF protection on, the JSON clients' POSTs, login included, would be refused for
		// lacking a token. The login URL lies inside the authenticated pattern, but the login
		// filter handles that POST before the authorization check runs. With logout disabled,
		// Spring adds no logout endpoint.
		http.csrf().disable()
			.exceptionHandling().authenticationEntryPoint(restAuthenticationEntryPoint)
			.and()
			.authorizeRequests().antMatchers("/dbpservice/**").authenticated()
			.and()
			.formLogin().loginProcessingUrl("/dbpservice/login")
			.successHandler(authenticationSuccessHandler).failureHandler(authenticationFailureHandler)
			.and()
			.logout().disable();
	}
}
