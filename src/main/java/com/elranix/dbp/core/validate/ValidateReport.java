/*
 * Checks a report request in a fixed order. The body must be present, and its type, format and
 * date fields must be present and non-empty. Type and format are then matched, ignoring case,
 * against fixed lists of accepted words. An unknown type or format throws NotAcceptableException.
 */
package com.elranix.dbp.core.validate;

import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.utils.RestPreconditions;
import com.elranix.dbp.persistence.dto.ReportDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validation for all the Dbos and Dtos for the Report functionality.
 */
public class ValidateReport {

	protected final Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Validates the Dto when creating a new Report.
	 * 
	 * @param dto
	 *            ReportDto from the requestBody
	 */
	public void checkReportCreate(ReportDto dto) {
		RestPreconditions.checkContentFound(dto);
		//contents
		RestPreconditions.checkInnerContentFound(dto.getType());
		RestPreconditions.checkInnerContentFound(dto.getFormat());
		RestPreconditions.checkInnerContentFound(dto.getStartDate());
		RestPreconditions.checkInnerContentFound(dto.getEndDate());
		//strings
		RestPreconditions.checkStringEmpty(dto.getType());
		RestPreconditions.checkStringEmpty(dto.getFormat());
		RestPreconditions.checkStringEmpty(dto.getStartDate());
		RestPreconditions.checkStringEmpty(dto.getEndDate());
		
		// Matching ignores case, so "keyschedule" passes as well as "KeySchedule"; the stored
		// value keeps the caller's spelling.
		if(dto.getType().equalsIgnoreCase("Activity") || dto.getType().equalsIgnoreCase("Dock") ||
				dto.getType().equalsIgnoreCase("Key") || dto.getType().equalsIgnoreCase("DockSchedule") || 
				dto.getType().equalsIgnoreCase("KeySchedule")) {
			//fine
		} else {
			logger.error("Unknown type of report received");
			throw new NotAcceptableException("Unknown type of report received");
		}
		
		// Type is checked before format, so a request wrong in both gets only the type error.
		if(dto.getFormat().equalsIgnoreCase("Pdf") || dto.getFormat().equalsIgnoreCase("Xlsx") ||
				dto.getFormat().equalsIgnoreCase("Csv") || dto.getFormat().equalsIgnoreCase("Html")) {
			//fine
		} else {
			logger.error("Unknown format for report received");
			throw new NotAcceptableException("Unknown format for report received");
		}
		
	}
	
	
}
