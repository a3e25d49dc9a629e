/*
 * Converts one dock schedule item history entity into its DTO. ModelMapper copies the fields with
 * matching names. A property map takes the schedule item id and revision number from the composite
 * key and keeps the history timestamp out of automatic copying. The timestamp is then set through
 * the DTO's converting setter. A mapper configuration error or a date parse error is logged and
 * rethrown as InternalException, which Spring answers with 500 from a request handler.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockScheduleItemHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock schedule item history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockScheduleItemHistory extends ConverterBase<DockScheduleItemHistoryDbo, DockScheduleItemHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockScheduleItemHistoryDbo toDBOInstance(DockScheduleItemHistoryDto dto) {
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
    public DockScheduleItemHistoryDto toDTOInstance(DockScheduleItemHistoryDbo dbo, DockScheduleItemHistoryDto dto) {
        // When the caller hands in a DTO, that object is filled and returned; a null argument gets
        // a new DTO instead.
        DockScheduleItemHistoryDto dockScheduleItemHistoryDto = (dto == null) ? new DockScheduleItemHistoryDto() : dto;

        PropertyMap<DockScheduleItemHistoryDbo, DockScheduleItemHistoryDto> dockScheduleItemHistoryMap = new PropertyMap<DockScheduleItemHistoryDbo, DockScheduleItemHistoryDto>() {
            protected void configure() {
                // These calls run against ModelMapper's recording proxies. They declare that the
                // flat DTO fields come from the nested key; the entity's getters are not called
                // here.
                map().setDockScheduleItemId(source.getDockScheduleItemHistoryPKDbo().getDockScheduleItemId());
                map().setRevisionNumber(source.getDockScheduleItemHistoryPKDbo().getRevisionNumber());
                // Excluded so that the converting setter below is the only writer of this field.
                skip().setHistoryTimestamp(null);
            }
        };
        // A fresh mapper is created for every conversion, so no mapping state is shared between
        // calls or threads.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockScheduleItemHistoryMap);

        try {
            modelMapper.map(dbo, dockScheduleItemHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock schedule item History DBO to Dock schedule item History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // The history timestamp is converted for every row, with no null check.
            dockScheduleItemHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock schedule item History DBO to Dock schedule item History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockScheduleItemHistoryDto;
    }

    @Override
    public DockScheduleItemHistoryDbo updateDBOIntance(DockScheduleItemHistoryDto dto, DockScheduleItemHistoryDbo dbo) {
        return null;
    }
}
