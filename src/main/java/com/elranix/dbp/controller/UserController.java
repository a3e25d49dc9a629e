/*
 * Exposes HTTP endpoints under /dbpservice/user to list, create, update, suspend or activate, and
 * delete users, converting between UserDbo entities and UserDto objects with ConverterUser. Each
 * handler reads the caller from Spring Security's SecurityContextHolder and checks its granted
 * authorities, mainly USER_ADMIN, throwing NotPermittedException when they fall short. Input rules
 * and existence checks go through ValidateUser. Every save or delete, and every refused
 * activation, also records an activity row through constructActivity, keyed by the acting user's
 * id. A search string can be turned into a JPA Specification to filter the list query.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.core.validate.ValidateUser;
import com.elranix.dbp.persistence.converter.ConverterUser;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dbo.UserRoleDbo;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.dto.UserDto;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.repository.UserRepository;
import com.elranix.dbp.persistence.repository.UserRoleRepository;
import com.elranix.dbp.persistence.specification.UserSpecification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Holds no per-request state beyond the injected repositories: each handler creates its own
 * converter and validator.
 */
@Controller
@RequestMapping("/dbpservice/user")
public class UserController {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * User rows: read by the query handlers and validators, saved on create, update and manage,
     * removed on delete.
     */
    @Autowired
    private UserRepository userDao;

    /**
     * Role assignment rows, used to list users by role, count user admins before a delete, and let
     * checkRoles compare role sets.
     */
    @Autowired
    private UserRoleRepository userRoleDao;

    /**
     * Written only by constructActivity, once per recorded action.
     */
    @Autowired
    private UserActivityRepository userActivityDao;

    /**
     * Query that returns all users when called by User Admin,
     * when called by requesters, approvers or admins it returns only
     * their own information
     * @param search - Optional param to search by a specific user property
     * @return list of user DTO
     */
    @RequestMapping(method = RequestMethod.GET, value = "/get")
    @ResponseBody
    public List<UserDto> findAll(
            @RequestParam(value = "search", required = false) String search) {
        ConverterUser converterUser = new ConverterUser();
        // Fallback used when no search is given. Spring Data JPA treats a null predicate as no
        // restriction, so findAll with this spec returns every user.
        Specification<UserDbo> userSpec = new Specification<UserDbo>() {
            @Override
            public Predicate toPredicate(Root<UserDbo> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                return null;
            }
        };
        // A search string replaces the fallback with the parsed criteria. It only takes effect for
        // USER_ADMIN callers, because the other branch ignores it.
        if (search != null) {
            userSpec = resolveUserSpecification(search);
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        // SimpleGrantedAuthority compares by its role string, so contains matches any granted
        // authority named USER_ADMIN.
        if (authentication.getAuthorities().contains(userAdminAuth)) {
            List<UserDbo> userDbos = userDao.findAll(userSpec);
            List<UserDto> userDtos = new ArrayList<>();

            for (UserDbo iterateUser : userDbos) {
                UserDto userDto = converterUser.toDTOInstance(iterateUser);
                userDtos.add(userDto);
            }
            logger.info("Get for user finished processing");
            return userDtos;
        } else {
            SimpleGrantedAuthority adminAuth = new SimpleGrantedAuthority("ADMIN");
            SimpleGrantedAuthority approverAuth = new SimpleGrantedAuthority("APPROVER");
            SimpleGrantedAuthority requesterAuth = new SimpleGrantedAuthority("REQUESTER");
            // Callers with APPROVER, REQUESTER or ADMIN but not USER_ADMIN get a one-element list
            // holding only their own user.
            if (authentication.getAuthorities().contains(approverAuth) | authentication.getAuthorities().contains(requesterAuth)
            		|| authentication.getAuthorities().contains(adminAuth)) {
                logger.info("Requester or approver requesting their info");
                // Here the caller's id comes from the principal, which must be an Integer or the
                // cast throws ClassCastException. The write handlers instead parse it from
                // authentication.getName().
                UserDbo dufUser = userDao.findByUserId((Integer) authentication.getPrincipal());
                List<UserDto> userDtos = new ArrayList<>();
                userDtos.add(converterUser.toDTOInstance(dufUser));
                logger.info("Get for user finished processing");
                return userDtos;
            } else {
                logger.warn("User does not have permission to query users");
                // Reached only when the caller has none of the four authorities checked above.
                throw new NotPermittedException("User does not have permission to query users");
            }
        }
    }

    /**
     * Queries for every user by specific role
     * @param search search term provided by user
     * @return list of user DTO
     */
    @RequestMapping(method = RequestMethod.GET, value = "/get_role")
    @ResponseBody
    public List<UserDto> findByRole(
            @RequestParam(value = "search", required = true) String search) {
    	// Either USER_ADMIN or ADMIN passes the check below. The search value is logged before
    	// that check runs.
    	logger.info("search : " + search);
        ConverterUser converterUser = new ConverterUser();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        SimpleGrantedAuthority adminAuth = new SimpleGrantedAuthority("ADMIN");
        
        if (!authentication.getAuthorities().contains(userAdminAuth) && !authentication.getAuthorities().contains(adminAuth)) {
            logger.warn("User does not have permission to query users");
            throw new NotPermittedException("User does not have permission to query users");
        }
        
        // The search value must be a numeric role id; Integer.parseInt throws
        // NumberFormatException for anything else. Users are collected through the role-assignment
        // rows, so the list has one entry per matching row.
        List<UserRoleDbo> userRoleDbos = userRoleDao.findByRoleId(Integer.parseInt(search));
        List<UserDto> userDtos = new ArrayList<UserDto>();
        
        for(UserRoleDbo iterateUserRole: userRoleDbos) {
        	UserDto userDto = converterUser.toDTOInstance(iterateUserRole.getUserDbo());
        	userDtos.add(userDto);
        }
        logger.info("Get for user by role finished processing");
        return userDtos;
        
    }
    
    /**
     * Queries for every user within date
     * @param searchAfter initial day to look for changes
     * @param searchBefore last day to look for changes
     * @return list of user DTO
     */
    @RequestMapping(method = RequestMethod.GET, value = "/get_date_changed")
    @ResponseBody
    public List<UserDto> findByDateChanged (
    		@RequestParam(value = "searchAfter", required = true) String searchAfter,
    		@RequestParam(value = "searchBefore", required = false) String searchBefore) {
    	
    	// Turns day strings into a whole-day range. With only searchAfter = D, the range is D
    	// 00:00:00 to D 23:59:59. With searchBefore = E, it is D 00:00:00 to E 23:59:59. Padding
    	// happens before the permission check, but the strings are parsed only after it.
    	if (ValidateInternal.isNullOrEmpty(searchBefore)) {
    		searchBefore = searchAfter + " 23:59:59";
    	} else {
    		searchBefore = searchBefore + " 23:59:59";
    	}
    	searchAfter = searchAfter + " 00:00:00";
    	
    	logger.info("search date : " + searchAfter + " - " + searchBefore);
        ConverterUser converterUser = new ConverterUser();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        SimpleGrantedAuthority adminAuth = new SimpleGrantedAuthority("ADMIN");
        
        // Same rule as findByRole: USER_ADMIN or ADMIN is enough.
        if (!authentication.getAuthorities().contains(userAdminAuth) && !authentication.getAuthorities().contains(adminAuth)) {
            logger.warn("User does not have permission to query users");
            throw new NotPermittedException("User does not have permission to query users");
        }
        
        // Input days must match yyyy-MM-dd so the padded strings fit this pattern. A new
        // SimpleDateFormat is created on each call because the class is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
        	List<UserDbo> userDbos = userDao.findByDate(sdf.parse(searchAfter), sdf.parse(searchBefore));
        	List<UserDto> userDtos = new ArrayList<UserDto>();
	        for (UserDbo iterateUser: userDbos) {
	        	UserDto userDto = converterUser.toDTOInstance(iterateUser);
	        	userDtos.add(userDto);
	        }
	        logger.info("Get for user by date finished processing");
	        return userDtos;
        } catch(ParseException e) {
        	logger.error("Date couldn't be used for query");
        	throw new NotAcceptableException("Date format is not correct");
        }
    }
    
    /**
     * Creates a new user
     * @param dto takes a object to store new user information
     */
    @RequestMapping(method = RequestMethod.POST, value = "/create")
    @ResponseStatus(HttpStatus.CREATED)
    public void createUser(@RequestBody UserDto dto) {
        UserDbo userDbo = new UserDbo();
        ValidateUser validateUser = new ValidateUser();
        ConverterUser converterUser = new ConverterUser();

        // Check authentication and authority
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        // The acting user's id is parsed from the authentication name before the authority check.
        // A non-numeric name throws NumberFormatException whatever the caller's authorities.
        int sysUserId = Integer.parseInt(authentication.getName());
        if (authentication.getAuthorities().contains(userAdminAuth)) {
            logger.info("User has permission to add a new user, storing now");
            // Validate the information received from front
            validateUser.checkUserCreate(dto);
            // Check if username or email already exists
            validateUser.checkValueExists(userDao, dto.getUsername(), dto.getEmail());

            // Create the user without roles
            userDbo = converterUser.toDBOInstance(dto);
            // The user is first saved without roles. Roles are granted and saved in a second step,
            // only when the DTO lists any.
            userDao.save(userDbo);
            logger.info("User Created");

            // Assign roles
            if (ValidateInternal.isNotNullOrEmpty(dto.getRoles())) {
                // grantRoles receives the acting user's id along with the DTO and the entity
                // returned by toDBOInstance.
                userDbo = converterUser.grantRoles(dto, userDbo, sysUserId);
                userDao.save(userDbo);
                logger.info("Roles added to new user");
            }
            // The activity text takes its id from userDbo after both saves. It is logged under the
            // creator's id, not the new user's.
            String activity = "Created user with id "+userDbo.getUserId();
            String activityType = "Created";
            constructActivity(sysUserId, activity, activityType);

        } else {
            logger.warn("User does not have permission to create a new user");
            throw new NotPermittedException("User does not have permission to create a new user");
        }
    }

    /**
     * Updates a user's information
     * -Everyone must be able to update own information
     * -User Admin can update every users information
     * @param dto takes in dto with information from a user
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/update")
    @ResponseStatus(HttpStatus.OK)
    public void updateUser(@RequestBody UserDto dto) {
        ValidateUser validateUser = new ValidateUser();
        ConverterUser converterUser = new ConverterUser();

        // Field validation and the lookup of the target user run before any authority check. An
        // invalid or unknown user therefore fails for every caller, permitted or not.
        validateUser.checkUserUpdate(dto);
        UserDbo retrievedDbo = validateUser.checkUserExists(userDao, dto);

        // Check authentication and authority
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        int sysUserId = Integer.parseInt(authentication.getName());

        // Any authenticated user may edit their own record. Editing someone else's requires
        // USER_ADMIN, checked in the else branch.
        if (sysUserId == retrievedDbo.getUserId()) {
            logger.info("Updating own information");
            if (!authentication.getAuthorities().contains(userAdminAuth)) {
                // Callers without USER_ADMIN have their roles cleared from the DTO, so a
                // self-update cannot change their own role set.
                dto.setRoles(null);
            }
            UserDbo userDbo = converterUser.updateDBOIntance(dto, retrievedDbo);
            // checkRoles gets both the stored entity and the updated one, so role changes can be
            // judged against the previous state before saving.
            validateUser.checkRoles(userRoleDao, retrievedDbo, userDbo);
            userDao.save(userDbo);
            logger.info("Information Updated");
            String activity = "Updated own information";
            String activityType = "Updated";
            constructActivity(sysUserId, activity, activityType);
        } else {
            if (authentication.getAuthorities().contains(userAdminAuth)) {
                logger.info("User has permission to update another user, updating now");
                UserDbo userDbo = converterUser.updateDBOIntance(dto, retrievedDbo);
                validateUser.checkRoles(userRoleDao, retrievedDbo, userDbo);
                userDao.save(userDbo);
                logger.info("User Updated");
                // The activity text uses the id from the DTO. The entry is recorded under the
                // acting admin's id.
                String activity = "Updated user with id "+dto.getUserId();
                String activityType = "Updated";
                constructActivity(sysUserId, activity, activityType);
            } else {
                logger.warn("User does not have permission to update another user");
                throw new NotPermittedException("User does not have permission to update another user");
            }
        }
    }

    /**
     * Suspends or activates a user
     * @param dto takes user information
     * @param action either Suspend or Activate
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/manage")
    @ResponseStatus(HttpStatus.OK)
    public void manageUser(@RequestBody UserDto dto,
                           @RequestParam(value = "action", required = true) String action) {
        ValidateUser validateUser = new ValidateUser();
        ConverterUser converterUser = new ConverterUser();
        // Check authentication and authority
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        int sysUserId = Integer.parseInt(authentication.getName());

        // Only USER_ADMIN may suspend or activate. Validation and the existence lookup run after
        // this check, unlike in updateUser.
        if (authentication.getAuthorities().contains(userAdminAuth)) {
            logger.info("User has permission to manage a user, managing user now");
            validateUser.checkUserManage(dto);
            UserDbo retrievedDbo = validateUser.checkUserExists(userDao, dto);

            // The action is matched case-insensitively, so "suspend" and "SUSPEND" both select
            // this branch. Any other value falls through to NotAcceptableException.
            if (action.equalsIgnoreCase("Suspend")) {
                logger.info("User with id " + retrievedDbo.getUserId() + " will be suspended");
                if (!retrievedDbo.getSuspended()) {
                    retrievedDbo.setSuspended(true);
                    // Suspending clears validatorB to 0, so a later activation must set it again.
                    retrievedDbo.setValidatorB(0);
                    retrievedDbo.setLastChangedBy(sysUserId);
                    userDao.save(retrievedDbo);
                    String activity = "Suspended user with id "+retrievedDbo.getUserId();
                    String activityType = "Suspend";
                    constructActivity(sysUserId, activity, activityType);
                } else {
                    // Suspending an already suspended user only logs. Nothing is saved and no
                    // activity is recorded.
                    logger.info("User with id " + retrievedDbo.getUserId() + " already suspended");
                }
            } else if (action.equalsIgnoreCase("Activate")) {
                logger.info("User with id " + retrievedDbo.getUserId() + " will be activated");
                if (retrievedDbo.getSuspended()) {
                    // Activation is refused when the caller is the user's validatorA, so the
                    // activator must be a different admin.
                    if (sysUserId == retrievedDbo.getValidatorA()) {
                        logger.warn("User can't be activated by original creater");
                        String activity = "Failed activating user with id "+retrievedDbo.getUserId();
                        String activityType = "Failed";
                        // The failed attempt is recorded before the exception is thrown, so the
                        // activity log keeps refused activations too.
                        constructActivity(sysUserId, activity, activityType);
                        throw new NotPermittedException("Original creater can't activate the user");
                    }
                    retrievedDbo.setSuspended(false);
                    // The activating admin becomes validatorB, the counterpart to the value
                    // cleared on suspend.
                    retrievedDbo.setValidatorB(sysUserId);
                    retrievedDbo.setLastChangedBy(sysUserId);
                    userDao.save(retrievedDbo);
                    logger.info("User activated with id " + retrievedDbo.getUserId());
                    String activity = "Activated user with id "+retrievedDbo.getUserId();
                    String activityType = "Activate";
                    constructActivity(sysUserId, activity, activityType);
                } else {
                    // Activating an already active user only logs, without saving or recording
                    // activity.
                    logger.info("User with id " + retrievedDbo.getUserId() + " already activated");
                }
            } else {
                logger.warn("Unknown action received for managing a user");
                throw new NotAcceptableException("Action given for manageing users is not known");
            }
        } else {
            logger.warn("User does not have permission to manage a user");
            throw new NotPermittedException("User does not have permission to manage a user");
        }
    }

    /**
     * Deletes a user
     * @param dto takes user information
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/delete")
    @ResponseStatus(HttpStatus.OK)
    public void deleteUser(@RequestBody UserDto dto) {
        ValidateUser validateUser = new ValidateUser();

        // Check authentication and authority
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuth = new SimpleGrantedAuthority("USER_ADMIN");
        // As in the other write handlers, the acting id comes from the authentication name and
        // must be numeric.
        int sysUserId = Integer.parseInt(authentication.getName());

        if (authentication.getAuthorities().contains(userAdminAuth)) {
            logger.info("User has permission to delete a user, deleting now");
            validateUser.checkUserDelete(dto);
            // Validation and the existence lookup run only after the USER_ADMIN check has passed.
            UserDbo retrievedDbo = validateUser.checkUserExists(userDao, dto);
            
            // Check if there are enough UserAdmins after delete
            int noUserAdmins = userRoleDao.findCountByRole(2);
            // If the target holds role 2 and the count is 2 or fewer, the delete is refused. With
            // 3 user admins the count is 3, so the delete goes through and 2 remain. With 2, it is
            // refused. The loop throws on the first matching role.
            for(UserRoleDbo iterateUserRoles: retrievedDbo.getUserRoleDbos()) {
            	if(iterateUserRoles.getUserRolePKDbo().getRoleId() == 2 && noUserAdmins <= 2) {
            		logger.error("Delete is trying to remove a user admin role while there is only 2 left, cancelling delete");
            		throw new NotPermittedException("User Admin user cannot be deleted, only 2 User Admins are left");
            	}
            }
            
            // The delete uses the id from the DTO rather than the retrieved entity. The activity
            // is recorded only after the delete returns.
            userDao.delete(dto.getUserId());

            logger.info("User deleted");
            String activity = "Deleted user with id "+dto.getUserId();
            String activityType = "Deleted";
            constructActivity(sysUserId, activity, activityType);
        } else {
            logger.warn("User does not have permission to delete a user");
            throw new NotPermittedException("User does not have permission to delete a user");
        }
    }

    /**
     * Maps a search term
     */
    protected Specification<UserDbo> resolveUserSpecification(String searchParameters) {
        // CriteriaParser splits the search string into criteria. GenericSpecificationsBuilder then
        // turns each criterion into a UserSpecification and combines them into one Specification.
        CriteriaParser parser = new CriteriaParser();
        GenericSpecificationsBuilder<UserDbo> specBuilder = new GenericSpecificationsBuilder<UserDbo>();

        return specBuilder.build(parser.parse(searchParameters), UserSpecification::new);
    }

    /**
     * Records one activity row. userId is the acting user, not the target, and activityType is one
     * of the short labels passed by the handlers, such as Created, Updated, Suspend, Activate,
     * Failed or Deleted. Callers invoke it after their own save or delete, except the
     * failed-activation path, which calls it just before throwing.
     */
    private void constructActivity(int userId, String activity, String activityType) {
        ConverterUserActivity converterUserActivity = new ConverterUserActivity();
        UserActivityDto userActivityDto = new UserActivityDto();
        userActivityDto.setUserId(userId);
        userActivityDto.setActivity(activity);
        userActivityDto.setActivityType(activityType);
        // The DTO is converted to an entity so the activity repository can save it; the saved row
        // is not returned to the caller.
        UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
        userActivityDao.save(userActivityDbo);
        logger.info("User Activity Updated");
    }
}
