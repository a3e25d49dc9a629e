package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dto.CertificateDto;
import com.elranix.dbp.persistence.repository.CertificateRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates Certificate APIs
 */
public class ValidateCertificate {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Validates input parameters for update Certificate API
	 * 
	 * @param dto
	 */
	public void checkCertificateUpdate(CertificateDto dto) {

		// The DTO is checked before getDockId() is called on it, and the id's presence is checked
		// before its value.
		RestPreconditions.checkContentFound(dto);
		RestPreconditions.checkInnerContentFound(dto.getDockId());
		RestPreconditions.checkIntEmpty(dto.getDockId());

	}

	/**
	 * Delete Certificate API check; currently performs no validation
	 * 
	 * @param dto
	 */
	public void checkDockDelete(CertificateDto dto) {

	}

	/**
	 * Checks if Certificate with given dock id exists in the database
	 * 
	 * @param certDao
	 * @param dto
	 * @return
	 */
	public CertificateDbo checkCertificateExists(CertificateRepository certDao, CertificateDto dto) {
		// Certificates are looked up by the DTO's dock id. There is no separate certificate id
		// here.
		CertificateDbo validateDbo = certDao.findOne(dto.getDockId());

		if (validateDbo == null) {
			logger.error("The Certificate with id " + dto.getDockId() + " does not exist");
			throw new ContentNotFoundException("The Dock with id " + dto.getDockId() + " is not found");
		}

		// This is never null, because a missing row ends in ContentNotFoundException above.
		return validateDbo;
	}

}
