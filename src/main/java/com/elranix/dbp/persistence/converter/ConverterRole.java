/*
 * Turns role database objects into role API objects with ModelMapper, which matches properties by
 * name, and reports mapping configuration failures as InternalException after logging them.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.RoleDbo;
import com.elranix.dbp.persistence.dto.RoleDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;

public class ConverterRole extends ConverterBase<RoleDbo, RoleDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Convert API model to database model.
     *
     * @param toBeUpdated
     * @return
     */
    @Override
    public RoleDbo toDBOInstance(RoleDto toBeUpdated) {
        RoleDbo roleDbo = new RoleDbo();

        return roleDbo;
    }

    /**
     * Convert database model to API model.
     *
     * @param roleDbo
     * @param roleDto
     * @return
     */
    @Override
    public RoleDto toDTOInstance(RoleDbo roleDbo, RoleDto roleDto) {
        roleDto = (roleDto == null) ? new RoleDto() : roleDto ;
        ModelMapper poModelMapper = new ModelMapper();
        try {
            // The result is the fresh instance ModelMapper builds from roleDbo; the default chosen
            // on the line above is replaced here, and that replacement is what the method returns.
            roleDto = poModelMapper.map(roleDbo, RoleDto.class);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Role DBO to Role DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }

        logger.info("Role DBO converted successfully to Role DTO");

        return roleDto;
    }


    /**
     *
     * @param role
     * @param roleDto
     * @return
     */
    @Override
    public RoleDbo updateDBOIntance(RoleDto roleDto, RoleDbo role) {
        return null;
    }
}
