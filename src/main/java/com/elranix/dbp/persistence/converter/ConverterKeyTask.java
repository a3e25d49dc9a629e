/*
 * Turns a KeyTaskDto into a new KeyTaskDbo for a given schedule. ModelMapper copies the matching
 * properties, then the schedule id is taken from the parent KeyScheduleDbo and lastChangedBy from
 * the current Spring Security user.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dto.KeyTaskDto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterKeyTask {

	protected final Log logger = LogFactory.getLog(getClass());

	public KeyTaskDbo toDBOInstance(KeyTaskDto dto, KeyScheduleDbo keyScheduleDbo) {
		KeyTaskDbo keyTaskDbo= new KeyTaskDbo();
		
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String sysUserId = authentication.getName();
		
		// keyScheduleId is skipped, so any value in the DTO is ignored and the parent schedule's
		// id always wins; that schedule must already carry its id. lastChangedOn is also left
		// unmapped.
		final PropertyMap<KeyTaskDto, KeyTaskDbo> keyTaskMap = new PropertyMap<KeyTaskDto, KeyTaskDbo>() {
			protected void configure() {
					skip().setLastChangedOn(null);
					skip().setKeyScheduleId(0);
			}
		};
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(keyTaskMap);
		
		try{
			keyTaskDbo = modelMapper.map(dto, KeyTaskDbo.class);
			keyTaskDbo.setKeyScheduleId(keyScheduleDbo.getKeyScheduleId());
			// The principal name must parse as an integer, or NumberFormatException escapes this
			// method uncaught.
			keyTaskDbo.setLastChangedBy(Integer.parseInt(sysUserId));
			
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Key Task DBO to Key Task DTO, configuration error");
	        throw new InternalException("Couldn't convert API, configuration error");
		}
		
		return keyTaskDbo;
	}

}
