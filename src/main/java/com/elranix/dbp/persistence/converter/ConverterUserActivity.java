/*
 * Converts user activity records between database and API form using ModelMapper's name-based
 * property matching. Both DTO conversions also turn the stored activity timestamp into its
 * converted form through the DTO's own setter. The WithUser variant additionally resolves the
 * linked user's username. Mapping configuration errors and timestamp parse errors are logged and
 * rethrown as InternalException.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dto.UserActivityDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;

public class ConverterUserActivity extends ConverterBase<UserActivityDbo, UserActivityDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Convert API model to database model.
     *
     * @param toBeUpdated
     * @return
     */
    @Override
    public UserActivityDbo toDBOInstance(UserActivityDto toBeUpdated) {

        // The empty instance is replaced by the one ModelMapper builds from the DTO, so only
        // properties with matching names are filled.
        UserActivityDbo userActivityDbo = new UserActivityDbo();
        ModelMapper poModelMapper = new ModelMapper();
        try {
            userActivityDbo = poModelMapper.map(toBeUpdated, UserActivityDbo.class);
        }catch (ConfigurationException c) {
            logger.error("Couldn't convert User Activity DBO to User Activity DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }

        return userActivityDbo;
    }

    /**
     * Convert database model to API model.
     *
     * @param userActivityDbo
     * @param userActivityDto
     * @return
     */
    @Override
    public UserActivityDto toDTOInstance(UserActivityDbo userActivityDbo, UserActivityDto userActivityDto){
        userActivityDto = (userActivityDto == null) ? new UserActivityDto() : userActivityDto ;
        ModelMapper poModelMapper = new ModelMapper();
        try {
            // ModelMapper returns a new DTO, which replaces the default picked on the line above.
            userActivityDto = poModelMapper.map(userActivityDbo, UserActivityDto.class);
        }catch (ConfigurationException c) {
            logger.error("Couldn't convert User Activity DBO to User Activity DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try{
            // The timestamp is converted after mapping so that the converted value lands on the
            // mapped DTO. A ParseException from this setter aborts the whole conversion.
            userActivityDto.setActivityTimestampConverted(userActivityDbo.getActivityTimestamp());
        }
        catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from User Activity DBO to User Activity DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return userActivityDto;
    }

    /**
     * Convert database model to API model.
     *
     * @param userActivityDbo
     * @return
     */
    public UserActivityDto toDTOInstanceWithUser(UserActivityDbo userActivityDbo){
        // Unlike toDTOInstance, this variant takes no DTO to fill, and it also sets the username
        // of the user linked to the activity.
        UserActivityDto userActivityDto = new UserActivityDto();

        ModelMapper poModelMapper = new ModelMapper();
        try {
            userActivityDto = poModelMapper.map(userActivityDbo, UserActivityDto.class);
        }catch (ConfigurationException c) {
            logger.error("Couldn't convert User Activity DBO to User Activity DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try{
            userActivityDto.setActivityTimestampConverted(userActivityDbo.getActivityTimestamp());

            // An activity with no linked user gets the username "None" instead of failing on a
            // null user.
            if(userActivityDbo.getUserDbo() != null) {
                UserDbo tempUser = userActivityDbo.getUserDbo();
                userActivityDto.setUsername(tempUser.getUsername());
            }
            else {
                userActivityDto.setUsername("None");
            }

        }
        catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from User Activity DBO to User Activity DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return userActivityDto;
    }

    /**
     *
     * @param toBeUpdated
     * @param updatedUserActivity
     * @return
     */
    @Override
    public UserActivityDbo updateDBOIntance(UserActivityDto toBeUpdated, UserActivityDbo updatedUserActivity) {
        return null;
    }

}
