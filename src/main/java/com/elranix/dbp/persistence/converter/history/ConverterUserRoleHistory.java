/*
 * Turns one user role history row into its DTO, filling a given DTO or a new one. A per-call
 * ModelMapper copies the user id and revision number from the embedded key and skips the history
 * timestamp. That timestamp is then set through the DTO's converting setter, and configuration or
 * parse failures are logged and rethrown as InternalException.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.UserRoleHistoryDbo;
import com.elranix.dbp.persistence.dto.history.UserRoleHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts user role history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterUserRoleHistory extends ConverterBase<UserRoleHistoryDbo, UserRoleHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Null comes back for any DTO, including null.
     */
    @Override
    public UserRoleHistoryDbo toDBOInstance(UserRoleHistoryDto dto) {
        return null;
    }

    /**
     * Convert database model to API model. The ids of the embedded key are copied to the DTO.
     *
     * @param dbo
     * @param dto
     * @return
     */
    @Override
    public UserRoleHistoryDto toDTOInstance(UserRoleHistoryDbo dbo, UserRoleHistoryDto dto) {
        // A passed-in DTO is filled in place and returned.
        UserRoleHistoryDto userRoleHistoryDto = (dto == null) ? new UserRoleHistoryDto() : dto;

        PropertyMap<UserRoleHistoryDbo, UserRoleHistoryDto> userRoleHistoryMap = new PropertyMap<UserRoleHistoryDbo, UserRoleHistoryDto>() {
            protected void configure() {
                // Only the user id and revision are lifted from the key; other DTO properties come
                // from implicit name matching.
                map().setUserId(source.getUserRoleHistoryPKDbo().getUserId());
                map().setRevisionNumber(source.getUserRoleHistoryPKDbo().getRevisionNumber());
                // The null argument is only a placeholder in the mapping DSL.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(userRoleHistoryMap);

        try {
            // ConfigurationException arises here when the mapper cannot settle its mappings, such
            // as on ambiguous matches.
            modelMapper.map(dbo, userRoleHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert User role History DBO to User role History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            userRoleHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from User role History DBO to User role History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return userRoleHistoryDto;
    }

    /**
     * Returns null without reading either argument.
     */
    @Override
    public UserRoleHistoryDbo updateDBOIntance(UserRoleHistoryDto dto, UserRoleHistoryDbo dbo) {
        return null;
    }
}
