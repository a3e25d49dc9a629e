/*
 * Serves read-only key lookups over HTTP and a refresh that pulls the key list from a remote GLAM
 * server into the local key table. Every endpoint first checks that the caller holds at least one
 * of the ADMIN, REQUESTER or APPROVER roles, then loads KeyDbo rows through the injected
 * repositories and turns them into KeyDto objects with ConverterKey. The schedule and dock lookups
 * add related records, loaded with separate repository calls, to the key before converting it. The
 * refresh fetches remote keys page by page in getKeyDbos, then either inserts them all into an
 * empty table or merges them into the rows already stored.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.utils.GlamClient;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.core.validate.ValidateKey;
import com.elranix.dbp.persistence.converter.ConverterKey;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.KeyDto;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.dto.glam.GlamKeyDto;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.KeySpecification;
import com.squareup.okhttp.OkHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring-managed controller; the repositories and configuration are injected fields, and no
 * per-request state is kept in fields, so the handlers share only those collaborators.
 */
@Controller
@RequestMapping("/dbpservice/key")
public class KeyController {
	
	/* Variable Setup */
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private KeyRepository keyDao;
	
	@Autowired
	private KeyScheduleRepository keyScheduleDao;
	
	@Autowired
	private DockRepository dockDao;
	
	@Autowired
	private UserActivityRepository userActivityDao;
	
	@Autowired
	private ConfigAttributes configAttributes;
	
	/* Controller Start */
	
	@RequestMapping(method = RequestMethod.GET, value = "/get")
	public @ResponseBody List<KeyDto> findAll(@RequestParam(value = "search", required = false) String search)
	{
		ConverterKey converterKey = new ConverterKey();
		// Default specification whose predicate is null; Spring Data treats a null predicate as no
		// restriction, so without a search parameter every key is returned.
		Specification<KeyDbo> keySpec = new Specification<KeyDbo>() {
			public Predicate toPredicate(Root<KeyDbo> root, CriteriaQuery<?> criteriaQuery,
					CriteriaBuilder criteriaBuilder) {
				return null;
			}
		};
		
		if (search != null)
		{
			// The search text is parsed into criteria and combined into a KeySpecification-based
			// filter that replaces the unrestricted default.
			keySpec = resolveKeySpecification(search);
		}
	    
		SecurityContext sc = SecurityContextHolder.getContext();
		Authentication authentication = sc.getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		// SimpleGrantedAuthority equality compares the role string, so holding any one of the
		// three roles is enough; the check runs before the query, so a refused caller triggers no
		// database work.
		if (!authentication.getAuthorities().contains(adminAuthority) && 
				!authentication.getAuthorities().contains(requesterAuthority) && 
				!authentication.getAuthorities().contains(approverAuthority))
		{
			logger.warn("User does not have permission to get keys");
			throw new NotPermittedException("User does not have permission to get keys");
		}
		
		List<KeyDbo> keyDbos = keyDao.findAll(keySpec);
		List<KeyDto> keyDtos = new ArrayList<KeyDto>();
		
		for (KeyDbo iterateKey : keyDbos)
		{
			KeyDto keyDto = converterKey.toDTOInstance(iterateKey);
			keyDtos.add(keyDto);
		}
		
		logger.info("Get for keys finished processing");
		return keyDtos;
	    
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/get_date_changed")
	public @ResponseBody List<KeyDto> findByDateChanged(@RequestParam(value = "searchAfter", required = true) String searchAfter, @RequestParam(value = "searchBefore", required = false) String searchBefore)
	{
		/*Preparing date string to search */
		if (ValidateInternal.isNullOrEmpty(searchBefore))
		{
			// A missing end date makes the range a single day: the searchAfter day from 00:00:00
			// to 23:59:59.
			searchBefore = searchAfter + " 23:59:59";
		}
		else
		{
			searchBefore = searchBefore + " 23:59:59";
		}
		// The time suffixes make the bounds cover whole days, so an end day in yyyy-MM-dd form
		// still includes changes made late on that day.
		searchAfter = searchAfter + " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);
		
		/* Setup */
		ConverterKey converterKey = new ConverterKey();
		
		SecurityContext sc = SecurityContextHolder.getContext();
		Authentication authentication = sc.getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if (!authentication.getAuthorities().contains(adminAuthority) && 
				!authentication.getAuthorities().contains(requesterAuthority) && 
				!authentication.getAuthorities().contains(approverAuthority))
		{
			logger.warn("User does not have permission to get keys");
			throw new NotPermittedException("User does not have permission to get keys");
		}
		
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Both bounds are parsed with the pattern above; input that is not in yyyy-MM-dd form
			// raises ParseException, which is reported to the caller as NotAcceptableException.
			List<KeyDbo> keyDbos = keyDao.findByDateChanged(dateFormat.parse(searchAfter), dateFormat.parse(searchBefore));
			List<KeyDto> keyDtos = new ArrayList<KeyDto>();
			
			for (KeyDbo iterateKey : keyDbos)
			{
				KeyDto keyDto = converterKey.toDTOInstance(iterateKey);
				keyDtos.add(keyDto);
			}
			
			logger.info("Get for key by date changed finished processing");
			return keyDtos;
		} catch (ParseException e) {
			logger.error("Date couldn't be used for query");
			throw new NotAcceptableException("Date format is not correct");
		}
	    
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/get_schedule")
	public @ResponseBody KeyDto findSchedules(@RequestParam(value = "search", required = true) String search)
	{
		ValidateKey validateKey = new ValidateKey();
		ConverterKey converterKey = new ConverterKey();
		
		if (ValidateInternal.isNullOrEmpty(search))
		{
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}
	    
		SecurityContext sc = SecurityContextHolder.getContext();
		Authentication authentication = sc.getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if (!authentication.getAuthorities().contains(adminAuthority) && 
				!authentication.getAuthorities().contains(requesterAuthority) && 
				!authentication.getAuthorities().contains(approverAuthority))
		{
			logger.warn("User does not have permission to get key's schedules");
			throw new NotPermittedException("User does not have permission to get key's schedules");
		}
		
		// Loads the key named by search through ValidateKey; the result is used without a null
		// check here.
		KeyDbo retrievedDbo = validateKey.checkKeyScheduleExists(this.keyDao, search);
		KeyDto keyDto = new KeyDto();
		List<Integer> keyScheduleIds = new ArrayList<Integer>();
		
		if (ValidateInternal.isNotNullOrEmpty(retrievedDbo.getKeyScheduleItemDbos()))
		{
			for (KeyScheduleItemDbo iterateScheduleItem : retrievedDbo.getKeyScheduleItemDbos())
			{
				// Only the schedule ids are gathered from the items, so all linked schedules can
				// then be fetched in one findAll call.
				keyScheduleIds.add(iterateScheduleItem.getKeyScheduleId());
			}
			
			List<KeyScheduleDbo> keyScheduleDbos = keyScheduleDao.findAll(keyScheduleIds);
			
			keyDto = converterKey.toDTOInstanceWithSchedules(retrievedDbo, keyScheduleDbos);
		}
		else
		{
			// A key with no schedule items is converted without schedule data.
			keyDto = converterKey.toDTOInstance(retrievedDbo);
		}
		
		logger.info("Get for key's schedules finished processing");
		return keyDto;
	    
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/get_dock")
	public @ResponseBody KeyDto findDock(@RequestParam(value = "search", required = true) String search)
	{
		ValidateKey validateKey = new ValidateKey();
		ConverterKey converterKey = new ConverterKey();
		
		int dockKeyId = 0;
		
		if (ValidateInternal.isNullOrEmpty(search))
		{
			logger.error("Search parameter can't be empty");
			throw new NotAcceptableException("Search parameter can't be empty");
		}
	    
		SecurityContext sc = SecurityContextHolder.getContext();
		Authentication authentication = sc.getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		
		if (!authentication.getAuthorities().contains(adminAuthority) && 
				!authentication.getAuthorities().contains(requesterAuthority) &&
				!authentication.getAuthorities().contains(approverAuthority))
		{
			logger.warn("User does not have permission to get key's dock");
			throw new NotPermittedException("User does not have permission to get key's dock");
		}
		
		KeyDbo retrievedDbo = validateKey.checkKeyDockExists(this.keyDao, search);
		KeyDto keyDto = new KeyDto();
		
		if (retrievedDbo.getDockKeyDbo() != null)
		{
			// The dock id is read from the composite key of the key's dock link and used to load
			// the full dock record.
			dockKeyId = retrievedDbo.getDockKeyDbo().getDockKeyPKDbo().getDockId();
			DockDbo dockDbo = dockDao.findOne(dockKeyId);
			
			keyDto = converterKey.toDTOInstanceWithDock(retrievedDbo, dockDbo);
		}
		else
		{
			// A key with no dock link is converted without dock data.
			keyDto = converterKey.toDTOInstance(retrievedDbo);
		}
		
		logger.info("Get for key's dock finished processing");
		return keyDto;
	    
	}
	
	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(method = RequestMethod.GET, value = "/refresh_keys")
	public void refreshKeys()
	{
		ConverterKey converterKey = new ConverterKey();
		
		SecurityContext sc = SecurityContextHolder.getContext();
		Authentication authentication = sc.getAuthentication();
		SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
		// The principal name is taken as a numeric user id and recorded as lastChangedBy on merged
		// keys; it is parsed before the role check, so a non-numeric name raises
		// NumberFormatException.
		Integer userId = Integer.parseInt(authentication.getName());
		
		if (!authentication.getAuthorities().contains(adminAuthority) && 
				!authentication.getAuthorities().contains(requesterAuthority) && 
				!authentication.getAuthorities().contains(approverAuthority))
		{
			logger.warn("User does not have permission to refresh keys");
			throw new NotPermittedException("User does not have permission to refresh keys");
		}
		logger.info("User has permission to resync keys, resynching now");
		
		// getKeyDbos returns null when login, a page fetch, or conversion yields nothing, so a
		// null list and an empty list both end here with ContentNotFoundException.
		List<KeyDbo> retrievedKeys = getKeyDbos();
		if (ValidateInternal.isNullOrEmpty(retrievedKeys))
		{
			logger.error("No keys were retrieved and converted from the Glam server");
			throw new ContentNotFoundException("No keys found on remote GLAM server");
		}
		
		List<KeyDbo> existingKeys = keyDao.findAll();
		
		if (ValidateInternal.isNullOrEmpty(existingKeys))
		{
			// With an empty local table, the remote keys are saved as they are, with no merging.
			keyDao.save(retrievedKeys);
			logger.info("Keys added from glam database");
		}
		else
		{
			List<KeyDbo> alteredKeys = new ArrayList<KeyDbo>();
			
			// Merge: for each remote key, every stored key matched by key id or by serial number
			// takes the remote box number and the caller's id as last editor; a remote key with no
			// match is added as a new row.
			for (KeyDbo retrievedKey : retrievedKeys)
			{
				boolean found = false;
				for (KeyDbo existingKey : existingKeys)
				{
					if (retrievedKey.getKeyId().equals(existingKey.getKeyId()) || retrievedKey.getSerialNumber() == existingKey.getSerialNumber())
					{
						existingKey.setBoxNumber(retrievedKey.getBoxNumber());
						existingKey.setLastChangedBy(userId);
						alteredKeys.add(existingKey);
						found = true;
					}
				}
				if (found == false)
				{
					alteredKeys.add(retrievedKey);
				}
			}
			
			// Stored keys with no remote counterpart are left untouched, not deleted.
			if (ValidateInternal.isNullOrEmpty(alteredKeys))
			{
				logger.info("No Keys added/changed from glam database");
			}
			else
			{
				keyDao.save(alteredKeys);
				logger.info("Keys added/changed from glam database");
			}
		}
		
		return;
	}
	
	/* Controller End */
	
	/* Specification Generator Start */

	protected Specification<KeyDbo> resolveKeySpecification(String searchParameters) {
		// Turns the search string into parsed criteria and builds one specification from them,
		// with KeySpecification::new creating a specification for each criterion.
		CriteriaParser parser = new CriteriaParser();
	    GenericSpecificationsBuilder<KeyDbo> specBuilder = new GenericSpecificationsBuilder<KeyDbo>();
	    
		return specBuilder.build(parser.parse(searchParameters) ,
	    KeySpecification::new);
	}
	
	/* Specification Generator End */

	/* Local Converter Start */
	
	private void constructActivity(int userId, String activity, String activityType)
	{
		// Builds an activity record from the user id, activity text and type, converts it to a
		// database object and saves it.
		ConverterUserActivity converterUserActivity = new ConverterUserActivity();
		
		UserActivityDto userActivityDto = new UserActivityDto();
		userActivityDto.setUserId(userId);
		userActivityDto.setActivity(activity);
		userActivityDto.setActivityType(activityType);
		
		UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
		userActivityDao.save(userActivityDbo);
		logger.info("User Activity Updated");
		return;
	}
	
	/* Local Converter End */
	
	/* HTTP Client Setup Start */
	
	private List<KeyDbo> getKeyDbos()
	{
		/* Setup */
		ConverterKey converterKey = new ConverterKey();
		
		/* Variable Setup*/
		String glamServer = configAttributes.getKeyServerUrl() + "/glamservice/login";
		OkHttpClient client = new OkHttpClient();
		Boolean loggedIn = false;
		// GlamClient wraps the HTTP client and the configured attributes; login must succeed
		// before any key page is requested.
		GlamClient glamClient = new GlamClient(client, this.configAttributes);
		List <GlamKeyDto> glamKeyDtos = new ArrayList<GlamKeyDto>();
		
		loggedIn = glamClient.login();
		if (loggedIn == false)
		{
			logger.error("Login failed with glam server");
			return null;
		}
		else
		{
			// Paging: with limit 100, 250 remote keys are fetched as 100 at offset 0, 100 at
			// offset 100 and 50 at offset 200; the short last page ends the loop.
			int offset = 0;
			int limit = 100;
			
			Boolean continueQuery = true;
			while (continueQuery == true)
			{
				//limit query using offset
				List <GlamKeyDto> tempGlamKeyDtos = glamClient.getGlamKeys(limit, offset);
				
				if (tempGlamKeyDtos == null)
				{
					logger.error("Get key failed with glam server");
					// A failed page fetch discards every page gathered so far and returns null.
					return null;
				}
				else
				{
					// A page shorter than the limit is taken as the last one; with exactly 200
					// keys, a third request at offset 200 returns fewer than 100 and stops the
					// loop.
					if (tempGlamKeyDtos.size() < limit)
					{
						/* Add the remaining keys and exit */
						logger.info("All keys obtained from glam");
						continueQuery = false;
						glamKeyDtos.addAll(tempGlamKeyDtos);
					}
					else
					{
						/* Add the keys and increase offset */
						continueQuery = true;
						offset = offset + limit;
						glamKeyDtos.addAll(tempGlamKeyDtos);
					}
				}
				
			}
			
			// The session is closed only after all pages are read, then each remote DTO is
			// converted into a KeyDbo.
			glamClient.logout();
			List <KeyDbo> keyDbos = new ArrayList<KeyDbo>();
			glamKeyDtos.forEach((dto) ->
			{
				keyDbos.add(converterKey.toDBOInstance(dto));
			});
			
			// An empty conversion result is returned as null, so callers only need to test for
			// null or empty.
			if (ValidateInternal.isNullOrEmpty(keyDbos))
			{
				logger.error("No keys converted to dbos");
				return null;
			}
			else
			{
				return keyDbos;
			}
		}
		
		
	}
	
	/* HTTP Client Setup End */
}
