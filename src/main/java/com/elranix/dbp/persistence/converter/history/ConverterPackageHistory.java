/*
 * Turns one package history row into its DTO, filling a given DTO or a new one. A ModelMapper
 * built for the call copies the package id and revision number from the embedded key and skips the
 * history timestamp. The DTO's converting setter fills that timestamp afterwards, and a failure in
 * either step is logged and rethrown as InternalException.
 */
package com.elranix.dbp.persistence.converter.history;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.converter.ConverterBase;
import com.elranix.dbp.persistence.dbo.history.PackageHistoryDbo;
import com.elranix.dbp.persistence.dto.history.PackageHistoryDto;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

/**
 * Converts package history rows to DTOs. The rows are written by database triggers only, so the
 * DTO to DBO directions are not supported and return null.
 */
public class ConverterPackageHistory extends ConverterBase<PackageHistoryDbo, PackageHistoryDto> {

    /**
     * Logs under the runtime class name, so a subclass gets its own log name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public PackageHistoryDbo toDBOInstance(PackageHistoryDto dto) {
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
    public PackageHistoryDto toDTOInstance(PackageHistoryDbo dbo, PackageHistoryDto dto) {
        // When a DTO is passed in, that same object is filled and returned.
        PackageHistoryDto packageHistoryDto = (dto == null) ? new PackageHistoryDto() : dto;

        PropertyMap<PackageHistoryDbo, PackageHistoryDto> packageHistoryMap = new PropertyMap<PackageHistoryDbo, PackageHistoryDto>() {
            protected void configure() {
                // Example: package id 9 with revision 1 in the key gives packageId 9 and
                // revisionNumber 1.
                map().setPackageId(source.getPackageHistoryPKDbo().getPackageId());
                map().setRevisionNumber(source.getPackageHistoryPKDbo().getRevisionNumber());
                skip().setHistoryTimestamp(null);
            }
        };
        // A new mapper per call avoids registering this type pair twice and shares nothing between
        // calls.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(packageHistoryMap);

        try {
            modelMapper.map(dbo, packageHistoryDto);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Package History DBO to Package History DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try {
            // Runs only once mapping succeeded; a parse failure still leaves the mapped properties
            // on a passed-in DTO.
            packageHistoryDto.setHistoryTimestampConverted(dbo.getHistoryTimestamp());
        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Package History DBO to Package History DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return packageHistoryDto;
    }

    @Override
    public PackageHistoryDbo updateDBOIntance(PackageHistoryDto dto, PackageHistoryDbo dbo) {
        return null;
    }
}
