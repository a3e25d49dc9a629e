package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dto.CreateAllPackageSchedule;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DockScheduleDto;
import com.elranix.dbp.persistence.dto.DockTaskDto;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates Dock Schedule APIs
 */
public class ValidateDockSchedule {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Validates input parameters for create schedule API through package
	 * 
	 * @param dto
	 */
	public void checkByPackageSchedule(CreateAllPackageSchedule dto) {

		// Dates arrive as strings here and are only checked for presence and emptiness. They are
		// not parsed or compared.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());

	}

	/**
	 * Validates input parameters for create schedule API
	 * 
	 * @param dto
	 */
	public void checkScheduleCreate(DockScheduleDto dto) {

		// Create requires both the dock list and the task list as well as the name and dates. The
		// by-package create check and the update check cover only the name and dates, plus the id
		// for update.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		RestPreconditions.checkInnerContentFound(dto.getDocks());
		RestPreconditions.checkInnerContentFound(dto.getTasks());
		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());
		RestPreconditions.checkListEmpty(dto.getDocks());
		RestPreconditions.checkListEmpty(dto.getTasks());

	}

	/**
	 * Validates input parameters for create task API
	 * 
	 * @param dto
	 */
	public void checkTaskCreate(DockTaskDto dto) {

		RestPreconditions.checkContentFound(dto);
		// The type is checked before the branch below, which calls equalsIgnoreCase on it.
		RestPreconditions.checkInnerContentFound(dto.getType());
		RestPreconditions.checkStringEmpty(dto.getType());

		// Task type is matched case-insensitively. "Upgrade" needs a package id, "Hostname" needs
		// a non-empty hostname and "Certificate" needs no extra field. Any other value is rejected
		// with NotAcceptableException.
		if (dto.getType().equalsIgnoreCase("Upgrade")) {
			RestPreconditions.checkInnerContentFound(dto.getPackageId());
			RestPreconditions.checkIntEmpty(dto.getPackageId());
		} else if (!dto.getType().equalsIgnoreCase("Certificate")) {
			if (dto.getType().equalsIgnoreCase("Hostname")) {
				RestPreconditions.checkInnerContentFound(dto.getHostname());
				RestPreconditions.checkStringEmpty(dto.getHostname());
			} else {
				logger.info("Unknown type of task received");
				throw new NotAcceptableException("Unknown type of task received");
			}

		}

	}

	/**
	 * Validates input parameters for create dock API
	 * 
	 * @param dto
	 */
	public void checkDockCreate(DockDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockId());
		RestPreconditions.checkIntEmpty(dto.getDockId());

	}

	/**
	 * Validates input parameters for update schedule API
	 * 
	 * @param dto
	 */
	public void checkScheduleUpdate(DockScheduleDto dto) {

		// The schedule id is required here but not in checkScheduleCreate.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockScheduleId());
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		RestPreconditions.checkIntEmpty(dto.getDockScheduleId());
		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());

	}

	/**
	 * Validates input parameters for delete schedule API
	 * 
	 * @param dto
	 */
	public void checkScheduleDelete(DockScheduleDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockScheduleId());
		RestPreconditions.checkIntEmpty(dto.getDockScheduleId());

	}

	/**
	 * Validates input parameters for delete task API
	 * 
	 * @param dto
	 */
	public void checkTaskDelete(DockTaskDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockTaskId());
		RestPreconditions.checkIntEmpty(dto.getDockTaskId());

	}

	/**
	 * Validates input parameters for delete dock API
	 * 
	 * @param dto
	 */
	public void checkDockDelete(DockDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockId());
		RestPreconditions.checkIntEmpty(dto.getDockId());

	}

	/**
	 * Validates input parameters for manage dock schedule API
	 * 
	 * @param dto
	 */
	public void checkScheduleManage(DockScheduleDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockScheduleId());
		RestPreconditions.checkIntEmpty(dto.getDockScheduleId());

	}

	/**
	 * Check if Dock Schedule with given id exists in the database
	 * 
	 * @param dockScheduleDao
	 * @param dto
	 * @return
	 */
	public DockScheduleDbo checkScheduleExists(DockScheduleRepository dockScheduleDao, DockScheduleDto dto) {
		// The two overloads do the same lookup. This one reads the id from the DTO, and the next
		// takes it directly.
		DockScheduleDbo validateDbo = dockScheduleDao.findOne(dto.getDockScheduleId());

		if (validateDbo == null) {
			logger.error("The Dock Schedule with id " + dto.getDockScheduleId() + " does not exist");
			throw new ContentNotFoundException("The Dock Schedule with id " + dto.getDockScheduleId() + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Check if Dock Schedule with given id exists in the database
	 * 
	 * @param dockScheduleDao
	 * @param dockScheduleId
	 * @return
	 */
	public DockScheduleDbo checkScheduleExists(DockScheduleRepository dockScheduleDao, int dockScheduleId) {
		DockScheduleDbo validateDbo = dockScheduleDao.findOne(dockScheduleId);

		if (validateDbo == null) {
			logger.error("The Dock Schedule with id " + dockScheduleId + " does not exist");
			throw new ContentNotFoundException("The Dock Schedule with id " + dockScheduleId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Check if Dock Schedule with given id exists in the database along with docks
	 * 
	 * @param dockScheduleDao
	 * @param dockScheduleId
	 * @return
	 */
	public DockScheduleDbo checkScheduleWithDockExists(DockScheduleRepository dockScheduleDao, int dockScheduleId) {
		// This keeps the same not-found rule, but loads the schedule through the query that brings
		// its docks along.
		DockScheduleDbo validateDbo = dockScheduleDao.findOneWithDocks(dockScheduleId);

		if (validateDbo == null) {
			logger.error("The Dock Schedule with id " + dockScheduleId + " does not exist");
			throw new ContentNotFoundException("The Dock Schedule with id " + dockScheduleId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Check if Dock Schedule with given id exists in the database along with task
	 * items
	 * 
	 * @param dockScheduleDao
	 * @param dockScheduleId
	 * @return
	 */
	public DockScheduleDbo checkScheduleWithTaskItemsExists(DockScheduleRepository dockScheduleDao,
			int dockScheduleId) {

		// As above, but through the query that brings its task items along.
		DockScheduleDbo validateDbo = dockScheduleDao.findOneWithTaskItems(dockScheduleId);

		if (validateDbo == null) {
			logger.error("The Dock Schedule with id " + dockScheduleId + " does not exist");
			throw new ContentNotFoundException("The Dock Schedule with id " + dockScheduleId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Check if Docks in a schedule exist in the database
	 * 
	 * @param dockDao
	 * @param dockIds
	 * @return
	 */
	public List<DockDbo> checkDocksExists(DockRepository dockDao, List<Integer> dockIds) {
		List<DockDbo> validateDbos = dockDao.findAll(dockIds);

		// A null result, an empty result and one missing any of the distinct ids are all treated
		// as not found, so the returned list holds every dock asked for.
		if (validateDbos == null || validateDbos.isEmpty() || validateDbos.size() < new HashSet<Integer>(dockIds).size()) {
			logger.error("One or more dock ids in the new schedule does not exist");
			throw new ContentNotFoundException("One or more dock ids in the new schedule does not exist");
		}

		return validateDbos;
	}

	/**
	 * Check if Tasks with given dockTaskIds exists in the database
	 * 
	 * @param dockTaskDao
	 * @param dockTaskIds
	 * @return
	 */
	public List<DockTaskDbo> checkTasksExists(DockTaskRepository dockTaskDao, List<Integer> dockTaskIds) {
		List<DockTaskDbo> validateDbos = dockTaskDao.findAll(dockTaskIds);

		// This follows the same rule as checkDocksExists: null, empty or missing an id means not
		// found, and otherwise every task asked for is returned.
		if (validateDbos == null || validateDbos.isEmpty() || validateDbos.size() < new HashSet<Integer>(dockTaskIds).size()) {
			logger.error("One or more dock task ids in the schedule does not exist");
			throw new ContentNotFoundException("One or more dock task ids in the schedule does not exist");
		}

		return validateDbos;
	}

	/**
	 * Check if a Dock Schedule Item for the given dock and schedule exists in the
	 * database
	 * 
	 * @param dockScheduleItemDao
	 * @param dockScheduleId
	 * @param dockId
	 * @return
	 */
	public DockScheduleItemDbo checkScheduleItemExists(DockScheduleItemRepository dockScheduleItemDao,
			int dockScheduleId, int dockId) {
		// The repository takes dockId first, the reverse of this method's parameter order, so
		// swapping them searches the wrong pair. Only the first matching item is returned.
		DockScheduleItemDbo validateDbo = dockScheduleItemDao.findFirstByDockIdAndDockScheduleId(dockId,
				dockScheduleId);

		if (validateDbo == null) {
			logger.error("Dock with id " + dockId + " is not linked with schedule of id " + dockScheduleId);
			throw new ContentNotFoundException(
					"Dock with id " + dockId + " is not linked with schedule of id " + dockScheduleId);
		}

		return validateDbo;
	}

	/**
	 * Check whether a dock schedule can be updated or it has already been started
	 * 
	 * @param dbo
	 */
	public void checkScheduleStart(DockScheduleDbo dbo) {
		Date currentDate = new Date();

		// A schedule counts as started once now is not strictly before its start, so equal times
		// are rejected too. With start 10:00:00.000 and now 10:00:00.000, this throws
		// NotPermittedException.
		if (!currentDate.before(dbo.getStart())) {
			logger.error("Schedule has already stated can't update/delete it");
			throw new NotPermittedException("Schedule has already stated can't update/delete it");
		}

	}

	/**
	 * Check whether a dock schedule has completed or not
	 * 
	 * @param dbo
	 */
	public void checkScheduleCompleted(DockScheduleDbo dbo) {

		// Only completed schedules pass. This is the opposite gate to checkScheduleStart, which
		// lets through only schedules that have not yet begun.
		if (!dbo.getCompleted()) {
			logger.error("Schedule has not yet completed can't update/delete it");
			throw new NotPermittedException("Schedule has not yet completed can't update/delete it");
		}

	}

}
