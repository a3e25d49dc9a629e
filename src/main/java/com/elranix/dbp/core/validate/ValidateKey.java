package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.repository.KeyRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates Key APIs
 */
public class ValidateKey {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Checks if Key with given id exists in the database along with its schedules
	 * 
	 * @param keyDao
	 * @param keyId
	 * @return
	 */
	public KeyDbo checkKeyScheduleExists(KeyRepository keyDao, String keyId) {
		// Keys are identified by a String id, unlike the int ids used for docks and schedules. The
		// id goes to the repository without any check here.
		KeyDbo validateDbo = keyDao.findOneWithSchedules(keyId);

		if (validateDbo == null) {
			logger.error("The Key with id " + keyId + " does not exist");
			throw new ContentNotFoundException("The Key with id " + keyId + " is not found");
		}

		return validateDbo;
	}

	/**
	 * Checks if Key with given id exists in the database along with its dock
	 * 
	 * @param keyDao
	 * @param keyId
	 * @return
	 */
	public KeyDbo checkKeyDockExists(KeyRepository keyDao, String keyId) {
		// This keeps the same not-found rule, through the query that brings the key's dock along.
		KeyDbo validateDbo = keyDao.findOneWithDock(keyId);

		if (validateDbo == null) {
			logger.error("The Key with id " + keyId + " does not exist");
			throw new ContentNotFoundException("The Key with id " + keyId + " is not found");
		}

		return validateDbo;
	}

}
