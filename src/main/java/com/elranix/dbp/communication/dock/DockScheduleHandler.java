/*
 * Starts the dock schedules due at the current time and pushes their pending work to the docks as
 * MQTT commands. run loads schedules and their tasks, sorts task ids into per-type maps and
 * fetches the task items. It then finds each Pending item's dock through its schedule item and
 * hands the items, grouped by dock id, to scheduleCommands. That method sets and saves item
 * statuses and returns the task ids to retry, which run uses to set each schedule's completed flag
 * before saving all changed schedules together. handleCommand builds a MessagePack payload and
 * publishes it through a new MQTT client for each command.
 */
package com.elranix.dbp.communication.dock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.communication.utils.MqttUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.MessagePack;
import org.msgpack.jackson.dataformat.MessagePackFactory;

public class DockScheduleHandler implements Runnable {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Supplies the broker URL and the directory for the MQTT client's file persistence, both read
     * in handleCommand.
     */
    private ConfigAttributes configAttributes;

    private DockRepository dockDao;

    /**
     * Queried in handleCommand with a dock id, not a certificate id, to find the certificate text
     * to send.
     */
    private CertificateRepository certDao;

    private PackageRepository packageDao;

    private DockScheduleRepository dockScheduleDao;

    private DockScheduleItemRepository dockScheduleItemDao;

    private DockTaskItemRepository dockTaskItemDao;

    /**
     * Shared with whoever built this handler; generateJobId adds entries keyed by a random UUID,
     * each value holding the dock id as text and the action name. As a ConcurrentHashMap it
     * accepts puts and gets from several threads.
     */
    private ConcurrentHashMap<String, List<String>> dockJobIdMap;

    /**
     * Only stores references; no query runs and no broker connection is made until run is called.
     */
    public DockScheduleHandler(
            ConfigAttributes configAttributes,
            DockRepository dockDao,
            PackageRepository packageDao,
            DockScheduleRepository dockScheduleDao,
            DockScheduleItemRepository dockScheduleItemDao,
            DockTaskItemRepository dockTaskItemDao,
            ConcurrentHashMap<String, List<String>> dockJobIdMap,
            ReadWriteLock dockJobLock,
            CertificateRepository certDao) {
        this.configAttributes = configAttributes;
        this.dockDao = dockDao;
        this.packageDao = packageDao;
        this.dockScheduleDao = dockScheduleDao;
        this.dockScheduleItemDao = dockScheduleItemDao;
        this.dockTaskItemDao = dockTaskItemDao;
        this.dockJobIdMap = dockJobIdMap;
        this.certDao = certDao;
        logger.info("Dock schedule handler initiated");
    }

    /**
     * Each early return saves changedSchedules first, so schedules with no tasks, or with nothing
     * left Pending, are still completed even when no command goes out.
     */
    public void run() {

        logger.debug("Dock schedule handler started");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The current time is the only varying filter input; schedules are fetched with it plus
        // the flags false and true.
        Date date = new Date();

        List<DockScheduleDbo> retrievedSchedules = dockScheduleDao.findByStartAndEndAndCompletedAndAcitve(date,false,true);

        List<DockScheduleDbo> changedSchedules = new ArrayList<>();
        if(ValidateInternal.isNullOrEmpty(retrievedSchedules)){
            logger.info("No dock schedules to start");
            return;
        }

        List<DockTaskDbo> retrievedTasks = new ArrayList<>();
        List<Integer> searchIds = new ArrayList<>();

        HashMap<Integer, Integer> mappedUpgradeTasks = new HashMap<>();
        HashMap<Integer, Integer> mappedCertificateTasks = new HashMap<>();
        HashMap<Integer, String> mappedHostnameTasks = new HashMap<>();

        // A schedule with no tasks has nothing to run, so it is completed at once. Otherwise every
        // task goes into retrievedTasks and searchIds, and its type, matched without regard to
        // case, picks one of three maps keyed by task id.
        for (DockScheduleDbo iterateSchedule : retrievedSchedules) {
            if(iterateSchedule.getDockTaskDbos().isEmpty()){
                iterateSchedule.setCompleted(true);
                iterateSchedule.setLastChangedBy(1);
                changedSchedules.add(iterateSchedule);
            }else{
                iterateSchedule.getDockTaskDbos().forEach(dbo -> {
                    retrievedTasks.add(dbo);
                    searchIds.add(dbo.getDockTaskId());
                    if(dbo.getType().equalsIgnoreCase("Upgrade")){
                        mappedUpgradeTasks.put(dbo.getDockTaskId(),dbo.getPackageId());
                    }else if(dbo.getType().equalsIgnoreCase("Certificate")){
                        // The value 0 is a placeholder; later code relies on the key, and
                        // handleCommand looks the certificate up by dock id.
                        mappedCertificateTasks.put(dbo.getDockTaskId(),0);
                    }else if(dbo.getType().equalsIgnoreCase("Hostname")){
                        mappedHostnameTasks.put(dbo.getDockTaskId(),dbo.getHostname());
                    }else{
                        // A task of unknown type stays in searchIds, so its items are still
                        // fetched and are later failed as an unknown command in scheduleCommands.
                        logger.warn("Unknown task received for task id : " + dbo.getDockTaskId());
                    }
                });
            }
        }

        // Empty only when every retrieved schedule had no tasks, and all of those were just marked
        // completed.
        if(ValidateInternal.isNullOrEmpty(retrievedTasks)){
            logger.debug("No Dock tasks to start");
            if(ValidateInternal.isNotNullOrEmpty(changedSchedules)){
                dockScheduleDao.save(changedSchedules);
            }
            logger.info("Dock Schedules completed");
            return;
        }

        List<DockTaskItemDbo> retrievedTaskItems = dockTaskItemDao.findByDockTaskIds(searchIds);

        List<Integer> uncompletedSchedules = new ArrayList<>();
        List<DockTaskItemDbo> pendingTaskItems = new ArrayList<>();

        // searchIds is reused: from here it holds the schedule item ids of Pending items, used to
        // learn which dock each item belongs to.
        searchIds.clear();
        for(DockTaskItemDbo iterateTaskItem :  retrievedTaskItems){
            // Pending and Busy items both keep their schedule open through the owning task's
            // schedule id; only Pending items are sent. Example: task 10 of schedule 3 has one
            // Busy item, so 3 is listed and stays open, but nothing is sent for it.
            if(iterateTaskItem.getStatus().equalsIgnoreCase("Pending") || iterateTaskItem.getStatus().equalsIgnoreCase("Busy")){
                int tempTaskId = iterateTaskItem.getDockTaskItemPKDbo().getDockTaskId();
                retrievedTasks.forEach(taskDbo -> {
                    if(taskDbo.getDockTaskId() == tempTaskId ){
                        uncompletedSchedules.add(taskDbo.getDockScheduleId());
                    }
                });
                if(iterateTaskItem.getStatus().equalsIgnoreCase("Pending")){
                    pendingTaskItems.add(iterateTaskItem);
                    searchIds.add(iterateTaskItem.getDockTaskItemPKDbo().getDockScheduleItemId());
                }
            }
        }

        // A schedule none of whose task items is Pending or Busy, including one whose tasks have
        // no items at all, is completed here.
        retrievedSchedules.forEach(scheduleDbo -> {
            if(!uncompletedSchedules.contains(scheduleDbo.getDockScheduleId())){
                logger.info("Dock Schedule with id " + scheduleDbo.getDockScheduleId() + " has no pending or busy tasks setting to completed");
                scheduleDbo.setCompleted(true);
                scheduleDbo.setLastChangedBy(1);
                changedSchedules.add(scheduleDbo);
            }
        });

        if(ValidateInternal.isNullOrEmpty(pendingTaskItems)){
            logger.debug("All Dock Tasks is already busy or completed");
            if(ValidateInternal.isNotNullOrEmpty(changedSchedules)){
                dockScheduleDao.save(changedSchedules);
            }
            logger.info("Dock Schedules completed");
            return;
        }

        // Maps a dock id to the Pending items to send to that dock.
        HashMap<Integer,List<DockTaskItemDbo>> mappedTaskItems = new HashMap<>();

        List<DockScheduleItemDbo> retrievedScheduleItems = dockScheduleItemDao.findBydockScheduleItemIds(searchIds);

        // Each Pending item is joined to its schedule item by schedule item id to learn the dock
        // id; an item whose schedule item was not returned joins no list and is not sent this run.
        pendingTaskItems.forEach(item -> {
            retrievedScheduleItems.forEach(dbo -> {
                if(item.getDockTaskItemPKDbo().getDockScheduleItemId() == dbo.getDockScheduleItemId()){
                    List<DockTaskItemDbo> valueList = new ArrayList<>();

                    if(mappedTaskItems.containsKey(dbo.getDockId())){
                        valueList = mappedTaskItems.get(dbo.getDockId());
                    }
                    valueList.add(item);
                    mappedTaskItems.put(dbo.getDockId(),valueList);
                }
            });
        });

        // results holds the task ids that stay Pending and must be retried: dock offline, no job
        // space or a communication error. When it is non-empty, a schedule with one of its tasks
        // in results is kept open, and one with no Pending or Busy item is marked completed. When
        // it is empty, this block is skipped and schedule flags stay as set above.
        List<Integer> results = scheduleCommands(mappedUpgradeTasks,mappedCertificateTasks,mappedHostnameTasks,mappedTaskItems);
        if(ValidateInternal.isNotNullOrEmpty(results)){
            // Example: schedule 3 has tasks 10 and 11, and 11 is in results; countUncomplete is 1,
            // so 3 is saved with completed false and tried again on a later run.
            for(DockScheduleDbo iterateSchedule : retrievedSchedules){
                int countUncomplete=0;
                for(DockTaskDbo dockTaskDbo : iterateSchedule.getDockTaskDbos()){
                    if(results.contains(dockTaskDbo.getDockTaskId())){
                        countUncomplete++;
                    }
                }
                if(countUncomplete > 0){
                    iterateSchedule.setCompleted(false);
                    iterateSchedule.setLastChangedBy(1);
                    changedSchedules.add(iterateSchedule);
                }else if(!uncompletedSchedules.contains(iterateSchedule.getDockScheduleId())){
                    iterateSchedule.setCompleted(true);
                    iterateSchedule.setLastChangedBy(1);
                    changedSchedules.add(iterateSchedule);
                }
            }
        }

        // A single batch save covers every schedule changed on any path above.
        if(ValidateInternal.isNotNullOrEmpty(changedSchedules)){
            dockScheduleDao.save(changedSchedules);
        }
        logger.info("Dock Schedules completed");
    }

    /**
     * Logs each of the four maps at info level, entry by entry, with a blank log line between
     * maps; it changes no state.
     */
    private void printOutMapsForTesting(HashMap<Integer,Integer> mappedUpgradeTasks,HashMap<Integer,Integer> mappedCertificateTasks,HashMap<Integer,String> mappedHostnameTasks,HashMap<Integer,List<DockTaskItemDbo>> mappedTaskItems){
        for (Map.Entry<Integer,Integer> entry : mappedUpgradeTasks.entrySet()) {
            logger.info("Upgrade tasks : taskId - " + entry.getKey() + " - package id - " + entry.getValue());
        }

        logger.info("\n");

        for (Map.Entry<Integer,Integer> entry : mappedCertificateTasks.entrySet()) {
            logger.info("Certificate tasks : taskId - " + entry.getKey() + " - certificate id - " + entry.getValue());
        }

        logger.info("\n");

        for (Map.Entry<Integer,String> entry : mappedHostnameTasks.entrySet()) {
            logger.info("Hostname tasks : taskId - " + entry.getKey() + " - hostname - " + entry.getValue());
        }

        logger.info("\n");

        for (Map.Entry<Integer,List<DockTaskItemDbo>> entry : mappedTaskItems.entrySet()) {
            entry.getValue().forEach(item -> {
                logger.info("Task Items : dockId - " + entry.getKey() + " - task id - " + item.getDockTaskItemPKDbo().getDockTaskId());
            });
        }
        logger.info("\n");
    }

    /**
     * Loads each dock once, then handles all of its Pending items. Statuses are set on the item
     * objects themselves, and all changed items from every dock are saved in one batch at the end.
     */
    private List<Integer> scheduleCommands(HashMap<Integer,Integer> mappedUpgradeTasks,HashMap<Integer,Integer> mappedCertificateTasks,HashMap<Integer,String> mappedHostnameTasks,HashMap<Integer,List<DockTaskItemDbo>> mappedTaskItems){
        logger.info("Sending dock commands now");

        List<DockTaskItemDbo> changedTaskItems = new ArrayList<>();
        List<Integer> results = new ArrayList<>();
        for (Map.Entry<Integer,List<DockTaskItemDbo>> entry : mappedTaskItems.entrySet()) {
            int currentDockId = entry.getKey();
            List<DockTaskItemDbo> dockTaskItems = entry.getValue();

            DockDbo currentDock = dockDao.findOne(currentDockId);

            // A deleted dock fails its items for good: their task ids are not added to results, so
            // they do not hold their schedule open.
            if(currentDock == null){
                logger.error("Dock does not exist anymore, id : " + currentDockId);
                dockTaskItems.forEach(item -> {
                    DockTaskItemDbo tempItemDbo = new DockTaskItemDbo();
                    tempItemDbo = item;
                    tempItemDbo.setStatus("Failed");
                    tempItemDbo.setStatusDescription("Dock does not exist anymore");
                    tempItemDbo.setLastChangedBy(1);
                    changedTaskItems.add(tempItemDbo);
                });
                continue;
            }

            // For a dock whose status is false, every item stays Pending and its task id goes into
            // results, keeping the schedule open for a later run.
            if(!currentDock.getStatus()){
                logger.warn("Dock is not online, id : " + currentDockId);
                dockTaskItems.forEach(item -> {
                    results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                    DockTaskItemDbo tempItemDbo = new DockTaskItemDbo();
                    tempItemDbo = item;
                    tempItemDbo.setStatus("Pending");
                    tempItemDbo.setStatusDescription("Dock is not online, schedule will start once dock is online");
                    tempItemDbo.setLastChangedBy(1);
                    changedTaskItems.add(tempItemDbo);
                });
                continue;
            }

            String currentMac = currentDock.getMac();

            // Each item is dispatched by the map that holds its task id, checked in the order
            // upgrade, certificate, hostname. handleCommand returns 0 when published (Busy), 1 on
            // a communication error (Pending and retried) and 2 when the package or certificate is
            // missing or unusable (Failed, not retried).
            dockTaskItems.forEach(item -> {
                DockTaskItemDbo tempItemDbo = new DockTaskItemDbo();
                if(mappedUpgradeTasks.containsKey(item.getDockTaskItemPKDbo().getDockTaskId())){
                    logger.info("Sending upgrade command for dock with id " + currentDockId);
                    String jobId = "";
                    try{
                        jobId = constructJobId(item);
                        if(jobId.isEmpty()){
                            results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                            logger.error("Maximum number of concurrent jobs reached");
                            tempItemDbo = item;
                            tempItemDbo.setStatus("Pending");
                            tempItemDbo.setStatusDescription("Awaiting for free job space, schedule will start once space is opened");
                            tempItemDbo.setAction("install_manual");
                        }else{
                            int packageId = mappedUpgradeTasks.get(item.getDockTaskItemPKDbo().getDockTaskId());
                            // The package id was recorded against the task id when run sorted the
                            // tasks by type.
                            int scheduleResult = handleCommand(jobId,currentMac,"install_manual",packageId);
                            if(scheduleResult == 0){
                                logger.info("Command sent correctly. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Busy");
                                tempItemDbo.setAction("install_manual");
                                tempItemDbo.setStatusDescription("Upgrade is busy taking place");
                            } else if( scheduleResult == 1){
                                results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                                logger.warn("Command could not be sent, communication error. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Pending");
                                tempItemDbo.setStatusDescription("Communication error occured, will await next schedule start");
                                tempItemDbo.setAction("install_manual");
                            }else if(scheduleResult == 2){
                                logger.error("The package does not exist, or is not usable for upgrade. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Failed");
                                tempItemDbo.setStatusDescription("The package does not exist, or is not usable for upgrade");
                            }
                        }
                    }catch (Exception ex){
                        logger.error(ex);
                        results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                        tempItemDbo = item;
                    }
                } else if(mappedCertificateTasks.containsKey(item.getDockTaskItemPKDbo().getDockTaskId())){
                    logger.info("Sending certificate command for dock with id " + currentDockId);
                    String jobId = "";
                    try{
                        jobId = constructJobId(item);
                        if(jobId.isEmpty()){
                            results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                            logger.error("Maximum number of concurrent jobs reached");
                            tempItemDbo = item;
                            tempItemDbo.setStatus("Pending");
                            tempItemDbo.setStatusDescription("Awaiting for free job space, schedule will start once space is opened");
                            tempItemDbo.setAction("get_cert_info");
                        }else{
                            mappedCertificateTasks.get(item.getDockTaskItemPKDbo().getDockTaskId()).intValue();

                            // The certificate command passes the dock id, which handleCommand uses
                            // for the certificate lookup.
                            int scheduleResult = handleCommand(jobId,currentMac,"Certificate",currentDockId);
                            if(scheduleResult == 0){
                                logger.info("Command sent correctly. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Busy");
                                tempItemDbo.setStatusDescription("Certificate update is busy taking place");
                                tempItemDbo.setAction("Certificate");
                            } else if(scheduleResult == 1){
                                results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                                logger.warn("Command could not be sent, communication error. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Pending");
                                tempItemDbo.setStatusDescription("Communication error occured, wull await next schedule start");
                                tempItemDbo.setAction("Certificate");
                            }else if(scheduleResult == 2){
                                logger.error("Certificate does not exist, or is not usable for upgrade. For dock with id " + currentDockId);
                                tempItemDbo = item;
                                tempItemDbo.setStatus("Failed");
                                tempItemDbo.setStatusDescription("The certificate does not exist, or is not usable for upgrade");
                            }
                        }
                    }catch (Exception e){
                        logger.error(e);
                        results.add(item.getDockTaskItemPKDbo().getDockTaskId());
                        tempItemDbo = item;
                    }
                } else if(mappedHostnameTasks.containsKey(item.getDockTaskItemPKDbo().getDockTaskId())){
                    // Hostname items are not sent; they are failed with a fixed description.
                    logger.info("Sending hostname command for dock with id " + currentDockId);
                    tempItemDbo = item;
                    tempItemDbo.setStatus("Failed");
                    tempItemDbo.setStatusDescription("Hostname changing is not implemented yet");
                }else{
                    logger.warn("Unknown Command for dock with id " + currentDockId);
                    tempItemDbo = item;
                    tempItemDbo.setStatus("Failed");
                    tempItemDbo.setStatusDescription("Unknown command for dock");
                }
                // Every item reaching this point is saved; one whose send threw keeps its status and
                // is retried.
                tempItemDbo.setLastChangedBy(1);
                changedTaskItems.add(tempItemDbo);
            });
        }
        // Skipped when no item changed; otherwise one save covers the items of all docks.
        if(!changedTaskItems.isEmpty()){
            dockTaskItemDao.save(changedTaskItems);
        }
        return results;
    }

    /**
     * Returns a random UUID and records it in the shared map with the dock id and action. Each
     * call adds a new entry.
     */
    public String generateJobId(int dockId,String action) {
        List<String> jobDetail = new ArrayList<>();
        String generatedGuid = UUID.randomUUID().toString();

        jobDetail.add(String.valueOf(dockId));
        jobDetail.add(action);

        dockJobIdMap.put(generatedGuid,jobDetail);

        return generatedGuid;
    }

    /**
     * Builds the job id from the item's composite key, task id then schedule item id joined by a
     * colon, so the same item always gets the same id. Example: task 7 with schedule item 12 gives
     * 7:12.
     */
    public String constructJobId(DockTaskItemDbo item) {

        return Integer.toString(item.getDockTaskItemPKDbo().getDockTaskId()) + ":" + Integer.toString(item.getDockTaskItemPKDbo().getDockScheduleItemId());
    }

    /**
     * Args is cast to Integer in both branches, a package id for install_manual and a dock id for
     * Certificate, so callers must pass an Integer. Returns 2 without touching the broker when the
     * database check fails, and 1 for any other command name.
     */
    private int handleCommand(String jobId,String dockMac,String Command,Object Args){
        int commandState = 999;
        logger.info("Constructing install message");
        Map<String, Object> msgMap = new HashMap<>();
        if (Command.equalsIgnoreCase("install_manual")) {

            Integer packageId = (Integer) Args;
            PackageDbo retrievedPackage = packageDao.findOne(packageId);
            if (retrievedPackage == null) {
                logger.error("Package with id " + packageId + " does not exist, cancelling upgrade");
                return 2;
            }
            else if (!retrievedPackage.getInstallable()) {
                logger.error("Package with id " + packageId + " is not installable");
                return 2;
            }

            Map<String, String> pkgMap = new HashMap<>();
            // The dock gets only the package URL, under pkg_url, and the script name
            // install_manual.
            pkgMap.put("pkg_url", retrievedPackage.getUrl());

            msgMap.put("args", pkgMap);
            msgMap.put("lua_script", "install_manual");
        }else if(Command.equalsIgnoreCase("Certificate")){
            Integer dockId = (Integer) Args;
            CertificateDbo retrievedCertificate = certDao.findCertificateById(dockId);
            // No certificate row, or one with no scheduled certificate, means there is nothing to
            // send, so the item is failed rather than retried.
            if (retrievedCertificate == null || retrievedCertificate.getScheduledCertificate() == null) {
                logger.error("Dock with id " + dockId + " does not have a certificate to install, please upload.");
                return 2;
            }

            logger.info("Constructing message");

            Map<String, String> pkgMap = new HashMap<>();
            // The scheduled certificate text goes under cert, and the dock runs complete_csr.
            pkgMap.put("cert", retrievedCertificate.getScheduledCertificate());

            msgMap.put("args", pkgMap);
            msgMap.put("lua_script", "complete_csr");
        }else{
            return 1;
        }

        MessagePack msgpack = new MessagePack();
        byte[] bytes;

        MqttClient client = null;
        // Messages are persisted in the configured directory; a clean session means the broker
        // keeps no state for this client between connects.
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();

        conOpt.setCleanSession(true);

        try {
            // A new client with a generated id is created and connected for every command, so no
            // connection is shared between items or runs.
            client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);
            client.connect(conOpt);
            try {

                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                // Jackson with MessagePackFactory encodes the map as MessagePack bytes, so the
                // payload is binary rather than JSON.
                bytes = objectMapper.writeValueAsBytes(msgMap);

                MqttMessage message = new MqttMessage(bytes);
                // QoS 0 delivers at most once with no acknowledgement, so a result of 0 means the
                // message was handed to the broker, not that the dock received it.
                message.setQos(0);

                // The topic is the dock's MAC, then /in/cmd/, then the job id, for example
                // <mac>/in/cmd/7:12.
                String topic = dockMac + "/in/cmd/" + jobId;
                logger.info("Publishing message on topic : " + topic);
                client.publish(topic, message);

                logger.info("Message sent to dock");
                commandState = 0;

            }catch (IOException e) {
                logger.warn("Could not construct map message for message pack");
                commandState = 1;
                // Returning here still runs both finally blocks, so the client is disconnected and
                // released.
                return commandState;
            } finally {
                // A disconnect failure throws MqttException, which the outer catch turns into
                // result 1 even after a successful publish.
                client.disconnect();
            }
        } catch (MqttException e) {
            // Errors from creating the client, connecting, publishing or disconnecting all end
            // here and yield 1, so the item stays Pending.
            e.printStackTrace();
            logger.error("Client could not be created for publishing cmd. " + e);
            commandState = 1;
        } finally {
            // The client and its file store are released whether or not the message went out.
            MqttUtils.release(client);
        }
        // The result is 0 only when publishing and disconnecting both succeeded.
        return commandState;
    }
}
