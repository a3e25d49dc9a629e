/*
 * Converts certificates between CertificateDbo and CertificateDto. Each call builds its own
 * ModelMapper with an empty property map, so fields are matched by ModelMapper's default name
 * matching. After mapping to a DTO, the converted issue and expiry dates and the days remaining
 * are filled in from the DBO. Mapping configuration errors and date parse errors are logged and
 * rethrown as InternalException. The only state kept between calls is the logger.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dto.CertificateDto;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

public class ConverterCertificate extends ConverterBase<CertificateDbo, CertificateDto> {

	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public CertificateDbo toDBOInstance(CertificateDto dto) {
		CertificateDbo certificateDbo = new CertificateDbo();
		return certificateDbo;
	}

	/**
	 * Sets only the expiry and issue dates on a new DBO and leaves every other field at the
	 * defaults of a new CertificateDbo.
	 */
	public CertificateDbo toDBOInstance(Date certificateExpiryDate, Date certificateIssueDate, Boolean status) {
		CertificateDbo certificateDbo = new CertificateDbo();
		certificateDbo.setCertificateExpiryDate(certificateExpiryDate);
		certificateDbo.setCertificateIssueDate(certificateIssueDate);
		return certificateDbo;
	}

	@Override
	public CertificateDto toDTOInstance(CertificateDbo dbo, CertificateDto dto) {
		CertificateDto certDto = null;
		//initializing the dto based on whether the dto is null
		if (dto == null) {
			certDto = new CertificateDto();
		} else {
			certDto = dto;
		}

		//creating the property map which is custom, to map all the attributes
		PropertyMap<CertificateDbo, CertificateDto> certMap = new PropertyMap<CertificateDbo, CertificateDto>() {
			// No custom rules are added here, so every DTO property with a matching name on the
			// DBO is copied.
			protected void configure() {
				
			}
		};
		//creating the model mapper and adding the custom map defined above to the mapper for mapping
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(certMap);
		try {
			//the actual mapping
			certDto = modelMapper.map(dbo, CertificateDto.class);
		} catch (ConfigurationException c) {
			// The log line includes the exception text, while the thrown InternalException carries
			// only a generic message.
			logger.error("Couldn't convert Certificate DBO to Certificate DTO, configuration error "+c);
			throw new InternalException("Couldn't convert API, configuration error");
		}
		// This runs after mapping because the converted fields are derived values rather than
		// copied ones; setDaysRemaining takes the issue date first and the expiry date second.
		try {
			//setting the converted dates and the days remaining
			certDto.setCertificateExpiryDateConverted(dbo.getCertificateExpiryDate());
			certDto.setCertificateIssueDateConverted(dbo.getCertificateIssueDate());
			certDto.setDaysRemaining(dbo.getCertificateIssueDate(), dbo.getCertificateExpiryDate());
		} catch (ParseException p) {
			logger.error("Date could not be parsed for conversion from Certificate DBO to Certificate DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}
		return certDto;
	}

	@Override
	public CertificateDbo updateDBOIntance(CertificateDto dto, CertificateDbo dbo) {

		// The result is built from the DTO, but the dates come from the stored DBO.
		CertificateDbo certDbo = new CertificateDbo();

		PropertyMap<CertificateDto, CertificateDbo> certificateMap = new PropertyMap<CertificateDto, CertificateDbo>() {
			protected void configure() {
			}
		};

		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(certificateMap);
		try {
			certDbo = modelMapper.map(dto, CertificateDbo.class);
			// The issue and expiry dates on the DTO never reach the result, so an update cannot
			// move a certificate's dates.
			certDbo.setCertificateExpiryDate(dbo.getCertificateExpiryDate());
			certDbo.setCertificateIssueDate(dbo.getCertificateIssueDate());
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Certificate DTO to Certificate DBO, configuration error");
			throw new InternalException("Couldn't convert API, configuration error");
		}
		return certDbo;
	}

}
