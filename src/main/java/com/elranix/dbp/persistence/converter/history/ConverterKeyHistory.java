package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.KeyHistoryDbo;
import com.elranix.dbp.persistence.dto.history.KeyHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts key history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterKeyHistory extends ConverterBase<KeyHistoryDbo, KeyHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public KeyHistoryDbo toDBOInstance(KeyHistoryDto dto) {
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
    public KeyHistoryDto toDTOInstance(KeyHistoryDbo dbo, KeyHistoryDto dto) {
        KeyHistoryDto keyHistoryDto = (dto == null) ? new KeyHistoryDto() : dto;

        PropertyMap<KeyHistoryDbo, KeyHistoryDto> keyHistoryMap = new PropertyMap<KeyHistoryDbo, KeyHistoryDto>() {
            protected void configure() {
                map().setKeyId(source.getKeyHistoryPKDbo().getKeyId());
                map().setRevisionNumber(source.getKeyHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(keyHistoryMap);

        try {
            modelMapper.map(dbo, keyHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Key History DBO to Key History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            keyHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Key History DBO to Key History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return keyHistoryDto;
    }

    @Override
    public KeyHistoryDbo updateDBOIntance(KeyHistoryDto dto, KeyHistoryDbo dbo) {
        return null;
    }
}
