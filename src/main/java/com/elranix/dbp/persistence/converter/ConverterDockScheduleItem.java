package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Builds the row that ties one dock to one dock schedule.
 */
public class ConverterDockScheduleItem {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Converts the DockDbo and the DockScheduleDbo objects to the corresponding DockScheduleItemDbo object
     *
     * @param dockDbo The DockDbo object to generate the DockScheduleItemDbo with
     * @param dockScheduleDbo The DockScheduleDbo object to generate the DockScheduleItemDbo with
     * @return Converted DockScheduleItemDbo object
     */
    public DockScheduleItemDbo toDBOInstance(DockDbo dockDbo, DockScheduleDbo dockScheduleDbo){
        DockScheduleItemDbo dockScheduleItemDbo = new DockScheduleItemDbo();

        // Retrieve the user who is logged on
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // Integer.parseInt below requires the logged-on name to be a numeric user id.
        String sysUserId = authentication.getName();

        dockScheduleItemDbo.setDockId(dockDbo.getDockId());//Set the Dock Schedule Item Foreign Key Dock Id
        // The schedule must already carry its id, because it is copied as the foreign key.
        dockScheduleItemDbo.setDockScheduleId(dockScheduleDbo.getDockScheduleId()); //Set the Dock Schedule Item Foreign Key Dock Schedule Id
        dockScheduleItemDbo.setLastChangedBy(Integer.parseInt(sysUserId)); // Assign the last change to the current user

        return dockScheduleItemDbo;
    }

    /**
     * System variant: it needs no authentication and records user id 1 as last changed by.
     */
    public DockScheduleItemDbo createSystemDockScheduleItem(int dockId, int dockScheduleId) {
        DockScheduleItemDbo dockScheduleItemDbo = new DockScheduleItemDbo();

        dockScheduleItemDbo.setDockId(dockId);
        dockScheduleItemDbo.setDockScheduleId(dockScheduleId);
        dockScheduleItemDbo.setLastChangedBy(1);

        return dockScheduleItemDbo;
    }
}
