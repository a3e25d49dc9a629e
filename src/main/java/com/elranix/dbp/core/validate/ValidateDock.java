package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.repository.DockRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates Dock APIs
 */
public class ValidateDock {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Validates input parameters for update dock API
	 * 
	 * @param dto
	 */
	public void checkDockUpdate(DockDto dto) {

		// The update, delete and refresh-package checks are identical: a non-null DTO carrying a
		// dock id that passes checkIntEmpty.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockId());
		RestPreconditions.checkIntEmpty(dto.getDockId());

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
	 * Validates input parameters for refresh packages of a dock API
	 * 
	 * @param dto
	 */
	public void checkRefreshPackages(DockDto dto) {

		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockId());
		RestPreconditions.checkIntEmpty(dto.getDockId());

	}

	/**
	 * Checks if Dock with given id exists in the database
	 * 
	 * @param dockDao
	 * @param dto
	 * @return
	 */
	public DockDbo checkDockExists(DockRepository dockDao, DockDto dto) {
		DockDbo validateDbo = dockDao.findOne(dto.getDockId());

		if (validateDbo == null) {
			logger.error("The Dock with id " + dto.getDockId() + " does not exist");
			throw new ContentNotFoundException("The Dock with id " + dto.getDockId() + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Checks if Dock with given id exists in the database along with its packages
	 * 
	 * @param dockDao
	 * @param dockId
	 * @return
	 */
	public DockDbo checkDockPackageExists(DockRepository dockDao, int dockId) {
		// This keeps the same not-found rule as checkDockExists. It loads the dock through the
		// query that brings its packages along, and takes a raw id instead of a DTO.
		DockDbo validateDbo = dockDao.findOneWithPackages(dockId);

		if (validateDbo == null) {
			logger.error("The Dock with id " + dockId + " does not exist");
			throw new ContentNotFoundException("The Dock with id " + dockId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Checks if Dock with given id exists in the database along with its schedules
	 * 
	 * @param dockDao
	 * @param dockId
	 * @return
	 */
	public DockDbo checkDockScheduleExists(DockRepository dockDao, int dockId) {
		// As above, but through the query that brings the dock's schedules along.
		DockDbo validateDbo = dockDao.findOneWithSchedules(dockId);

		if (validateDbo == null) {
			logger.error("The Dock with id " + dockId + " does not exist");
			throw new ContentNotFoundException("The Dock with id " + dockId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Checks whether a dock is active
	 * 
	 * @param dbo
	 */
	public void checkDockActive(DockDbo dbo) {

		// A false status means the dock exists but is inactive. This is reported as
		// NotAcceptableException, unlike the ContentNotFoundException used when the dock is
		// missing.
		if (!dbo.getStatus()) {
			logger.error("The Dock with id " + dbo.getDockId() + " is inactive");
			throw new NotAcceptableException("The Dock with id " + dbo.getDockId() + " is inactive");
		}

	}

}
