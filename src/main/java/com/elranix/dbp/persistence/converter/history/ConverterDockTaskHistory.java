/*
 * Converts one dock task history entity into its DTO. ModelMapper copies same-named fields. An
 * explicit property map adds the task id and revision number from the composite key and excludes
 * the history timestamp. The timestamp is then written through the DTO's converting setter.
 * Configuration errors from the mapper and parse errors from the date both surface as
 * InternalException, which Spring answers with 500 from a request handler.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockTaskHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockTaskHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock task history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockTaskHistory extends ConverterBase<DockTaskHistoryDbo, DockTaskHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockTaskHistoryDbo toDBOInstance(DockTaskHistoryDto dto) {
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
    public DockTaskHistoryDto toDTOInstance(DockTaskHistoryDbo dbo, DockTaskHistoryDto dto) {
        // A supplied DTO is filled in place and returned; with null, a new DTO is created.
        DockTaskHistoryDto dockTaskHistoryDto = (dto == null) ? new DockTaskHistoryDto() : dto;

        PropertyMap<DockTaskHistoryDbo, DockTaskHistoryDto> dockTaskHistoryMap = new PropertyMap<DockTaskHistoryDbo, DockTaskHistoryDto>() {
            protected void configure() {
                // Recorded through ModelMapper's proxies: this names the key getters as sources
                // for the flat DTO fields without calling them on the entity here.
                map().setDockTaskId(source.getDockTaskHistoryPKDbo().getDockTaskId());
                map().setRevisionNumber(source.getDockTaskHistoryPKDbo().getRevisionNumber());
                // Left to the converting setter below, so the mapper never writes this field.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockTaskHistoryMap);

        try {
            modelMapper.map(dbo, dockTaskHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock task History DBO to Dock task History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // The timestamp is converted for every row, with no null check.
            dockTaskHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock task History DBO to Dock task History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockTaskHistoryDto;
    }

    @Override
    public DockTaskHistoryDbo updateDBOIntance(DockTaskHistoryDto dto, DockTaskHistoryDbo dbo) {
        return null;
    }
}
