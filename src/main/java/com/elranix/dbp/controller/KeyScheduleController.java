/*
 * Serves the key-schedule REST endpoints under /dbpservice/key. They cover searching and reading
 * schedules, creating, updating, suspending, activating and deleting them, adding and removing
 * their tasks and linked keys, and building a schedule from an uploaded file. Handlers read the
 * caller's Authentication from SecurityContextHolder and compare its authorities against ADMIN,
 * REQUESTER and APPROVER. ValidateKeySchedule checks the input and hands back the stored schedule,
 * ConverterKeySchedule maps between DTOs and DBOs, and the injected repositories persist the
 * result. Validators and converters are created per call, so the only state shared between
 * requests is the injected beans. Most writes end with constructActivity, which stores one audit
 * row per action.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.core.validate.ValidateKeySchedule;
import com.elranix.dbp.core.validate.ValidateKeyUploadSchedule;
import com.elranix.dbp.persistence.converter.ConverterKeySchedule;
import com.elranix.dbp.persistence.converter.ConverterKeyTask;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.KeyDto;
import com.elranix.dbp.persistence.dto.KeyScheduleDto;
import com.elranix.dbp.persistence.dto.KeyTaskDto;
import com.elranix.dbp.persistence.dto.KeyUploadSchedule;
import com.elranix.dbp.persistence.dto.KeyUploadScheduleResult;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.KeyScheduleSpecification;
import com.elranix.dbp.persistence.specification.KeyScheduleSpecificationHelper;
import com.elranix.dbp.service.KeyScheduleUploadService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.validator.constraints.NotBlank;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/dbpservice/key")
public class KeyScheduleController {

	/**
	 * Created with getClass(), so log lines carry the runtime class name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Used to load schedules by specification, by date range and by id (through the validators),
	 * and to save and delete them.
	 */
	@Autowired
	private KeyScheduleRepository keyScheduleDao;

	/**
	 * Schedule items are the links between a schedule and a key id. Items are saved by
	 * createSchedule and createKeys and deleted one at a time by deleteKeys. Validators also query
	 * them, looking up an item by schedule id and key id or checking whether a key is already
	 * scheduled.
	 */
	@Autowired
	private KeyScheduleItemRepository keyScheduleItemDao;

	/**
	 * Tasks of a schedule are saved in batches by createSchedule and createTasks and removed one
	 * by one by id in deleteTasks.
	 */
	@Autowired
	private KeyTaskRepository keyTaskDao;

	/**
	 * Task items are built by assignTaskItems from a task list and a schedule-item list. This
	 * controller only saves them.
	 */
	@Autowired
	private KeyTaskItemRepository keyTaskItemDao;

	/**
	 * Looked up by lists of key ids, both to check that submitted keys exist and to attach key
	 * rows to a schedule DTO in findKeys.
	 */
	@Autowired
	private KeyRepository keyDao;

	/**
	 * Written only by constructActivity.
	 */
	@Autowired
	private UserActivityRepository userActivityDao;
	
	/**
	 * Receives the uploaded file's stream together with the parsed upload schedule and the
	 * caller's id.
	 */
	@Autowired
	private KeyScheduleUploadService uploadService;
	
	/**
	 * Used only to check that the package id of an uploaded schedule exists.
	 */
	@Autowired
	private PackageRepository packageRepository;

	// list all key schedules based on search
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get")
	@ResponseBody
	public List<KeyScheduleDto> findAll(@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "date", required = false, defaultValue = "") String date) {

		// Created per request; the loop below uses it to turn each returned DBO into a DTO.
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();
		Specification<KeyScheduleDbo> keyScheduleSpec = new Specification<KeyScheduleDbo>() {
			@Override
			public Predicate toPredicate(Root<KeyScheduleDbo> root, CriteriaQuery<?> criteriaQuery,
					CriteriaBuilder criteriaBuilder) {
				return null;
			}
		};
		// When search is present, CriteriaParser turns it into a specification and the date
		// parameter is ignored. Otherwise KeyScheduleSpecificationHelper.activeOn builds the
		// filter from date.
		if (search != null) {
			keyScheduleSpec = resolveKeyScheduleSpecification(search);
		} else {
			keyScheduleSpec = KeyScheduleSpecificationHelper.activeOn(date);
		}

		// Holding any one of the three roles is enough to read schedules. contains works because
		// SimpleGrantedAuthority equality compares the role string.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to query key schedule");
			throw new NotPermittedException("User does not have permission to query key schedule");
		}

		// An empty match produces an empty list, not an error. The order of the result follows the
		// repository's order.
		List<KeyScheduleDbo> keyScheduleDbos = keyScheduleDao.findAll(keyScheduleSpec);
		List<KeyScheduleDto> keyScheduleDtos = new ArrayList<>();

		for (KeyScheduleDbo iterateKeySchedule : keyScheduleDbos) {
			KeyScheduleDto keyScheduleDto = converterKeySchedule.toDTOInstance(iterateKeySchedule);
			keyScheduleDtos.add(keyScheduleDto);
		}

		logger.info("Get for key schedule finished processing");
		return keyScheduleDtos;
	}

	/**
	 * Returns schedules whose change date falls within a day range. The inputs are plain days in
	 * yyyy-MM-dd form, and the time of day is appended here. With only searchAfter = D, the range
	 * is D 00:00:00 to D 23:59:59, one whole day. With searchBefore = E as well, the range is D
	 * 00:00:00 to E 23:59:59, so both end days are included.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_date_changed")
	@ResponseBody
	public List<KeyScheduleDto> findByDateChanged(
			@RequestParam(value = "searchAfter", required = true) String searchAfter,
			@RequestParam(value = "searchBefore", required = false) String searchBefore) {

		// A missing or empty searchBefore falls back to the searchAfter day, so a single day is
		// searched.
		if (ValidateInternal.isNullOrEmpty(searchBefore)) {
			searchBefore = searchAfter + " 23:59:59";
		} else {
			searchBefore = searchBefore + " 23:59:59";
		}
		searchAfter = searchAfter + " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);

		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get key schedules by date");
			throw new NotPermittedException("User does not have permission to get key schedules by date");
		}

		// A new SimpleDateFormat is made on every call because instances of that class are not
		// thread-safe to share. Its pattern must match the suffixes appended above.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Both strings are parsed inside the try, so a ParseException from either bound
			// becomes NotAcceptableException.
			List<KeyScheduleDbo> keyScheduleDbos = keyScheduleDao.findByDateChanged(dateFormat.parse(searchAfter),
					dateFormat.parse(searchBefore));
			List<KeyScheduleDto> keyScheduleDtos = new ArrayList<>();

			for (KeyScheduleDbo iterateKeySchedule : keyScheduleDbos) {
				KeyScheduleDto keyScheduleDto = converterKeySchedule.toDTOInstance(iterateKeySchedule);
				keyScheduleDtos.add(keyScheduleDto);
			}

			logger.info("Get for key schedule by date changed finished processing");
			return keyScheduleDtos;
		} catch (ParseException e) {
			logger.error("Date couldn't be used for query");
			throw new NotAcceptableException("Date format is not correct");
		}

	}

	/**
	 * Same day-range handling as findByDateChanged: searchAfter starts at 00:00:00, and
	 * searchBefore, or searchAfter when it is empty, ends at 23:59:59. The only difference is that
	 * the range is matched against the scheduled date through findByDateScheduled.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_date_scheduled")
	@ResponseBody
	public List<KeyScheduleDto> findByDateScheduled(
			@RequestParam(value = "searchAfter", required = true) String searchAfter,
			@RequestParam(value = "searchBefore", required = false) String searchBefore) {

		// Missing or empty searchBefore means a single-day search on the searchAfter day.
		if (ValidateInternal.isNullOrEmpty(searchBefore)) {
			searchBefore = searchAfter + " 23:59:59";
		} else {
			searchBefore = searchBefore + " 23:59:59";
		}
		searchAfter = searchAfter + " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);

		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get key schedules by date");
			throw new NotPermittedException("User does not have permission to get key schedules by date");
		}

		// Created per call for the same thread-safety reason as in findByDateChanged.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			List<KeyScheduleDbo> keyScheduleDbos = keyScheduleDao.findByDateScheduled(dateFormat.parse(searchAfter),
					dateFormat.parse(searchBefore));
			List<KeyScheduleDto> keyScheduleDtos = new ArrayList<>();

			for (KeyScheduleDbo iterateKeySchedule : keyScheduleDbos) {
				KeyScheduleDto keyScheduleDto = converterKeySchedule.toDTOInstance(iterateKeySchedule);
				keyScheduleDtos.add(keyScheduleDto);
			}

			logger.info("Get for key schedule by date scheduled finished processing");
			return keyScheduleDtos;
		} catch (ParseException e) {
			logger.error("Date couldn't be used for query");
			throw new NotAcceptableException("Date format is not correct");
		}
	}

	// get keys of key schedule
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_key")
	@ResponseBody
	public KeyScheduleDto findKeys(@RequestParam(value = "search", required = true) String search) {

		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		int searchId = 0;
		// Only null or empty is rejected here. A non-numeric value reaches Integer.parseInt, and
		// its NumberFormatException is not caught in this method.
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}

		// The id is parsed before the role check, so a bad id fails even for callers without a
		// role.
		searchId = Integer.parseInt(search);

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get key schedules's keys");
			throw new NotPermittedException("User does not have permission to get key schedules's keys");
		}

		// The returned DBO is used as the loaded schedule, including its schedule items.
		KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleWithKeyExists(keyScheduleDao, searchId);

		System.out.println("requster " + retrievedDbo.getRequester() + " " + retrievedDbo.getApprover());

		KeyScheduleDto keyScheduleDto = new KeyScheduleDto();
		List<String> keyIds = new ArrayList<>();

		// Key ids are gathered from the schedule items and fetched in one findAll call, and
		// toDTOInstanceWithKeys merges them into the DTO. A schedule with no items falls back to
		// the plain conversion without key data.
		if (ValidateInternal.isNotNullOrEmpty(retrievedDbo.getKeyScheduleItemDbos())) {
			for (KeyScheduleItemDbo iterateScheduleItem : retrievedDbo.getKeyScheduleItemDbos()) {
				keyIds.add(iterateScheduleItem.getKeyId());
			}

			List<KeyDbo> keyDbos = keyDao.findAll(keyIds);
			keyScheduleDto = converterKeySchedule.toDTOInstanceWithKeys(retrievedDbo, keyDbos);
		} else {
			keyScheduleDto = converterKeySchedule.toDTOInstance(retrievedDbo);
		}

		logger.info("Get for key schedules's keys finished processing");
		return keyScheduleDto;

	}

	// get specific task item of key schedule
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_task_details")
	@ResponseBody
	public KeyScheduleDto findTaskDetails(@RequestParam(value = "searchSchedule", required = true) String searchSchedule,
			@RequestParam(value = "searchKey", required = true) String searchKey) {

		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		int searchScheduleId = 0;
		// Both parameters must be non-empty, otherwise the final else throws
		// NotAcceptableException. The role check sits inside this branch, so it runs only after
		// the parameters pass.
		if (!ValidateInternal.isNullOrEmpty(searchSchedule) && !ValidateInternal.isNullOrEmpty(searchKey)) {
			searchScheduleId = Integer.parseInt(searchSchedule);

			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
			SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
			SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

			if (!authentication.getAuthorities().contains(adminAuthority)
					&& !authentication.getAuthorities().contains(requesterAuthority)
					&& !authentication.getAuthorities().contains(approverAuthority)) {
				logger.warn("User does not have permission to get Key schedules's task details");
				throw new NotPermittedException("User does not have permission to get Key schedules's task details");
			}

			// Two lookups: the schedule with its task data by id, then the schedule item that
			// links this schedule to the given key.
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleWithTaskItemsExists(keyScheduleDao,
					searchScheduleId);
			KeyScheduleItemDbo retrievedItemDbo = validateKeySchedule.checkScheduleItemExists(keyScheduleItemDao,
					searchScheduleId, searchKey);

			KeyScheduleDto keyScheduleDto = new KeyScheduleDto();
			// When the schedule has tasks, the item's id is passed so the converter can build the
			// DTO around that key's task items. Otherwise the plain DTO is returned.
			if (ValidateInternal.isNotNullOrEmpty(retrievedDbo.getKeyTaskDbos())) {
			    keyScheduleDto = converterKeySchedule.toDTOInstanceWithTaskItem(retrievedDbo, retrievedItemDbo.getKeyScheduleItemId());
			} else {
			    keyScheduleDto = converterKeySchedule.toDTOInstance(retrievedDbo);
			}

			logger.info("Get for Key schedules's task items finished processing");
			return keyScheduleDto;
		} else {
			logger.error("Search parameters can't be empty");
			throw new NotAcceptableException("Search parameters can't be empty");
		}

	}

	// create new key schedule with keys and tasks
	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create")
	@ResponseStatus(HttpStatus.CREATED)
	public void createSchedule(@RequestBody KeyScheduleDto dto) {

		// Creates the schedule, its tasks, its key links and the task items in that order, then
		// writes three audit rows.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		// ADMIN or REQUESTER may create. The principal name is parsed as the numeric user id
		// before the role check, so a non-numeric name fails for any caller.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(requesterAuthority)) {
			logger.info("User has permission to create a new key schedule, storing now");

			// All checks run before anything is saved: schedule fields, then each task, then each
			// key, then one existence check over all key ids. A check that throws therefore stops
			// the request with nothing stored by this method.
			validateKeySchedule.checkScheduleCreate(dto);

			for (KeyTaskDto validateTask : dto.getTasks()) {
				validateKeySchedule.checkTaskCreate(validateTask);
			}
			List<KeyDbo> keyDbos = new ArrayList<>();
			List<String> keyIds = new ArrayList<String>();
			for (KeyDto validateKey : dto.getKeys()) {
				validateKeySchedule.checkKeyCreate(validateKey);
				keyIds.add(validateKey.getKeyId());
			}
			// The key rows returned here, not the DTO keys, are what the schedule items are later
			// built from.
			keyDbos = validateKeySchedule.checkKeysExists(keyDao, keyIds);

			// The schedule is saved before its children are built, and the same object is passed
			// to assignTasks and assignScheduleItems so they link to the saved schedule.
			KeyScheduleDbo keyScheduleDbo = converterKeySchedule.toDBOInstance(dto);
			keyScheduleDao.save(keyScheduleDbo);
			logger.info("Key Schedule Created");

			List<KeyTaskDbo> keyTaskDbos = converterKeySchedule.assignTasks(dto, keyScheduleDbo);
			keyTaskDao.save(keyTaskDbos);
			logger.info("Tasks added to new schedule");

			List<KeyScheduleItemDbo> keyScheduleItemDbos = converterKeySchedule.assignScheduleItems(keyDbos,
					keyScheduleDbo);
			keyScheduleItemDao.save(keyScheduleItemDbos);
			logger.info("Schedule Items added to new schedule");

			// Task items are built only after the tasks and schedule items they come from have
			// been saved.
			List<KeyTaskItemDbo> keyTaskItemDbos = converterKeySchedule.assignTaskItems(keyTaskDbos,
					keyScheduleItemDbos);
			keyTaskItemDao.save(keyTaskItemDbos);
			logger.info("Task Items added to new schedule");

			// Three audit rows are written. For 2 tasks and 3 keys on schedule 7, the texts are
			// "Created key schedule with id 7", "Added 2 tasks to key schedule with id 7" and
			// "Added 3 key to key schedule with id 7".
			String activity = "Created key schedule with id " + keyScheduleDbo.getKeyScheduleId();
			String activityType = "Created";
			constructActivity(sysUserId, activity, activityType);
			activity = "Added " + keyTaskDbos.size() + " tasks to key schedule with id "
					+ keyScheduleDbo.getKeyScheduleId();
			activityType = "Added";
			constructActivity(sysUserId, activity, activityType);
			activity = "Added " + keyDbos.size() + " key to key schedule with id " + keyScheduleDbo.getKeyScheduleId();
			activityType = "Added";
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to create a new schedule");
			throw new NotPermittedException("User does not have permission to create a new schedule");
		}

	}

	// update key schedule
	@RequestMapping(method = RequestMethod.PUT, value = "/schedule/update")
	@ResponseStatus(HttpStatus.OK)
	public void updateSchedule(@RequestBody KeyScheduleDto dto) {

		// Updates schedule fields, subject to the rule that whoever is recorded as the requester
		// of an active schedule cannot edit it.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		// Only REQUESTER is accepted here, so ADMIN or APPROVER without REQUESTER are refused.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to update a key schedule, updating now");

			// The DTO is checked, the stored schedule is loaded, and checkScheduleStart runs on
			// the stored state before any change.
			validateKeySchedule.checkScheduleUpdate(dto);
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, dto);
			validateKeySchedule.checkScheduleStart(retrievedDbo);
			// For an active schedule, the recorded requester is refused and any other REQUESTER
			// may edit. An inactive schedule can be edited by any REQUESTER. For example, if
			// schedule 7 is active with requester 5, user 5 is rejected, while user 9 may edit and
			// becomes the requester.
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active key schedule that they created");
					throw new NotPermittedException("Requester can't edit active key schedule that they created");
				} else {
					KeyScheduleDbo keyScheduleDbo = converterKeySchedule.updateDBOIntance(dto, retrievedDbo);
					keyScheduleDbo.setLastChangedBy(sysUserId);
					// Setting requesterId to the editor means the later requester rules in this
					// class apply to the last editor. These are the active-edit block here and the
					// activation block in manageSchedule.
					keyScheduleDbo.setRequesterId(sysUserId);
					keyScheduleDao.save(keyScheduleDbo);
					logger.info("Key Schedule Updated");
					String activity = "Updated key schedule with id " + dto.getKeyScheduleId();
					String activityType = "Updated";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				KeyScheduleDbo keyScheduleDbo = converterKeySchedule.updateDBOIntance(dto, retrievedDbo);
				keyScheduleDbo.setLastChangedBy(sysUserId);
				keyScheduleDbo.setRequesterId(sysUserId);
				keyScheduleDao.save(keyScheduleDbo);
				logger.info("Key Schedule Updated");
				String activity = "Updated key schedule with id " + dto.getKeyScheduleId();
				String activityType = "Updated";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to update a key schedule");
			throw new NotPermittedException("User does not have permission to update a key schedule");
		}
	}

	// activate or suspend schedule
	@RequestMapping(method = RequestMethod.PUT, value = "/schedule/manage")
	@ResponseStatus(HttpStatus.OK)
	public void manageSchedule(@RequestBody KeyScheduleDto dto,
			@RequestParam(value = "action", required = true) String action) {

		// Suspends or activates a schedule, depending on the caller's role and the action string.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// ADMIN is tested first, so a caller holding both ADMIN and APPROVER takes this branch and
		// can only Suspend. Sending Activate as such a caller is rejected as an unknown action.
		if (authentication.getAuthorities().contains(adminAuthority)) {
			logger.info("User has permission to manage a schedule, managing schedule now");

			validateKeySchedule.checkScheduleManage(dto);
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, dto);

			// The action is compared case-insensitively, so "suspend" and "SUSPEND" both match.
			if (action.equalsIgnoreCase("Suspend")) {
				logger.info("Key Schedule with id " + retrievedDbo.getKeyScheduleId() + " will be suspended");
				// Suspending clears approverId to 0 and sets active to false. A schedule that is
				// already inactive returns quietly with 200 and no audit row.
				if (retrievedDbo.getActive()) {
					retrievedDbo.setApproverId(0);
					retrievedDbo.setActive(false);
					retrievedDbo.setLastChangedBy(sysUserId);
					keyScheduleDao.save(retrievedDbo);

					String activity = "Suspended key schedule with id " + retrievedDbo.getKeyScheduleId();
					String activityType = "Suspend";
					constructActivity(sysUserId, activity, activityType);
				} else {
					logger.info(
							"Key Schedule with id " + retrievedDbo.getKeyScheduleId() + " already suspended");
					return;
				}
			} else {
				logger.warn("Unknown action received for managing a key schedule");
				throw new NotAcceptableException("Action given for managing key schedule is not known");
			}
		} else if (authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to manage a schedule, managing schedule now");

			validateKeySchedule.checkScheduleManage(dto);
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, dto);

			// APPROVER, without ADMIN, may only Activate. An already active schedule returns with
			// no change and no audit row.
			if (action.equalsIgnoreCase("Activate")) {
				logger.info("Key Schedule with id " + retrievedDbo.getKeyScheduleId() + " will be activated");
				if (retrievedDbo.getActive()) {
					logger.info(
							"Key Schedule with id " + retrievedDbo.getKeyScheduleId() + " already activated");
					return;
				} else {
					// The recorded requester may not activate their own schedule. The failed
					// attempt is audited as "Failed" before the exception is thrown.
					if (sysUserId == retrievedDbo.getRequesterId()) {
						logger.warn("Key Schedule can't be activated by original requester");
						String activity = "Failed activating key schedule with id "
								+ retrievedDbo.getKeyScheduleId();
						String activityType = "Failed";
						constructActivity(sysUserId, activity, activityType);
						throw new NotPermittedException("Original requester can't activate key schedule");
					}
					// The activating approver is stored, along with the active flag and
					// lastChangedBy, in one save.
					retrievedDbo.setApproverId(sysUserId);
					retrievedDbo.setActive(true);
					retrievedDbo.setLastChangedBy(sysUserId);
					keyScheduleDao.save(retrievedDbo);
					logger.info("Key Schedule activated with id " + retrievedDbo.getKeyScheduleId());

					String activity = "Activated key schedule with id " + retrievedDbo.getKeyScheduleId();
					String activityType = "Activate";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				logger.warn("Unknown action received for managing a key schedule");
				throw new NotAcceptableException("Action given for managing key schedule is not known");
			}

		} else {
			logger.warn("User does not have permission to manage a key schedule");
			throw new NotPermittedException("User does not have permission to manage a key schedule");
		}

	}

	// delete schedule
	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete")
	@ResponseStatus(HttpStatus.OK)
	public void deleteSchedule(@RequestBody KeyScheduleDto dto) {

		// Deletes a schedule after checking the request, its existence and its completion state.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// Any of the three roles may delete.
		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(requesterAuthority)
				|| authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to delete a dock schedule, deleting now");

			// checkScheduleCompleted runs on the stored schedule before the delete, so whether
			// deletion is allowed depends on the schedule's state.
			validateKeySchedule.checkScheduleDelete(dto);
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, dto);
			validateKeySchedule.checkScheduleCompleted(retrievedDbo);

			// The delete is by the id of the loaded row. The audit text uses the id from the DTO.
			keyScheduleDao.delete(retrievedDbo.getKeyScheduleId());
			logger.info("Schedule deleted");

			String activity = "Deleted key schedule with id " + dto.getKeyScheduleId();
			String activityType = "Deleted";
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to delete a schedule");
			throw new NotPermittedException("User does not have permission to delete a schedule");
		}
	}

	// create tasks
	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create_tasks")
	@ResponseStatus(HttpStatus.OK)
	public void createTasks(@RequestBody List<KeyTaskDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Adds tasks to an existing schedule and builds task items between the new tasks and the
		// schedule's current items.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeyTask converterKeyTask = new ConverterKeyTask();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		int searchId = 0;
		// Only null or empty is rejected here. A non-numeric id throws from Integer.parseInt.
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}

		searchId = Integer.parseInt(search);

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// Task changes require ADMIN or APPROVER, unlike key changes, which require REQUESTER.
		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to create key schedule tasks, creating now");

			// Every DTO is validated and converted against the loaded schedule before the empty
			// check. An empty body therefore reaches the NotAcceptableException below without
			// anything being saved.
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleWithKeyExists(keyScheduleDao, searchId);
			List<KeyTaskDbo> keyTaskDbos = new ArrayList<>();

			for (KeyTaskDto validateTask : dtos) {
				validateKeySchedule.checkTaskCreate(validateTask);
				KeyTaskDbo keyTaskDbo = converterKeyTask.toDBOInstance(validateTask, retrievedDbo);
				keyTaskDbos.add(keyTaskDbo);
			}

			if (keyTaskDbos.isEmpty()) {
				logger.warn("No Key tasks given");
				throw new NotAcceptableException("No Key tasks given");
			}

			// The start check runs after the input is built but before any save.
			validateKeySchedule.checkScheduleStart(retrievedDbo);
			// Same active-schedule rule as updateSchedule, but requesterId and lastChangedBy are
			// left unchanged here.
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active key schedule that they created");
					throw new NotPermittedException("Requester can't edit active key schedule that they created");
				} else {
					keyTaskDao.save(keyTaskDbos);
					logger.info("Dock tasks added");

					List<KeyScheduleItemDbo> keyScheduleItemDbos;
					// assignTaskItems needs a List. The schedule's item collection is cast when it
					// already is one and copied into an ArrayList otherwise.
					if (retrievedDbo.getKeyScheduleItemDbos() instanceof List<?>) {
						keyScheduleItemDbos = (List<KeyScheduleItemDbo>) retrievedDbo.getKeyScheduleItemDbos();
					} else {
						keyScheduleItemDbos = new ArrayList<>(retrievedDbo.getKeyScheduleItemDbos());
					}

					// The new tasks are paired with all of the schedule's existing items, not just
					// with newly added ones.
					List<KeyTaskItemDbo> keyTaskItemDbos = converterKeySchedule.assignTaskItems(keyTaskDbos,
							keyScheduleItemDbos);
					keyTaskItemDao.save(keyTaskItemDbos);
					logger.info("Task Items added");

					String activity = "Added " + keyTaskDbos.size() + " tasks to key schedule with id "
							+ retrievedDbo.getKeyScheduleId();
					String activityType = "Added";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				keyTaskDao.save(keyTaskDbos);
				logger.info("Dock tasks added");

				// Same List handling as in the active branch.
				List<KeyScheduleItemDbo> keyScheduleItemDbos;
				if (retrievedDbo.getKeyScheduleItemDbos() instanceof List<?>) {
					keyScheduleItemDbos = (List<KeyScheduleItemDbo>) retrievedDbo.getKeyScheduleItemDbos();
				} else {
					keyScheduleItemDbos = new ArrayList<>(retrievedDbo.getKeyScheduleItemDbos());
				}

				List<KeyTaskItemDbo> keyTaskItemDbos = converterKeySchedule.assignTaskItems(keyTaskDbos,
						keyScheduleItemDbos);
				keyTaskItemDao.save(keyTaskItemDbos);
				logger.info("Task Items added");

				String activity = "Added " + keyTaskDbos.size() + " tasks to key schedule with id "
						+ retrievedDbo.getKeyScheduleId();
				String activityType = "Added";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to create key schedule tasks");
			throw new NotPermittedException("User does not have permission to create key schedule tasks");
		}

	}

	// delete tasks
	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete_tasks")
	@ResponseStatus(HttpStatus.OK)
	public void deleteTasks(@RequestBody List<KeyTaskDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Removes tasks from a schedule while keeping at least one task.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();

		int searchId = 0;
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}

		searchId = Integer.parseInt(search);

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to delete key schedule tasks, deleting now");

			// This overload of checkScheduleExists loads by numeric id rather than from a DTO.
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, searchId);
			List<KeyTaskDbo> keyTaskDbos = new ArrayList<>();
			List<Integer> keyTaskIds = new ArrayList<>();

			// Each DTO is validated, its task id is collected, and an empty list is rejected
			// before any lookup.
			for (KeyTaskDto validateTask : dtos) {
				validateKeySchedule.checkTaskDelete(validateTask);
				keyTaskIds.add(validateTask.getKeyTaskId());
			}

			if (keyTaskIds.isEmpty()) {
				logger.warn("No Key tasks given");
				throw new NotAcceptableException("No Key tasks given");
			}

			// Every returned task must belong to the schedule in search. The first mismatch throws
			// ContentNotFoundException before anything is deleted.
			keyTaskDbos = validateKeySchedule.checkTasksExists(keyTaskDao, keyTaskIds);
			for (KeyTaskDbo keyTaskDbo : keyTaskDbos) {
				if (keyTaskDbo.getKeyScheduleId() != retrievedDbo.getKeyScheduleId()) {
					logger.error("Key task with id " + keyTaskDbo.getKeyTaskId() + " is not linked with schedule of id " + searchId);
					throw new ContentNotFoundException("Key task with id " + keyTaskDbo.getKeyTaskId() + " is not linked with schedule of id " + searchId);
				}
			}

			validateKeySchedule.checkScheduleStart(retrievedDbo);
			// The number of tasks to delete must be less than the schedule's current task count.
			// With 3 tasks, deleting 2 leaves 1 and is allowed, while deleting 3 is refused.
			if (keyTaskDbos.size() >= retrievedDbo.getKeyTaskDbos().size()) {
				logger.warn("No tasks will be deleted, at least one task is needed");
				throw new NotPermittedException("At least one task is needed, delete failed");
			}
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active key schedule that they created");
					throw new NotPermittedException("Requester can't edit active key schedule that they created");
				} else {
					// Tasks are deleted one by one by id. The audit count is the number of task
					// rows found, not the number of DTOs sent.
					keyTaskDbos.forEach(dbo -> keyTaskDao.deleteByKeyTaskId(dbo.getKeyTaskId()));
					logger.info("Tasks removed from the schedule");

					String activity = "Removed " + keyTaskDbos.size() + " tasks from key schedule with id "
							+ retrievedDbo.getKeyScheduleId();
					String activityType = "Deleted";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// Same per-id delete and audit as the active branch.
				keyTaskDbos.forEach(dbo -> keyTaskDao.deleteByKeyTaskId(dbo.getKeyTaskId()));
				logger.info("Tasks removed from the schedule");

				String activity = "Removed " + keyTaskDbos.size() + " tasks from key schedule with id "
						+ retrievedDbo.getKeyScheduleId();
				String activityType = "Deleted";
				constructActivity(sysUserId, activity, activityType);
			}

		} else {
			logger.warn("User does not have permission to delete key schedule tasks");
			throw new NotPermittedException("User does not have permission to delete key schedule tasks");
		}
	}

	// create keys
	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create_keys")
	@ResponseStatus(HttpStatus.OK)
	public void createKeys(@RequestBody List<KeyDto> dtos, @RequestParam(value = "search", required = true) String search) {

		// Links more keys to a schedule and builds task items for the new links against the
		// schedule's existing tasks.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();
		ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();

		int searchId = 0;
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}

		searchId = Integer.parseInt(search);

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// Only REQUESTER may add keys.
		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to create key schedule linked keys, creating now");

			List<KeyDbo> keyDbos = new ArrayList<>();
			List<KeyDbo> validKeyDbos = new ArrayList<>();

			List<String> keyIds = new ArrayList<>();
			// Each key DTO is validated and its id collected. An empty list is rejected before the
			// existence check over all ids.
			for (KeyDto validateKey : dtos) {
				validateKeySchedule.checkKeyCreate(validateKey);
				keyIds.add(validateKey.getKeyId());
			}

			if (keyIds.isEmpty()) {
				logger.warn("No Keys given");
				throw new NotAcceptableException("No Keys given");
			}

			keyDbos = validateKeySchedule.checkKeysExists(keyDao, keyIds);
			
			// The result of checkKeyAlreadyScheduled, not keyDbos, becomes the new schedule items.
			// The audit count can therefore be smaller than the number of keys submitted.
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleExists(keyScheduleDao, searchId);
			validKeyDbos = validateKeySchedule.checkKeyAlreadyScheduled(keyScheduleItemDao, keyDbos, retrievedDbo);

			validateKeySchedule.checkScheduleStart(retrievedDbo);
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active key schedule that they created");
					throw new NotPermittedException("Requester can't edit active key schedule that they created");
				} else {
					// The new items are saved first, then the schedule is re-saved with the caller
					// as lastChangedBy and requesterId. Task items come last, built from all
					// current tasks and only the new items.
					List<KeyScheduleItemDbo> keyScheduleItemDbos = converterKeySchedule.assignScheduleItems(validKeyDbos,
							retrievedDbo);
					keyScheduleItemDao.save(keyScheduleItemDbos);
					logger.info("Dock schedule items added");
					retrievedDbo.setLastChangedBy(sysUserId);
					retrievedDbo.setRequesterId(sysUserId);
					keyScheduleDao.save(retrievedDbo);

					List<KeyTaskDbo> keyTaskDbos;
					// assignTaskItems needs a List, so the task collection is cast when it already
					// is one and copied otherwise.
					if (retrievedDbo.getKeyTaskDbos() instanceof List<?>) {
						keyTaskDbos = (List<KeyTaskDbo>) retrievedDbo.getKeyTaskDbos();
					} else {
						keyTaskDbos = new ArrayList<>(retrievedDbo.getKeyTaskDbos());
					}

					List<KeyTaskItemDbo> keyTaskItemDbos = converterKeySchedule.assignTaskItems(keyTaskDbos,
							keyScheduleItemDbos);
					keyTaskItemDao.save(keyTaskItemDbos);
					logger.info("Task Items added");

					String activity = "Added " + keyScheduleItemDbos.size() + " keys to key schedule with id "
							+ retrievedDbo.getKeyScheduleId();
					String activityType = "Added";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// Same sequence as the active branch: save the items, mark the schedule as changed
				// by the caller, then build and save task items.
				List<KeyScheduleItemDbo> keyScheduleItemDbos = converterKeySchedule.assignScheduleItems(validKeyDbos,
						retrievedDbo);
				keyScheduleItemDao.save(keyScheduleItemDbos);
				logger.info("Dock schedule items added");
				retrievedDbo.setLastChangedBy(sysUserId);
				retrievedDbo.setRequesterId(sysUserId);
				keyScheduleDao.save(retrievedDbo);

				List<KeyTaskDbo> keyTaskDbos;
				// Same List handling as in the active branch.
				if (retrievedDbo.getKeyTaskDbos() instanceof List<?>) {
					keyTaskDbos = (List<KeyTaskDbo>) retrievedDbo.getKeyTaskDbos();
				} else {
					keyTaskDbos = new ArrayList<>(retrievedDbo.getKeyTaskDbos());
				}

				List<KeyTaskItemDbo> keyTaskItemDbos = converterKeySchedule.assignTaskItems(keyTaskDbos,
						keyScheduleItemDbos);
				keyTaskItemDao.save(keyTaskItemDbos);
				logger.info("Task Items added");

				String activity = "Added " + keyScheduleItemDbos.size() + " keys to key schedule with id "
						+ retrievedDbo.getKeyScheduleId();
				String activityType = "Added";
				constructActivity(sysUserId, activity, activityType);
			}

		} else {
			logger.warn("User does not have permission to create key schedule linked keys");
			throw new NotPermittedException("User does not have permission to create key schedule linked keys");
		}

	}

	// delete keys
	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete_keys")
	@ResponseStatus(HttpStatus.OK)
	public void deleteKeys(@RequestBody List<KeyDto> dtos, @RequestParam(value = "search", required = true) String search) {

		// Unlinks keys from a schedule while keeping at least one linked key.
		ValidateKeySchedule validateKeySchedule = new ValidateKeySchedule();

		int searchId = 0;
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}

		searchId = Integer.parseInt(search);

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to delete key schedule linked keys, deleting now");

			// Loads the schedule together with its key links, which the minimum-count check below
			// relies on.
			KeyScheduleDbo retrievedDbo = validateKeySchedule.checkScheduleWithKeyExists(keyScheduleDao, searchId);
			List<KeyScheduleItemDbo> keyScheduleItemDbos = new ArrayList<>();

			// For each key, the DTO is validated and the schedule item linking it to this schedule
			// is looked up. These lookups happen before the empty check.
			for (KeyDto validateKey : dtos) {
				validateKeySchedule.checkKeyDelete(validateKey);
				KeyScheduleItemDbo keyScheduleItemDbo = validateKeySchedule.checkScheduleItemExists(keyScheduleItemDao,
						searchId, validateKey.getKeyId());
				keyScheduleItemDbos.add(keyScheduleItemDbo);
			}

			if (keyScheduleItemDbos.isEmpty()) {
				logger.warn("No keys given");
				throw new NotAcceptableException("No keys given");
			}

			validateKeySchedule.checkScheduleStart(retrievedDbo);
			// The number of links to remove must be less than the current number of links. With 2
			// linked keys, removing 1 is allowed and removing 2 is refused.
			if (keyScheduleItemDbos.size() >= retrievedDbo.getKeyScheduleItemDbos().size()) {
				logger.warn("No keys will be unlinked, at least one linked key is needed");
				throw new NotPermittedException("No keys will be unlinked, at least one linked key is needed");
			}

			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active key schedule that they created");
					throw new NotPermittedException("Requester can't edit active key schedule that they created");
				} else {
					// Items are deleted one by one by id, then the schedule is re-saved with the
					// caller as lastChangedBy and requesterId.
					keyScheduleItemDbos.forEach(dbo -> keyScheduleItemDao.deleteByKeyScheduleItemId(dbo.getKeyScheduleItemId()));
					logger.info("Schedule items removed from the schedule");
					retrievedDbo.setLastChangedBy(sysUserId);
					retrievedDbo.setRequesterId(sysUserId);
					keyScheduleDao.save(retrievedDbo);

					String activity = "Removed " + keyScheduleItemDbos.size() + " linked keys from key schedule with id "
							+ retrievedDbo.getKeyScheduleId();
					String activityType = "Deleted";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// Same per-item delete and schedule update as the active branch.
				keyScheduleItemDbos.forEach(dbo -> keyScheduleItemDao.deleteByKeyScheduleItemId(dbo.getKeyScheduleItemId()));
				logger.info("Schedule items removed from the schedule");
				retrievedDbo.setLastChangedBy(sysUserId);
				retrievedDbo.setRequesterId(sysUserId);
				keyScheduleDao.save(retrievedDbo);

				String activity = "Removed " + keyScheduleItemDbos.size() + " linked keys from key schedule with id "
						+ retrievedDbo.getKeyScheduleId();
				String activityType = "Deleted";
				constructActivity(sysUserId, activity, activityType);
			}

		} else {
			logger.warn("User does not have permission to delete key schedule linked keys");
			throw new NotPermittedException("User does not have permission to delete key schedule linked keys");
		}
	}

	/**
	 * Builds a schedule from multipart form parts and an uploaded file. The parts are turned into
	 * a KeyUploadSchedule and checked, the package is confirmed to exist, and then, for ADMIN or
	 * REQUESTER, the file stream goes to uploadService. The service's result is returned as the
	 * response body.
	 */
	@RequestMapping(method = RequestMethod.POST,
			consumes = "multipart/form-data",
			value = "/schedule/upload")
	@ResponseStatus(HttpStatus.CREATED)
	public ResponseEntity<KeyUploadScheduleResult> uploadSchedule(
			@RequestPart(name = "name", required = true) String name,
			@RequestPart(name = "description", required = false) String description,
			@RequestPart(name = "single", required = false) String single,
			@RequestPart(name = "start", required = true) String start,
			@RequestPart(name = "end", required = true) String end,
			@RequestPart(name = "packageId", required = true) String packageId,
			@RequestPart(name = "file", required = true)
			@Valid @NotNull @NotBlank MultipartFile file) {

		// Every part arrives as a string. description and single are optional, while name, start,
		// end, packageId and file are required by the request mapping.
		KeyUploadSchedule schedule = KeyUploadSchedule.create(name, description, start, end, packageId, single);
		ValidateKeyUploadSchedule validator = new ValidateKeyUploadSchedule();
		
		// Validation and the package existence check run before the role check. Malformed input is
		// therefore reported as a validation error even for callers without permission.
		validator.checkScheduleCreate(schedule);
		
		validator.checkPackageExists(packageRepository, schedule.getPackageId());
		
		// The isInfoEnabled guard skips building the message string when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info("User requesting key schedule from uploaded file. From " + start + " to " + end + " for package " + packageId);
		}
		
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		// The principal name is parsed as the numeric user id, which is passed to the upload
		// service.
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(grantedAuthority)
				|| authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to upload a package, uploading now");
			
			try {
				// An IOException, for example from getInputStream, becomes a 500 response with no
				// body.
				KeyUploadScheduleResult result = uploadService.upload(file.getInputStream(), schedule, sysUserId);
				return ResponseEntity.ok(result);
				
			} catch (IOException ex) {
				return ResponseEntity.status(500).build();
			}
		} else {
			logger.warn("User does not have permission to upload packages");
			throw new NotPermittedException("User does not have permission to upload packages");
		}
		
	}

	/**
	 * CriteriaParser splits the search string into criteria. GenericSpecificationsBuilder then
	 * combines them, using the KeyScheduleSpecification constructor as the factory for each
	 * specification it creates.
	 */
	protected Specification<KeyScheduleDbo> resolveKeyScheduleSpecification (String searchParameters) {
		CriteriaParser parser = new CriteriaParser();
		GenericSpecificationsBuilder<KeyScheduleDbo> specBuilder = new GenericSpecificationsBuilder<KeyScheduleDbo>();
		return specBuilder.build(parser.parse(searchParameters), KeyScheduleSpecification::new);
	}

	/**
	 * Writes one audit row with the user id, the free-text activity and its type. Each call is a
	 * separate save. Apart from the failed-activation path in manageSchedule, every call in this
	 * class comes after the change it describes has been saved.
	 */
	private void constructActivity(int userId, String activity, String activityType) {

		ConverterUserActivity converterUserActivity = new ConverterUserActivity();

		UserActivityDto userActivityDto = new UserActivityDto();
		userActivityDto.setUserId(userId);
		userActivityDto.setActivity(activity);
		userActivityDto.setActivityType(activityType);

		UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
		userActivityDao.save(userActivityDbo);
		logger.info("User Activity Updated");

	}

}
