/*
 * Builds one upgrade schedule covering every dock that lacks a given package and has been active
 * within a recent window. It checks that the package exists and fetches the qualifying dock ids.
 * It then saves one inactive, uncompleted schedule and one upgrade task, and for each dock a
 * schedule item plus a pending task item linking that item to the task. The returned summary
 * echoes the request fields with the new schedule id and the number of docks covered.
 */
package com.elranix.dbp.service;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemPKDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dto.CreateAllPackageSchedule;
import com.elranix.dbp.persistence.dto.CreateAllPackageScheduleResult;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DockService {

    protected final Log logger = LogFactory.getLog(getClass());

    @Autowired
    private DockScheduleRepository dockScheduleDao;

    @Autowired
    private DockScheduleItemRepository dockScheduleItemDao;

    @Autowired
    private DockTaskRepository dockTaskDao;

    @Autowired
    private DockTaskItemRepository dockTaskItemDao;

    @Autowired
    private DockRepository dockDao;

    @Autowired
    private PackageRepository packageRepository;

    /**
     * Parsing uses a default, lenient SimpleDateFormat, so out-of-range fields roll over instead
     * of failing and text after a valid prefix is ignored; a ParseException becomes an
     * InternalException that aborts the caller.
     */
    private Date generateDate(String dateString) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            logger.error("Date could not be parsed for conversion from Dock Task DTO to Dock task DBO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return date;

    }

    public CreateAllPackageScheduleResult scheduleAllDocksByPackage(Integer userId, Integer packageId, CreateAllPackageSchedule dto) {

        // Ensure that the package exists
        PackageDbo dboPackage = packageRepository.findOne(packageId);
        
        // Throw Exception if package doesn't exist
        if (dboPackage == null) {
            logger.error("Could not schedule all docks by package. Package " + packageId + " + not found!");
            throw new ContentNotFoundException("Package with id " + packageId + " not found");
        }

        // Selecting all docks without package package selected and active since given number of days
        // If none is provided 7 days is taken
        Integer days = dto.getActiveSinceDays() == null ? 7 : dto.getActiveSinceDays();
        // Subtracting days keeps the current clock time, so with activeSinceDays of 3 the cutoff
        // is the same time of day three days earlier, not midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);

        logger.debug("calendar now  " + calendar);

        // Select the list of all docks with the given parameters
        List<Integer> dockIds = dockDao.findWithoutPackage(calendar.getTime(), packageId);
        // An empty result is raised as an error, so nothing is saved when no dock qualifies.
        if (dockIds.isEmpty()) {
            logger.error("All the docks already have package (" + packageId + ") installed!");
            throw new InternalException("All the docks already have the package installed.");
        }

        // Create Dock Schedule entity
        DockScheduleDbo dockScheduleDbo = new DockScheduleDbo();

        dockScheduleDbo.setActive(false); // Not active by default
        dockScheduleDbo.setCompleted(false); // Not completed by default

        dockScheduleDbo.setRequesterId(userId);
        dockScheduleDbo.setName(dto.getName());
        dockScheduleDbo.setDescription(dto.getDescription());
        // Both dates are parsed before the first save, so a malformed start or end string throws
        // before any record is written.
        dockScheduleDbo.setStart(generateDate(dto.getStartDate()));
        dockScheduleDbo.setEnd(generateDate(dto.getEndDate()));
        dockScheduleDbo.setLastChangedBy(userId);
        dockScheduleDao.save(dockScheduleDbo);

        // Create Dock Task
        DockTaskDbo dboDockTask = new DockTaskDbo();
        // The task links to the schedule through the id read back from the saved schedule object,
        // so save must have set it on that instance.
        dboDockTask.setDockScheduleId(dockScheduleDbo.getDockScheduleId());
        dboDockTask.setLastChangedBy(userId);
        dboDockTask.setType("Upgrade");
        dboDockTask.setPackageId(packageId);
        dockTaskDao.save(dboDockTask);

        // Now we have all the docks without packages with given packageId
        int schedulesCreated = 0;
        for (Integer dockId : dockIds) {

            // Create the Dock Schedule Item
            DockScheduleItemDbo dockScheduleItem = new DockScheduleItemDbo();
            dockScheduleItem.setDockId(dockId);
            dockScheduleItem.setDockScheduleId(dockScheduleDbo.getDockScheduleId());
            dockScheduleItem.setLastChangedBy(userId);
            dockScheduleItemDao.save(dockScheduleItem);

            // create dock task item
            DockTaskItemDbo dockTaskItem = new DockTaskItemDbo();
            // Each task item is keyed by this dock's schedule item id paired with the one shared
            // task id, so every dock gets its own pending entry under the same task.
            dockTaskItem.setDockTaskItemPKDbo(new DockTaskItemPKDbo(dockScheduleItem.getDockScheduleItemId(),
                    dboDockTask.getDockTaskId()));
            dockTaskItem.setStatus("Pending");
            dockTaskItem.setLastChangedBy(userId);
            dockTaskItemDao.save(dockTaskItem);

            // The counter rises once per dock id, so it ends equal to the number of ids the lookup
            // returned.
            schedulesCreated++;
        }

        CreateAllPackageScheduleResult result = new CreateAllPackageScheduleResult();

        result.setScheduleId(dockScheduleDbo.getDockScheduleId());
        result.setDockScheduleCount(schedulesCreated);
        // The raw request value is echoed, so a request that left the day count empty gets null
        // back here even though 7 days were used for the lookup.
        result.setActiveSinceDays(dto.getActiveSinceDays());
        result.setName(dto.getName());
        result.setDescription(dto.getDescription());
        result.setStartDate(dto.getStartDate());
        result.setEndDate(dto.getEndDate());

        return result;
    }
}
