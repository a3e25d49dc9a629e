/*
 * Turns one key schedule item history row into its DTO, filling a given DTO or a new one. The
 * property map built on each call copies the item id and revision number from the embedded key and
 * skips the history timestamp. The DTO's converting setter fills that timestamp after mapping, and
 * a failure in either step ends as a logged InternalException.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dto.history.KeyScheduleItemHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts key schedule item history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterKeyScheduleItemHistory extends ConverterBase<KeyScheduleItemHistoryDbo, KeyScheduleItemHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Returns null for every DTO, including null, rather than throwing.
     */
    @Override
    public KeyScheduleItemHistoryDbo toDBOInstance(KeyScheduleItemHistoryDto dto) {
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
    public KeyScheduleItemHistoryDto toDTOInstance(KeyScheduleItemHistoryDbo dbo, KeyScheduleItemHistoryDto dto) {
        // Passing a DTO reuses it, so the returned object is the argument itself; with null a new
        // DTO is created.
        KeyScheduleItemHistoryDto keyScheduleItemHistoryDto = (dto == null) ? new KeyScheduleItemHistoryDto() : dto;

        PropertyMap<KeyScheduleItemHistoryDbo, KeyScheduleItemHistoryDto> keyScheduleItemHistoryMap = new PropertyMap<KeyScheduleItemHistoryDbo, KeyScheduleItemHistoryDto>() {
            protected void configure() {
                map().setKeyScheduleItemId(source.getKeyScheduleItemHistoryPKDbo().getKeyScheduleItemId());
                map().setRevisionNumber(source.getKeyScheduleItemHistoryPKDbo().getRevisionNumber());
                // Skipping the timestamp keeps the implicit matcher from copying the raw value;
                // the null argument only serves the mapping DSL.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(keyScheduleItemHistoryMap);

        try {
            // ModelMapper raises ConfigurationException here when it cannot settle the mapping,
            // for example on ambiguous matches; it is logged and replaced by InternalException.
            modelMapper.map(dbo, keyScheduleItemHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Key schedule item History DBO to Key schedule item History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // Runs after mapping, so a parse failure leaves the other properties already filled.
            keyScheduleItemHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Key schedule item History DBO to Key schedule item History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return keyScheduleItemHistoryDto;
    }

    @Override
    public KeyScheduleItemHistoryDbo updateDBOIntance(KeyScheduleItemHistoryDto dto, KeyScheduleItemHistoryDbo dbo) {
        return null;
    }
}
