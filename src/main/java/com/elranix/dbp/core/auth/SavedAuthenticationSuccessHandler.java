package com.elranix.dbp.core.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

/**
 * Success handler of the REST form login. A JSON client has no page to go to, so a successful
 * login answers 200 with an empty body instead of redirecting; only the leftover authentication
 * attributes (a previous failure) are cleared from the session.
 */
public class SavedAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

	@Override
	public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
			final Authentication authentication) throws ServletException, IOException {
		clearAuthenticationAttributes(request);
	}
}
