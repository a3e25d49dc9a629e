/*
 * Checks a username and password against stored user records and, on success, builds an
 * authenticated token whose principal is the numeric user id and whose authorities are the user's
 * role names. authenticate looks the name up through the injected UserRepository and rejects
 * duplicate, missing or suspended users. It then hands the stored salt, hash and iteration count
 * to PasswordHash for validation. Every failure returns null, which Spring Security reads as this
 * provider being unable to decide, rather than as a thrown rejection.
 */
package com.elranix.dbp.core.auth;

import com.elranix.dbp.core.security.PasswordHash;
import com.elranix.dbp.core.security.PasswordHashDetails;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dbo.UserRoleDbo;
import com.elranix.dbp.persistence.repository.UserRepository;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class CustomAuthenticationProvider implements AuthenticationProvider{
	
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Filled by field injection after BeanConfig creates this object with new, so it stays null
	 * until Spring has finished wiring the bean.
	 */
	@Autowired
	private UserRepository userDao;

	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String username = authentication.getName();
		// Credentials must be non-null, because calling toString on null credentials throws
		// NullPointerException before any lookup happens.
		String password = authentication.getCredentials().toString();

		List<UserDbo> userDbos = userDao.findByUsername(username);
		// More than one row for the same name counts as a failure; the code never picks one of
		// them.
		if (userDbos.size() > 1){
			logger.warn("Authentication unsuccessful because duplicate user exists");
			return null;
		}
		if (userDbos.size() == 0){
			logger.info("Authentication unsuccessful no such user exists");
		    return null;
		} 
		UserDbo requestedUser = userDbos.get(0);
		if (requestedUser.getSuspended()) {
			logger.info("Authentication unsuccessful user not validated");
			return null;
		}
			
		PasswordHashDetails userHashDetails = new PasswordHashDetails(requestedUser.getSalt(), requestedUser.getPassword());
		userHashDetails.setIterations(requestedUser.getIterator());
		
		try {
			if (PasswordHash.validatePassword(password, userHashDetails)){
				
				List<GrantedAuthority> roles = new ArrayList<>();
				Collection<UserRoleDbo> userRoleDbos = requestedUser.getUserRoleDbos();

				userRoleDbos.forEach(dbpUserRole -> logger.info("roles : " + dbpUserRole.getRoleDbo().getName()));
				// Role names become authorities exactly as stored, with no prefix added. A user
				// with no roles still gets a token, with an empty authority list.
				userRoleDbos.forEach(dbpUserRole -> roles.add(new SimpleGrantedAuthority(dbpUserRole.getRoleDbo().getName())));
				
				int userId = requestedUser.getUserId();
				
				logger.info("Authentication successful");
				return new UsernamePasswordAuthenticationToken(
								userId, password, roles);
			}
		} catch (NoSuchAlgorithmException e) {
			// Hashing errors are printed, not rethrown. They fall through to the same warning and
			// null return as a wrong password.
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		logger.warn("Authentication unsuccessful password could not be validated");
		return null;
	}

	public boolean supports(Class<?> aClass) {
		// Matches the class exactly, so subclasses of UsernamePasswordAuthenticationToken are not
		// handled by this provider.
		return aClass.equals(UsernamePasswordAuthenticationToken.class);
	}
}
