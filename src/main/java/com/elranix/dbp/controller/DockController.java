/*
 * Exposes REST endpoints under /dbpservice/dock that read, update and delete dock records and ask
 * docks to report their package list or network interfaces. Every endpoint reads the caller's
 * authorities from the Spring Security context: reads and refreshes accept ADMIN, REQUESTER or
 * APPROVER, while update and delete require ADMIN and also parse the caller's name as an integer
 * user id for the activity log. Reads go through DockRepository and ConverterDock to build DockDto
 * results, and writes persist through the repositories and then record a UserActivityDbo via
 * constructActivity. Single-dock refreshes register a job id in the shared dockJobIdMap under the
 * dockJobLock write lock and then publish through handleCommand. The bulk refreshes instead create
 * JobDbo rows and publish only to docks whose status is true. Commands are MessagePack maps
 * published over MQTT on the topic mac + "/in/cmd/" + jobId.
 */
package com.elranix.dbp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateDock;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterDock;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.JobDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DufMessage;
import com.elranix.dbp.persistence.dto.ISharedEnums;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.DockSpecification;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.jackson.dataformat.MessagePackFactory;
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

@Controller
@RequestMapping("/dbpservice/dock")
public class DockController {
	
	///  Private Variables ///
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Dock repository used for specification queries, date-range queries, the online-since and
	 * missing-package lookups, saves and deletes.
	 */
	@Autowired
	private DockRepository dockDao;
	
	/**
	 * Used only in findSchedules, to load the schedules whose ids are referenced by a dock's
	 * schedule items.
	 */
	@Autowired
	private DockScheduleRepository dockScheduleDao;
	
	/**
	 * Target of constructActivity, which writes one row after each successful update or delete.
	 */
	@Autowired
	private UserActivityRepository userActivityDao;
	
	/**
	 * Supplies the MQTT broker URL and the directory for Paho file persistence, and is passed to
	 * ConverterDock when job ids are generated.
	 */
	@Autowired
	private ConfigAttributes configAttributes;
	
	/**
	 * Shared map of String keys to lists of job id strings; this class never touches it directly,
	 * only through ConverterDock.generateJobId and deleteJobId, and only while holding
	 * dockJobLock's write lock.
	 */
	@Autowired
	private ConcurrentHashMap<String, List<String>> dockJobIdMap;
	
	/**
	 * Guards dockJobIdMap; the write lock is held just around the converter call and released in a
	 * finally block, so the MQTT publish that follows never runs under the lock.
	 */
	@Autowired
	private ReadWriteLock dockJobLock;

	/**
	 * Holds JobDbo rows for the bulk refresh endpoints; countDockJobByType decides whether a dock
	 * already has a pkglist job.
	 */
	@Autowired
	private JobRepository jobRepository;

	/**
	 * Used only by refreshByPackage to confirm that the package id exists before any job is
	 * scheduled.
	 */
	@Autowired
	private PackageRepository packageRepository;
		
	///////////////////////////////Authorized Methods///////////////////////////////////
	
	///Get Methods
	@RequestMapping( method = RequestMethod.GET, value = "/get" )
	@ResponseBody
	public List<DockDto> findAll ( @RequestParam( value = "search", required = false ) String search ) {
		
		// Returns every matching dock as a DTO, each converted separately by toDTOInstance; no
		// match yields an empty list, not an error.
		ConverterDock converterDock = new ConverterDock();
		// The default specification returns a null predicate, which Spring Data JPA treats as no
		// where clause, so without a search parameter every dock is returned; a search string is
		// parsed into criteria instead.
		Specification<DockDbo> dockSpec = new Specification<DockDbo>()
		{
			@Override
			public Predicate toPredicate( Root<DockDbo> root , CriteriaQuery<?> criteriaQuery , CriteriaBuilder criteriaBuilder )
			{
				return null;
			}
		};
		if ( search != null ) {
			dockSpec = resolveDockSpecification( search );
		}
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		// SimpleGrantedAuthority compares by its role string, so contains matches a granted
		// authority named exactly ADMIN, REQUESTER or APPROVER; any other caller gets
		// NotPermittedException. The search string is parsed before this check runs.
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			
			List<DockDbo> dockDbos = dockDao.findAll(dockSpec);
			List<DockDto> dockDtos = new ArrayList<DockDto> ();
			
			for( DockDbo iterateDock : dockDbos ) {
				DockDto dockDto = converterDock.toDTOInstance( iterateDock );
				dockDtos.add( dockDto );
			}

			logger.info("Get for docks finished processing");
			return( dockDtos );
		} else {
			logger.warn("User does not have permission to get docks");
			throw new NotPermittedException("User does not have permission to get docks");
		}
	}
	
	//Can send just searchAfter if date range for queried data is 1 day
	//searchBefore and searchAfter uses yyyy-MM-dd format
	@RequestMapping (method = RequestMethod.GET, value = "/get_date_changed")
	@ResponseBody
	public List<DockDto> findByDateChanged ( @RequestParam(value = "searchAfter", required = true) String searchAfter, 
			@RequestParam(value = "searchBefore", required = false) String searchBefore ) {
		// Dates arrive as yyyy-MM-dd and are widened to whole days: searchAfter gets 00:00:00 and
		// searchBefore 23:59:59. A missing or empty searchBefore reuses searchAfter, so sending
		// only D queries from D 00:00:00 to D 23:59:59.
		if ( ValidateInternal.isNullOrEmpty(searchBefore) == true ) {
			searchBefore = searchAfter + " 23:59:59";
		}
		else {
			searchBefore = searchBefore + " 23:59:59";
		}
		searchAfter = searchAfter + " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);
		
		ConverterDock converterDock = new ConverterDock();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			// The pattern matches the strings built above and is created per request, since
			// SimpleDateFormat instances hold mutable parse state. Input not in yyyy-MM-dd form
			// fails to parse and is turned into NotAcceptableException.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				List<DockDbo> dockDbos = dockDao.findByDateChanged(dateFormat.parse(searchAfter), dateFormat.parse(searchBefore)); 
				List<DockDto> dockDtos = new ArrayList<DockDto>();
				for ( DockDbo iterateDock : dockDbos ) {
					DockDto dockDto = converterDock.toDTOInstance(iterateDock);
					dockDtos.add(dockDto);
				}
				logger.info("Get for dock by date changed finished processing");
				return ( dockDtos );
			} catch( ParseException e ) {
				logger.error("Date couldn't be used for query");
				throw new NotAcceptableException("Date format is not correct");
			}
		} else {
			logger.warn("User does not have permission to get docks");
			throw new NotPermittedException("User does not have permission to get docks");
		}
	}
	
	//Can send just searchAfter if date range for queried data is 1 day
	//searchBefore and searchAfter uses yyyy-MM-dd format
	@RequestMapping ( method = RequestMethod.GET, value = "/get_date_online")
	@ResponseBody
	public List<DockDto> findByDateOnline( @RequestParam(value = "searchAfter", required = true) String searchAfter, 
			@RequestParam(value = "searchBefore", required = false) String searchBefore ) {
		// Same whole-day widening as findByDateChanged; only the repository query differs, using
		// findByDateOnline instead of findByDateChanged.
		if( ValidateInternal.isNullOrEmpty(searchBefore) ) {
			searchBefore = searchAfter + " 23:59:59";
		}
		else {
			searchBefore = searchBefore + " 23:59:59";
		}
		searchAfter = searchAfter + " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);
		
		ConverterDock converterDock = new ConverterDock();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				List<DockDbo> dockDbos = dockDao.findByDateOnline(dateFormat.parse(searchAfter), dateFormat.parse(searchBefore)); 
				List<DockDto> dockDtos = new ArrayList<DockDto>();
				for ( DockDbo iterateDock : dockDbos ) {
					DockDto dockDto = converterDock.toDTOInstance(iterateDock);
					dockDtos.add(dockDto);
				}
				logger.info("Get for dock by date online finished processing");
				return ( dockDtos );
			} catch( ParseException e ) {
				logger.error("Date couldn't be used for query");
				throw new NotAcceptableException("Date format is not correct");
			}
		} else {
			logger.warn("User does not have permission to get docks");
			throw new NotPermittedException("User does not have permission to get docks");
		}
	}
	
	
	/**
	 * Returns one dock with its packages attached. The search value must be a dock id: empty input
	 * gives NotAcceptableException and non-numeric input throws NumberFormatException from
	 * Integer.parseInt, both before the role check.
	 */
	@RequestMapping( method = RequestMethod.GET, value = "/get_package" )
	@ResponseBody
	public DockDto findPackages ( @RequestParam( value = "search", required = true ) String search ) {
		
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		int searchId = 0;
		
		if( ValidateInternal.isNullOrEmpty(search) ) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}
		else {
			searchId = Integer.parseInt(search);
		}
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			
			// The entity returned by checkDockPackageExists is the one converted, so the result
			// comes from that lookup rather than from a separate package query.
			DockDbo retrievedDbo = validateDock.checkDockPackageExists( dockDao, searchId );
			
			DockDto dockDto = converterDock.toDTOInstanceWithPackages(retrievedDbo);
			logger.info("Get for dock's packages finished processing");
			return ( dockDto );
		} else {
			logger.warn("User does not have permission to get dock packages");
			throw new NotPermittedException("User does not have permission to get dock packages");
		}
	}
	
	
	/**
	 * Returns one dock together with the schedules its schedule items point to; id parsing and the
	 * role check work as in findPackages.
	 */
	@RequestMapping( method = RequestMethod.GET, value = "/get_schedule" )
	@ResponseBody
	public DockDto findSchedules ( @RequestParam( value = "search", required = true ) String search ) {
		
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		int searchId = 0;
		
		if( ValidateInternal.isNullOrEmpty(search) ) {
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}
		else {
			searchId = Integer.parseInt(search);
		}
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			
			DockDbo retrievedDbo = validateDock.checkDockScheduleExists( dockDao, searchId );
			
			DockDto dockDto = new DockDto();
			
			List<Integer> dockScheduleIds = new ArrayList<Integer> ();
			
			// Schedule items carry only schedule ids, so the ids are collected and loaded in one
			// findAll call; a dock with no items skips the query and is converted without
			// schedules.
			if( ValidateInternal.isNotNullOrEmpty( retrievedDbo.getDockScheduleItemDbos() ) ) {
				for( DockScheduleItemDbo iterateScheduleItem : retrievedDbo.getDockScheduleItemDbos() ) {
					dockScheduleIds.add( iterateScheduleItem.getDockScheduleId() );
				}
				List<DockScheduleDbo> dockScheduleDbos = dockScheduleDao.findAll( dockScheduleIds );
				dockDto = converterDock.toDTOInstanceWithSchedules(retrievedDbo, dockScheduleDbos );
			}
			else {
				dockDto = converterDock.toDTOInstance( retrievedDbo );
			}
			
			
			logger.info("Get for dock's schedules finished processing");
			return ( dockDto );
		} else {
			logger.warn("User does not have permission to get dock's schedules");
			throw new NotPermittedException("User does not have permission to get dock's schedules");
		}
	}
	
	//Put Method
	
	@RequestMapping( method = RequestMethod.PUT, value = "/update" )
	@ResponseStatus( HttpStatus.OK )
	public void updateDock( @RequestBody DockDto dto  ) {
		
		// Only ADMIN may update. The caller's name is parsed as the integer user id before the
		// role check, so a non-numeric principal name throws NumberFormatException for any caller.
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		int sysUserId = Integer.parseInt(auth.getName());
		
		if(auth.getAuthorities().contains(adminAuthority)) {
			logger.info("User has permission to update a dock, updating now");
			// The request body is validated before the lookup; the saved entity is whatever
			// updateDBOIntance builds from the DTO and the retrieved entity.
			validateDock.checkDockUpdate( dto );

			DockDbo retrievedDbo = validateDock.checkDockExists( dockDao, dto );
			
			DockDbo dockDbo = converterDock.updateDBOIntance(dto, retrievedDbo);
			
			dockDao.save( dockDbo );
			logger.info("Dock Updated");
			
			String activity 		=	"Updated dock with id " + dto.getDockId();
			String activityType 	=	"Updated";
			
			// The activity is logged only after the save returns, so a failed save leaves no
			// activity row.
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to update docks");
			throw new NotPermittedException("User does not have permission to update docks");
		}
	}
	
	//Delete Method
	
	@RequestMapping( method = RequestMethod.DELETE, value = "/delete" )
	@ResponseStatus( HttpStatus.OK )
	public void deleteDock( @RequestBody DockDto dto ) {
		
		// ADMIN only, with the same user id parsing as updateDock. The dock row is deleted before
		// its entry is cleared from dockJobIdMap, and the activity is recorded last.
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		int sysUserId = Integer.parseInt(auth.getName());
		
		if(auth.getAuthorities().contains(adminAuthority)) {
			logger.info("User has permission to delete a dock, deleting now");
			validateDock.checkDockDelete( dto );
			
			DockDbo retrievedDbo = validateDock.checkDockExists( dockDao, dto );
			
			// Deletes by the id of the retrieved entity rather than by the DTO's id field.
			dockDao.delete( retrievedDbo.getDockId() );
			logger.info("Dock deleted");
			
			//removing job from hashmap, if available
			int jobId = 0;
			// deleteJobId changes the shared map, so it runs under the write lock; the finally
			// block releases the lock even if the converter throws.
			dockJobLock.writeLock().lock();
			try {
				converterDock.deleteJobId(dockJobIdMap , retrievedDbo.getDockId() );
			} finally {
				dockJobLock.writeLock().unlock();
			}
			
			String activity 		=	"Deleted dock with id " + dto.getDockId();
			String activityType 	=	"Deleted";
			
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to delete docks");
			throw new NotPermittedException("User does not have permission to delete docks");
		}
	}
	
	//Module Operations Methods - REQUESTER ROLE AVAILABLE
	
	// Refresh Packages
	
	@RequestMapping( method = RequestMethod.POST, value = "/refresh_package" )
	@ResponseStatus( HttpStatus.OK )
	public void refreshPackages( @RequestBody DockDto dto ) {
		
		// Asks one dock to report its package list. The dock must pass checkDockActive; a job id
		// is then generated and recorded in dockJobIdMap under the write lock, and that id becomes
		// the last segment of the MQTT topic.
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to refresh a dock, refreshing now");
			validateDock.checkRefreshPackages(dto);
			
			DockDbo retrievedDbo = validateDock.checkDockExists( dockDao, dto );
			
			validateDock.checkDockActive(retrievedDbo);
			
			String jobId = "";
			dockJobLock.writeLock().lock();
			try {
				jobId = converterDock.generateJobId(dockJobIdMap, configAttributes, retrievedDbo, "pkglist");
			} finally {
				dockJobLock.writeLock().unlock();
			}
			
			logger.info("New map ID : " + jobId);
			
			// Publishing happens after the lock is released; a broker failure is only logged
			// inside handleCommand, so the endpoint still answers 200.
			handleCommand(retrievedDbo, jobId, "pkglist");
			logger.info("Package list refreshed for dock with mac : " + retrievedDbo.getMac());
			
		} else {
			logger.warn("User does not have permission to refresh dock packages");
			throw new NotPermittedException("User does not have permission to refresh dock packages");
		}
	}
	
	/**
	 * Encodes the same two-entry map that handleCommand publishes (args null, lua_script set to
	 * the command) as MessagePack bytes and wraps them with the topic in a DufMessage, whose topic
	 * and payload are stored on a JobDbo. An IOException during encoding is logged and null is
	 * returned.
	 */
	private DufMessage buildPayload(DockDbo dbo, String command, String topic) {
		try {
			
			Map <String , Object> srcMap = new HashMap<String, Object>();
			srcMap.put("args", null);
			srcMap.put("lua_script", command);
			ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
			byte[] bytes = objectMapper.writeValueAsBytes(srcMap);

			return new DufMessage(topic, bytes);
		} catch ( IOException io ) {
			logger.warn("Could not construct map message pack");
			return null;
		}
	}

	/**
	 * Schedules a pkglist job for each dock returned by findOnlineSince over the last seven days,
	 * skipping docks whose pkglist job count is non-zero. Unlike refreshPackages it does not touch
	 * dockJobIdMap; each job id is a random UUID kept in a JobDbo row.
	 */
	@RequestMapping( method = RequestMethod.POST, value = "/refresh_package/all" )
	@ResponseStatus( HttpStatus.OK )
	public void refreshAllDockPackages() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) || 
				auth.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to refresh all dock packages, refreshing now");
			// The cutoff is seven days before now: 604800 seconds times 1000 gives 604,800,000
			// milliseconds.
			Date dateSince = new Date(System.currentTimeMillis() - 604800L*1000);
			List<DockDbo> lastOnlineDocks = dockDao.findOnlineSince(dateSince);
			for(DockDbo dockDbo: lastOnlineDocks) {
				Integer jobCount = jobRepository.countDockJobByType(dockDbo.getDockId(), "pkglist");
				JobDbo dboJob = null;
				// The null check comes first because comparing the Integer with 0 unboxes it; a
				// null count is treated like zero, so the dock gets a new job.
				if(jobCount == null || jobCount == 0) {
					String jobId = UUID.randomUUID().toString();
					// Built the same way as the topic in handleCommand, so the stored topic equals
					// the one the message is published on.
					String topic = dockDbo.getMac() + "/in/cmd/" + jobId;
					DufMessage dufMessage = buildPayload(dockDbo, "pkglist", topic);
					dboJob = JobDbo.createNewJob(jobId, "pkglist");
					dboJob.setJobDockId(dockDbo.getDockId());
					dboJob.setJobTopic(dufMessage.getTopic());
					dboJob.setJobPayload(dufMessage.getPayload());
					// getStatus is a Boolean, so null counts as offline. Online docks get a start
					// time and BUSY status and the job is saved before publishing; for offline
					// docks the job is saved without a start time or status set here.
					if (dockDbo.getStatus() != null && dockDbo.getStatus()) { // We send to docs that are online
						dboJob.setJobStartedOn(Calendar.getInstance().getTime());
						dboJob.setJobStatus(ISharedEnums.eJobStatus.BUSY);
						jobRepository.save(dboJob);
						handleCommand(dockDbo, jobId, "pkglist");
					} else {
						jobRepository.save(dboJob);
					}
				} else {
					logger.warn("Dock already has package info request...");
				}
			}

		} else {
			logger.warn("User does not have permission to refresh dock packages");
			throw new NotPermittedException("User does not have permission to refresh dock packages");
		}
	}

	/**
	 * Same job scheduling as refreshAllDockPackages, but the docks come from
	 * findActiveDocksWthoutPackage for the given package id. A missing package gives
	 * ContentNotFoundException and an empty dock list gives InternalException, both before any job
	 * is created.
	 */
	@RequestMapping( method = RequestMethod.POST, value = "/refresh_package/for/{packageId}" )
	@ResponseStatus( HttpStatus.OK )
	public void refreshByPackage(@PathVariable("packageId") Integer packageId) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) ||
				auth.getAuthorities().contains(approverAuthority)) {
			logger.info("User has permission to refresh all dock packages, refreshing now");

			PackageDbo dboPackage = packageRepository.findOne(packageId);
			if (dboPackage == null) {
				logger.error("Could not schedule all docks by package. Package " + packageId + " + not found!");
				throw new ContentNotFoundException("Package with id " + packageId + " not found");
			}

			List<DockDbo> docksWithoutPackage = dockDao.findActiveDocksWthoutPackage(packageId);
			if(docksWithoutPackage.isEmpty()) {
				logger.error("All the docks already have package (" + packageId + ") installed!");
				throw new InternalException("All the docks already have the package installed.");
			}

			for(DockDbo dockDbo: docksWithoutPackage) {
				Integer jobCount = jobRepository.countDockJobByType(dockDbo.getDockId(), "pkglist");
				JobDbo dboJob = null;
				// Same per-dock rule as the bulk refresh: a dock whose pkglist job count is
				// non-zero is skipped with a warning and no job is saved for it.
				if(jobCount == null || jobCount == 0) {
					String jobId = UUID.randomUUID().toString();
					String topic = dockDbo.getMac() + "/in/cmd/" + jobId;
					DufMessage dufMessage = buildPayload(dockDbo, "pkglist", topic);
					dboJob = JobDbo.createNewJob(jobId, "pkglist");
					dboJob.setJobDockId(dockDbo.getDockId());
					dboJob.setJobTopic(dufMessage.getTopic());
					dboJob.setJobPayload(dufMessage.getPayload());
					if (dockDbo.getStatus() != null && dockDbo.getStatus()) { // We send to docs that are online
						dboJob.setJobStartedOn(Calendar.getInstance().getTime());
						dboJob.setJobStatus(ISharedEnums.eJobStatus.BUSY);
						jobRepository.save(dboJob);
						handleCommand(dockDbo, jobId, "pkglist");
					} else {
						jobRepository.save(dboJob);
					}
				} else {
					logger.warn("Dock already has package info request...");
				}
			}

		} else {
			logger.warn("User does not have permission to refresh dock packages");
			throw new NotPermittedException("User does not have permission to refresh dock packages");
		}
	}
	
	// Refresh IP
	
	@RequestMapping( method = RequestMethod.POST, value = "/refresh_ip" )
	@ResponseStatus( HttpStatus.OK )
	public void refreshIp( @RequestBody DockDto dto ) {
		
		// Mirrors refreshPackages with the interfaces command: body validation through
		// checkRefreshPackages, the active check, job id generation under the write lock and the
		// publish after unlocking.
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if(auth.getAuthorities().contains(adminAuthority) || auth.getAuthorities().contains(requesterAuthority) ||
				auth.getAuthorities().contains(approverAuthority)) {
			
			logger.info("User has permission to refresh a dock, refreshing now");
			validateDock.checkRefreshPackages(dto);
			
			DockDbo retrievedDbo = validateDock.checkDockExists( dockDao, dto );
			
			validateDock.checkDockActive(retrievedDbo);
			
			String jobId = "";
			dockJobLock.writeLock().lock();
			try {
				jobId = converterDock.generateJobId(dockJobIdMap, configAttributes, retrievedDbo, "interfaces");
			} finally {
				dockJobLock.writeLock().unlock();
			}
			
			logger.info("New map ID : " + jobId);
			
			handleCommand(retrievedDbo, jobId, "interfaces");
			logger.info("IP refreshed for dock with mac : " + retrievedDbo.getMac());
			
		} else {
			logger.warn("User does not have permission to refresh dock ip");
			throw new NotPermittedException("User does not have permission to refresh dock ip");
		}		
	}
	
	///// Extra Methods /////
	
	/* 
	 * 
	 * Resolves the request parameter to a specification object. Specifications hold the string to be searched, 
	 * the type of operation for search and which column to check.
	 * 
	 * @param String searchParameters
	 * 			request parameters
	 * @return Specification<DockDbo>
	 * 			specification to be used for queries
	 */
	protected Specification<DockDbo> resolveDockSpecification( String searchParameters ) {
		// Each parsed criterion is turned into a DockSpecification through the constructor
		// reference, and the builder returns one Specification built from them.
		CriteriaParser parser = new CriteriaParser();
		GenericSpecificationsBuilder<DockDbo> specBuilder = new GenericSpecificationsBuilder<DockDbo>();
	    return specBuilder.build(parser.parse(searchParameters),DockSpecification::new);
	}
	
	/**
	 * Writes one activity row for the given user id through ConverterUserActivity; only user id,
	 * activity text and activity type are set here, and everything else is left to the converter.
	 */
	private void constructActivity(int userId, String activity, String activityType) {
		
		 ConverterUserActivity converterUserActivity	=	new ConverterUserActivity();
		 UserActivityDto userActivityDto				=	new UserActivityDto();
		 userActivityDto.setUserId( userId );
		 userActivityDto.setActivity( activity );
		 userActivityDto.setActivityType( activityType );
		 
		 UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance( userActivityDto );
		 userActivityDao.save( userActivityDbo );
		 
		 logger.info("User Activity Updated");
		
	}
	
	/**
	 * Publishes the given lua command to the dock over MQTT on the dock's job topic.
	 */
	private void handleCommand ( DockDbo dbo , String jobId , String command) {
		// Each call opens its own MqttClient with a generated client id, publishes once and
		// disconnects, so no connection is shared between requests.
		logger.info("Constructing pkglist message");
		
		// The payload is a two-entry map, args null and lua_script set to the command name,
		// encoded as MessagePack.
		Map <String , Object> srcMap = new HashMap<String, Object>();
		srcMap.put( "args" , null );
		srcMap.put("lua_script" , command);
		
		//Paho files
        MqttDefaultFilePersistence dataStore	= 	new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
    	// A clean session means the broker keeps no subscriptions or queued messages for this
    	// client id once it disconnects.
    	MqttConnectOptions conOpt				=	new MqttConnectOptions();
    	conOpt.setCleanSession(true);
        try {
        	MqttClient client 	= new MqttClient(configAttributes.getBrokerUrl() , MqttClient.generateClientId() ,  dataStore);
			client.connect(conOpt);
			try {
				ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
				byte[] bytes = objectMapper.writeValueAsBytes(srcMap);
				
				MqttMessage message = new MqttMessage(bytes);
				// QoS 0 delivers at most once with no acknowledgement, so publish returns without
				// confirming that the dock received the command.
				message.setQos(0);
				
				String topic = dbo.getMac() + "/in/cmd/" + jobId;
				logger.info("Publishing message on topic : " + topic);
				client.publish( topic, message );
				logger.info("Message sent to dock");
				
			} catch ( IOException io ) {
				logger.warn("Could not construct map message for message pack");
			} finally {
				// Disconnect and close run in finally so a MessagePack encoding failure still releases
				// the broker connection and the client.
				client.disconnect();
				client.close();
			}
		} catch (MqttException e) {
			// An MqttException from creating, connecting, publishing or disconnecting is printed
			// and logged but not rethrown, so callers get no sign that the command was not
			// delivered.
			e.printStackTrace();
			logger.error("Client could not be created for publishing cmd. " + e );
		}
	}

}
