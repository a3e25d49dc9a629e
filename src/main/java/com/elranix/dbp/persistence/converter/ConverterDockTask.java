/*
 * Builds DockTaskDbo rows for a dock schedule in one of two ways. One maps a DockTaskDto through
 * ModelMapper and takes the schedule id and last-changed user from outside the DTO. The other
 * fills a fixed upgrade task for schedules the system creates. Both ways take the schedule foreign
 * key from the caller, never from the DTO.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dto.DockTaskDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterDockTask {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Converts the DTO object to the corresponding DBO object
     *
     * @param dto Dto object to be converted
     * @param dockScheduleDbo the DockScheduleDbo object used to generate the DockTaskDbo
     * @return Converted Dbo object
     */
    public DockTaskDbo toDBOInstance(DockTaskDto dto, DockScheduleDbo dockScheduleDbo) {
        DockTaskDbo dockTaskDbo = new DockTaskDbo();

        // Retrieve the user who is logged on
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // The authentication name must be a numeric user id, since it is parsed with
        // Integer.parseInt below. A non-numeric name throws NumberFormatException, which the
        // ConfigurationException catch does not intercept.
        String sysUserId = authentication.getName();

        // The skips stop ModelMapper from copying the DTO's change date and schedule id, so the
        // schedule id comes only from the passed DockScheduleDbo.
        PropertyMap<DockTaskDto, DockTaskDbo> dockTaskMap = new PropertyMap<DockTaskDto, DockTaskDbo>() {
            protected void configure() {
                skip().setLastChangedOn(null);
                skip().setDockScheduleId(0);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockTaskMap);
        try {
            dockTaskDbo = modelMapper.map(dto, DockTaskDbo.class);
            dockTaskDbo.setDockScheduleId(dockScheduleDbo.getDockScheduleId());
            dockTaskDbo.setLastChangedBy(Integer.parseInt(sysUserId)); // Assign the last change to the current user

        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock Task DBO to Dock Task DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        return dockTaskDbo;
    }

    /**
     * Used without a logged-on user: last changed by is fixed to user id 1, as in the system
     * schedule built by ConverterDockSchedule.
     */
    public DockTaskDbo createSystemDockTask(int dockScheduleId, int packageId) {
        DockTaskDbo dockTaskDbo = new DockTaskDbo();

        dockTaskDbo.setDockScheduleId(dockScheduleId);
        dockTaskDbo.setType("Upgrade");
        dockTaskDbo.setPackageId(packageId);
        dockTaskDbo.setLastChangedBy(1);

        return dockTaskDbo;
    }
}
