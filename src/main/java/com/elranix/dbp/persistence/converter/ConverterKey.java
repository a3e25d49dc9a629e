/*
 * Converts key records between persistence objects (KeyDbo) and API objects (KeyDto), and also
 * builds a KeyDbo from a GlamKeyDto. Toward the DTO, ModelMapper copies the matching properties,
 * and then the skipped date and dock fields are filled by hand. The wider variants start from the
 * inherited one-argument toDTOInstance and then attach schedules converted by ConverterKeySchedule
 * or a dock converted by ConverterDock.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.KeyDto;
import com.elranix.dbp.persistence.dto.KeyScheduleDto;
import com.elranix.dbp.persistence.dto.glam.GlamKeyDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

public class ConverterKey extends ConverterBase <KeyDbo, KeyDto> {

	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	//#no dto
	public KeyDbo toDBOInstance(KeyDto dto) {
		
		return new KeyDbo();
	}
	
	//#glam converter
	public KeyDbo toDBOInstance(GlamKeyDto glamKeyDto) {
		// Builds a new KeyDbo directly from the GlamKeyDto fields. Box number and software version
		// fall back to the literal "Unknown" when ValidateInternal.isNullOrEmpty reports them null
		// or empty.
		KeyDbo keyDbo = new KeyDbo();
		keyDbo.setKeyId(glamKeyDto.getKeyId());
		keyDbo.setSerialNumber(glamKeyDto.getSerialNo());
		
		if(ValidateInternal.isNullOrEmpty(glamKeyDto.getBoxNo())) {
			keyDbo.setBoxNumber("Unknown");
			
		} else {
			keyDbo.setBoxNumber(glamKeyDto.getBoxNo());
		}
		
		if(ValidateInternal.isNullOrEmpty(glamKeyDto.getSwVersion())) {
			keyDbo.setVersion("Unknown");
		} else {
			keyDbo.setVersion(glamKeyDto.getSwVersion());
		}
		
		// lastChangedBy is fixed at 1 here instead of being read from the security context, as the
		// schedule converters do.
		keyDbo.setLastChangedBy(1);
		
		return keyDbo;		
	}
	
	//#simple converter
	@Override
	public KeyDto toDTOInstance(KeyDbo dbo, KeyDto dto) {
		// When a DTO is passed in, properties are mapped onto that same instance and it is
		// returned; otherwise a fresh one is created.
		KeyDto keyDto = null;
		
		if (dto == null) {
			keyDto = new KeyDto();
		} else {
			keyDto = dto;
		}
		
		// skip configs
		final PropertyMap<KeyDbo, KeyDto> keyMap = new PropertyMap<KeyDbo, KeyDto>() {
			protected void configure() {
				skip().setLastChangedOn(null);
				skip().setDock(null);
			}
		};
		// A new ModelMapper is built on each call; a mapping configuration problem is logged and
		// rethrown as InternalException.
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(keyMap);
		
		try {
			modelMapper.map(dbo, keyDto);
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Key DBO to Key DTO, configuration error " + c);
			throw new InternalException("Couldn't convert API, configuration error");
		}
		
		try {
			keyDto.setLastChangedDateConverted(dbo.getLastChangedOn());
			// A dock is set only when the key is linked to one. Its name falls back to the dock's
			// MAC when the name is null, but an empty name is kept as is.
			if(dbo.getDockKeyDbo() != null) {
				DockDto dockDto = new DockDto();
				dockDto.setDockId(dbo.getDockKeyDbo().getDockDbo().getDockId());
				if(dbo.getDockKeyDbo().getDockDbo().getName() == null) {
					dockDto.setName(dbo.getDockKeyDbo().getDockDbo().getMac());
				} else {
					dockDto.setName(dbo.getDockKeyDbo().getDockDbo().getName());
				}
				dockDto.setMac(dbo.getDockKeyDbo().getDockDbo().getMac());
				keyDto.setDock(dockDto);
			}
			return keyDto;
		} catch (ParseException p) {
	        
			logger.error("Date could not be parsed for conversion from Key DBO to Key DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}
	}

	//#dto with schedules
	public KeyDto toDTOInstanceWithSchedules(KeyDbo dbo, List<KeyScheduleDbo> keyScheduleDbos) {
		
		// Schedules are converted one by one with ConverterKeySchedule.toDTOInstance, keeping the
		// order of keyScheduleDbos. An empty list yields an empty schedule list rather than null.
		KeyDto keyDto = toDTOInstance(dbo);
		
		List<KeyScheduleDto> keyScheduleDtos = new ArrayList<KeyScheduleDto>();
		
		for(KeyScheduleDbo keyScheduleDbo : keyScheduleDbos) {
			ConverterKeySchedule converterKeySchedule = new ConverterKeySchedule();
			KeyScheduleDto keyScheduleDto = converterKeySchedule.toDTOInstance(keyScheduleDbo);
			keyScheduleDtos.add(keyScheduleDto);
		}
		
		keyDto.setSchedules(keyScheduleDtos);
		return keyDto;
		
	}
	
	//#dto with dock
	public KeyDto toDTOInstanceWithDock(KeyDbo dbo, DockDbo dockDbo) {
		
		// The dock comes from the dockDbo argument via ConverterDock, and setDock overwrites any
		// dock already placed on the DTO.
		KeyDto keyDto = toDTOInstance(dbo);
		
		ConverterDock converterDock = new ConverterDock();
		DockDto dockDto = converterDock.toDTOInstance(dockDbo);
		
		keyDto.setDock(dockDto);
		
		return keyDto;
	}
	
	@Override
	public KeyDbo updateDBOIntance(KeyDto dto, KeyDbo dbo) {
		return null;
	}

}
