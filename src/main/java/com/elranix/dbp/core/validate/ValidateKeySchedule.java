package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dto.KeyDto;
import com.elranix.dbp.persistence.dto.KeyScheduleDto;
import com.elranix.dbp.persistence.dto.KeyTaskDto;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation for all the Dbos and Dtos for the KeySchedule functionality.
 */
public class ValidateKeySchedule {

	/**
	 * getClass() is used rather than a class literal, so a subclass logs under its own name.
	 */
	protected final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Validates the Dto when creating a new KeySchedule.
	 * 
	 * @param dto
	 *            KeyScheduleDto from the requestBody
	 */
	public void checkScheduleCreate(KeyScheduleDto dto) {
		// The dto itself is checked first because every later line dereferences it.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		RestPreconditions.checkInnerContentFound(dto.getKeys());
		RestPreconditions.checkInnerContentFound(dto.getTasks());

		// Presence was checked above. Now the strings and both lists must also be non-empty, so a
		// new schedule needs at least one key and one task. checkScheduleUpdate asks for neither.
		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());
		RestPreconditions.checkListEmpty(dto.getKeys());
		RestPreconditions.checkListEmpty(dto.getTasks());
	}
	
	/**
	 * Validates the Dto when creating a new KeyTask.
	 * 
	 * @param dto
	 *            KeyTaskDto from the requestBody
	 */
	public void checkTaskCreate(KeyTaskDto dto) {
		RestPreconditions.checkContentFound(dto);
		// The type must pass the presence and empty checks before equalsIgnoreCase is called on it
		// below.
		RestPreconditions.checkInnerContentFound(dto.getType());
		RestPreconditions.checkStringEmpty(dto.getType());
		// "Upgrade" is the only accepted task type and is matched ignoring case, so "upgrade"
		// passes. Any other value is rejected with NotAcceptableException. packageId is required
		// only on this branch.
		if(dto.getType().equalsIgnoreCase("Upgrade")) {
			RestPreconditions.checkInnerContentFound(dto.getPackageId());
			RestPreconditions.checkIntEmpty(dto.getPackageId());
		} else {
			logger.info("Unknown type of task received");
			throw new NotAcceptableException("Unknown type of task received");
		}
	}
	
	/**
	 * Validates the Dto when creating a new Key.
	 * 
	 * @param dto
	 *            KeyDto from the requestBody
	 */
	public void checkKeyCreate(KeyDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getKeyId());
		RestPreconditions.checkStringEmpty(dto.getKeyId());
	}
	
	/**
	 * Validates the Dto when updating an existing KeySchedule.
	 * 
	 * @param dto
	 *            KeyScheduleDto from the requestBody
	 */
	public void checkScheduleUpdate(KeyScheduleDto dto) {
		RestPreconditions.checkContentFound(dto);
		// An update needs the schedule id plus the name and dates. Keys and tasks are not part of
		// this check.
		RestPreconditions.checkInnerContentFound(dto.getKeyScheduleId());
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		
		RestPreconditions.checkIntEmpty(dto.getKeyScheduleId());
		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());
	}
	
	/**
	 * Validates the Dto when deleting an existing KeySchedule.
	 * 
	 * @param dto
	 *            KeyScheduleDto from the requestBody
	 */
	public void checkScheduleDelete(KeyScheduleDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getKeyScheduleId());
		
		RestPreconditions.checkIntEmpty(dto.getKeyScheduleId());
	}
	
	/**
	 * Validates the Dto when deleting an existing KeyTask.
	 * 
	 * @param dto
	 *            KeyTaskDto from the requestBody
	 */
	public void checkTaskDelete(KeyTaskDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getKeyTaskId());
		
		RestPreconditions.checkIntEmpty(dto.getKeyTaskId());
	}
	
	/**
	 * Validates the Dto when deleting an existing Key.
	 * 
	 * @param dto
	 *            KeyDto from the requestBody
	 */
	public void checkKeyDelete(KeyDto dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getKeyId());

		RestPreconditions.checkStringEmpty(dto.getKeyId());
	}
	
	/**
	 * Validates the Dto when managing a new KeySchedule.
	 * 
	 * @param dto
	 *            KeyScheduleDto from the requestBody
	 */
	public void checkScheduleManage(KeyScheduleDto dto) {
		// Managing a schedule requires only its id.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getKeyScheduleId());
		RestPreconditions.checkIntEmpty(dto.getKeyScheduleId());
	}
	
	/**
	 * Iterates through all the KeySchedules in the Database to check whether a schedule
	 * with a certain id exists.
	 *
	 * @param keyScheduleDao
	 *            KeyScheduleRepository Interface.
	 * @param dto
	 *            KeyScheduleDto from the requestBody
	 * @return if an dbo is found the validated KeyScheduleDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public KeyScheduleDbo checkScheduleExists(KeyScheduleRepository keyScheduleDao, KeyScheduleDto dto) {
		// This is a single lookup by id. A null result is the only failure and is reported as
		// ContentNotFoundException.
		KeyScheduleDbo validateDbo = keyScheduleDao.findOne(dto.getKeyScheduleId());
		if (validateDbo == null) {
			logger.error("The Key Schedule with id " + dto.getKeyScheduleId() + " does not exist");
			throw new ContentNotFoundException("The Key Schedule with id " + dto.getKeyScheduleId() + " is not found");
		}
		return validateDbo;
	}
	
	/**
	 * Iterates through all the KeySchedules in the Database to check whether a schedule
	 * with a certain id exists.
	 * <p>
	 * Variation of:
	 *    {@link ValidateKeySchedule#checkScheduleExists(KeyScheduleRepository, KeyScheduleDto)}.
	 * <p>
	 * @param keyScheduleDao
	 *            KeyScheduleRepository Interface.
	 * @param keyScheduleId
	 *            id of KeySchedule to check against.
	 * @return if an dbo is found the validated KeyScheduleDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public KeyScheduleDbo checkScheduleExists(KeyScheduleRepository keyScheduleDao, int keyScheduleId) {
		KeyScheduleDbo validateDbo = keyScheduleDao.findOne(keyScheduleId);
		if (validateDbo == null) {
			logger.error("The Key Schedule with id " + keyScheduleId + " does not exist");
			throw new ContentNotFoundException("The Key Schedule with id " + keyScheduleId + " is not found");
		}
		return validateDbo;
	}
	
	/**
	 * Iterates through all the KeySchedules in the Database to check whether a schedule
	 * with a certain id exists, and grabs its list of keyScheduleItem.
	 * <p>
	 * Variation of:
	 *    {@link ValidateKeySchedule#checkScheduleExists(KeyScheduleRepository, KeyScheduleDto)}.
	 * <p>
	 * @param keyScheduleDao
	 *            KeyScheduleRepository Interface.
	 * @param keyScheduleId
	 *            id of KeySchedule to check against.
	 * @return if an dbo is found the validated KeyScheduleDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public KeyScheduleDbo checkScheduleWithKeyExists(KeyScheduleRepository keyScheduleDao, int keyScheduleId) {
		// It keeps the same null-means-missing contract as checkScheduleExists; only the
		// repository query differs.
		KeyScheduleDbo validateDbo = keyScheduleDao.findOneWithKeys(keyScheduleId);
		if (validateDbo == null) {
			logger.error("The Key Schedule with id " + keyScheduleId + " does not exist");
			throw new ContentNotFoundException("The Key Schedule with id " + keyScheduleId + " is not found");
		}
		return validateDbo;
	}
	
	/**
	 * Iterates through all the KeySchedules in the Database to check whether a schedule
	 * with a certain id exists, and grabs its list of taskScheduleItem.
	 * <p>
	 * Variation of:
	 *    {@link ValidateKeySchedule#checkScheduleExists(KeyScheduleRepository, KeyScheduleDto)}.
	 * <p>
	 * @param keyScheduleDao
	 *            KeyScheduleRepository Interface.
	 * @param keyScheduleId
	 *            id of KeySchedule to check against.
	 * @return if an dbo is found the validated KeyScheduleDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public KeyScheduleDbo checkScheduleWithTaskItemsExists(KeyScheduleRepository keyScheduleDao, int keyScheduleId) {
		// It keeps the same null-means-missing contract as checkScheduleExists; only the
		// repository query differs.
		KeyScheduleDbo validateDbo = keyScheduleDao.findOneWithTaskItems(keyScheduleId);
		if (validateDbo == null) {
			logger.error("The Key Schedule with id " + keyScheduleId + " does not exist");
			throw new ContentNotFoundException("The Key Schedule with id " + keyScheduleId + " is not found");
		}
		return validateDbo;
	}
	
	/**
	 * Iterates through all the Keys in the Database to check if the provided key ids exists.
	 * 
	 * @param keyDao
	 *            KeyRepository Interface.
	 * @param keyIds
	 *            key id list to be validated.
	 * @return List of validated KeyDbo, will throw ContentNotFoundException
	 *         otherwise.
	 */
	public List<KeyDbo> checkKeysExists(KeyRepository keyDao, List<String> keyIds) {
		// This fails on a null or empty result, and unless every distinct id is found.
		List<KeyDbo> validateDbos = keyDao.findAll(keyIds);
		if (validateDbos == null || validateDbos.isEmpty() || validateDbos.size() < new HashSet<String>(keyIds).size()) {
			logger.error("One or more key ids in the new schedule does not exist");
			throw new ContentNotFoundException("One or more key ids in the new schedule does not exist");
		}
		return validateDbos;
	}
	
	/**
	 * Iterates through all the Tasks in the Database to check if the provided task ids exists.
	 * 
	 * @param keyTaskDao
	 *            KeyTaskRepository Interface.
	 * @param keyTaskIds
	 *            task id list to be validated.
	 * @return List of validated KeyTaskDbo, will throw ContentNotFoundException
	 *         otherwise.
	 */
	public List<KeyTaskDbo> checkTasksExists(KeyTaskRepository keyTaskDao, List<Integer> keyTaskIds) {
		// The same rule as checkKeysExists applies here, for task ids.
		List<KeyTaskDbo> validateDbos = keyTaskDao.findAll(keyTaskIds);
		if (validateDbos == null || validateDbos.isEmpty() || validateDbos.size() < new HashSet<Integer>(keyTaskIds).size()) {
			logger.error("One or more key task ids in the schedule does not exist");
			throw new ContentNotFoundException("One or more key task ids in the schedule does not exist");
		}
		return validateDbos;
	}
	
	/**
	 * Check if the key and the schedule given are actually linked to each other.
	 *
	 * @param keyScheduleItemDao
	 *            KeyScheduleItemRepository Interface.
	 * @param keyId
	 *            The key id passed in the dto
	 * @param keyScheduleId
	 *            The schedule's id passed into endpoint
	 * @return if no item found throw ContentNotFoundException, otherwise dbo found
	 */
	public KeyScheduleItemDbo checkScheduleItemExists(KeyScheduleItemRepository keyScheduleItemDao, int keyScheduleId, String keyId) {
		// The repository takes the key id first and the schedule id second, the reverse of this
		// method's parameters.
		KeyScheduleItemDbo validateDbo = keyScheduleItemDao.findFirstByKeyIdAndKeyScheduleId(keyId, keyScheduleId);
		if (validateDbo == null) {
			logger.error("Key with id " + keyId + " is not linked with schedule of id " + keyScheduleId);
			throw new ContentNotFoundException("Key with id " + keyId + " is not linked with schedule of id " + keyScheduleId);
		}
		return validateDbo;
	}
	
	/**
	 * Checks if the schedule has already begun.
	 * 
	 * @param dbo
	 *            found KeySchedule to be checked
	 */
	public void checkScheduleStart(KeyScheduleDbo dbo) {
	 	Date currentDate = new Date();
	 	// The check passes only strictly before the start. At the exact start instant or later,
	 	// the schedule counts as started and NotPermittedException is thrown.
	 	if(currentDate.before(dbo.getStart())) {
	 		//fine to continue
	 	} else {
	 		logger.error("Schedule has already started can't update/delete it");
	 		throw new NotPermittedException("Schedule has already started can't update/delete it");
	 	}
	}
	
	/**
	 * Checks if the schedule has been completed, to allow to continue.
	 * 
	 * @param dbo
	 *            found KeySchedule to continue
	 */
	public void checkScheduleCompleted(KeyScheduleDbo dbo) {
		// The empty branch is the pass case; only a completed schedule may go on.
		if(dbo.getCompleted()) {
	 		//fine to continue
	 	} else {
	 		logger.error("Schedule has not yet completed can't update/delete it");
	 		throw new NotPermittedException("Schedule has not yet completed can't update/delete it");
	 	}
	}
	
	/**
	 * Checks if the provided keys have already been set up for upgrade in this schedule
	 * 
	 * @param keyScheduleItemDao
	 *            KeyScheduleItemRepository Interface.
	 * @param keyDbos
	 *            KeyDbos being added to the current schedule 
	 * @param keyScheduleDbo
	 *            Schedule dbo being matched to 
	 * @return List of all keys are fine to add
	 */
	public List<KeyDbo> checkKeyAlreadyScheduled(KeyScheduleItemRepository keyScheduleItemDao, List<KeyDbo> keyDbos, KeyScheduleDbo keyScheduleDbo) {
		// Keys already linked to this schedule are dropped with a warning rather than failing the
		// call. The result holds only the keys still to add.
		List<KeyDbo> validKeys = new ArrayList<>();
		keyDbos.forEach(dbo -> {
			// There is one repository lookup per key, made against stored items only, so each
			// entry of keyDbos is judged on its own.
			KeyScheduleItemDbo scheduledItem = keyScheduleItemDao.findFirstByKeyIdAndKeyScheduleId(dbo.getKeyId(), keyScheduleDbo.getKeyScheduleId());
			if(scheduledItem != null) {
				//key being given already in the schedule, can't be added again
				logger.warn("Key with Id " + dbo.getKeyId() + " already in current schedule, can't add again");
			} else {
				validKeys.add(dbo);
			}
		});
		// This fails only when nothing is left: either keyDbos was empty or every key is already
		// in the schedule. For example, 3 keys with 1 already linked returns the other 2.
		if (ValidateInternal.isNullOrEmpty(validKeys)) {
			logger.error("All keys being added to schedule already exists within schedule");
			throw new NotPermittedException("All keys being added to schedule already exists within schedule");
		}
		return validKeys;
	}
}
