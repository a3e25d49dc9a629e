package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dto.PackageDto;
import com.elranix.dbp.persistence.repository.PackageRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Validation for all the Dbos and Dtos for the Package functionality.
 */
public class ValidatePackage {

	protected final Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Validates data when uploading a new Package.
	 *
	 * @param packageFile
	 *            MultipartFile from request parameter
	 */
	public void checkPackageUpload(MultipartFile packageFile) {
		RestPreconditions.checkContentFound(packageFile);
		// After the null check, the uploaded file must also be non-empty.
		RestPreconditions.checkFileEmpty(packageFile);
	}

	/**
	 * Validates data when updating the Package.
	 *
	 * @param packageDto
	 *            PackageDto from requestBody
	 */
	public void checkPackageUpdate(PackageDto packageDto) {
		RestPreconditions.checkContentFound(packageDto);
		RestPreconditions.checkInnerContentFound(packageDto.getPackageId());
		RestPreconditions.checkInnerContentFound(packageDto.getName());
		RestPreconditions.checkInnerContentFound(packageDto.getVersion());
		// activeVersion only has to be present. Only the name, version and id get the empty
		// checks.
		RestPreconditions.checkInnerContentFound(packageDto.getActiveVersion());

		RestPreconditions.checkStringEmpty(packageDto.getName());
		RestPreconditions.checkStringEmpty(packageDto.getVersion());
		RestPreconditions.checkIntEmpty(packageDto.getPackageId());
	}

	/**
	 * Validates data when deleting a Package.
	 *
	 * @param packageDto
	 *            PackageDto from requestBody
	 */
	public void checkPackageDelete(PackageDto packageDto) {
		RestPreconditions.checkContentFound(packageDto);
		RestPreconditions.checkInnerContentFound(packageDto.getPackageId());
		RestPreconditions.checkIntEmpty(packageDto.getPackageId());
	}

	/**
	 * Iterates through all the packages in the Database to check whether a Package with a certain id exists.
	 *
	 * @param packageDao
	 *            PackageRepository Interface.
	 * @param dto
	 *            PackageDto from the requestBody
	 * @return if an dbo is found the validated PackageDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public PackageDbo checkPackageExists(PackageRepository packageDao, PackageDto dto) {
		// This lookup uses findOneWithDocks; checkPackageUsed later reads getDockPackageDbos from
		// the dbo it returns.
		PackageDbo validateDbo = packageDao.findOneWithDocks(dto.getPackageId());
		if (validateDbo == null) {
			logger.error("The Package with id " + dto.getPackageId() + " does not exist");
			throw new ContentNotFoundException("The Package with id " + dto.getPackageId() + " is not found");
		}
		return validateDbo;
	}

	/**
	 * Iterates through all the packages in the Database to check whether a Package with a certain name and version exists.
	 *
	 * @param packageDao
	 *            PackageRepository Interface.
	 * @param name
	 *            name provided in the dto
	 * @param version
	 *            version provided in the dto
	 * @return if an dbo is found then the dbo will be returned, otherwise
	 * null is returned.
	 */
	public PackageDbo checkPackageValuesExists(PackageRepository packageDao, String name, String version) {
		List<PackageDbo> validateDbos = new ArrayList<>();
		validateDbos = packageDao.findByNameAndVersionAllIgnoreCase(name, version);
		// Unlike the other checks, this never throws. The first match is returned, and null means
		// no package has that name and version, so the caller decides what a duplicate means.
		if (!validateDbos.isEmpty()) {
			logger.warn("Package with name: " + name + " and version: " + version + " already exists");
			return validateDbos.get(0);
		}
		return null;
	}

	/**
	 * Check if the package is referenced by any docks.
	 * <p>
	 * If the dock package is referenced then it cant be deleted
	 *
	 * @param dbo
	 *            dbo from found package whose dock packages are checked
	 */
	public void checkPackageUsed(PackageDbo dbo) {
		// Any dock package reference blocks deletion. The message reports how many, for example
		// "still in use by 3 Docks".
		if (ValidateInternal.isNotNullOrEmpty(dbo.getDockPackageDbos())) {
			logger.warn("Package with id: " + dbo.getPackageId() + " is still in use, can't be deleted");
			throw new NotPermittedException("Package can't be deleted, still in use by " + dbo.getDockPackageDbos().size() + " Docks");
		}
	}
	
	/**
	 * Check if the package is still set as an active package for it's type.
	 * <p>
	 * If the package is active then it cant be deleted
	 *
	 * @param dbo
	 *            dbo from found package that is similar to the package being deleted
	 */
	public void checkPackageActive(PackageDbo dbo) {
		// An active package cannot be deleted, whatever its dock usage.
		if (dbo.getActiveVersion()) {
			logger.warn("Package with id: " + dbo.getPackageId() + " is the active package, can't be deleted");
			throw new NotPermittedException("Package can't be deleted, still set as the active package");
		}
	}

	/**
	 * Checks if the type is a valid value for a package
	 * 
	 * @param dto
	 *            dto from data being validated
	 */
	public void checkTypeValid(PackageDto dto) {
		// None, Dock or Key are accepted in any case, and the dto's type is rewritten to that
		// spelling, so "DOCK" becomes "Dock". There is no presence check here, so the type must be
		// non-null before this is called.
		if (dto.getType().equalsIgnoreCase("None")) {
			// fine
			dto.setType("None");
		} else if (dto.getType().equalsIgnoreCase("Dock")) {
			// dock type package
			dto.setType("Dock");
		} else if (dto.getType().equalsIgnoreCase("Key")) {
			// key type
			dto.setType("Key");
		} else {
			logger.warn("Type is not a valid value");
			throw new NotAcceptableException("Type for package is not a valid value");
		}
	}

}
