package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dto.MinimalUserDto;

/**
 * Converts a User DBO model to a minimal user DTO model.
 * Only the user id, full name and last name are copied.
 */
public class ConverterMinimalUser {


    public static MinimalUserDto fromDbo(UserDbo dboUser) {
        
        MinimalUserDto minimalUser = new MinimalUserDto();
        
        minimalUser.setUserId(dboUser.getUserId());
        minimalUser.setFullname(dboUser.getFullname());
        minimalUser.setLastname(dboUser.getLastname());
        
        return minimalUser;
    }

}
