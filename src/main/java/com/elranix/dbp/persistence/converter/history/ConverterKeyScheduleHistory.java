/*
 * Turns one key schedule history row into its DTO, filling a given DTO or a new one. A per-call
 * ModelMapper copies the key schedule id and revision number from the embedded key and skips the
 * three date properties. Those dates are then set through the DTO's converting setters, and
 * configuration or parse failures become InternalException after being logged.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleHistoryDbo;
import com.elranix.dbp.persistence.dto.history.KeyScheduleHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts key schedule history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterKeyScheduleHistory extends ConverterBase<KeyScheduleHistoryDbo, KeyScheduleHistoryDto> {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public KeyScheduleHistoryDbo toDBOInstance(KeyScheduleHistoryDto dto) {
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
    public KeyScheduleHistoryDto toDTOInstance(KeyScheduleHistoryDbo dbo, KeyScheduleHistoryDto dto) {
        KeyScheduleHistoryDto keyScheduleHistoryDto = (dto == null) ? new KeyScheduleHistoryDto() : dto;

        PropertyMap<KeyScheduleHistoryDbo, KeyScheduleHistoryDto> keyScheduleHistoryMap = new PropertyMap<KeyScheduleHistoryDbo, KeyScheduleHistoryDto>() {
            protected void configure() {
                map().setKeyScheduleId(source.getKeyScheduleHistoryPKDbo().getKeyScheduleId());
                map().setRevisionNumber(source.getKeyScheduleHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
                // Start and end are skipped like the timestamp because they are set below through
                // converting setters.
                skip().setStart(null);
                skip().setEnd(null);
            }
        };
        // A new mapper per call keeps no state between calls and never registers this type pair
        // twice.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(keyScheduleHistoryMap);

        try {
            modelMapper.map(dbo, keyScheduleHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Key schedule History DBO to Key schedule History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            keyScheduleHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
            // A null start or end is left out rather than converted, so a new DTO keeps its
            // default and a reused DTO keeps its earlier value; the history timestamp is converted
            // without this check.
            if (dbo.getStart() != null) {
                keyScheduleHistoryDto.setStartDateConverted(dbo.getStart());
            }
            if (dbo.getEnd() != null) {
                keyScheduleHistoryDto.setEndDateConverted(dbo.getEnd());
            }
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Key schedule History DBO to Key schedule History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return keyScheduleHistoryDto;
    }

    /**
     * Like the other DTO-to-DBO method, returns null and leaves the given DBO unchanged.
     */
    @Override
    public KeyScheduleHistoryDbo updateDBOIntance(KeyScheduleHistoryDto dto, KeyScheduleHistoryDbo dbo) {
        return null;
    }
}
