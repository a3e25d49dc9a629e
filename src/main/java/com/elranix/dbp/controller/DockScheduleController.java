/*
 * Serves REST endpoints under /dbpservice/dock that read and change dock schedules, the tasks
 * attached to them and the docks they cover. Each handler reads the caller from the Spring
 * Security context and parses the principal name as a numeric user id. It then checks the ADMIN,
 * REQUESTER or APPROVER authorities, runs ValidateDockSchedule checks, converts between DTOs and
 * DBOs with the converter classes and writes through the injected repositories. The requester of
 * an active schedule is refused any edit. updateSchedule, createDocks and deleteDocks set an
 * active schedule back to inactive with approver 0 when another user edits it, and it stays that
 * way until an approver other than the requester activates it through manageSchedule. Most write
 * handlers finish by storing a user activity row through constructActivity.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateDockSchedule;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterDockSchedule;
import com.elranix.dbp.persistence.converter.ConverterDockTask;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.CreateAllPackageSchedule;
import com.elranix.dbp.persistence.dto.CreateAllPackageScheduleResult;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DockScheduleDto;
import com.elranix.dbp.persistence.dto.DockTaskDto;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.DockScheduleSpecification;
import com.elranix.dbp.persistence.specification.DockScheduleSpecificationHelper;
import com.elranix.dbp.service.DockService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Holds no per-request state. Each handler builds its own validator and converter instances, so
 * handlers share only the injected repositories and the service.
 */
@Controller
@RequestMapping("/dbpservice/dock")
public class DockScheduleController {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Queried by the read endpoints, and saved or deleted by the write endpoints that change a
	 * schedule's own fields.
	 */
	@Autowired
	private DockScheduleRepository dockScheduleDao;

	/**
	 * A schedule item links one dock to a schedule. Items are saved in createSchedule and
	 * createDocks and deleted one at a time in deleteDocks.
	 */
	@Autowired
	private DockScheduleItemRepository dockScheduleItemDao;

	/**
	 * Saves the tasks built in createSchedule and createTasks, and deletes tasks by id in
	 * deleteTasks.
	 */
	@Autowired
	private DockTaskRepository dockTaskDao;

	/**
	 * Task items are only written in this class, never read. They are built from a task list plus
	 * a schedule item list.
	 */
	@Autowired
	private DockTaskItemRepository dockTaskItemDao;

	/**
	 * Loads docks by id, both for the read view in findDocks and for validation when docks are
	 * attached.
	 */
	@Autowired
	private DockRepository dockDao;

	/**
	 * Written only by constructActivity.
	 */
	@Autowired
	private UserActivityRepository userActivityDao;

	/**
	 * Looked up once per requested dock when createSchedule expands a Certificate task.
	 */
	@Autowired
	private CertificateRepository certDao;

	/**
	 * Supplies an Upgrade task's package, so that its distro can be compared with each dock's
	 * distro.
	 */
	@Autowired
	private PackageRepository packageRepository;

	/**
	 * Performs the whole package-wide scheduling for createScheduleByPackage.
	 */
	@Autowired
	private DockService dockService;

	// ---------------------
	// General Main Methods
	// ---------------------

	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get")
	public @ResponseBody List<DockScheduleDto> findAll(@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "date", required = false, defaultValue = "") String date) {

		// Returns matching schedules as DTOs. A search string is parsed into a criteria
		// specification; otherwise the schedules active on the given date are used, and that date
		// is an empty string when omitted.
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();

		Specification<DockScheduleDbo> dockScheduleSpec = new Specification<DockScheduleDbo>() {

			@Override
			public Predicate toPredicate(Root<DockScheduleDbo> root, CriteriaQuery<?> criteriaQuery,
					CriteriaBuilder criteriaBuilder) {
				return null;
			}

		};
		// Any present search value, even an empty string, takes precedence, and date is then
		// ignored.
		if (search != null) {
			dockScheduleSpec = resolveDockScheduleSpecification(search);
		} else {
			dockScheduleSpec = DockScheduleSpecificationHelper.activeOn(date);
		}

		// The role check runs only after the specification is built, so an exception raised while
		// parsing the search string surfaces before permissions are checked.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		// Any one of the three roles is enough. SimpleGrantedAuthority equality compares the role
		// text, so these new instances match the caller's granted authorities.
		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to query dock schedule");
			throw new NotPermittedException("User does not have permission to query dock schedule");
		}

		// Runs a single query with the chosen specification. No matches give an empty list, not an
		// error.
		List<DockScheduleDbo> dockScheduleDbos = dockScheduleDao.findAll(dockScheduleSpec);
		List<DockScheduleDto> dockScheduleDtos = new ArrayList<DockScheduleDto>();

		for (DockScheduleDbo iterateDockSchedule : dockScheduleDbos) {
			DockScheduleDto dockScheduleDto = converterDockSchedule.toDTOInstance(iterateDockSchedule);
			dockScheduleDtos.add(dockScheduleDto);
		}

		logger.info("Get for dock schedule finished processing");
		return dockScheduleDtos;
	}

	/**
	 * Lists schedules whose change time falls between the start of the first day and the last
	 * second of the second day, with both days included.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_date_changed")
	public @ResponseBody List<DockScheduleDto> findByDateChanged(
			@RequestParam(value = "searchAfter", required = true) String searchAfter,
			@RequestParam(value = "searchBefore", required = false) String searchBefore) {

		// With no end day the range covers the start day alone. For example, day D becomes D
		// 00:00:00 through D 23:59:59.
		if (ValidateInternal.isNullOrEmpty(searchBefore)) {
			searchBefore = searchAfter + " 23:59:59";
		} else {
			searchBefore = searchBefore + " 23:59:59";
		}

		// The days are expected as yyyy-MM-dd, so that together with the appended times they fit
		// the pattern given to dateFormat below.
		searchAfter = searchAfter + " 00:00:00";

		logger.info("search date : " + searchAfter + " - " + searchBefore);

		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get dock schedules by date");
			throw new NotPermittedException("User does not have permission to get dock schedules by date");
		}

		// SimpleDateFormat is not thread-safe, so each request creates its own instance.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Both strings are parsed inside the repository call's argument list. A bad day string
		// therefore throws ParseException before any query runs, and it is reported to the client
		// as NotAcceptableException.
		try {
			List<DockScheduleDbo> dockScheduleDbos = dockScheduleDao.findByDateChanged(dateFormat.parse(searchAfter),
					dateFormat.parse(searchBefore));
			List<DockScheduleDto> dockScheduleDtos = new ArrayList<DockScheduleDto>();

			for (DockScheduleDbo iterateDockSchedule : dockScheduleDbos) {
				DockScheduleDto dockScheduleDto = converterDockSchedule.toDTOInstance(iterateDockSchedule);
				dockScheduleDtos.add(dockScheduleDto);
			}

			logger.info("Get for dock schedule by date changed finished processing");
			return dockScheduleDtos;

		} catch (ParseException e) {
			logger.error("Date couldn't be used for query");
			throw new NotAcceptableException("Date format is not correct");
		}
	}

	/**
	 * Works the same way as findByDateChanged, but filters on the scheduled date instead of the
	 * change date.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_date_scheduled")
	public @ResponseBody List<DockScheduleDto> findByDateScheduled(
			@RequestParam(value = "searchAfter", required = true) String searchAfter,
			@RequestParam(value = "searchBefore", required = false) String searchBefore) {

		// Without an end day the range is the single start day, closed at 23:59:59.
		if (ValidateInternal.isNullOrEmpty(searchBefore)) {
			searchBefore = searchAfter + " 23:59:59";
		} else {
			searchBefore = searchBefore + " 23:59:59";
		}

		// Appending the start time makes both bounds full yyyy-MM-dd HH:mm:ss strings.
		searchAfter = searchAfter + " 00:00:00";

		logger.info("search date : " + searchAfter + " - " + searchBefore);

		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get dock schedules by date");
			throw new NotPermittedException("User does not have permission to get dock schedules by date");
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// A ParseException from either bound skips the query and ends in the catch below.
			List<DockScheduleDbo> dockScheduleDbos = dockScheduleDao.findByDateScheduled(dateFormat.parse(searchAfter),
					dateFormat.parse(searchBefore));
			List<DockScheduleDto> dockScheduleDtos = new ArrayList<DockScheduleDto>();

			for (DockScheduleDbo iterateDockSchedule : dockScheduleDbos) {
				DockScheduleDto dockScheduleDto = converterDockSchedule.toDTOInstance(iterateDockSchedule);
				dockScheduleDtos.add(dockScheduleDto);
			}

			logger.info("Get for dock schedule by date scheduled finished processing");
			return dockScheduleDtos;

		} catch (ParseException e) {
			logger.error("Date couldn't be used for query");
			throw new NotAcceptableException("Date format is not correct");
		}
	}

	/**
	 * Returns a single schedule, chosen by numeric id, with the docks it covers filled in.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_dock")
	public @ResponseBody DockScheduleDto findDocks(@RequestParam(value = "search", required = true) String search) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
		int searchId = 0;

		// An empty id is rejected here. A non-numeric one makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		} else {
			searchId = Integer.parseInt(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get dock schedules's docks");
			throw new NotPermittedException("User does not have permission to get dock schedules's docks");
		}

		// The returned schedule, together with its schedule items, drives the branch below.
		DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleWithDockExists(dockScheduleDao, searchId);
		DockScheduleDto dockScheduleDto = new DockScheduleDto();

		List<Integer> dockIds = new ArrayList<Integer>();

		// Dock ids are taken from the schedule items and loaded with one findAll call. A schedule
		// with no items is converted without docks.
		if (ValidateInternal.isNotNullOrEmpty(retrievedDbo.getDockScheduleItemDbos())) {
			for (DockScheduleItemDbo iterateScheduleItem : retrievedDbo.getDockScheduleItemDbos()) {
				dockIds.add(iterateScheduleItem.getDockId());
			}

			List<DockDbo> dockDbos = dockDao.findAll(dockIds);
			dockScheduleDto = converterDockSchedule.toDTOInstanceWithDocks(retrievedDbo, dockDbos);
		} else {
			dockScheduleDto = converterDockSchedule.toDTOInstance(retrievedDbo);
		}

		logger.info("Get for dock schedules's docks finished processing");
		return dockScheduleDto;
	}

	/**
	 * Returns a schedule with the task details for one of its docks, chosen by schedule id and
	 * dock id.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/schedule/get_task_details")
	public @ResponseBody DockScheduleDto findTaskDetails(
			@RequestParam(value = "searchSchedule", required = true) String searchSchedule,
			@RequestParam(value = "searchDock", required = true) String searchDock) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
		int searchScheduleId = 0;
		int searchDockId = 0;

		// Both ids are required. If either is empty the request is rejected before anything is
		// parsed.
		if (ValidateInternal.isNullOrEmpty(searchSchedule) || ValidateInternal.isNullOrEmpty(searchDock)) {
			logger.error("Search parameters can't be empty");
			throw new NotAcceptableException("Search parameters can't be empty");
		} else {
			searchScheduleId = Integer.parseInt(searchSchedule);
			searchDockId = Integer.parseInt(searchDock);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to get dock schedules's task details");
			throw new NotPermittedException("User does not have permission to get dock schedules's task details");
		}

		// This lookup loads the schedule together with its task items, which
		// toDTOInstanceWithTaskItem reads below.
		DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleWithTaskItemsExists(dockScheduleDao,
				searchScheduleId);
		// Finds the schedule item for this pair of schedule and dock. Only that item's id is
		// passed to the converter, which narrows the result to that dock.
		DockScheduleItemDbo retrievedItemDbo = validateDockSchedule.checkScheduleItemExists(dockScheduleItemDao,
				searchScheduleId, searchDockId);
		DockScheduleDto dockScheduleDto = new DockScheduleDto();

		// A schedule without tasks is returned in plain form, without task details.
		if (ValidateInternal.isNotNullOrEmpty(retrievedDbo.getDockTaskDbos())) {
			dockScheduleDto = converterDockSchedule.toDTOInstanceWithTaskItem(retrievedDbo,
					retrievedItemDbo.getDockScheduleItemId());
		} else {
			dockScheduleDto = converterDockSchedule.toDTOInstance(retrievedDbo);
		}

		logger.info("Get for dock schedules's task items finished processing");
		return dockScheduleDto;
	}

	/**
	 * Creates a schedule from one DTO, stores its tasks, per-dock certificate copies and per-dock
	 * schedule items, and then links task items to them.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create")
	@ResponseStatus(value = HttpStatus.CREATED)
	public void createSchedule(@RequestBody DockScheduleDto dto) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		// A non-numeric principal name throws NumberFormatException here, before the role check
		// runs.
		int sysUserId = Integer.parseInt(authentication.getName());

		// Only ADMIN or REQUESTER may create a schedule; a caller with APPROVER alone is refused.
		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)) {
			logger.warn("User does not have permission to create a new schedule");
			throw new NotPermittedException("User does not have permission to create a new schedule");
		}

		logger.info("User has permission to create a new dock schedule, storing now");
		// The schedule, every task and every dock are validated before anything is stored, so one
		// bad entry rejects the whole request.
		validateDockSchedule.checkScheduleCreate(dto);

		for (DockTaskDto validateTask : dto.getTasks()) {
			validateDockSchedule.checkTaskCreate(validateTask);
		}

		List<DockDbo> dockDbos = new ArrayList<DockDbo>();
		List<Integer> dockIds = new ArrayList<Integer>();

		for (DockDto validateDock : dto.getDocks()) {
			validateDockSchedule.checkDockCreate(validateDock);
			dockIds.add(validateDock.getDockId());
		}

		// The docks returned here, not dto.getDocks(), decide the distro matching and the schedule
		// items further down.
		dockDbos = validateDockSchedule.checkDocksExists(dockDao, dockIds);

		// The schedule is saved first. assignTasks and the activity texts below read from this
		// same instance.
		DockScheduleDbo dockScheduleDbo = converterDockSchedule.toDBOInstance(dto);
		dockScheduleDao.save(dockScheduleDbo);

		logger.info("Dock Schedule Created");

		List<DockTaskDbo> dockTaskDbos = converterDockSchedule.assignTasks(dto, dockScheduleDbo);

		// Catch Certificate Tasks
		HashMap<Integer, DockTaskDbo> dockCertificateMap = new HashMap<Integer, DockTaskDbo>();
		// Catch Upgrade Tasks
		HashMap<Integer, List<DockTaskDbo>> upgradeMap = new HashMap<Integer, List<DockTaskDbo>>();

		// An explicit iterator is used because Certificate tasks are removed during the loop.
		// Calling list.remove inside a for-each loop would throw ConcurrentModificationException.
		Iterator<DockTaskDbo> taskIterator = dockTaskDbos.iterator();
		while (taskIterator.hasNext()) {
			DockTaskDbo dockTaskDbo = taskIterator.next();
			// Types are compared case-sensitively. A task of any other type stays in the list and
			// is saved as a plain task, but this method creates no task items for it.
			if (dockTaskDbo.getType().equals("Certificate")) {
				int count = 0;
				for (DockDto dockDto : dto.getDocks()) {
					// A dock with no certificate row, or with no scheduled certificate, is skipped
					// for this task only.
					CertificateDbo certDbo = certDao.findCertificateById(dockDto.getDockId());
					// Docks without a certificate row or a scheduled certificate get no certificate
					// task at all, but they still get a schedule item below.
					if (certDbo == null || certDbo.getScheduledCertificate() == null) {
						logger.info("Certificate empty for dock, cannot create task");
						continue;
					}
					// Each copy takes the template task's fields plus this dock's certificate id.
					// The map is keyed by dock id, so a second Certificate task in the same
					// request replaces the first task's copy for every dock.
					DockTaskDbo dtDbo = new DockTaskDbo();
					dtDbo.setCertificateId(certDbo.getCertificateId());
					dtDbo.setType(dockTaskDbo.getType());
					dtDbo.setDockScheduleDbo(dockTaskDbo.getDockScheduleDbo());
					dtDbo.setDockScheduleId(dockTaskDbo.getDockScheduleId());
					dtDbo.setDockTaskId(dockTaskDbo.getDockTaskId());
					dtDbo.setDockTaskItemDbos(dockTaskDbo.getDockTaskItemDbos());
					dtDbo.setHostname(dockTaskDbo.getHostname());
					dtDbo.setLastChangedBy(dockTaskDbo.getLastChangedBy());
					dtDbo.setLastChangedOn(dockTaskDbo.getLastChangedOn());
					dtDbo.setPackageId(dockTaskDbo.getPackageId());
					dockCertificateMap.put(dockDto.getDockId(), dtDbo);
				}
				// Certificate tasks are stored per dock, not as a generic task
				taskIterator.remove();
				// Ends the loop once the list is empty. In that case hasNext would already return
				// false.
				if (dockTaskDbos.isEmpty()) {
					break;
				}
			} else if (dockTaskDbo.getType().equals("Upgrade")) {

				// A missing package only logs a warning and skips the grouping step. The task
				// still stays in dockTaskDbos and is saved with the other tasks.
				PackageDbo packageDbo = packageRepository.findOne(dockTaskDbo.getPackageId());
				if (packageDbo == null) {
					logger.warn("Could not find package for " + dockTaskDbo.getPackageId());
					continue;
				}
				// Each dock whose distro matches the package gets this task added to its list. For
				// example, two Upgrade tasks t1 and t2 with docks 4 and 5 both matching give
				// {4:[t1,t2], 5:[t1,t2]}.
				for (DockDbo dockDbo : dockDbos) {
					if (packageDbo.getDistro() != dockDbo.getDistro()) {
						logger.info(
								"Dock [" + dockDbo.getMac() + "] and package [" + packageDbo.getName() + "] distro do not match...skipping over it.");
						continue;
					}
					// A dock's list is created the first time the dock matches, so docks that
					// never match get no map entry.
					if (!upgradeMap.containsKey(dockDbo.getDockId())) {
						upgradeMap.put(dockDbo.getDockId(), new ArrayList<DockTaskDbo>());
					}
					upgradeMap.get(dockDbo.getDockId()).add(dockTaskDbo);
				}

			}
		}

		// Saves only the tasks still in the list: Upgrade tasks and tasks of other types. The save
		// is skipped when the list is empty.
		if (!dockTaskDbos.isEmpty())
			dockTaskDao.save(dockTaskDbos);
		
		// The per-dock certificate copies are stored separately, one save each.
		if (!dockCertificateMap.isEmpty()) {
			dockCertificateMap.values().forEach(dockTaskDbo -> {
				dockTaskDao.save(dockTaskDbo);
			});
		}
		
		logger.info("Tasks added to new schedule");

		// Schedule items are created for every stored dock, including docks that got no
		// certificate copy or matched no upgrade.
		List<DockScheduleItemDbo> dockScheduleItemDbos = converterDockSchedule.assignScheduleItems(dockDbos,
				dockScheduleDbo);
		dockScheduleItemDao.save(dockScheduleItemDbos);

		logger.info("Schedule Items added to new schedule");

		// Task items are built after the tasks and schedule items are saved, because they are made
		// from those lists. The upgrade items come from the per-dock map.
		List<DockTaskItemDbo> dockTaskItemDbos = converterDockSchedule.assignUpgradeTaskItems(upgradeMap,
				dockScheduleItemDbos);
		dockTaskItemDao.save(dockTaskItemDbos);

		logger.info("Task Items added to new schedule");
		
		// Certificate task items are built from the map of per-dock copies and the same schedule
		// items.
		List<DockTaskItemDbo> dockCertificateTaskItemDbos = converterDockSchedule.assignTaskItems(dockCertificateMap,
				dockScheduleItemDbos);
		dockTaskItemDao.save(dockCertificateTaskItemDbos);

		logger.info("Certificate task items added to new schedule");

		// Three activity rows are written here. The task count is taken after Certificate tasks
		// were removed from the list, so the per-dock certificate copies are not part of it.
		String activity = "Created dock schedule with id " + dockScheduleDbo.getDockScheduleId();
		String activityType = "Created";
		constructActivity(sysUserId, activity, activityType);

		activity = "Added " + dockTaskDbos.size() + " tasks to dock schedule with id "
				+ dockScheduleDbo.getDockScheduleId();
		activityType = "Added";
		constructActivity(sysUserId, activity, activityType);

		activity = "Added " + dockDbos.size() + " dock to dock schedule with id " + dockScheduleDbo.getDockScheduleId();
		activityType = "Added";
		constructActivity(sysUserId, activity, activityType);

	}

	/**
	 * Updates the fields of an existing schedule. Only callers with the REQUESTER authority may do
	 * this; any other caller gets NotPermittedException.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/schedule/update")
	@ResponseStatus(value = HttpStatus.OK)
	public void updateSchedule(@RequestBody DockScheduleDto dto) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to update a dock schedule, updating now");
			// The DTO is validated before the stored schedule is fetched, and checkScheduleStart
			// is applied to the stored schedule before either branch runs.
			validateDockSchedule.checkScheduleUpdate(dto);
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, dto);
			validateDockSchedule.checkScheduleStart(retrievedDbo);
			if (retrievedDbo.getActive()) {
				// Example: user 7 requested an active schedule. An edit by 7 is refused, while an
				// edit by user 9 saves it with requester 9, approver 0 and inactive, so it needs
				// approval again.
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active dock schedule that they created");
					throw new NotPermittedException("Requester can't edit active dock schedule that they created");
				} else {
					// The converter merges the DTO into the stored entity, and the approval fields
					// are overridden just below.
					DockScheduleDbo dockScheduleDbo = converterDockSchedule.updateDBOIntance(dto, retrievedDbo);

					dockScheduleDbo.setLastChangedBy(sysUserId);
					dockScheduleDbo.setRequesterId(sysUserId);
					dockScheduleDbo.setApproverId(0);
					dockScheduleDbo.setActive(false);

					dockScheduleDao.save(dockScheduleDbo);
					logger.info("Dock Schedule Updated");

					String activity = "Updated Dock Schedule with id " + dto.getDockScheduleId();
					String activityType = "Updated";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// An inactive schedule keeps its approver and active flag. Only the requester and
				// the last changer are set to the caller.
				DockScheduleDbo dockScheduleDbo = converterDockSchedule.updateDBOIntance(dto, retrievedDbo);

				dockScheduleDbo.setLastChangedBy(sysUserId);
				dockScheduleDbo.setRequesterId(sysUserId);

				dockScheduleDao.save(dockScheduleDbo);
				logger.info("Dock Schedule Updated");

				String activity = "Updated Dock Schedule with id " + dto.getDockScheduleId();
				String activityType = "Updated";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to update a dock schedule");
			throw new NotPermittedException("User does not have permission to update a dock schedule");
		}
	}

	/**
	 * Checks the caller's role, validates the request body and hands the whole scheduling job to
	 * DockService, returning its result. No activity row is written in this method.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/schedule/by/package/{packageId}")
	@ResponseStatus(value = HttpStatus.CREATED)
	public @ResponseBody CreateAllPackageScheduleResult createScheduleByPackage(@PathVariable("packageId") Integer packageId,
			@RequestBody CreateAllPackageSchedule dto) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)) {
			logger.warn("User does not have permission to create a new schedule");
			throw new NotPermittedException("User does not have permission to create a new schedule");
		}

		logger.info("User has permission to create a new dock schedule, storing now");
		validateDockSchedule.checkByPackageSchedule(dto);
		
		CreateAllPackageScheduleResult result = dockService.scheduleAllDocksByPackage(sysUserId, packageId, dto);
		return result;
	}

	/**
	 * Applies one named action to an existing schedule. Which action is accepted depends on the
	 * caller's role.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/schedule/manage")
	@ResponseStatus(value = HttpStatus.OK)
	public void manageSchedule(@RequestBody DockScheduleDto dto,
			@RequestParam(value = "action", required = true) String action) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		Collection<?> authorities = authentication.getAuthorities();
		for (SimpleGrantedAuthority authority : (Collection<SimpleGrantedAuthority>)authorities) {
			if (adminAuthority.equals(authority)) {
				System.out.println("Found admin");
				continue;
			}
			if (approverAuthority.equals(authority)) {
				System.out.println("Found approver");
				continue;
				
			}
		}
		// ADMIN is checked first, so a caller holding both ADMIN and APPROVER can only Suspend and
		// can never Activate.
		if (authentication.getAuthorities().contains(adminAuthority)) {
			logger.info("User has permission to manage a schedule, managing schedule now");
			validateDockSchedule.checkScheduleManage(dto);
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, dto);
			// The action name is compared ignoring case. Any other action is rejected with
			// NotAcceptableException.
			if (action.equalsIgnoreCase("Suspend")) {
				logger.info("Dock Schedule with id " + retrievedDbo.getDockScheduleId() + " will be suspended");
				// Suspending a schedule that is already inactive only logs, and no activity row is
				// written.
				if (retrievedDbo.getActive()) {

					// Resetting the approver to 0 means the schedule must be approved again before
					// it is active.
					retrievedDbo.setApproverId(0);
					retrievedDbo.setActive(false);
					retrievedDbo.setLastChangedBy(sysUserId);

					dockScheduleDao.save(retrievedDbo);

					String activity = "Suspended dock schedule with id " + retrievedDbo.getDockScheduleId();
					String activityType = "Suspend";
					constructActivity(sysUserId, activity, activityType);
				} else {
					logger.info(
							"Dock Schedule with id " + retrievedDbo.getDockScheduleId() + " already suspended");
				}
			} else {
				logger.warn("Unknown action received for managing a dock schedule");
				throw new NotAcceptableException("Action given for managing dock schedule is not known");
			}
		} else if (authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to manage a schedule, managing schedule now");
			validateDockSchedule.checkScheduleManage(dto);
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, dto);
			// The approver path accepts only Activate, ignoring case.
			if (action.equalsIgnoreCase("Activate")) {
				logger.info("Dock Schedule with id " + retrievedDbo.getDockScheduleId() + " will be activated");
				if (!retrievedDbo.getActive()) {
					// The recorded requester can never activate their own schedule. For example,
					// requester 7 trying this gets a Failed activity row first and then
					// NotPermittedException.
					if (sysUserId == retrievedDbo.getRequesterId()) {
						logger.warn("Dock Schedule can't be activated by original requester");

						String activity = "Failed activating dock schedule with id " + retrievedDbo.getDockScheduleId();
						String activityType = "Failed";
						constructActivity(sysUserId, activity, activityType);

						throw new NotPermittedException("Original requester can't activate dock schedule");
					} else {

						// The caller becomes the approver, and the schedule becomes active.
						retrievedDbo.setApproverId(sysUserId);
						retrievedDbo.setActive(true);
						retrievedDbo.setLastChangedBy(sysUserId);

						dockScheduleDao.save(retrievedDbo);
						logger.info("Dock Schedule activated with id " + retrievedDbo.getDockScheduleId());

						String activity = "Activated dock schedule with id " + retrievedDbo.getDockScheduleId();
						String activityType = "Activate";
						constructActivity(sysUserId, activity, activityType);
					}
				} else {
					logger.info(
							"Dock Schedule with id " + retrievedDbo.getDockScheduleId() + " already activated");
				}

			} else {
				logger.warn("Unknown action received for managing a dock schedule");
				throw new NotAcceptableException("Action given for managing dock schedule is not known");
			}
		} else {
			logger.warn("User does not have permission to manage a dock schedule");
			throw new NotPermittedException("User does not have permission to manage a dock schedule");
		}
	}

	/**
	 * Deletes a schedule. Any of the three roles may do this.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete")
	@ResponseStatus(value = HttpStatus.OK)
	public void deleteSchedule(@RequestBody DockScheduleDto dto) {

		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		if (!authentication.getAuthorities().contains(adminAuthority)
				&& !authentication.getAuthorities().contains(requesterAuthority)
				&& !authentication.getAuthorities().contains(approverAuthority)) {
			logger.warn("User does not have permission to delete a schedule");
			throw new NotPermittedException("User does not have permission to delete a schedule");
		}

		logger.info("User has permission to delete a dock schedule, deleting now");
		// The DTO is validated, the stored schedule is loaded, and checkScheduleCompleted is
		// applied to it before anything is deleted.
		validateDockSchedule.checkScheduleDelete(dto);
		DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, dto);
		validateDockSchedule.checkScheduleCompleted(retrievedDbo);

		// Deletes by the stored schedule's id. The activity text below uses the id from the
		// request body.
		dockScheduleDao.delete(retrievedDbo.getDockScheduleId());
		logger.info("Schedule deleted");

		String activity = "Deleted dock schedule with id " + dto.getDockScheduleId();
		String activityType = "Deleted";
		constructActivity(sysUserId, activity, activityType);
	}

	// ---------------------
	// Independent Methods
	// ---------------------

	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create_tasks")
	@ResponseStatus(value = HttpStatus.OK)
	public void createTasks(@RequestBody List<DockTaskDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Adds tasks to an existing schedule and links them to the schedule's current items.
		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockTask converterDockTask = new ConverterDockTask();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
		int searchId = 0;

		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		} else {
			searchId = Integer.parseInt(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// ADMIN or APPROVER may add tasks; REQUESTER alone is not enough here.
		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to create dock schedule tasks, creating now");

			// The schedule is loaded together with its schedule items, which the new tasks are
			// linked to below.
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleWithDockExists(dockScheduleDao, searchId);
			List<DockTaskDbo> dockTaskDbos = new ArrayList<DockTaskDbo>();

			// Every task is validated and converted against the schedule before any of them is
			// saved.
			for (DockTaskDto validateTask : dtos) {
				validateDockSchedule.checkTaskCreate(validateTask);
				DockTaskDbo dockTaskDbo = converterDockTask.toDBOInstance(validateTask, retrievedDbo);
				dockTaskDbos.add(dockTaskDbo);
			}

			// An empty body is rejected only after the schedule has been loaded.
			if (dockTaskDbos.isEmpty()) {
				logger.warn("No Dock tasks given");
				throw new NotAcceptableException("No Dock tasks given");
			}

			// When another user adds tasks to an active schedule, it stays active and keeps its
			// approver, unlike in updateSchedule and createDocks.
			validateDockSchedule.checkScheduleStart(retrievedDbo);
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active dock schedule that they created");
					throw new NotPermittedException("Requester can't edit active dock schedule that they created");
				} else {
					// The tasks are saved before their task items are built from them.
					dockTaskDao.save(dockTaskDbos);

					logger.info("Dock tasks added");

					List<DockScheduleItemDbo> dockScheduleItemDbos;

					// assignTaskItems takes a List, so the item collection is reused when it
					// already is one and copied into an ArrayList otherwise.
					if (retrievedDbo.getDockScheduleItemDbos() instanceof List<?>) {
						dockScheduleItemDbos = (List<DockScheduleItemDbo>) retrievedDbo.getDockScheduleItemDbos();
					} else {
						dockScheduleItemDbos = new ArrayList<DockScheduleItemDbo>(retrievedDbo.getDockScheduleItemDbos());
					}

					// Task items are built from the new tasks and the schedule's current items.
					List<DockTaskItemDbo> dockTaskItemDbos = converterDockSchedule.assignTaskItems(dockTaskDbos,
							dockScheduleItemDbos);

					dockTaskItemDao.save(dockTaskItemDbos);
					logger.info("Task Items added");

					String activity = "Added " + dockTaskDbos.size() + " tasks to dock schedule with id "
							+ retrievedDbo.getDockScheduleId();
					String activityType = "Added";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// The same steps as the active branch, without the requester check.
				dockTaskDao.save(dockTaskDbos);

				logger.info("Dock tasks added");

				List<DockScheduleItemDbo> dockScheduleItemDbos;

				if (retrievedDbo.getDockScheduleItemDbos() instanceof List<?>) {
					dockScheduleItemDbos = (List<DockScheduleItemDbo>) retrievedDbo.getDockScheduleItemDbos();
				} else {
					dockScheduleItemDbos = new ArrayList<DockScheduleItemDbo>(retrievedDbo.getDockScheduleItemDbos());
				}

				List<DockTaskItemDbo> dockTaskItemDbos = converterDockSchedule.assignTaskItems(dockTaskDbos,
						dockScheduleItemDbos);

				dockTaskItemDao.save(dockTaskItemDbos);
				logger.info("Task Items added");

				String activity = "Added " + dockTaskDbos.size() + " tasks to dock schedule with id "
						+ retrievedDbo.getDockScheduleId();
				String activityType = "Added";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to create dock schedule tasks");
			throw new NotPermittedException("User does not have permission to create dock schedule tasks");
		}
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete_tasks")
	@ResponseStatus(value = HttpStatus.OK)
	public void deleteTasks(@RequestBody List<DockTaskDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Removes tasks from a schedule, while keeping at least one task on it.
		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		int searchId = 0;

		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		} else {
			searchId = Integer.parseInt(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// ADMIN or APPROVER may remove tasks.
		if (authentication.getAuthorities().contains(adminAuthority)
				|| authentication.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to delete dock schedule tasks, deleting now");

			// The loaded schedule's task list is used below for the rule that at least one task
			// must remain.
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, searchId);
			List<DockTaskDbo> dockTaskDbos = new ArrayList<DockTaskDbo>();
			List<Integer> dockTaskIds = new ArrayList<Integer>();

			// Each entry is validated, and its task id is collected in the order given.
			for (DockTaskDto validateTask : dtos) {
				validateDockSchedule.checkTaskDelete(validateTask);
				dockTaskIds.add(validateTask.getDockTaskId());
			}

			if (dockTaskIds.isEmpty()) {
				logger.warn("No Dock tasks given");
				throw new NotAcceptableException("No Dock tasks given");
			}

			// Returns the stored tasks for the collected ids. Each of them must belong to this
			// schedule, otherwise ContentNotFoundException is thrown before anything is deleted.
			dockTaskDbos = validateDockSchedule.checkTasksExists(dockTaskDao, dockTaskIds);
			for (DockTaskDbo dockTaskDbo : dockTaskDbos) {
				if (dockTaskDbo.getDockScheduleId() != retrievedDbo.getDockScheduleId()) {
					logger.error("Dock task with id " + dockTaskDbo.getDockTaskId() + " is not linked with schedule of id " + searchId);
					throw new ContentNotFoundException("Dock task with id " + dockTaskDbo.getDockTaskId() + " is not linked with schedule of id " + searchId);
				}
			}
			validateDockSchedule.checkScheduleStart(retrievedDbo);

			// At least one task must remain. For example, with 3 tasks on the schedule, removing 3
			// is refused and removing 2 leaves 1.
			if (dockTaskDbos.size() >= retrievedDbo.getDockTaskDbos().size()) {
				logger.warn("No tasks will be deleted, at least one task is needed");
				throw new NotPermittedException("At least one task is needed, delete failed");
			}

			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active dock schedule that they created");
					throw new NotPermittedException("Requester can't edit active dock schedule that they created");
				} else {

					// Tasks are deleted one id at a time. The schedule's active flag and approver
					// are not changed.
					dockTaskDbos.forEach(dbo -> dockTaskDao.deleteByDockTaskId(dbo.getDockTaskId()));
					logger.info("Tasks removed from the schedule");

					String activity = "Removed " + dockTaskDbos.size() + " tasks from dock schedule with id "
							+ retrievedDbo.getDockScheduleId();
					String activityType = "Deleted";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// The same deletion as the active branch, without the requester check.
				dockTaskDbos.forEach(dbo -> dockTaskDao.deleteByDockTaskId(dbo.getDockTaskId()));
				logger.info("Tasks removed from the schedule");

				String activity = "Removed " + dockTaskDbos.size() + " tasks from dock schedule with id "
						+ retrievedDbo.getDockScheduleId();
				String activityType = "Deleted";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to delete dock schedule tasks");
			throw new NotPermittedException("User does not have permission to delete dock schedule tasks");
		}
	}

	@RequestMapping(method = RequestMethod.POST, value = "/schedule/create_docks")
	@ResponseStatus(value = HttpStatus.OK)
	public void createDocks(@RequestBody List<DockDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Attaches more docks to an existing schedule and links the schedule's existing tasks to
		// the new schedule items.
		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
		int searchId = 0;

		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		} else {
			searchId = Integer.parseInt(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// Only a caller with the REQUESTER authority may attach docks.
		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to create dock schedule linked docks, creating now");

			List<DockDbo> dockDbos = new ArrayList<DockDbo>();
			List<Integer> dockIds = new ArrayList<Integer>();

			// Every dock is validated and its id collected before any lookup is made.
			for (DockDto validateDock : dtos) {
				validateDockSchedule.checkDockCreate(validateDock);
				dockIds.add(validateDock.getDockId());
			}

			// An empty body is rejected before any dock or schedule is read.
			if (dockIds.isEmpty()) {
				logger.warn("No Docks given");
				throw new NotAcceptableException("No Docks given");
			}

			// The returned stored docks are the ones that get new schedule items.
			dockDbos = validateDockSchedule.checkDocksExists(dockDao, dockIds);

			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleExists(dockScheduleDao, searchId);

			// checkScheduleStart is applied to the stored schedule before either branch runs.
			validateDockSchedule.checkScheduleStart(retrievedDbo);
			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active dock schedule that they created");
					throw new NotPermittedException("Requester can't edit active dock schedule that they created");
				} else {

					// New schedule items are created for the added docks only.
					List<DockScheduleItemDbo> dockScheduleItemDbos = converterDockSchedule.assignScheduleItems(dockDbos,
							retrievedDbo);

					dockScheduleItemDao.save(dockScheduleItemDbos);
					logger.info("Dock schedule items added");

					List<DockTaskDbo> dockTaskDbos;

					// The task collection is reused if it is already a List and copied otherwise,
					// because assignTaskItems needs a List.
					if (retrievedDbo.getDockTaskDbos() instanceof List<?>) {
						dockTaskDbos = (List<DockTaskDbo>) retrievedDbo.getDockTaskDbos();
					} else {
						dockTaskDbos = new ArrayList<DockTaskDbo>(retrievedDbo.getDockTaskDbos());
					}

					// Only the new schedule items are passed in, so the schedule's existing items
					// get no new task items.
					List<DockTaskItemDbo> dockTaskItemDbos = converterDockSchedule.assignTaskItems(dockTaskDbos,
							dockScheduleItemDbos);

					dockTaskItemDao.save(dockTaskItemDbos);
					logger.info("Task Items added");

					// The caller becomes the requester, and the schedule is sent back for approval
					// with approver 0 and marked inactive.
					retrievedDbo.setLastChangedBy(sysUserId);
					retrievedDbo.setRequesterId(sysUserId);
					retrievedDbo.setApproverId(0);
					retrievedDbo.setActive(false);
					dockScheduleDao.save(retrievedDbo);

					String activity = "Added " + dockScheduleItemDbos.size() + " docks to dock schedule with id "
							+ retrievedDbo.getDockScheduleId();
					String activityType = "Added";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				List<DockScheduleItemDbo> dockScheduleItemDbos = converterDockSchedule.assignScheduleItems(dockDbos,
						retrievedDbo);

				dockScheduleItemDao.save(dockScheduleItemDbos);
				logger.info("Dock schedule items added");

				List<DockTaskDbo> dockTaskDbos;

				if (retrievedDbo.getDockTaskDbos() instanceof List<?>) {
					dockTaskDbos = (List<DockTaskDbo>) retrievedDbo.getDockTaskDbos();
				} else {
					dockTaskDbos = new ArrayList<DockTaskDbo>(retrievedDbo.getDockTaskDbos());
				}

				List<DockTaskItemDbo> dockTaskItemDbos = converterDockSchedule.assignTaskItems(dockTaskDbos,
						dockScheduleItemDbos);

				dockTaskItemDao.save(dockTaskItemDbos);
				logger.info("Task Items added");

				// The inactive branch only records the caller as requester and last changer.
				retrievedDbo.setLastChangedBy(sysUserId);
				retrievedDbo.setRequesterId(sysUserId);
				dockScheduleDao.save(retrievedDbo);

				String activity = "Added " + dockScheduleItemDbos.size() + " docks to dock schedule with id "
						+ retrievedDbo.getDockScheduleId();
				String activityType = "Added";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to create dock schedule linked docks");
			throw new NotPermittedException("User does not have permission to create dock schedule linked docks");
		}
	}

	@RequestMapping(method = RequestMethod.DELETE, value = "/schedule/delete_docks")
	@ResponseStatus(value = HttpStatus.OK)
	public void deleteDocks(@RequestBody List<DockDto> dtos,
			@RequestParam(value = "search", required = true) String search) {

		// Detaches docks from a schedule by deleting their schedule items, while keeping at least
		// one dock linked.
		ValidateDockSchedule validateDockSchedule = new ValidateDockSchedule();
		int searchId = 0;

		if (ValidateInternal.isNullOrEmpty(search)) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		} else {
			searchId = Integer.parseInt(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthorityRequester = new SimpleGrantedAuthority("REQUESTER");
		int sysUserId = Integer.parseInt(authentication.getName());

		// Only a caller with the REQUESTER authority may detach docks.
		if (authentication.getAuthorities().contains(grantedAuthorityRequester)) {
			logger.info("User has permission to delete dock schedule linked docks, deleting now");

			// The schedule is loaded together with its schedule items, whose count sets the limit
			// below.
			DockScheduleDbo retrievedDbo = validateDockSchedule.checkScheduleWithDockExists(dockScheduleDao, searchId);
			List<DockScheduleItemDbo> dockScheduleItemDbos = new ArrayList<DockScheduleItemDbo>();

			// Each dock in the body must have a schedule item on this schedule. One item is
			// collected per entry in the body.
			for (DockDto validateDock : dtos) {
				validateDockSchedule.checkDockDelete(validateDock);
				DockScheduleItemDbo dockScheduleItemDbo = validateDockSchedule.checkScheduleItemExists(dockScheduleItemDao,
						searchId, validateDock.getDockId());
				dockScheduleItemDbos.add(dockScheduleItemDbo);
			}

			if (dockScheduleItemDbos.isEmpty()) {
				logger.warn("No Docks given");
				throw new NotAcceptableException("No Docks given");
			}

			validateDockSchedule.checkScheduleStart(retrievedDbo);

			// At least one linked dock must remain. For example, with 2 items on the schedule,
			// giving 2 docks is refused and giving 1 leaves 1.
			if (dockScheduleItemDbos.size() >= retrievedDbo.getDockScheduleItemDbos().size()) {
				logger.warn("No docks will be unlinked, at least one linked dock is needed");
				throw new NotPermittedException("No docks will be unlinked, at least one linked dock is needed");
			}

			if (retrievedDbo.getActive()) {
				if (retrievedDbo.getRequesterId() == sysUserId) {
					logger.warn("Requester can't edit active dock schedule that they created");
					throw new NotPermittedException("Requester can't edit active dock schedule that they created");
				} else {

					// Items are deleted one id at a time, before the schedule itself is saved.
					dockScheduleItemDbos
							.forEach(dbo -> dockScheduleItemDao.deleteByDockScheduleItemId(dbo.getDockScheduleItemId()));
					logger.info("Schedule items removed from the schedule");

					// Detaching docks from an active schedule hands it to the caller as requester
					// and sends it back for approval, inactive with approver 0.
					retrievedDbo.setLastChangedBy(sysUserId);
					retrievedDbo.setRequesterId(sysUserId);
					retrievedDbo.setApproverId(0);
					retrievedDbo.setActive(false);
					dockScheduleDao.save(retrievedDbo);

					String activity = "Removed " + dockScheduleItemDbos.size() + " linked docks from dock schedule with id "
							+ retrievedDbo.getDockScheduleId();
					String activityType = "Deleted";
					constructActivity(sysUserId, activity, activityType);
				}
			} else {
				// The inactive branch deletes the same items but only updates the requester and
				// the last changer.
				dockScheduleItemDbos
						.forEach(dbo -> dockScheduleItemDao.deleteByDockScheduleItemId(dbo.getDockScheduleItemId()));
				logger.info("Schedule items removed from the schedule");

				retrievedDbo.setLastChangedBy(sysUserId);
				retrievedDbo.setRequesterId(sysUserId);
				dockScheduleDao.save(retrievedDbo);

				String activity = "Removed " + dockScheduleItemDbos.size() + " linked docks from dock schedule with id "
						+ retrievedDbo.getDockScheduleId();
				String activityType = "Deleted";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to delete dock schedule linked docks");
			throw new NotPermittedException("User does not have permission to delete dock schedule linked docks");
		}
	}

	/**
	 * Turns a search string into a specification. CriteriaParser splits the string into criteria,
	 * and the builder combines them using DockScheduleSpecification::new as the factory it is
	 * given.
	 */
	protected Specification<DockScheduleDbo> resolveDockScheduleSpecification(String searchParameters) {
		CriteriaParser parser = new CriteriaParser();
		GenericSpecificationsBuilder<DockScheduleDbo> specBuilder = new GenericSpecificationsBuilder<DockScheduleDbo>();

		return specBuilder.build(parser.parse(searchParameters), DockScheduleSpecification::new);
	}

	/**
	 * Stores one audit row holding the user id, a free-text description and a type label. The
	 * write handlers call it after their change is saved, and manageSchedule also calls it once
	 * before throwing on a refused activation.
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
