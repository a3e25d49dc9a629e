package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.UserHistoryDbo;
import com.elranix.dbp.persistence.dto.history.UserHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts user history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterUserHistory extends ConverterBase<UserHistoryDbo, UserHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public UserHistoryDbo toDBOInstance(UserHistoryDto dto) {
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
    public UserHistoryDto toDTOInstance(UserHistoryDbo dbo, UserHistoryDto dto) {
        UserHistoryDto userHistoryDto = (dto == null) ? new UserHistoryDto() : dto;

        PropertyMap<UserHistoryDbo, UserHistoryDto> userHistoryMap = new PropertyMap<UserHistoryDbo, UserHistoryDto>() {
            protected void configure() {
                map().setUserId(source.getUserHistoryPKDbo().getUserId());
                map().setRevisionNumber(source.getUserHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(userHistoryMap);

        try {
            modelMapper.map(dbo, userHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert User History DBO to User History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            userHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from User History DBO to User History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return userHistoryDto;
    }

    @Override
    public UserHistoryDbo updateDBOIntance(UserHistoryDto dto, UserHistoryDbo dbo) {
        return null;
    }
}
