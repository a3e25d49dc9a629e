/*
 * Ends the current user's session over HTTP. The caller's Authentication is read from the security
 * context; when one is present, Spring Security's SecurityContextLogoutHandler logs the user out
 * and the request returns 200. A request without authentication is refused with
 * NotPermittedException.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.NotPermittedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/dbpservice")
public class LogoutController {

	/* Variable Setup */

	protected final Log logger = LogFactory.getLog(getClass());

	/* Controller Start */

	@RequestMapping(method = RequestMethod.POST, value = "/logout")
	@ResponseStatus(HttpStatus.OK)
	public void logoutUser(HttpServletRequest request, HttpServletResponse response) {

		SecurityContext securityContext = SecurityContextHolder.getContext();
		Authentication authentication = securityContext.getAuthentication();

		// The name is read before logout, because the handler clears the security context.
		if (authentication != null) {
			String username = authentication.getName();
			// The handler invalidates the HTTP session and clears the stored authentication for
			// this request.
			new SecurityContextLogoutHandler().logout(request, response, authentication);
			logger.info("User with id " + username + " logged out successfull");
			return;
		} else {
			logger.warn("User is not logged in, can't logout");
			// With no authentication present there is nothing to clear, so the request is refused.
			throw new NotPermittedException("User is not logged in to logout");
		}
	}

	/* Controller End */
}
