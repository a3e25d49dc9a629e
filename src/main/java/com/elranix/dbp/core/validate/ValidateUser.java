package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dbo.UserRoleDbo;
import com.elranix.dbp.persistence.dbo.UserRolePKDbo;
import com.elranix.dbp.persistence.dto.UserDto;
import com.elranix.dbp.persistence.repository.UserRepository;
import com.elranix.dbp.persistence.repository.UserRoleRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation for all the Dbos and Dtos for the User functionality.
 */
public class ValidateUser {

	protected final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Validates the Dto when creating a new User.
	 * 
	 * @param dto
	 *            UserDto from the requestBody
	 */
	public void checkUserCreate(UserDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getUsername());
		RestPreconditions.checkInnerContentFound(dto.getEmail());
		// Create is the only user check that requires a password; checkUserUpdate does not.
		RestPreconditions.checkInnerContentFound(dto.getUnencryptedPassword());

		RestPreconditions.checkStringEmpty(dto.getUsername());
		RestPreconditions.checkStringEmpty(dto.getEmail());
		RestPreconditions.checkStringEmpty(dto.getUnencryptedPassword());
	}
	
	/**
	 * Validates the Dto when deleting an existing User.
	 * 
	 * @param dto
	 *            UserDto from the requestBody
	 */
	public void checkUserDelete(UserDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getUserId());
		// Roles must be present for a delete, but only the user id gets the empty check.
		RestPreconditions.checkInnerContentFound(dto.getRoles());

		RestPreconditions.checkIntEmpty(dto.getUserId());
	}
	
	/**
	 * Validates the Dto when updating an existing User.
	 * 
	 * @param dto
	 *            UserDto from the requestBody
	 */
	public void checkUserUpdate(UserDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getUserId());
		RestPreconditions.checkInnerContentFound(dto.getUsername());
		RestPreconditions.checkInnerContentFound(dto.getEmail());

		RestPreconditions.checkIntEmpty(dto.getUserId());
		RestPreconditions.checkStringEmpty(dto.getUsername());
		RestPreconditions.checkStringEmpty(dto.getEmail());
	}

	/**
	 * Validates the Dto when managing a new User.
	 * 
	 * @param dto
	 *            UserDto from the requestBody
	 */
	public void checkUserManage(UserDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getUserId());

		RestPreconditions.checkIntEmpty(dto.getUserId());
	}
	
	/**
	 * Iterates through all the users in the Database to check whether 
	 * a User with a certain username or email already exists.
	 * <p>
	 * If such a user is found a NotAcceptableException is thrown.
	 *
	 * @param userDao
	 *            User Repository Interface.
	 * @param username
	 * 			  username from the requestBody
	 * @param email
	 * 			  email from the requestBody
	 */
	public void checkValueExists(UserRepository userDao, String username, String email) {
		List<UserDbo> validateDbos = new ArrayList<UserDbo>();
		// Any returned row rejects the request. The message tells the caller that the username or
		// email is already taken.
		validateDbos = userDao.findByUsernameOrEmailAllIgnoreCase(username, email);
		if (!validateDbos.isEmpty()) {
			logger.warn("User with this username and email already exists");
			throw new NotAcceptableException("A user with that username or email already exists");
		}
	}
	
	/**
	 * Iterates through all the users in the Database to check whether a User with a certain
	 * id exists.
	 *
	 * @param userDao
	 *            User Repository Interface.
	 * @param dto
	 *            User from the requestBody
	 * @return if an dbo is found the validated UserDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public UserDbo checkUserExists(UserRepository userDao, UserDto dto) {
		// This is a single lookup by id, and a null result means the user is missing.
		UserDbo validateDbo = userDao.findOne(dto.getUserId());
		if (validateDbo == null) {
			logger.error("The User with id " + dto.getUserId() + " does not exist");
			throw new ContentNotFoundException("The User with id " + dto.getUserId() + " is not found");
		}
		return validateDbo;
	}

	/**
	 * Compares found user and roles being assigned to the user to
	 * remove vestige roles still attached to it.
	 *
	 * @param userRoleDao
	 *            UserRole Repository Interface.
	 * @param oldDbo
	 *            Found user in db
	 * @param newDbo     
	 *            Dbo made by new userRoles, that should overwrite currents
	 */
	public void checkRoles(UserRoleRepository userRoleDao, UserDbo oldDbo, UserDbo newDbo) {
		// Roles present on oldDbo but absent from newDbo are deleted. Roles found only in newDbo
		// are not added here.
		int userId = oldDbo.getUserId();
		//store old and the new roles
		List<Integer> oldRoleIds = new ArrayList<>();
		List<Integer> newRoleIds = new ArrayList<>();
		
		//get lists of all roles to compare
		Collection<UserRoleDbo> oldUserRoleDbos = oldDbo.getUserRoleDbos();
		Collection<UserRoleDbo> newUserRoleDbos = newDbo.getUserRoleDbos();
		
		//copy dbo role ids into lists
		oldUserRoleDbos.forEach(oldUserRoleDbo -> oldRoleIds.add(oldUserRoleDbo.getUserRolePKDbo().getRoleId()));
		newUserRoleDbos.forEach(newUserRoleDbo -> newRoleIds.add(newUserRoleDbo.getUserRolePKDbo().getRoleId()));
		
		//get number of user admins
		//if only 2 or less are remaining can't remove anymore
		int noUserAdmins = userRoleDao.findCountByRole(2);
		//cycle through all old roles
		for(Integer roleId : oldRoleIds) {
			//if not found in the new Role list remove role from the user
			if(!newRoleIds.contains(roleId)) {
				//if only 2 user admins left then can't remove more roles
				if(noUserAdmins <= 2 && roleId == 2) {
					//can't remove User Admin role from user and won't delete role assignments
					logger.error("Update is trying to remove a user admin role while there is only 2 left, cancelling update");
					// The count is read once, before the loop. For example, with old roles [1, 2,
					// 3], new roles [1] and a count of 2, role 2 triggers this throw and role 3 is
					// never reached. With a count of 3, roles 2 and 3 are both deleted.
					throw new NotPermittedException("User Admin role cannot be removed, only 2 User Admins are left");
				}
				//setup dbo to remove role
				UserRolePKDbo invalidRole = new UserRolePKDbo();
				invalidRole.setUserId(userId);
				invalidRole.setRoleId(roleId);
				logger.info("Invalid role " + roleId + " will be deleted for user " + userId);
				// Each role missing from the new list is deleted on its own repository call,
				// inside the loop.
				userRoleDao.deleteByUserIdAndRoleId(userId, roleId);
			}
		}
	}

}
