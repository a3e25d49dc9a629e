/*
 * Converts docks between DockDbo and DockDto, including variants that attach the dock's packages
 * or schedules to the DTO. Each conversion builds a new ModelMapper with skip rules for fields
 * that are handled by hand: dates are set through converted setters, and device-reported fields on
 * updates are copied from the stored DBO. ConfigurationException and ParseException are logged and
 * rethrown as InternalException. The job-id methods act on a ConcurrentHashMap owned by the
 * caller. generateJobId adds entries keyed by a random UUID, and deleteJobId removes entries by
 * dock id.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DockScheduleDto;
import com.elranix.dbp.persistence.dto.PackageDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

public class ConverterDock extends ConverterBase<DockDbo, DockDto>{

	protected final Log logger = LogFactory.getLog(getClass());
	
	@Override
	public DockDbo toDBOInstance(DockDto dto) {
		DockDbo dockDbo = new DockDbo();
		return dockDbo;
	}
	
	/**
	 * Builds a new dock record for a device seen at the given MAC and IP. The name and description
	 * get placeholder text, lastChangedBy is 1, and lastOnline is set to the time of the call.
	 */
	public DockDbo toDBOInstance(String mac, String ip, Boolean status) {
		DockDbo dockDbo = new DockDbo();
		dockDbo.setMac(mac);
		dockDbo.setName("None");
		dockDbo.setDescription("None Given");
		dockDbo.setLastIp(ip);
		dockDbo.setStatus(status);
		dockDbo.setLastChangedBy(1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();		
		dockDbo.setLastOnline(date);
		return dockDbo;
	}

	@Override
	public DockDto toDTOInstance(DockDbo dbo, DockDto dto) {
		DockDto dockDto = null; 
		if (dto==null) {
			dockDto = new DockDto();
		} else {
			dockDto = dto;
			}
		
		// lastChangedOn and key are skipped in the automatic mapping; the last-changed date
		// reaches the DTO through setLastChangedDateConverted below.
		PropertyMap<DockDbo, DockDto> dockMap = new PropertyMap<DockDbo, DockDto>() {
			protected void configure() {
				skip().setLastChangedOn(null);
				skip().setKey(null);
			}
		};
		
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(dockMap);
		
		
		
		try {
			dockDto = modelMapper.map(dbo, DockDto.class );
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Dock DBO to Dock DTO, configuration error");
			throw new InternalException("Couldn't convert API, configuration error");
		}
		
		// The converted dates are read from the DBO and not from the mapped DTO, so they do not
		// depend on the skipped fields.
		try {
			dockDto.setLastChangedDateConverted(dbo.getLastChangedOn());
			dockDto.setLastOnlineDateConverted(dbo.getLastOnline());
		} catch (ParseException p) {
			logger.error("Date could not be parsed for conversion from Dock DBO to Dock DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}

		

		return dockDto;
	}

	/**
	 * Uses the same dock mapping as toDTOInstance and then adds one PackageDto for each
	 * DockPackageDbo, taken from its PackageDbo. A failure on any single package aborts the whole
	 * conversion with InternalException.
	 */
	public DockDto toDTOInstanceWithPackages(DockDbo dbo) {
		DockDto dockDto = null; 

		PropertyMap<DockDbo, DockDto> dockMap = new PropertyMap<DockDbo, DockDto>() {
			protected void configure() {
				skip().setLastChangedOn(null);
				skip().setKey(null);
			}
		};
	    
		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(dockMap);

		try {
			dockDto = modelMapper.map(dbo, DockDto.class );
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Dock DBO to Dock DTO, configuration error "+c);
			throw new InternalException("Couldn't convert API, configuration error");
		}
		try {
			dockDto.setLastChangedDateConverted(dbo.getLastChangedOn());
			dockDto.setLastOnlineDateConverted(dbo.getLastOnline());
			List<PackageDto> packageDtos = new ArrayList<PackageDto>();
			// Packages are added in the iteration order of getDockPackageDbos, and a dock with no
			// links gets an empty list. The inner catch handles parse errors in package dates, so
			// the outer catch sees only the dock's own dates.
			for (DockPackageDbo dockPackageDbo: dbo.getDockPackageDbos()) {
				PackageDto packageDto = new PackageDto();
				// Packages use a plain ModelMapper with no skip rules, so every property with a
				// matching name is copied.
				ModelMapper packageModelMapper = new ModelMapper();
				try {
					packageDto = packageModelMapper.map(dockPackageDbo.getPackageDbo(), PackageDto.class);
					packageDto.setLastChangedDateConverted(dockPackageDbo.getPackageDbo().getLastChangedOn());
				} catch (ConfigurationException c) {
					logger.error("Couldn't convert Dock Package DBO to Dock Package DTO, configuration error");
					throw new InternalException("Couldn't convert API, configuration error");
				} catch (ParseException p) {
					logger.error("Date could not be parsed for conversion from Dock Package DBO to Dock Package DTO");
					throw new InternalException("Date couldn't be used, parse error");
				}
				packageDtos.add(packageDto);
			}
			dockDto.setPackages(packageDtos);
		} catch (ParseException p) {
			logger.error("Date could not be parsed for conversion from Dock DBO to Dock DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}

		return dockDto;
	}

	/**
	 * The dock part goes through toDTOInstance(dbo), which passes a null DTO. Each schedule is
	 * converted by a new ConverterDockSchedule in list order, so an empty list gives an empty
	 * schedules list.
	 */
	public DockDto toDTOInstanceWithSchedules(DockDbo dbo, List<DockScheduleDbo> dockScheduleDbos) {
		DockDto dockDto = toDTOInstance(dbo);
		List<DockScheduleDto> dockScheduleDtos = new ArrayList<DockScheduleDto>();
		for (DockScheduleDbo dockScheduleDbo : dockScheduleDbos){
			ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
			DockScheduleDto dockScheduleDto = converterDockSchedule.toDTOInstance(dockScheduleDbo);
			dockScheduleDtos.add(dockScheduleDto);
		}

		dockDto.setSchedules(dockScheduleDtos);

		return dockDto;
	}

	@Override
	public DockDbo updateDBOIntance(DockDto dto, DockDbo dbo) {

		DockDbo dockDbo = new DockDbo();

		// These fields describe the device's own state and last change, so values coming from the
		// DTO are not mapped onto them.
		PropertyMap<DockDto, DockDbo> dockMap = new PropertyMap<DockDto, DockDbo>() {
			protected void configure() {
				skip().setLastChangedOn(null);
				skip().setMac(null);
				skip().setLastOnline(null);
				skip().setLastIp(null);
				skip().setStatus(null);
			}
		};

		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(dockMap);
		try {
			dockDbo = modelMapper.map(dto,DockDbo.class );
			// MAC, lastOnline, lastIp and status are restored from the stored DBO, so an edit
			// through the DTO cannot change them. lastChangedOn is neither mapped nor copied and
			// keeps the value of a new DockDbo.
			dockDbo.setMac(dbo.getMac());
			dockDbo.setLastOnline(dbo.getLastOnline());
			dockDbo.setLastIp(dbo.getLastIp());
			dockDbo.setStatus(dbo.getStatus());
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Dock DTO to Dock DBO, configuration error");
			throw new InternalException("Couldn't convert API, configuration error");
		}
		return dockDbo;
	}

	/**
	 * Stores a two-element list of the dock id as text and the action under a new random UUID,
	 * then returns the key. For example, dock 7 with action "restart" is stored as ["7",
	 * "restart"].
	 */
	public String generateJobId(ConcurrentHashMap<String, List<String>> jobIdMap, ConfigAttributes configAttributes, DockDbo dbo, String action) {
		List<String> jobDetail = new ArrayList<String>();
		String generatedUUID = UUID.randomUUID().toString();
		jobDetail.add(String.valueOf(dbo.getDockId()));
		jobDetail.add(action);
		jobIdMap.put(generatedUUID, jobDetail);
		return generatedUUID;
	}

	// removes every job whose details contain the given dock id
	public void deleteJobId(ConcurrentHashMap<String, List<String>> jobIdMap, int dockId) {
		// Each element of a job's list is compared for equality with the id as text, so dockId 7
		// matches "7". Removal goes through the iterator, which is allowed during traversal of a
		// ConcurrentHashMap's weakly consistent entry set.
		Iterator<Map.Entry<String,List<String>>> iterateMap = jobIdMap.entrySet().iterator();
		while (iterateMap.hasNext()) {
			Map.Entry<String, List<String>> jobEntry = iterateMap.next();
			List<String> jobEntryValue = jobEntry.getValue();
			Boolean flag = jobEntryValue.stream().anyMatch(val->val.equals(String.valueOf(dockId)));
			if (flag) {
				iterateMap.remove();
			}
		}
	}
}
