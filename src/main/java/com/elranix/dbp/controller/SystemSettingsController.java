package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.SecurityUtils;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.SystemSettingsDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.SystemSettings;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.SystemSettingsRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller to read and update the {@link SystemSettings}
 * 
 */

@Controller
@RequestMapping("/dbpservice/system")
public class SystemSettingsController {

    /** Logger for this class. */
    protected final Log logger = LogFactory.getLog(getClass());

    @Autowired
    private SystemSettingsRepository systemSettingsDao;

    @Autowired
    private UserActivityRepository userActivityDao;

    @Autowired
    private ConfigAttributes config;
    

	/**
	 * Find all system settings in the system.
	 * <p>
	 * If no settings exist an empty settings object is returned.
	 * 
	 * @return The system settings DTO object
	 * 
	 * @throws NotPermittedException when the user is not an admin
	 */
  @RequestMapping(value = "/get", method = RequestMethod.GET)
  @ResponseBody
  public SystemSettings findAll() {
	  // If no settings row is stored, an empty object with default field values is returned.
	  SystemSettings result = new SystemSettings();
	  Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

	    // Only admins may read settings. Other users get NotPermittedException after a warning is
	    // logged.
	    if (SecurityUtils.hasRole(authentication, SecurityUtils.ROLE_ADMIN)) {
	    	SystemSettingsDbo dufSystemSettings = systemSettingsDao.findSystemSettings();
	    	
	    	if (dufSystemSettings != null) {
	    		result.setId(dufSystemSettings.getId());
	    		result.setTimeout(dufSystemSettings.getTimeout());
	    	}
	    	logger.info("Get for docks finished processing");
	    	return result;
	    }
	    logger.warn("User does not have permission to get system settings.");
		throw new NotPermittedException("User does not have permission to get system settnigs.");
  }


	/**
	 * Updates the data for a system settings object.
	 * 
	 * @param dto The data service representation of a system settings object to be updated
	 * 
	 * @throws NotPermittedException when the user is not an admin
	 */
  @RequestMapping(value = "/update", method = RequestMethod.PUT)
  @ResponseStatus(HttpStatus.OK)
  public void updateDock(@RequestBody SystemSettings dto) {
	Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
	// The user id is parsed before the role check, so a non-numeric name fails with
	// NumberFormatException even for non-admins.
	int sysUserId = Integer.parseInt(authentication.getName());

	// Check Roles of the user
	if (SecurityUtils.hasRole(authentication, SecurityUtils.ROLE_ADMIN)) {
		logger.info("User has permission to update a system settings, updating now");
		
		// Get system settings
	    SystemSettingsDbo systemSettings = systemSettingsDao.findSystemSettings();
	    
	    // The first update creates the single settings row with id 1 and a timeout of 10. Values
	    // from the DTO are then applied on top.
	    if(systemSettings == null){
			logger.warn("System settings was null...creating it.");
			
			systemSettings = new SystemSettingsDbo();
			systemSettings.setId(1);
			systemSettings.setLastChangedBy(sysUserId);
			systemSettings.setTimeout(10);
			
	    }

	    // Update the values given
        if (dto.getTimeout() != null) {
		    // A null timeout in the DTO leaves the stored timeout unchanged.
		    systemSettings.setTimeout(dto.getTimeout());
            // A session timeout set in server configuration takes precedence. The new value is
            // still saved, but the live timeout changes, converted from minutes, only when no
            // value is configured.
            if (config.getSessionTimeout() == null) {
            	config.setActiveTimeoutFromMinutes(dto.getTimeout());
            } else {
				if(logger.isInfoEnabled())	logger.info("Session timeout configured in server config. Not override active timeout.");
			}
	    }
		// The last editor is recorded on every update, even when no field changed.
		systemSettings.setLastChangedBy(sysUserId);
	    systemSettingsDao.save(systemSettings);
	    
	// The activity is recorded only after the save returns, so a failed save leaves no activity
	// entry.
	String activity = "Updated system settings";
	String activityType = "Updated";
	
	// Create activity
	constructActivity(sysUserId, activity, activityType);
	return;
  	}else{
		logger.warn("User does not have permission to update docks");
		throw new NotPermittedException("User does not have permission to update docks");
	}
  }

	/**
	 * Creates a new user activity object based on the  given parameters
	 *
	 * @param userId The userId
	 * @param activity The title of the activity
	 * @param activityType The type of activity (Created/Deleted/Updated)
	 *
	 */
	private void constructActivity(int userId, String activity, String activityType){
		// Only the user id, activity text and type are set before the DTO is converted to an
		// entity and saved.
		ConverterUserActivity converterUserActivity = new ConverterUserActivity();

		// User activity dto
		UserActivityDto userActivityDto = new UserActivityDto();

		// Store creation activity of the user
		userActivityDto.setUserId(userId);
		userActivityDto.setActivity(activity);
		userActivityDto.setActivityType(activityType);

		// User activity dbo
		UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
		userActivityDao.save(userActivityDbo);
		logger.info("User Activity Updated");
	}
  
}
