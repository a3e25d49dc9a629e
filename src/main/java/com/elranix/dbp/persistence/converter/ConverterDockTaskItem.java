package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemPKDbo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Builds task item rows, keyed by the pair of schedule item id and task id.
 */
public class ConverterDockTaskItem {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Generates the DockTaskItemDbo object using the DockTaskDbo and DockScheduleItemDbo
     *
     * @param dockTaskDbo The DockTaskDbo object to generate the DockTaskItemDbo with
     * @param dockScheduleItemDbo The DockScheduleItemDbo object to generate the DockTaskItemDbo with
     * @return Converted DockTaskItemDbo object
     */
    public DockTaskItemDbo toDBOInstance(DockTaskDbo dockTaskDbo, DockScheduleItemDbo dockScheduleItemDbo){
        DockTaskItemDbo dockTaskItemDbo = new DockTaskItemDbo();
        // The key is the composite of schedule item id and task id. Both source objects must
        // already have their ids, or the key gets whatever unassigned value their getters return.
        DockTaskItemPKDbo dockTaskItemPKDbo = new DockTaskItemPKDbo();

        // Retrieve the user who is logged on
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        String sysUserId = authentication.getName();

        dockTaskItemPKDbo.setDockScheduleItemId(dockScheduleItemDbo.getDockScheduleItemId());
        dockTaskItemPKDbo.setDockTaskId(dockTaskDbo.getDockTaskId());
        dockTaskItemDbo.setDockTaskItemPKDbo(dockTaskItemPKDbo);
        // Every new task item starts as "Pending", with the same description in both builders.
        dockTaskItemDbo.setStatus("Pending");
        dockTaskItemDbo.setStatusDescription("Awaiting Schedule to start");
        // Integer.parseInt requires the logged-on name to be a numeric user id.
        dockTaskItemDbo.setLastChangedBy(Integer.parseInt(sysUserId)); // Assign the last change to the current user

        return dockTaskItemDbo;
    }

    /**
     * System variant: it takes raw ids, reads no authentication, and records user id 1.
     */
    public DockTaskItemDbo createSystemDockTaskItem(int dockScheduleItemId, int dockTaskId) {
        DockTaskItemDbo dockTaskItemDbo = new DockTaskItemDbo();
        DockTaskItemPKDbo dockTaskItemPKDbo = new DockTaskItemPKDbo();

        dockTaskItemPKDbo.setDockScheduleItemId(dockScheduleItemId);
        dockTaskItemPKDbo.setDockTaskId(dockTaskId);

        dockTaskItemDbo.setDockTaskItemPKDbo(dockTaskItemPKDbo);
        dockTaskItemDbo.setStatus("Pending");
        dockTaskItemDbo.setStatusDescription("Awaiting Schedule to start");
        dockTaskItemDbo.setLastChangedBy(1);
        return dockTaskItemDbo;
    }
}
