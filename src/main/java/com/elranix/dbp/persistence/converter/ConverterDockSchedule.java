package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DockScheduleDto;
import com.elranix.dbp.persistence.dto.DockTaskDto;
import com.elranix.dbp.persistence.dto.DockTaskItemDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Converts dock schedules between their DBO and DTO forms, and builds the task, schedule item and
 * task item rows that hang off a schedule.
 */
public class ConverterDockSchedule extends ConverterBase<DockScheduleDbo, DockScheduleDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Converts the DTO object to the corresponding DBO object
     *
     * @param dto Dto object to be converted
     * @return Converted Dbo object
     */
    @Override
    public DockScheduleDbo toDBOInstance(DockScheduleDto dto) {
        DockScheduleDbo dockScheduleDbo = new DockScheduleDbo();

        // Retrieve the user who is logged on
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // The logged-on name must be a numeric user id, because Integer.parseInt throws
        // NumberFormatException on anything else. A context with no authentication fails on this
        // line with a NullPointerException.
        String sysUserId = authentication.getName();

        // Set the requester_id and last changed_by to the logged on user
        dto.setLastChangedBy(Integer.parseInt(sysUserId));
        dto.setRequesterId(Integer.parseInt(sysUserId));
        // A newly requested schedule always starts inactive and not completed, whatever the client
        // sent.
        dto.setActive(false);
        dto.setCompleted(false);

        // Start and end arrive as strings and are parsed by generateDate. Skipping them keeps
        // ModelMapper from mapping them itself. lastChangedOn is left unset on the new DBO.
        PropertyMap<DockScheduleDto, DockScheduleDbo> dockScheduleMap = new PropertyMap<DockScheduleDto, DockScheduleDbo>() {
            protected void configure() {
                skip().setLastChangedOn(null);
                skip().setStart(null); // Dates are parsed separately below
                skip().setEnd(null);
            }
        };
        // A fresh mapper per call keeps these skip rules out of every other conversion.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockScheduleMap);
        try {
            dockScheduleDbo = modelMapper.map(dto, DockScheduleDbo.class);
            // A bad date string throws InternalException from generateDate. The catch below only
            // handles ConfigurationException, so that exception propagates unchanged.
            dockScheduleDbo.setStart(generateDate(dto.getStartDate()));
            dockScheduleDbo.setEnd(generateDate(dto.getEndDate()));
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock Schedule DBO to Dock Schedule DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        return dockScheduleDbo;
    }

    /**
     * Converts the DBO object to the corresponding DTO object
     *
     * @param dbo Dbo object to be converted
     * @return Converted Dto object
     */
    @Override
    public DockScheduleDto toDTOInstance(DockScheduleDbo dbo, DockScheduleDto dto) {
        DockScheduleDto dockScheduleDto = null;

        if (dto == null) {
            dockScheduleDto = new DockScheduleDto();
        } else {
            dockScheduleDto = dto;
        }

        ModelMapper modelMapper = new ModelMapper();
        try {
            // map always builds a new DockScheduleDto, so the instance chosen above is replaced
            // and the returned object is never the caller's dto.
            dockScheduleDto = modelMapper.map(dbo, DockScheduleDto.class);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock Schedule DBO to Dock Schedule DTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }

        try {
            // The converted-date setters can throw ParseException, which surfaces as
            // InternalException in the outer catch.
            dockScheduleDto.setLastChangedDateConverted(dbo.getLastChangedOn());
            dockScheduleDto.setStartDateConverted(dbo.getStart());
            dockScheduleDto.setEndDateConverted(dbo.getEnd());
            // Requester and approver are optional. A null one is not passed to
            // ConverterMinimalUser.fromDbo.
            if (dbo.getRequester() != null) {
                dockScheduleDto.setRequester(ConverterMinimalUser.fromDbo(dbo.getRequester()));
            }
            if (dbo.getApprover() != null){
                dockScheduleDto.setApprover(ConverterMinimalUser.fromDbo(dbo.getApprover()));
            }

            // Load associated Dock Task information into the Schedule's DTO
            List<DockTaskDto> dockTaskDtos = new ArrayList<DockTaskDto>();
            // getDockTaskDbos must not return null. An empty list gives the DTO an empty task
            // list.
            for (DockTaskDbo dockTaskDbo : dbo.getDockTaskDbos()) {
                DockTaskDto dockTaskDto = new DockTaskDto();
                // Each task gets its own unconfigured mapper, so task items are mapped by
                // ModelMapper's default matching here. toDTOInstanceWithTaskItem replaces them for
                // tasks that have matching items.
                ModelMapper taskModelMapper = new ModelMapper();
                try {
                    dockTaskDto = taskModelMapper.map(dockTaskDbo, DockTaskDto.class);
                    dockTaskDto.setLastChangedDateConverted(dockTaskDbo.getLastChangedOn());
                } catch (ConfigurationException c) {
                    logger.error("Couldn't convert Dock Task DBO to Dock Task DTO, configuration error");
                    throw new InternalException("Couldn't convert API, configuration error");
                } catch (ParseException p) {
                    logger.error("Date could not be parsed for conversion from Dock Task DBO to Dock task DTO");
                    throw new InternalException("Date couldn't be used, parse error");
                }
                dockTaskDtos.add(dockTaskDto);
            }
            dockScheduleDto.setTasks(dockTaskDtos);

        } catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from Dock Schedule DBO to Dock Schedule DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return dockScheduleDto;
    }

    /**
     * Converts a single DBO object which has a list of corresponding DBO object(s) into a single DTO object with a list
     * of the corresponding DTO object(s) in the form of:
     * DockScheduleDto{
     * DockDto[0]
     * DockDto[1]
     * ...
     * DockDto[n]
     * }
     * 
     * @param dbo
     *            Primary Dbo object to be converted into a DTO
     * @param dockDbos
     *            List of DBO objects
     * @return Composite API object
     */
    public DockScheduleDto toDTOInstanceWithDocks(DockScheduleDbo dbo, List<DockDbo> dockDbos) {
        DockScheduleDto dockScheduleDto = this.toDTOInstance(dbo);

        List<DockDto> dockDtos = new ArrayList<DockDto>();
        // Docks are added in the order given. An empty list yields an empty docks list.
        for (DockDbo dockDbo : dockDbos) {
            ConverterDock converterDock = new ConverterDock();
            DockDto dockDto = converterDock.toDTOInstance(dockDbo);
            dockDtos.add(dockDto);
        }
        dockScheduleDto.setDocks(dockDtos);

        return dockScheduleDto;
    }

    /**
     * Converts a single DBO object into a single DTO object whose tasks carry the task items belonging to the given
     * dock schedule item.
     * 
     * @param dbo
     *            Primary Dbo object to be converted into a DTO
     * @param dockScheduleItemId
     *            Dock Schedule Item Id for the corresponding dock and task items
     * @return Composite API object
     */
    public DockScheduleDto toDTOInstanceWithTaskItem(DockScheduleDbo dbo, int dockScheduleItemId) {
        DockScheduleDto dockScheduleDto = this.toDTOInstance(dbo);
        // This keeps only the task items of the given schedule item. For example, if task 3 has
        // items for schedule items 7 and 8 and the id is 7, task 3's DTO ends up with just the
        // item for 7.
        for (DockTaskDbo iterateTaskDbo : dbo.getDockTaskDbos()) {
            List<DockTaskItemDto> dockTaskItemDtos = new ArrayList<DockTaskItemDto>();
            for (DockTaskItemDbo iterateItemDbo : iterateTaskDbo.getDockTaskItemDbos()) {
                if (iterateItemDbo.getDockTaskItemPKDbo().getDockScheduleItemId() == dockScheduleItemId) {
                    DockTaskItemDto dockTaskItemDto = new DockTaskItemDto();
                    // The id fields are skipped because they live in the embedded
                    // DockTaskItemPKDbo. They are copied from that key by hand below.
                    PropertyMap<DockTaskItemDbo, DockTaskItemDto> dockTaskItemMap = new PropertyMap<DockTaskItemDbo, DockTaskItemDto>() {
                        protected void configure() {
                            skip().setLastChangedOn(null);
                            skip().setDockTaskId(0);
                            skip().setDockScheduleItemId(0);
                        }
                    };
                    ModelMapper modelMapper = new ModelMapper();
                    modelMapper.addMappings(dockTaskItemMap);
                    try {
                        dockTaskItemDto = modelMapper.map(iterateItemDbo, DockTaskItemDto.class);
                        dockTaskItemDto.setLastChangedDateConverted(iterateItemDbo.getLastChangedOn());
                        dockTaskItemDto.setDockTaskId(iterateItemDbo.getDockTaskItemPKDbo().getDockTaskId());
                        dockTaskItemDto.setDockScheduleItemId(iterateItemDbo.getDockTaskItemPKDbo().getDockScheduleItemId());
                    } catch (ConfigurationException c) {
                        logger.error("Couldn't convert Dock Task Item DBO to Dock Task Item DTO, configuration error\n\n" + c);
                        throw new InternalException("Couldn't convert API, configuration error");
                    } catch (ParseException p) {
                        logger.error("Date could not be parsed for conversion from Dock Task Item DBO to Dock task Item DTO");
                        throw new InternalException("Date couldn't be used, parse error");
                    }
                    dockTaskItemDtos.add(dockTaskItemDto);
                }
            }
            // A task with no item for this schedule item keeps the task items produced by
            // toDTOInstance.
            if (!dockTaskItemDtos.isEmpty()) {
                for (DockTaskDto iterateTaskDto : dockScheduleDto.getTasks()) {
                    // The task DTO is matched to its DBO by dock task id, because the DTO list was
                    // built separately in toDTOInstance.
                    if (iterateTaskDto.getDockTaskId() == iterateTaskDbo.getDockTaskId()) {
                        iterateTaskDto.setTaskItems(dockTaskItemDtos);
                    }
                }
            }
        }
        return dockScheduleDto;
    }

    /**
     * Converts the DTO object to the minimal corresponding DBO object. This method is only used for update purposes.
     *
     * @param dto Dto object to be converted
     * @param dbo Existing Dbo object whose requester, approver and state are kept
     * @return Converted Dbo object
     */
    @Override
    public DockScheduleDbo updateDBOIntance(DockScheduleDto dto, DockScheduleDbo dbo) {
        // An update takes the editable fields from the DTO. Requester, approver, active and
        // completed are taken from the existing DBO, so an update cannot change them. The existing
        // dbo must not be null.
        DockScheduleDbo dockScheduleDbo = new DockScheduleDbo();
        PropertyMap<DockScheduleDto, DockScheduleDbo> dockScheduleMap = new PropertyMap<DockScheduleDto, DockScheduleDbo>() {
            protected void configure() {
                skip().setLastChangedOn(null);
                skip().setStart(null); // Dates are parsed separately below
                skip().setEnd(null);
                skip().setRequesterId(0);
                skip().setApproverId(0);
                skip().setActive(null);
                skip().setCompleted(null);
            }
        };
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(dockScheduleMap);
        try {
            dockScheduleDbo = modelMapper.map(dto, DockScheduleDbo.class);
            // These values are copied after mapping because the skips above leave them unset.
            dockScheduleDbo.setRequesterId(dbo.getRequesterId());

            dockScheduleDbo.setApproverId(dbo.getApproverId());

            dockScheduleDbo.setActive(dbo.getActive());

            dockScheduleDbo.setCompleted(dbo.getCompleted());

            dockScheduleDbo.setStart(generateDate(dto.getStartDate()));
            dockScheduleDbo.setEnd(generateDate(dto.getEndDate()));

        } catch (ConfigurationException c) {
            logger.error("Couldn't convert Dock Schedule DTO to Dock Schedule DBO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        return dockScheduleDbo;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A SimpleDateFormat is built per
     * call because instances are not thread-safe. The format is lenient by default, so
     * out-of-range fields roll over instead of failing. A null string throws NullPointerException,
     * which this catch does not handle.
     */
    private Date generateDate(String dateString) {
        // Date Format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            logger.error("Date could not be parsed for conversion from Dock Task DTO to Dock task DBO");
            throw new InternalException("Date couldn't be used, parse error");
        }
    }

    /**
     * Assigns all the tasks in a dto object to a schedule dbo object
     * 
     * @param dto
     *            The dto object containing all the tasks
     * @param dbo
     *            The dock schedule dbo object
     * @return The converted task dbos
     */
    public List<DockTaskDbo> assignTasks(DockScheduleDto dto, DockScheduleDbo dbo) {
        List<DockTaskDbo> dockTaskDbos = new ArrayList<DockTaskDbo>();
        // One DockTaskDbo is built per DTO task, in order. Each copies dbo's dockScheduleId, so
        // the schedule should already have its id assigned.
        for (DockTaskDto iterateDockTaskDto : dto.getTasks()) {
            ConverterDockTask converterDockTask = new ConverterDockTask();
            DockTaskDbo dockTaskDbo = converterDockTask.toDBOInstance(iterateDockTaskDto, dbo);
            dockTaskDbos.add(dockTaskDbo);
        }
        return dockTaskDbos;
    }

    /**
     * Assigns all the dock schedule items to a schedule dbo item
     * 
     * @param dockDbos
     *            The list of docks dbos
     * @param dbo
     *            The dock schedule dbo object
     * @return The created dock schedule item dbos
     */
    public List<DockScheduleItemDbo> assignScheduleItems(List<DockDbo> dockDbos, DockScheduleDbo dbo) {
        List<DockScheduleItemDbo> dockScheduleItemDbos = new ArrayList<DockScheduleItemDbo>();
        // One schedule item is built per dock. Each copies the schedule's id, so the schedule
        // should already be saved.
        for (DockDbo iterateDockDbo : dockDbos) {
            ConverterDockScheduleItem converterDockScheduleItem = new ConverterDockScheduleItem();
            DockScheduleItemDbo dockScheduleItemDbo = converterDockScheduleItem.toDBOInstance(iterateDockDbo, dbo);
            dockScheduleItemDbos.add(dockScheduleItemDbo);
        }
        return dockScheduleItemDbos;
    }

    /**
     * Assigns all the task items to a schedule dbo item
     * 
     * @param dockTaskDbos
     *            The list of tasks for the dock
     * @param dockScheduleItemDbos
     *            The list of dock schedule items
     * @return The created dock task item dbos
     */
    public List<DockTaskItemDbo> assignTaskItems(List<DockTaskDbo> dockTaskDbos,
            List<DockScheduleItemDbo> dockScheduleItemDbos) {
        List<DockTaskItemDbo> dockTaskItemDbos = new ArrayList<DockTaskItemDbo>();

        // Assigns all the task items for each dock schedule (assumes every dock has all the tasks)
        for (DockScheduleItemDbo iterateDockScheduleItem : dockScheduleItemDbos) {
            for (DockTaskDbo iterateDockTask : dockTaskDbos) {
                ConverterDockTaskItem converterDockTaskItem = new ConverterDockTaskItem();
                DockTaskItemDbo dockTaskItemDbo = converterDockTaskItem.toDBOInstance(iterateDockTask,
                        iterateDockScheduleItem);
                dockTaskItemDbos.add(dockTaskItemDbo);
            }
        }
        return dockTaskItemDbos;
    }

    /**
     * Assigns all the task items to a schedule dbo item with especially upgrade items
     *
     * @param upgradeMap
     *            The upgrade tasks per dock id
     * @param dockScheduleItemDbos
     *            The list of dock schedule items
     * @return The created dock task item dbos
     */
    public List<DockTaskItemDbo> assignUpgradeTaskItems(HashMap<Integer, List<DockTaskDbo>> upgradeMap,
                                                        List<DockScheduleItemDbo> dockScheduleItemDbos) {
        List<DockTaskItemDbo> dockTaskItemDbos = new ArrayList<DockTaskItemDbo>();

        // Assigns the mapped task items for each dock schedule item whose dock has an entry in the map
        for (DockScheduleItemDbo iterateDockScheduleItem : dockScheduleItemDbos) {
            // A schedule item whose dock has no map entry gets no task items. Others get one item
            // per task in their dock's list.
            if (upgradeMap.containsKey(iterateDockScheduleItem.getDockId())){
                List<DockTaskDbo> dockTaskDbos = upgradeMap.get(iterateDockScheduleItem.getDockId());
                for (DockTaskDbo iterateDockTask : dockTaskDbos) {
                    ConverterDockTaskItem converterDockTaskItem = new ConverterDockTaskItem();
                    DockTaskItemDbo dockTaskItemDbo = converterDockTaskItem.toDBOInstance(iterateDockTask,
                            iterateDockScheduleItem);
                    dockTaskItemDbos.add(dockTaskItemDbo);
                }
            }
        }
        return dockTaskItemDbos;
    }

    /**
     * Assigns all the task items to a schedule dbo item with especially ca certificate items
     *
     * @param dockCertificateMap
     *            The certificate task per dock id
     * @param dockScheduleItemDbos
     *            The list of dock schedule items
     * @return The created dock task item dbos
     */
    public List<DockTaskItemDbo> assignTaskItems(HashMap<Integer, DockTaskDbo> dockCertificateMap,
                                                        List<DockScheduleItemDbo> dockScheduleItemDbos) {
        List<DockTaskItemDbo> dockTaskItemDbos = new ArrayList<DockTaskItemDbo>();

        // Assigns the mapped task item for each dock schedule item whose dock has an entry in the map
        for (DockScheduleItemDbo iterateDockScheduleItem : dockScheduleItemDbos) {
            if (dockCertificateMap.containsKey(iterateDockScheduleItem.getDockId())){

                DockTaskDbo iterateDockTask = dockCertificateMap.get(iterateDockScheduleItem.getDockId());
                    ConverterDockTaskItem converterDockTaskItem = new ConverterDockTaskItem();
                    DockTaskItemDbo dockTaskItemDbo = converterDockTaskItem.toDBOInstance(iterateDockTask,
                            iterateDockScheduleItem);
                    dockTaskItemDbos.add(dockTaskItemDbo);

            }
        }
        return dockTaskItemDbos;
    }

    /**
     * Builds a schedule with no logged-on user: requester, approver and last changed by are fixed
     * at 1. Unlike toDBOInstance, it is active immediately.
     */
    public DockScheduleDbo createSystemDockSchedule(int packageId, ConfigAttributes configAttributes) {
        DockScheduleDbo dockScheduleDbo = new DockScheduleDbo();

        dockScheduleDbo.setName("System Package Upgrade Schedule");
        dockScheduleDbo.setDescription("Upgrade of package with id " + packageId + " for key schedule");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final Date date = new Date();

        DateTime dateTime = new DateTime(date);

        // The start is 20 seconds after now. The end is now plus interval × 5 minutes: an interval
        // of 6 gives an end 30 minutes after now.
        DateTime startDateTime = dateTime.plusSeconds(20);
        DateTime enddDateTime = dateTime.plusMinutes(configAttributes.getDockScheduleInterval() * 5);

        dockScheduleDbo.setStart(startDateTime.toDate());
        dockScheduleDbo.setEnd(enddDateTime.toDate());
        dockScheduleDbo.setRequesterId(1);
        dockScheduleDbo.setApproverId(1);
        dockScheduleDbo.setActive(true);
        dockScheduleDbo.setCompleted(false);
        dockScheduleDbo.setLastChangedBy(1);

        return dockScheduleDbo;
    }
}
