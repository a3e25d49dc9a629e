/*
 * Turns one key task item history row into its DTO, filling a given DTO or a new one. Each call
 * configures a new ModelMapper that copies the key schedule item id and revision number out of the
 * embedded key and skips the history timestamp. It then fills the timestamp through the DTO's
 * converting setter, and mapper configuration or parse errors end as a logged InternalException.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.KeyTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dto.history.KeyTaskItemHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts key task item history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterKeyTaskItemHistory extends ConverterBase<KeyTaskItemHistoryDbo, KeyTaskItemHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Gives null for any DTO, null included, without throwing.
     */
    @Override
    public KeyTaskItemHistoryDbo toDBOInstance(KeyTaskItemHistoryDto dto) {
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
    public KeyTaskItemHistoryDto toDTOInstance(KeyTaskItemHistoryDbo dbo, KeyTaskItemHistoryDto dto) {
        // A supplied DTO is updated in place and returned; unmatched properties keep their earlier
        // values.
        KeyTaskItemHistoryDto keyTaskItemHistoryDto = (dto == null) ? new KeyTaskItemHistoryDto() : dto;

        PropertyMap<KeyTaskItemHistoryDbo, KeyTaskItemHistoryDto> keyTaskItemHistoryMap = new PropertyMap<KeyTaskItemHistoryDbo, KeyTaskItemHistoryDto>() {
            protected void configure() {
                // Example: a key holding key schedule item id 5 and revision 2 gives
                // keyScheduleItemId 5 and revisionNumber 2.
                map().setKeyScheduleItemId(source.getKeyTaskItemHistoryPKDbo().getKeyScheduleItemId());
                map().setRevisionNumber(source.getKeyTaskItemHistoryPKDbo().getRevisionNumber());
                // The null is a DSL placeholder; skipping stops the implicit matcher from filling
                // the timestamp before the converting setter below.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(keyTaskItemHistoryMap);

        try {
            modelMapper.map(dbo, keyTaskItemHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Key task item History DBO to Key task item History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            keyTaskItemHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Key task item History DBO to Key task item History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return keyTaskItemHistoryDto;
    }

    /**
     * Returns null and leaves the given DBO as it was.
     */
    @Override
    public KeyTaskItemHistoryDbo updateDBOIntance(KeyTaskItemHistoryDto dto, KeyTaskItemHistoryDbo dbo) {
        return null;
    }
}
