/*
 * Turns one dock task item history row into its DTO, filling a given DTO or a new one. Each call
 * builds its own ModelMapper. Its property map lifts the item id and revision number out of the
 * embedded key and keeps the history timestamp out of automatic matching. The timestamp is then
 * copied through the DTO's converting setter, and mapper or parse failures are logged and rethrown
 * as InternalException.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.DockTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockTaskItemHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts dock task item history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterDockTaskItemHistory extends ConverterBase<DockTaskItemHistoryDbo, DockTaskItemHistoryDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public DockTaskItemHistoryDbo toDBOInstance(DockTaskItemHistoryDto dto) {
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
    public DockTaskItemHistoryDto toDTOInstance(DockTaskItemHistoryDbo dbo, DockTaskItemHistoryDto dto) {
        // A passed-in DTO is filled in place and returned; properties the mapper leaves unmatched
        // keep their earlier values.
        DockTaskItemHistoryDto dockTaskItemHistoryDto = (dto == null) ? new DockTaskItemHistoryDto() : dto;

        PropertyMap<DockTaskItemHistoryDbo, DockTaskItemHistoryDto> dockTaskItemHistoryMap = new PropertyMap<DockTaskItemHistoryDbo, DockTaskItemHistoryDto>() {
            protected void configure() {
                // Example: a key with dock schedule item id 7 and revision 3 gives a DTO with
                // dockScheduleItemId 7 and revisionNumber 3.
                map().setDockScheduleItemId(source.getDockTaskItemHistoryPKDbo().getDockScheduleItemId());
                map().setRevisionNumber(source.getDockTaskItemHistoryPKDbo().getRevisionNumber());
                // The null is only a placeholder in the mapping DSL; the timestamp is set after
                // mapping, from the DBO.
                skip().setHistoryTimestamp(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockTaskItemHistoryMap);

        try {
            modelMapper.map(dbo, dockTaskItemHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock task item History DBO to Dock task item History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        // Runs only after mapping succeeded, so a parse failure leaves a passed-in DTO filled
        // except for the timestamp.
        try {
            dockTaskItemHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock task item History DBO to Dock task item History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockTaskItemHistoryDto;
    }

    @Override
    public DockTaskItemHistoryDbo updateDBOIntance(DockTaskItemHistoryDto dto, DockTaskItemHistoryDbo dbo) {
        return null;
    }
}
