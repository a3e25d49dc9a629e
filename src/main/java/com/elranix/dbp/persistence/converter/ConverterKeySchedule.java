/*
 * Converts key schedules between KeyScheduleDbo and KeyScheduleDto and prepares the rows a new
 * schedule needs. Incoming DTOs carry start and end as text, which generateDate parses. For
 * outgoing DTOs, ModelMapper copies the plain properties first, and then the dates, the requester
 * and approver summaries and the tasks are filled in. assignTasks and assignScheduleItems read the
 * schedule id from the DBO passed in. assignTaskItems reads the ids of the task and schedule item
 * DBOs those methods return, so its output is only meaningful once those ids are assigned.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dto.KeyDto;
import com.elranix.dbp.persistence.dto.KeyScheduleDto;
import com.elranix.dbp.persistence.dto.KeyTaskDto;
import com.elranix.dbp.persistence.dto.KeyTaskItemDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterKeySchedule extends ConverterBase<KeyScheduleDbo, KeyScheduleDto> {

	protected final Log logger = LogFactory.getLog(getClass());
	
	@Override
	public KeyScheduleDbo toDBOInstance(KeyScheduleDto dto) {
		
		KeyScheduleDbo keyScheduleDbo= new KeyScheduleDbo();
		
		// The acting user's id is taken from the Spring Security principal name, which must parse
		// as an integer. It is written onto the incoming DTO as both lastChangedBy and
		// requesterId, and active and completed are forced to false. The caller's DTO is therefore
		// changed, and these values reach the DBO through mapping.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String sysUserId = authentication.getName();
		
		dto.setLastChangedBy(Integer.parseInt(sysUserId));
		dto.setRequesterId(Integer.parseInt(sysUserId));
		dto.setActive(false);
		dto.setCompleted(false);
		
		
		// Start and end are skipped because the DTO holds them as strings; generateDate parses
		// them after mapping.
		final PropertyMap<KeyScheduleDto, KeyScheduleDbo> keyScheduleMap = new PropertyMap<KeyScheduleDto, KeyScheduleDbo>() {
			protected void configure() {
					skip().setLastChangedOn(null);
					skip().setStart(null);
					skip().setEnd(null);
			}
		};
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(keyScheduleMap);
		
		try{
			keyScheduleDbo = modelMapper.map(dto, KeyScheduleDbo.class);
			keyScheduleDbo.setStart(generateDate(dto.getStartDate()));
			keyScheduleDbo.setEnd(generateDate(dto.getEndDate()));
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Key Schedule DBO to Key Schedule DTO, configuration error");
	        throw new InternalException("Couldn't convert API, configuration error");
		}
		
		return keyScheduleDbo;
	}

	@Override
	public KeyScheduleDto toDTOInstance(KeyScheduleDbo dbo, KeyScheduleDto dto) {
		
		// As in ConverterKey, a given DTO is filled in place and returned; a null DTO gets a fresh
		// instance.
		KeyScheduleDto keyScheduleDto = null;
		
		if (dto == null) {
			keyScheduleDto = new KeyScheduleDto();
		} else {
			keyScheduleDto = dto;
		}
		
		// Dates are set afterwards through converting setters that may throw ParseException, which
		// is reported as a schedule-level parse error.
		ModelMapper modelMapper = new ModelMapper();
		
		try{
			modelMapper.map(dbo, keyScheduleDto);
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Key Schedule DBO to Key Schedule DTO, configuration error");
	        throw new InternalException("Couldn't convert API, configuration error");
		}
		
		try{
			keyScheduleDto.setLastChangedDateConverted(dbo.getLastChangedOn());
			keyScheduleDto.setStartDateConverted(dbo.getStart());
			keyScheduleDto.setEndDateConverted(dbo.getEnd());
			
			// Requester and approver are optional; ConverterMinimalUser reduces each one that is
			// present to a minimal summary.
			if(dbo.getRequester() != null) {
				keyScheduleDto.setRequester(ConverterMinimalUser.fromDbo(dbo.getRequester()));
			}
			
			if(dbo.getApprover() != null) {
				keyScheduleDto.setApprover(ConverterMinimalUser.fromDbo(dbo.getApprover()));
			}
			
			List<KeyTaskDto> keyTaskDtos = new ArrayList<KeyTaskDto>();
			
			// Each task gets its own ModelMapper and date conversion. Its parse failures are
			// caught and reported here as task errors, so they never reach the outer
			// schedule-level handler.
			for(KeyTaskDbo keyTaskDbo : dbo.getKeyTaskDbos()) {
				KeyTaskDto keyTaskDto = new KeyTaskDto();
				ModelMapper taskModelMapper = new ModelMapper();
				try {
					keyTaskDto = taskModelMapper.map(keyTaskDbo, KeyTaskDto.class);
					keyTaskDto.setLastChangedDateConverted(keyTaskDbo.getLastChangedOn());
				} catch (ConfigurationException c) {
					logger.error("Couldn't convert Key Task DBO to Key Task DTO, configuration error");
			        throw new InternalException("Couldn't convert API, configuration error");
				} catch (ParseException p) {
					logger.error("Date could not be parsed for conversion from Key Task DBO to Key task DTO");
					throw new InternalException("Date couldn't be used, parse error");
				}
				keyTaskDtos.add(keyTaskDto);
			}
			
			
			keyScheduleDto.setTasks(keyTaskDtos);
			
		} catch (ParseException p) {
			logger.error("Date could not be parsed for conversion from Dock Schedule DBO to Dock Schedule DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}
		
		return keyScheduleDto;
	}
	
	//#DTO including keys
	public KeyScheduleDto toDTOInstanceWithKeys(KeyScheduleDbo dbo, List<KeyDbo> keyDbos) {
		
		// Each key DBO is converted with a fresh ConverterKey, keeping the order of keyDbos.
		KeyScheduleDto keyScheduleDto = toDTOInstance(dbo);
		
		List<KeyDto> keyDtos = new ArrayList<KeyDto>();
		
		for(KeyDbo keyDbo : keyDbos) {
			ConverterKey converterKey = new ConverterKey();
			KeyDto keyDto = converterKey.toDTOInstance(keyDbo);
			keyDtos.add(keyDto);
		}
		
		keyScheduleDto.setKeys(keyDtos);
		
		return keyScheduleDto;
		
	}
	
	//#DTO including task items & item details
	public KeyScheduleDto toDTOInstanceWithTaskItem(KeyScheduleDbo dbo, int keyScheduleItemId) {
		
		KeyScheduleDto keyScheduleDto = toDTOInstance(dbo);
		
		// Only task items that belong to the given schedule item are kept. Example: with
		// keyScheduleItemId 7, a task with items for schedule items 7 and 8 gets a one-element
		// list holding the item for 7.
		for(KeyTaskDbo iterateTaskDbo : dbo.getKeyTaskDbos()) {
			List<KeyTaskItemDto> keyTaskItemDtos = new ArrayList<KeyTaskItemDto>();
			
			for(KeyTaskItemDbo iterateItemDbo : iterateTaskDbo.getKeyTaskItemDbos()) {
				if (iterateItemDbo.getKeyTaskItemPKDbo().getKeyScheduleItemId() == keyScheduleItemId) {
					KeyTaskItemDto keyTaskItemDto = new KeyTaskItemDto();
					
					// keyTaskId and keyScheduleItemId live in the embedded KeyTaskItemPKDbo.
					// Automatic mapping of them is therefore skipped, and they are copied from
					// that key object after mapping, along with the converted lastChangedOn.
					final PropertyMap<KeyTaskItemDbo, KeyTaskItemDto> keyTaskItemMap = new PropertyMap<KeyTaskItemDbo, KeyTaskItemDto>() {
						protected void configure() {
							skip().setLastChangedOn(null);
							skip().setKeyTaskId(0);
							skip().setKeyScheduleItemId(0);
						}

					};
					ModelMapper modelMapper = new ModelMapper();
					modelMapper.addMappings(keyTaskItemMap);
					
					try {
						keyTaskItemDto = modelMapper.map(iterateItemDbo, KeyTaskItemDto.class);
						keyTaskItemDto.setLastChangedDateConverted(iterateItemDbo.getLastChangedOn());
						keyTaskItemDto.setKeyTaskId(iterateItemDbo.getKeyTaskItemPKDbo().getKeyTaskId());
						keyTaskItemDto.setKeyScheduleItemId(iterateItemDbo.getKeyTaskItemPKDbo().getKeyScheduleItemId());
					} catch (ConfigurationException c) {
						logger.error("Couldn't convert Key Task Item DBO to Key Task Item DTO, configuration error\n\n" + c);
				        throw new InternalException("Couldn't convert API, configuration error");
					} catch (ParseException p) {
						logger.error("Date could not be parsed for conversion from Key Task Item DBO to Key task Item DTO");
						throw new InternalException("Date couldn't be used, parse error");
					}
					keyTaskItemDtos.add(keyTaskItemDto);
				}
			}
			// The collected items are attached to the task DTO with the same keyTaskId, and tasks
			// without matching items are left untouched. This relies on toDTOInstance having
			// produced one task DTO per task DBO, carrying its id.
			if(!keyTaskItemDtos.isEmpty()) {
				for(KeyTaskDto iterateTaskDto : keyScheduleDto.getTasks()) {
					if(iterateTaskDto.getKeyTaskId() == iterateTaskDbo.getKeyTaskId()) {
						iterateTaskDto.setTaskItems(keyTaskItemDtos);
					}
				}
			}
		}
		return keyScheduleDto;
		
	}

	@Override
	public KeyScheduleDbo updateDBOIntance(KeyScheduleDto dto, KeyScheduleDbo dbo) {
		
		KeyScheduleDbo keyScheduleDbo = new KeyScheduleDbo();
			
		// Requester, approver, active and completed are kept out of mapping and copied from the
		// existing dbo instead, so they always keep their stored values whatever the DTO holds.
		// Start and end are parsed again from the DTO strings. A new DBO is returned, and the
		// passed-in dbo is only read.
		final PropertyMap<KeyScheduleDto, KeyScheduleDbo> keyScheduleMap = new PropertyMap<KeyScheduleDto, KeyScheduleDbo>() {
			protected void configure() {
					skip().setLastChangedOn(null);
					skip().setStart(null);
					skip().setEnd(null);
					skip().setRequesterId(0);
					skip().setApproverId(0);
					skip().setActive(null);
					skip().setCompleted(null);
			}
		};
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(keyScheduleMap);
		
		try{
			keyScheduleDbo = modelMapper.map(dto, KeyScheduleDbo.class);
			//Copy aspects not in dto from old dbo to new dbo
			keyScheduleDbo.setRequesterId(dbo.getRequesterId());
			keyScheduleDbo.setApproverId(dbo.getApproverId());
			keyScheduleDbo.setActive(dbo.getActive());
			keyScheduleDbo.setCompleted(dbo.getCompleted());
			keyScheduleDbo.setStart(generateDate(dto.getStartDate()));
			keyScheduleDbo.setEnd(generateDate(dto.getEndDate()));
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Key Schedule DTO to Key Schedule DBO, configuration error");
	        throw new InternalException("Couldn't convert API, configuration error");
		}
		
		
		
		return keyScheduleDbo;
	}

	private Date generateDate(String dateString) {
		// Expects text in the form yyyy-MM-dd HH:mm:ss, read in the JVM's default time zone. The
		// formatter is lenient by default, so an out-of-range field such as month 13 rolls into
		// the next year instead of failing. A new formatter per call avoids sharing
		// SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return dateFormat.parse(dateString);
		} catch (ParseException e) {
			logger.error("Date could not be parsed for conversion from Key Task DTO to Key task DBO");
			throw new InternalException("Date couldn't be used, parse error");
		}
	}

	//#Prepare task DBOs for the schedule
	public List<KeyTaskDbo> assignTasks(KeyScheduleDto dto, KeyScheduleDbo dbo) {

		List<KeyTaskDbo> keyTaskDbos = new ArrayList<KeyTaskDbo>();
		
		// Produces one task DBO per task DTO, in order, each tied to dbo's keyScheduleId by
		// ConverterKeyTask.
		for(KeyTaskDto iterateKeyTaskDto : dto.getTasks()) {
			ConverterKeyTask converterKeyTask = new ConverterKeyTask();
			KeyTaskDbo keyTaskDbo = converterKeyTask.toDBOInstance(iterateKeyTaskDto, dbo);
			
			keyTaskDbos.add(keyTaskDbo);
		}
		
		return keyTaskDbos;
	}

	public List<KeyScheduleItemDbo> assignScheduleItems(List<KeyDbo> keyDbos, KeyScheduleDbo dbo) {
		
		List<KeyScheduleItemDbo> keyScheduleItemDbos = new ArrayList<KeyScheduleItemDbo>();
		
		// Produces one schedule item per key, in order, linking that key to this schedule.
		for(KeyDbo iterateKeyDbo : keyDbos) {
			ConverterKeyScheduleItem converterKeyScheduleItem = new ConverterKeyScheduleItem();
			KeyScheduleItemDbo keyScheduleItemDbo = converterKeyScheduleItem.toDBOInstance(iterateKeyDbo, dbo);
			
			keyScheduleItemDbos.add(keyScheduleItemDbo);
		}
		
		return keyScheduleItemDbos;
	}

	public List<KeyTaskItemDbo> assignTaskItems(List<KeyTaskDbo> keyTaskDbos, List<KeyScheduleItemDbo> keyScheduleItemDbos) {
		
		List<KeyTaskItemDbo> keyTaskItemDbos = new ArrayList<KeyTaskItemDbo>();
		
		// Produces the cross product of schedule items and tasks, ordered by schedule item and
		// then by task. Example: 2 schedule items and 3 tasks give 6 task items. An empty list on
		// either side gives an empty result.
		for(KeyScheduleItemDbo iterateKeyScheduleItem : keyScheduleItemDbos) {
			for(KeyTaskDbo iterateKeyTask : keyTaskDbos) {
				ConverterKeyTaskItem converterKeyTaskItem = new ConverterKeyTaskItem();
				KeyTaskItemDbo keyTaskItemDbo = converterKeyTaskItem.toDBOInstance(iterateKeyTask, iterateKeyScheduleItem);
				
				keyTaskItemDbos.add(keyTaskItemDbo);
			}
		}
		
		return keyTaskItemDbos;
	}

}
