/*
 * Converts one dock schedule history entity into its DTO. ModelMapper copies same-named fields. A
 * property map fills the schedule id and revision number from the composite key and excludes the
 * three dates. The dates are then written through the DTO's converting setters, start and end only
 * when the entity has them. Mapping configuration errors and date parse errors both leave as
 * InternalException, which Spring answers with 500 from a request handler.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockScheduleHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockScheduleHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock schedule history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockScheduleHistory extends ConverterBase<DockScheduleHistoryDbo, DockScheduleHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockScheduleHistoryDbo toDBOInstance(DockScheduleHistoryDto dto) {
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
    public DockScheduleHistoryDto toDTOInstance(DockScheduleHistoryDbo dbo, DockScheduleHistoryDto dto) {
        // A supplied DTO is reused as the target, so a start or end missing on the entity leaves
        // whatever that DTO held before.
        DockScheduleHistoryDto dockScheduleHistoryDto = (dto == null) ? new DockScheduleHistoryDto() : dto;

        PropertyMap<DockScheduleHistoryDbo, DockScheduleHistoryDto> dockScheduleHistoryMap = new PropertyMap<DockScheduleHistoryDbo, DockScheduleHistoryDto>() {
            protected void configure() {
                map().setDockScheduleId(source.getDockScheduleHistoryPKDbo().getDockScheduleId());
                map().setRevisionNumber(source.getDockScheduleHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
                // Start and end are excluded like the timestamp, since ModelMapper would otherwise
                // copy them by name into fields that the converting setters own.
                skip().setStart(null);
                skip().setEnd(null);
            }
        };
        // Built fresh on each call; nothing in the mapper is shared between conversions.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockScheduleHistoryMap);

        try {
            modelMapper.map(dbo, dockScheduleHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock schedule History DBO to Dock schedule History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            dockScheduleHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
            // Start and end are optional on a schedule row, and each is parsed only when present.
            // A parse failure in any of the three dates stops the conversion.
            if (dbo.getStart() != null) {
                dockScheduleHistoryDto.setStartDateConverted(dbo.getStart());
            }
            if (dbo.getEnd() != null) {
                dockScheduleHistoryDto.setEndDateConverted(dbo.getEnd());
            }
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock schedule History DBO to Dock schedule History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockScheduleHistoryDto;
    }

    @Override
    public DockScheduleHistoryDbo updateDBOIntance(DockScheduleHistoryDto dto, DockScheduleHistoryDbo dbo) {
        return null;
    }
}
