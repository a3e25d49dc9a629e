/*
 * Serves REST endpoints under /dbpservice/package for listing, uploading, updating and deleting
 * package records with their stored files, and for managing loose files in the local file
 * directory. Each endpoint reads the caller from the Spring Security context and throws
 * NotPermittedException when the role check fails. Reads accept admin, approver or requester roles
 * through SecurityUtils, while date search and every write require the plain ADMIN authority.
 * Package writes validate input, then store or remove the file remotely through SecureChannel or
 * locally through LocalChannel, then persist the change through PackageRepository, and finally
 * record a user activity row. Client-supplied file names are checked against the target directory
 * before the file is touched.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.utils.LocalChannel;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.core.utils.SecureChannel;
import com.elranix.dbp.core.utils.SecurityUtils;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.core.validate.ValidatePackage;
import com.elranix.dbp.persistence.converter.ConverterPackage;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.FileDto;
import com.elranix.dbp.persistence.dto.PackageDto;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.PackageSpecification;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Creates no state per request beyond the injected repositories and configuration, so each
 * endpoint builds its own converters, validators and channels.
 */
@Controller
@RequestMapping(value = "/dbpservice/package")
public class PackageController {

	// LOGGER FIELD
	protected final Log logger = LogFactory.getLog(getClass());

	// DAO INSTANCE
	@Autowired
	private PackageRepository packageDao;

	/**
	 * Injected here but not referenced by any method in this class.
	 */
	@Autowired
	private DockPackageRepository dockPackageDao;

	/**
	 * Receives one audit row per successful write, written by constructActivity.
	 */
	@Autowired
	private UserActivityRepository userActivityDao;

	// ENV VARIABLES
	@Autowired
	ConfigAttributes configAttributes;
	

	// PACKAGE ENDPOINTS
	
	@RequestMapping(method = RequestMethod.GET, value = "/get")
	public @ResponseBody List<PackageDto> findAll(@RequestParam(value = "search", required = false) String search) {
		// Returns the package list, optionally filtered by a search expression parsed into a JPA
		// specification.
		ConverterPackage converterPackage = new ConverterPackage();
		// Default specification whose null predicate adds no WHERE condition, so with no search
		// parameter every package row is returned.
		Specification<PackageDbo> packageSpec = new Specification<PackageDbo>() {
			@Override
			public Predicate toPredicate(Root<PackageDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
				return null;
			}
		};
		// An empty but non-null search string still goes through the parser.
		if (search != null) {
			packageSpec = resolvePackageSpecification(search);
		}

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Unlike the other endpoints, which test for the literal ADMIN authority, this check goes
		// through SecurityUtils and admits any of the three roles.
		if (SecurityUtils.hasRole(authentication, SecurityUtils.ROLE_ADMIN, SecurityUtils.ROLE_APPROVER, SecurityUtils.ROLE_REQUESTER)) {
			// The query runs only after the role check passes, so unauthorised callers never hit
			// the database.
			List<PackageDbo> packageDbos = packageDao.findAll(packageSpec);
			List<PackageDto> packageDtos = new ArrayList<>();
			for (PackageDbo iteratePackage : packageDbos) {
				PackageDto packageDto = converterPackage.toDTOInstance(iteratePackage);
				packageDtos.add(packageDto);
			}
			logger.info("Get for package finished processing");
			return packageDtos;
		} else {
			logger.warn("User does not have permission to get packages");
			throw new NotPermittedException("User does not have permission to get packages");
		}

	}

	/**
	 * Returns packages changed within a whole-day range, with both bounds given as day strings in
	 * the yyyy-MM-dd form that the appended time suffix expects.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/get_date_changed")
	public @ResponseBody List<PackageDto> findByDateChanged(
			@RequestParam(value = "searchAfter", required = true) String searchAfter,
			@RequestParam(value = "searchBefore", required = false) String searchBefore) {
		// get date
		if (ValidateInternal.isNullOrEmpty(searchBefore)) {
			// With no upper bound the range covers the single day of searchAfter, from 00:00:00 to
			// 23:59:59.
			searchBefore = searchAfter + " 23:59:59";
		} else {
			// A supplied upper bound is made inclusive by moving it to the last second of that
			// day.
			searchBefore += " 23:59:59";
		}
		// The lower bound is pushed to the first second of its day, so together with the line
		// above the range spans full days.
		searchAfter += " 00:00:00";
		logger.info("search date : " + searchAfter + " - " + searchBefore);

		ConverterPackage converterPackage = new ConverterPackage();
		// Check if Authenticated User has permission to get or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Only the exact ADMIN authority passes here; approvers and requesters who may call
		// findAll are refused.
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			// User has permission to get
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// Both strings are parsed inside the try, so a malformed lower or upper bound
				// surfaces as NotAcceptableException rather than a server error.
				List<PackageDbo> packageDbos = packageDao.findByDate(dateFormat.parse(searchAfter), dateFormat.parse(searchBefore));
				List<PackageDto> packageDtos = new ArrayList<>();
				for (PackageDbo iteratePackage : packageDbos) {
					PackageDto packageDto = converterPackage.toDTOInstance(iteratePackage);
					packageDtos.add(packageDto);
				}
				logger.info("Get for package by date finished processing");
				return packageDtos;

			} catch (ParseException e) {
				logger.error("Date couldn't be used for query");
				// The ParseException is translated so the client gets a request-format error
				// instead of an internal one.
				throw new NotAcceptableException("Date format is not correct");
			}
		} else {
			// User doesn't have permission
			logger.warn("User does not have permission to get packages");
			throw new NotPermittedException("User does not have permission to get packages");
		}
	}

	/**
	 * Accepts a package file, stores it, and creates or replaces the matching package row keyed by
	 * name and version.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/upload")
	@ResponseStatus(HttpStatus.CREATED)
	public void uploadPackage(@RequestParam("file") MultipartFile file) {

		PackageDbo packageDbo = new PackageDbo();
		ConverterPackage converterPackage = new ConverterPackage();
		ValidatePackage validatePackage = new ValidatePackage();

		// Check if Authenticated User has permission to upload or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		// id of the requesting user
		int sysUserId = Integer.parseInt(authentication.getName());
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			logger.info("User has permission to upload a package, uploading now");
			// Validation runs before any conversion or storage, so a rejected upload leaves no
			// file and no row behind.
			validatePackage.checkPackageUpload(file);
			String filename = file.getOriginalFilename();
			// Name, version and url of the row are derived from the original filename together
			// with the configuration.
			packageDbo = converterPackage.toDBOInstance(filename, configAttributes);
			packageDbo.setLastChangedBy(sysUserId);

			// Create File on either local or remote server
			if (configAttributes.getFilePreference().equalsIgnoreCase("remote")) {
				// Any preference value other than remote, compared case-insensitively, falls
				// through to local storage.
				checkInsideDirectory(file.getOriginalFilename(), configAttributes.getFileRemoteDirectory());
				// the upload is first copied under the same name into the working directory
				checkInsideDirectory(file.getOriginalFilename(), "");
				// Get secure connection on Remote Server
				SecureChannel secureChannel = new SecureChannel(configAttributes.getFileRemoteHost(),
						configAttributes.getFileRemoteUsername(), configAttributes.getFileRemotePassword());
				// Upload File to Remote Server
				secureChannel.uploadFile(file, file.getOriginalFilename(), configAttributes.getFileRemoteDirectory());
				// Disconnect from channel once upload is done
				secureChannel.disconnect();
				// The file is stored before the database lookup, so a file with the same name is
				// overwritten even when the row is later replaced rather than created.
				logger.info("File stored on remote server updating database info");
			} else {
				// The local branch checks only against the local directory because only that
				// directory is written.
				checkInsideDirectory(file.getOriginalFilename(), configAttributes.getFileLocalDirectory());
				LocalChannel localChannel = new LocalChannel(configAttributes.getFileLocalDirectory());
				// Upload File to Local Server
				localChannel.uploadFile(file, file.getOriginalFilename());
				// After either branch the file is in place and only the database side remains.
				logger.info("File stored on local server updating database info");
			}

			// Check if package exists by name and version. Returns existing package if
			// package exists
			PackageDbo existingPackage = validatePackage.checkPackageValuesExists(packageDao, packageDbo.getName(),
					packageDbo.getVersion());
			// Check if Package existing already
			if (existingPackage != null) {
				// If package exists, replace it keeping its id
				packageDbo.setPackageId(existingPackage.getPackageId());
				// Reusing the existing id makes save overwrite that row rather than insert a
				// second row with the same name and version.
				packageDao.save(packageDbo);
				logger.info("Package Replaced by new one");
				// The activity text records the id carried by the saved object.
				String activity = "Replaced package with id " + packageDbo.getPackageId();
				String activityType = "Replaced";
				constructActivity(sysUserId, activity, activityType);

			} else {
				// If package doesn't exist at all
				packageDao.save(packageDbo);
				// New package path: no row matched the derived name and version, so save inserts
				// one.
				logger.info("New Package created");
				String activity = "Created package with id " + packageDbo.getPackageId();
				String activityType = "Created";
				constructActivity(sysUserId, activity, activityType);
			}
		} else {
			logger.warn("User does not have permission to upload packages");
			throw new NotPermittedException("User does not have permission to upload packages");
		}

	}

	/**
	 * Updates an existing package's metadata from the request body and handles which version of a
	 * package name is active.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/update")
	@ResponseStatus(HttpStatus.OK)
	public void updatePackage(@RequestBody PackageDto dto) {
		PackageDbo packageDbo = new PackageDbo();
		ConverterPackage converterPackage = new ConverterPackage();
		ValidatePackage validatePackage = new ValidatePackage();

		// Check if Authenticated User has permission to update or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		// id of the requesting user
		int sysUserId = Integer.parseInt(authentication.getName());
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			logger.info("User has permission to update a package, updating now");
			// Field checks on the DTO run first, then checkActiveVersions locates the stored row,
			// then the type check runs, then the merge and save.
			validatePackage.checkPackageUpdate(dto);
			// This call already saves other versions it deactivates, so those changes are written
			// before checkTypeValid and the final save run.
			PackageDbo existingDbo = checkActiveVersions(dto);
			validatePackage.checkTypeValid(dto);
			// The DTO is merged onto the stored row found above, so the update targets that row's
			// id.
			packageDbo = converterPackage.updateDBOIntance(dto, existingDbo);
			packageDbo.setLastChangedBy(sysUserId);
			// lastChangedBy is set just before saving so the row records the updating user.
			packageDao.save(packageDbo);
			logger.info("Package Updated finished");
			// The activity text uses the id from the request body, not the id of the row that was
			// saved.
			String activity = "Updated package with id " + dto.getPackageId();
			String activityType = "Updated";
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to update packages");
			throw new NotPermittedException("User does not have permission to update packages");
		}
	}

	/**
	 * Deletes a package row and its stored file after checking the package exists and is neither
	 * used nor active.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/delete")
	@ResponseStatus(HttpStatus.OK)
	public void deletePackage(@RequestBody PackageDto dto) {
		ValidatePackage validatePackage = new ValidatePackage();
		// Check if Authenticated User has permission to delete or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		// id of the requesting user
		int sysUserId = Integer.parseInt(authentication.getName());
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			logger.info("User has permission to delete a package, deleting now");
			// The checks run in a fixed order: body fields, existence (which yields the stored
			// row), usage, then active state; each later check works on the retrieved row.
			validatePackage.checkPackageDelete(dto);
			PackageDbo retrievedDbo = validatePackage.checkPackageExists(packageDao, dto);
			validatePackage.checkPackageUsed(retrievedDbo);
			// An active or still-used package is rejected before any file is touched.
			validatePackage.checkPackageActive(retrievedDbo);

			// Perform file deletion
			if (configAttributes.getFilePreference().equalsIgnoreCase("remote")) {
				// Get secure connection on Remote Server
				SecureChannel secureChannel = new SecureChannel(configAttributes.getFileRemoteHost(),
						configAttributes.getFileRemoteUsername(), configAttributes.getFileRemotePassword());
				// Delete File from Remote Server
				secureChannel.deleteFile(retrievedDbo.getUrl(), configAttributes.getFileRemoteDirectory());
				// Disconnect from channel once deletion is done
				secureChannel.disconnect();
				// The file is removed using the url stored on the row, not a name supplied by the
				// client, so the filename check used elsewhere is not applied here.
				logger.info("File deleted on the remote server, updating database next");
			} else {
				LocalChannel localChannel = new LocalChannel(configAttributes.getFileLocalDirectory());
				// Delete File from Local Server
				localChannel.deletePackageByURL(retrievedDbo.getUrl());
				// File removal precedes the row deletion, so if the delete below fails the row
				// remains pointing at a removed file.
				logger.info("File deleted on local server updating database info");

			}

			// Deletes by the id of the retrieved row.
			packageDao.delete(retrievedDbo.getPackageId());
			logger.info("Package deleted");
			String activity = "Deleted package with id " + dto.getPackageId();
			String activityType = "Deleted";
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to delete a package");
			throw new NotPermittedException("User does not have permission to delete a package");
		}
	}


	// QUERY BUILDER FOR PACKAGES
	protected Specification<PackageDbo> resolvePackageSpecification(String searchParameters) {
		// Turns the raw search text into criteria; the builder then combines them into one
		// specification.
		CriteriaParser parser = new CriteriaParser();
		GenericSpecificationsBuilder<PackageDbo> specBuilder = new GenericSpecificationsBuilder<>();
		// The PackageSpecification constructor reference is the factory the builder uses to turn
		// parsed criteria into specifications.
		return specBuilder.build(parser.parse(searchParameters), PackageSpecification::new);
	}

	// CONSTRUCT USER ACTIVIY FOR ADD/DELETE/MODIFY
	private void constructActivity(int userId, String activity, String activityType) {
		// Every write endpoint ends here, so one activity row is saved per successful create,
		// replace, update, upload or delete.
		ConverterUserActivity converterUserActivity = new ConverterUserActivity();
		UserActivityDto userActivityDto = new UserActivityDto();
		userActivityDto.setUserId(userId);
		userActivityDto.setActivity(activity);
		userActivityDto.setActivityType(activityType);
		// The DTO is filled first and then converted, so the persisted row comes from the
		// converter's mapping of these three fields.
		UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
		userActivityDao.save(userActivityDbo);
		logger.info("User Activity Updated");
	}

	// ENSURE A FILE NAME RESOLVES TO A FILE INSIDE THE GIVEN DIRECTORY
	private void checkInsideDirectory(String name, String directory) {
		// A null name skips the check entirely and returns without error.
		if (name == null) {
			return;
		}
		// Rejects names that escape the directory; for example, with directory /data the name
		// ../etc/x resolves to /etc/x, which does not start with /data and is refused, while
		// a/b.zip resolves to /data/a/b.zip and passes.
		try {
			// A null or empty directory resolves to the process working directory, which is the
			// base used for the empty-string check during remote upload.
			Path base = Paths.get(directory == null ? "" : directory).toAbsolutePath().normalize();
			// An absolute name replaces the base on resolve, so /tmp/x is accepted only if it
			// happens to lie under the base.
			Path target = base.resolve(name).normalize();
			// Equality with the base catches names such as . or an empty string, which name the
			// directory itself rather than a file in it.
			if (target.equals(base) || !target.startsWith(base)) {
				logger.warn("File name resolves outside the directory");
				throw new NotAcceptableException("File name is not valid");
			}
		} catch (InvalidPathException e) {
			logger.warn("File name could not be resolved");
			throw new NotAcceptableException("File name is not valid");
		}
	}
	
	/**
	 * Finds the stored row whose version matches the DTO among all packages sharing its name,
	 * ignoring case on both, and when the DTO asks to be the active version it first deactivates
	 * every other active version of that name.
	 */
	private PackageDbo checkActiveVersions(PackageDto dto) {
		PackageDbo existingDbo = null;
		List<PackageDbo> existingDbos = new ArrayList<>();
		List<PackageDbo> existingActiveDbos = new ArrayList<>();
		// fetch all packages sharing the dto's name
		existingDbos = packageDao.findByNameAllIgnoreCase(dto.getName());
		if (dto.getActiveVersion()) {
			for (PackageDbo iteratorPackages : existingDbos) {
				if (iteratorPackages.getVersion().equalsIgnoreCase(dto.getVersion())) {
					// If several rows match the version ignoring case, the last one in list order
					// wins.
					existingDbo = iteratorPackages;
				} else {
					if (iteratorPackages.getActiveVersion()) {
						// Only rows with a different version are collected, so the target row
						// keeps its own active flag here.
						existingActiveDbos.add(iteratorPackages);
					}
				}
			}
			// A missing match throws before any deactivation is saved, so a failed lookup changes
			// nothing.
			if (existingDbo == null) {
				logger.error("Update is trying update a non existent package, cancelling update");
				throw new ContentNotFoundException(
						"Update can't be performed, package with is " + dto.getPackageId() + " does not exist");
			} else {
				for (PackageDbo iteratorActivePackages : existingActiveDbos) {
					logger.info("Making package " + iteratorActivePackages.getName() + "_"
							+ iteratorActivePackages.getVersion() + "the non active version");
					iteratorActivePackages.setActiveVersion(false);
					// Each deactivated version is saved individually; with versions 1.0 active and
					// 2.0 requested active, 1.0 is saved as inactive here and 2.0 is returned for
					// the caller to update.
					packageDao.save(iteratorActivePackages);
				}
				logger.info("Package active check completed, package ready for update");
				return existingDbo;
			}
		} else {
			// Without the active request no other version is changed; only the lookup by version
			// runs.
			logger.info("Package not being made the active package, ignoring check");
			for (PackageDbo iteratorPackages : existingDbos) {
				if (iteratorPackages.getVersion().equalsIgnoreCase(dto.getVersion())) {
					existingDbo = iteratorPackages;
				}
			}
			if (existingDbo == null) {
				logger.error("Update is trying update a non existent package, cancelling update");
				throw new ContentNotFoundException(
						"Update can't be performed, package with is " + dto.getPackageId() + " does not exist");
			} else {
				return existingDbo;
			}
		}
	}
	
	
	// FILE ENDPOINTS
	
	@RequestMapping(method = RequestMethod.POST, value = "/upload/file")
	@ResponseStatus(HttpStatus.CREATED)
	public void uploadFile(@RequestParam("file") MultipartFile file) {

		// Check if Authenticated User has permission to upload or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Uploads a loose file to the local directory only, regardless of the configured file
		// preference, and creates no package row.
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		int sysUserId = Integer.parseInt(authentication.getName());
		// request has permission to make the upload
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			logger.info("User has permission to upload a file, uploading now");
			
			ValidatePackage validatePackage = new ValidatePackage();
			// The same upload validation as for packages is applied before the name check and the
			// write.
			validatePackage.checkPackageUpload(file);
			String filename = file.getOriginalFilename();
			// The name check precedes channel creation, so an escaping name is refused before
			// anything is written.
			checkInsideDirectory(filename, configAttributes.getFileLocalDirectory());
			LocalChannel localChannel = new LocalChannel(configAttributes.getFileLocalDirectory());
			// Upload File to Local Server
			localChannel.uploadFile(file, file.getOriginalFilename());
			logger.info("File stored on local server updating database info");
			String activity = "User uploaded file " + filename;
			String activityType = "Created";
			// The activity text records the filename, since no package id exists for a loose file.
			constructActivity(sysUserId, activity, activityType);

			
		} else {
			logger.warn("User does not have permission to upload files");
			throw new NotPermittedException("User does not have permission to upload files");
		}

	}

	/**
	 * Lists files found in the local directory, passing the configured public address so the
	 * channel can build the returned file entries.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/files")
	public @ResponseBody List<FileDto> findFiles(@RequestParam(value = "search", required = false) String search) {

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (SecurityUtils.hasRole(authentication, SecurityUtils.ROLE_ADMIN, SecurityUtils.ROLE_APPROVER, SecurityUtils.ROLE_REQUESTER)) {
			LocalChannel localChannel = new LocalChannel(configAttributes.getFileLocalDirectory());
			try {
				// The search parameter does not reach this call; the full listing is returned.
				return localChannel.listFiles(configAttributes.getFilePublicAddress());
			} catch (IOException e) {
				e.printStackTrace();
				// IO failures while listing are reported as an InternalException carrying the
				// original message.
				throw new InternalException(e.getMessage());
			}
		} else {
			logger.warn("User does not have permission to get packages");
			throw new NotPermittedException("User does not have permission to get packages");
		}

	}

	/**
	 * Deletes a loose file by name from the local directory and records the action; no package row
	 * is involved.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/files/delete")
	@ResponseStatus(HttpStatus.OK)
	public void deleteFile(@RequestBody FileDto dto) {
		// Check if Authenticated User has permission to delete or not
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
		// id of the requesting user
		int sysUserId = Integer.parseInt(authentication.getName());
		if (authentication.getAuthorities().contains(grantedAuthority)) {
			logger.info("User has permission to delete a file, deleting now");
			// The name is checked for presence first, then for staying inside the local directory,
			// and only then is the file removed.
			RestPreconditions.checkInnerContentFound(dto.getName());
			checkInsideDirectory(dto.getName(), configAttributes.getFileLocalDirectory());

			// Perform file deletion on the local server
			LocalChannel localChannel = new LocalChannel(configAttributes.getFileLocalDirectory());
			// Deletion always targets the local directory, whatever the file preference is set to.
			localChannel.deleteFile(dto.getName());
			logger.info("File deleted on local server updating database info");
			logger.info("Package deleted");
			String activity = "Deleted file with " + dto.getName();
			String activityType = "Deleted";
			// The activity row is written only after the delete call returns without throwing.
			constructActivity(sysUserId, activity, activityType);
		} else {
			logger.warn("User does not have permission to delete a package");
			throw new NotPermittedException("User does not have permission to delete a package");
		}
	}

}
