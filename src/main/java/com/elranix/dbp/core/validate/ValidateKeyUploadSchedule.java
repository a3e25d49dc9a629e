package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dto.KeyUploadSchedule;
import com.elranix.dbp.persistence.repository.PackageRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation for all the Dbos and Dtos for the KeyUploadSchedule functionality.
 */
public class ValidateKeyUploadSchedule {

	/**
	 * getClass() is used rather than a class literal, so a subclass logs under its own name.
	 */
	protected final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Validates the Dto when creating a new KeyUploadSchedule.
	 * 
	 * @param dto
	 *            KeyUploadSchedule from the requestBody
	 */
	public void checkScheduleCreate(KeyUploadSchedule dto) {
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getName());
		RestPreconditions.checkInnerContentFound(dto.getStart());
		RestPreconditions.checkInnerContentFound(dto.getEnd());
		// packageId gets a presence check only. Unlike the name and dates, it has no empty check
		// here.
		RestPreconditions.checkInnerContentFound(dto.getPackageId());

		RestPreconditions.checkStringEmpty(dto.getName());
		RestPreconditions.checkStringEmpty(dto.getStart());
		RestPreconditions.checkStringEmpty(dto.getEnd());
	}
	
	/**
	 * Check if the Package exists.
	 * <p>
	 * Looks up the package to upload in the Database to check whether it exists.
	 *
	 * @param packageRepository
	 *            Package Repository Interface.
	 * @param packageId
	 *            package id to check, in the dto
	 * @return if an dbo is found the validated PackageDbo will be returned, otherwise
	 * a ContentNotFoundException is thrown.
	 */
	public PackageDbo checkPackageExists(PackageRepository packageRepository, Integer packageId) {
		// The package is looked up by id alone. A null result means it is missing and is reported
		// as ContentNotFoundException.
		PackageDbo dboPackage = packageRepository.findOne(packageId);
		if(dboPackage == null) {
			logger.error("Package with id " + packageId + " does not exist");
	        throw new ContentNotFoundException("The Package with id " + packageId + " is not found");
		}
		return dboPackage;
	}
}
