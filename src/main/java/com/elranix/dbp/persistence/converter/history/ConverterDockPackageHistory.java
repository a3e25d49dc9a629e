/*
 * Turns one dock package history entity into its DTO. ModelMapper copies the fields with matching
 * names. A property map supplies the dock id and revision number from the composite key and leaves
 * the history timestamp alone. That timestamp is then set through the DTO's converting setter.
 * Mapper configuration errors and date parse errors are both rethrown as InternalException, so a
 * request handler answers 500.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockPackageHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockPackageHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock package history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockPackageHistory extends ConverterBase<DockPackageHistoryDbo, DockPackageHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockPackageHistoryDbo toDBOInstance(DockPackageHistoryDto dto) {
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
    public DockPackageHistoryDto toDTOInstance(DockPackageHistoryDbo dbo, DockPackageHistoryDto dto) {
        // Given a DTO, the method fills and returns that same object; otherwise it starts from a
        // new one.
        DockPackageHistoryDto dockPackageHistoryDto = (dto == null) ? new DockPackageHistoryDto() : dto;

        PropertyMap<DockPackageHistoryDbo, DockPackageHistoryDto> dockPackageHistoryMap = new PropertyMap<DockPackageHistoryDbo, DockPackageHistoryDto>() {
            protected void configure() {
                // The property map is recorded through ModelMapper's proxies: these calls name the
                // source getters and do not run them on the entity at this point.
                map().setDockId(source.getDockPackageHistoryPKDbo().getDockId());
                map().setRevisionNumber(source.getDockPackageHistoryPKDbo().getRevisionNumber());
                // Kept out of automatic mapping; only the converting setter below writes this
                // field.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockPackageHistoryMap);

        try {
            modelMapper.map(dbo, dockPackageHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock package History DBO to Dock package History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // The timestamp is converted for every row, with no null check.
            dockPackageHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock package History DBO to Dock package History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockPackageHistoryDto;
    }

    @Override
    public DockPackageHistoryDbo updateDBOIntance(DockPackageHistoryDto dto, DockPackageHistoryDbo dbo) {
        return null;
    }
}
