/*
 * Builds a DTO from one dock history entity in three steps. ModelMapper copies the fields whose
 * names match. An explicit property map fills the id fields from the entity's composite key and
 * keeps the date fields out. The dates are then set through the DTO's converting setters. Any
 * mapping or date error ends as an InternalException, which Spring answers with 500 when it leaves
 * a request handler.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockHistory extends ConverterBase<DockHistoryDbo, DockHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockHistoryDbo toDBOInstance(DockHistoryDto dto) {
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
    public DockHistoryDto toDTOInstance(DockHistoryDbo dbo, DockHistoryDto dto) {
        // A passed DTO is filled in place and returned. Fields not written below, such as
        // lastOnline when the entity has none, keep their earlier values.
        DockHistoryDto dockHistoryDto = (dto == null) ? new DockHistoryDto() : dto;

        PropertyMap<DockHistoryDbo, DockHistoryDto> dockHistoryMap = new PropertyMap<DockHistoryDbo, DockHistoryDto>() {
            protected void configure() {
                map().setDockId(source.getDockHistoryPKDbo().getDockId());
                map().setRevisionNumber(source.getDockHistoryPKDbo().getRevisionNumber());
                // Both dates are kept out of automatic mapping because the converting setters
                // below fill them.
                skip().setHistoryTimestamp(null);
                skip().setLastOnline(null);
            }
        };
        // A new mapper on each call shares no mapping state between calls or threads.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockHistoryMap);

        try {
            modelMapper.map(dbo, dockHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock History DBO to Dock History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            dockHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
            // lastOnline may be null and is converted only when present; the history timestamp is
            // converted unconditionally.
            if (dbo.getLastOnline() != null) {
                dockHistoryDto.setLastOnlineDateConverted(dbo.getLastOnline());
            }
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock History DBO to Dock History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockHistoryDto;
    }

    @Override
    public DockHistoryDbo updateDBOIntance(DockHistoryDto dto, DockHistoryDbo dbo) {
        return null;
    }
}
