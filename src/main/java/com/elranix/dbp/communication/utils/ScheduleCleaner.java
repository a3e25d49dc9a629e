package com.elranix.dbp.communication.utils;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runnable that closes overdue uncompleted dock and key schedules and marks their still pending or
 * busy task items as failed.
 */
public class ScheduleCleaner implements Runnable {
	protected final Log logger = LogFactory.getLog(getClass());	
	ConfigAttributes configAttributes;
	DockRepository dockDao;
	DockScheduleRepository dockScheduleDao;
	DockScheduleItemRepository dockScheduleItemDao;
	DockTaskItemRepository dockTaskItemDao;
	KeyRepository keyDao;
	KeyScheduleRepository keyScheduleDao;
	KeyScheduleItemRepository keyScheduleItemDao;
	KeyTaskItemRepository keyTaskItemDao;
	ConcurrentHashMap<String,List<String>> dockJobIdMap;
	ReadWriteLock dockJobLock;
	ReadWriteLock keyJobLock;
	/**
	 * The constructor for this schedule cleaner.
	 * @param configAttributes a struct for the config attributes
	 * @param dockDao the dao for the dock database
	 * @param dockScheduleDao the dao for the dock schedule database
	 * @param dockScheduleItemDao the dao for the dock schedule items
	 * @param dockTaskItemDao the dao for the dock task items
	 * @param keyDao the dao for the key database
	 * @param keyScheduleDao the dao for the key schedule database
	 * @param keyScheduleItemDao the dao for the key schedule items
	 * @param keyTaskItemDao the dao for the key task items
	 */
	public ScheduleCleaner(ConfigAttributes configAttributes,DockRepository dockDao,
			DockScheduleRepository dockScheduleDao,DockScheduleItemRepository dockScheduleItemDao,
			DockTaskItemRepository dockTaskItemDao,KeyRepository keyDao,
			KeyScheduleRepository keyScheduleDao,KeyScheduleItemRepository keyScheduleItemDao,
			KeyTaskItemRepository keyTaskItemDao,ConcurrentHashMap<String,List<String>> dockJobIdMap,
			ReadWriteLock dockJobLock,ReadWriteLock keyJobLock){
		this.configAttributes = configAttributes;
		this.dockDao = dockDao;
		this.dockScheduleDao = dockScheduleDao;
		this.dockScheduleItemDao = dockScheduleItemDao;
		this.dockTaskItemDao = dockTaskItemDao;
		this.keyDao = keyDao;
		this.keyScheduleDao = keyScheduleDao;
		this.keyScheduleItemDao = keyScheduleItemDao;
		this.keyTaskItemDao = keyTaskItemDao;
		this.dockJobIdMap = dockJobIdMap;
		this.dockJobLock = dockJobLock;
		this.keyJobLock = keyJobLock;
		logger.info("Schedule cleaner initiated");
	}
	@Override
	public void run() {
		logger.debug("Schedule cleaner started");
		// One timestamp serves both queries, so dock and key schedules share the same cutoff.
		Date date = new Date();
		// Set when either side had schedules; it only selects which closing message is logged.
		Boolean clean = false; //This boolean is checked at the end, some logging.
		// Find schedules that are considered dead.
		List<DockScheduleDbo> dockScheduleDbos = dockScheduleDao.findByEndAndCompleted(date, false);
		List<KeyScheduleDbo> keyScheduleDbos = keyScheduleDao.findByEndAndCompleted(date, false);
		// Go on to clean if there are schedules to clean.
		if(ValidateInternal.isNotNullOrEmpty(dockScheduleDbos)){
			cleanDockSchedules(dockScheduleDbos);
			clean = true;
		}
		if(ValidateInternal.isNotNullOrEmpty(keyScheduleDbos)){
			cleanKeySchedules(keyScheduleDbos);
			clean = true;
		}
		if(!clean){
			logger.info("No Schedules to clean");
		}
		else{
			logger.info("Schedule cleaner completed");
		}
		
	}
	/**
	 * Clean up the dock schedules. Go through the schedules, then check the tasks and task items.
	 * Every task item that is pending or busy, shall be considered to be failed as set on the schedule.
	 * @param dockScheduleDbos
	 */
	private void cleanDockSchedules(List<DockScheduleDbo> dockScheduleDbos) {
		logger.info("Dock schedules will be cleaned");
		List<DockTaskDbo> retrievedTasks = new ArrayList<DockTaskDbo>();
		List<DockScheduleDbo> changedSchedules = new ArrayList<DockScheduleDbo>();
		List<Integer> searchIds = new ArrayList<Integer>();
		// Set the schedules to completed by the system user.
		for(DockScheduleDbo iterateSchedule : dockScheduleDbos){
			// Schedules are changed in memory here; every exit path below saves them, so they end
			// up completed even without tasks or open items.
			iterateSchedule.setCompleted(true);
			iterateSchedule.setLastChangedBy(1);
			changedSchedules.add(iterateSchedule);
			// Collect up the task ids for task items.
			if(!iterateSchedule.getDockTaskDbos().isEmpty()){
				// Only the task ids matter for the item query; retrievedTasks is used solely to
				// test for emptiness.
				iterateSchedule.getDockTaskDbos().forEach(dbo -> {
					retrievedTasks.add(dbo);
					searchIds.add(dbo.getDockTaskId());});
			}	
		}
		// Check if there are any tasks for these schedules
		if(ValidateInternal.isNullOrEmpty(retrievedTasks)){
			logger.info("No tasks for the schedules");
			dockScheduleDao.save(changedSchedules);
			logger.info("Dock schedules cleaned");
			return;
		}
		// If there are tasks, retrieve their task items from the database.
		List<DockTaskItemDbo> retrievedTaskItems = dockTaskItemDao.findByDockTaskIds(searchIds);
		List<DockTaskItemDbo> uncompletedTaskItems = new ArrayList<DockTaskItemDbo>();
		// The list is reused once the query has taken the task ids; from here on it collects
		// schedule item ids.
		searchIds.clear();
		// Go through all the uncompleted tasks and add their schedule ids.
		for(DockTaskItemDbo iterateTaskItem : retrievedTaskItems){
			// Status matching ignores case; items in any other state are left out and not saved.
			if(iterateTaskItem.getStatus().equalsIgnoreCase("Pending")
					|| iterateTaskItem.getStatus().equalsIgnoreCase("Busy")){
				iterateTaskItem.setStatus("Failed");
				iterateTaskItem.setStatusDescription("Task failed to complete within designated time frame");
				iterateTaskItem.setLastChangedBy(1);
				uncompletedTaskItems.add(iterateTaskItem);
				searchIds.add(iterateTaskItem.getDockTaskItemPKDbo().getDockScheduleItemId());
			}
		}
		// If all the task items are completed, only save the schedule completion.
		if(ValidateInternal.isNullOrEmpty(uncompletedTaskItems)){
			logger.info("All Dock Tasks is already completed");
			dockScheduleDao.save(changedSchedules);
			logger.info("Dock schedules cleaned");
			return;
		}
		// Finish off by saving both task items and schedules.
		dockScheduleDao.save(changedSchedules);
		dockTaskItemDao.save(uncompletedTaskItems);	
		logger.info("Dock schedules cleaned");
	}
	
	/**
	 * Clean up the key schedules. Go through the schedules, then check the tasks and task items.
	 * Every task item that is pending or busy, shall be considered to be failed as set on the schedule.
	 * @param keyScheduleDbos
	 */
	private void cleanKeySchedules(List<KeyScheduleDbo> keyScheduleDbos) {
		logger.debug("Key schedules will be cleaned");
		List<KeyTaskDbo> retrievedTasks = new ArrayList<KeyTaskDbo>();
		List<KeyScheduleDbo> changedSchedules = new ArrayList<KeyScheduleDbo>();
		List<Integer> searchIds = new ArrayList<Integer>();
		// Set the schedules to completed by the system user.
		for(KeyScheduleDbo iterateSchedule : keyScheduleDbos){
			iterateSchedule.setCompleted(true);
			iterateSchedule.setLastChangedBy(1);
			changedSchedules.add(iterateSchedule);
			// Collect up the task ids for task items.
			if(!iterateSchedule.getKeyTaskDbos().isEmpty()){
				iterateSchedule.getKeyTaskDbos().forEach(dbo -> {
					retrievedTasks.add(dbo);
					searchIds.add(dbo.getKeyTaskId());});
			}	
		}
		// Check if there are any tasks for these schedules
		if(ValidateInternal.isNullOrEmpty(retrievedTasks)){
			logger.info("No tasks for the schedules");
			keyScheduleDao.save(changedSchedules);
			logger.info("Key schedules cleaned");
			return;
		}
		// If there are tasks, retrieve their task items from the database.
		List<KeyTaskItemDbo> retrievedTaskItems = keyTaskItemDao.findByKeyTaskIds(searchIds);
		List<KeyTaskItemDbo> uncompletedTaskItems = new ArrayList<KeyTaskItemDbo>();
		searchIds.clear();
		// Go through all the uncompleted tasks and add their schedule ids.
		for(KeyTaskItemDbo iterateTaskItem : retrievedTaskItems){
			// Same status rule as for dock items: only Pending and Busy, matched
			// case-insensitively, become Failed.
			if(iterateTaskItem.getStatus().equalsIgnoreCase("Pending")
					|| iterateTaskItem.getStatus().equalsIgnoreCase("Busy")){
				iterateTaskItem.setStatus("Failed");
				iterateTaskItem.setStatusDescription("Task failed to complete within designated time frame");
				iterateTaskItem.setLastChangedBy(1);
				uncompletedTaskItems.add(iterateTaskItem);
				searchIds.add(iterateTaskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId());
			}
		}
		// If all the task items are completed, only save the schedule completion.
		if(ValidateInternal.isNullOrEmpty(uncompletedTaskItems)){
			logger.info("All Key Tasks is already completed");
			keyScheduleDao.save(changedSchedules);
			logger.info("Key schedules cleaned");
			return;
		}
		// Finish off by saving both task items and schedules.
		keyScheduleDao.save(changedSchedules);
		keyTaskItemDao.save(uncompletedTaskItems);	
		logger.info("Key schedules cleaned");	
	}
}
