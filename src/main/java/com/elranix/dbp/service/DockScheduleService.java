/*
 * Creates a system-made install schedule for one dock and one package, unless the lookup already
 * finds a matching one. When the lookup returns nothing, converters build four records, and each
 * is saved in turn: the schedule, then the task, then the schedule item, then the task item. Each
 * record uses the generated id of the record saved before it. Any exception in that chain is
 * logged and swallowed, so callers get no signal that it failed.
 */
package com.elranix.dbp.service;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterDockSchedule;
import com.elranix.dbp.persistence.converter.ConverterDockScheduleItem;
import com.elranix.dbp.persistence.converter.ConverterDockTask;
import com.elranix.dbp.persistence.converter.ConverterDockTaskItem;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repositories and configuration are final fields set only by the constructor, so every dependency
 * must be supplied when the instance is built.
 */
public class DockScheduleService {

    protected final Log logger = LogFactory.getLog(getClass());

    final DockScheduleRepository dockScheduleDao;
    final DockScheduleItemRepository dockScheduleItemDao;
    final DockTaskRepository dockTaskDao;
    final DockTaskItemRepository dockTaskItemDao;
    final DockRepository dockDao;
    final ConfigAttributes configAttributes;

    public DockScheduleService(ConfigAttributes configAttributes, DockRepository dockDao, DockScheduleRepository dockScheduleDao, DockScheduleItemRepository dockScheduleItemDao,
                               DockTaskRepository dockTaskDao, DockTaskItemRepository dockTaskItemDao)
    {
      this.configAttributes = configAttributes;
      this.dockDao = dockDao;
      this.dockScheduleDao = dockScheduleDao;
      this.dockScheduleItemDao = dockScheduleItemDao;
      this.dockTaskDao =  dockTaskDao;
      this.dockTaskItemDao = dockTaskItemDao;
    }

    public void createPackageInstallSchedule(int dockId, int packageId)
    {
      //look for an existing system schedule for this package+dock combo
      //if one exists, only warn; otherwise create schedule, task, item and task item for the system
      Date date = new Date();
      // The lookup passes the current time and fixed flag and count arguments whose meaning lies
      // in the repository query; a non-empty result of any size stops creation entirely.
      List<DockScheduleDbo> verifyDockScheduleDbos = dockScheduleDao.findByDockPackageInstallSchedule(date, 1, false, true, dockId, packageId);
      if (ValidateInternal.isNotNullOrEmpty(verifyDockScheduleDbos))
      {
        logger.warn(verifyDockScheduleDbos.size() + " schedules already created by system to install package for key updates" );
      }else {
        try {
          ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
          ConverterDockTask converterDockTask = new ConverterDockTask();
          ConverterDockScheduleItem converterDockScheduleItem = new ConverterDockScheduleItem();
          ConverterDockTaskItem converterDockTaskItem = new ConverterDockTaskItem();

          // The schedule is built from the package id and configuration only; the dock is tied in
          // later through the schedule item, not on the schedule itself.
          DockScheduleDbo dockScheduleDbo = converterDockSchedule.createSystemDockSchedule(packageId, configAttributes);
          dockScheduleDao.save(dockScheduleDbo);
          logger.info("Dock Schedule Created by system for key upgrades");

          // The id is read from the same object handed to save, so this chain depends on save
          // assigning the generated id to that instance.
          int dockScheduleId = dockScheduleDbo.getDockScheduleId();
          DockTaskDbo dockTaskDbo = converterDockTask.createSystemDockTask(dockScheduleId, packageId);
          dockTaskDao.save(dockTaskDbo);
          logger.info("Dock Task Created by system for dock schedule with id " + dockScheduleId);

          int dockTaskId = dockTaskDbo.getDockTaskId();
          DockScheduleItemDbo dockScheduleItemDbo = converterDockScheduleItem.createSystemDockScheduleItem(dockId, dockScheduleId);
          dockScheduleItemDao.save(dockScheduleItemDbo);
          logger.info("Dock Schedule Item Created by system for dock schedule with id " + dockScheduleId
                  + " and dock with id " + dockId);

          // The task item joins the schedule item to the task, so it can only be built after both
          // earlier saves have produced their ids.
          int dockScheduleItemId = dockScheduleItemDbo.getDockScheduleItemId();
          DockTaskItemDbo dockTaskItemDbo = converterDockTaskItem.createSystemDockTaskItem(dockScheduleItemId, dockTaskId);
          dockTaskItemDao.save(dockTaskItemDbo);
          logger.info("Dock Task Item Created by system for dock schedule item with id " + dockScheduleItemId
                  + " and dock task with id " + dockTaskId);
          logger.info("Dock Schedule created successfully by system");
        } catch (Exception e){
          logger.error("Schedule could not be created by system, exception given "+e);
        }

      }

    }
}
