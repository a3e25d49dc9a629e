/*
 * Turns one key task history row into its DTO, filling a given DTO or a new one. A fresh
 * ModelMapper per call uses a property map that takes the key task id and revision number from the
 * embedded key and skips the history timestamp. That timestamp is set afterwards through the DTO's
 * converting setter.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.KeyTaskHistoryDbo;
import com.elranix.dbp.persistence.dto.history.KeyTaskHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts key task history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterKeyTaskHistory extends ConverterBase<KeyTaskHistoryDbo, KeyTaskHistoryDto> {

    /**
     * Uses the runtime class as the log name, so subclasses log under their own name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public KeyTaskHistoryDbo toDBOInstance(KeyTaskHistoryDto dto) {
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
    public KeyTaskHistoryDto toDTOInstance(KeyTaskHistoryDbo dbo, KeyTaskHistoryDto dto) {
        KeyTaskHistoryDto keyTaskHistoryDto = (dto == null) ? new KeyTaskHistoryDto() : dto;

        PropertyMap<KeyTaskHistoryDbo, KeyTaskHistoryDto> keyTaskHistoryMap = new PropertyMap<KeyTaskHistoryDbo, KeyTaskHistoryDto>() {
            protected void configure() {
                // Example: an embedded key with key task id 12 and revision 4 yields keyTaskId 12
                // and revisionNumber 4 on the DTO.
                map().setKeyTaskId(source.getKeyTaskHistoryPKDbo().getKeyTaskId());
                map().setRevisionNumber(source.getKeyTaskHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
            }
        };
        // Built per call, so this type pair is registered once per mapper and no state carries
        // over between calls.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(keyTaskHistoryMap);

        try {
            modelMapper.map(dbo, keyTaskHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Key task History DBO to Key task History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // The setter declares ParseException; an unparseable timestamp is logged and rethrown
            // as InternalException after the other properties are already mapped.
            keyTaskHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Key task History DBO to Key task History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return keyTaskHistoryDto;
    }

    @Override
    public KeyTaskHistoryDbo updateDBOIntance(KeyTaskHistoryDto dto, KeyTaskHistoryDbo dbo) {
        return null;
    }
}
