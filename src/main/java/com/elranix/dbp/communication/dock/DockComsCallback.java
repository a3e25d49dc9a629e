/*
 * Receives dock replies over MQTT, updates the database to match, and notifies websocket clients
 * of each change. messageArrived splits each topic into MAC, direction, action and job id, then
 * resolves the job id to a dock id and a job type. It tries four sources in turn: a task item
 * keyed "task:scheduleItem", the shared dockJobIdMap, an unsolicited "pkglist" id, and the job
 * table. The MessagePack map payload then goes to handleMessage, which dispatches on job type to
 * the package-list, interface, install and certificate handlers. A second, non-persistent client
 * publishes an empty acknowledgement back on the matching "in" topic, and an empty payload
 * arriving on a job id removes that id from the shared map.
 */
package com.elranix.dbp.communication.dock;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.core.utils.CertificateUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterCertificate;
import com.elranix.dbp.persistence.converter.ConverterDock;
import com.elranix.dbp.persistence.converter.ConverterDockPackage;
import com.elranix.dbp.persistence.converter.ConverterPackage;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.JobDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dto.ISharedEnums;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.utils.ExtractUtils;
import com.elranix.dbp.websocket.WebsocketService;
import com.elranix.dbp.websocket.message.DockCertificateMessage;
import com.elranix.dbp.websocket.message.DockGenerateCSRMessage;
import com.elranix.dbp.websocket.message.DockIPChangeMessage;
import com.elranix.dbp.websocket.message.DockPackageListMessage;
import com.nimbusds.jose.util.X509CertUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import javax.transaction.Transactional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.MessagePack;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.msgpack.type.Value;
import org.springframework.util.ObjectUtils;

/**
 * Paho calls connectionLost, messageArrived and deliveryComplete on this callback. It holds its
 * repositories and clients as plain fields, without locking of its own.
 */
public class DockComsCallback implements MqttCallback {
    protected final Log logger = LogFactory.getLog(this.getClass());

    /**
     * A job id equal to this value is sent to handleDockInfo and never goes through the task, map
     * or job-table lookups.
     */
    private static final String DOCK_INFO_JOB_ID = "info";

    ConfigAttributes configAttributes;
    /**
     * Subscribing client, passed in by the caller; connectionLost reconnects and resubscribes it.
     */
    private MqttAsyncClient mqttClientSub;
    /**
     * Publishing client that this class creates itself; it is used only by sendAck.
     */
    private MqttClient mqttClientPub;
    private DockRepository dockDao;
    private PackageRepository packageDao;
    private DockPackageRepository dockPackageDao;
    private DockTaskRepository dockTaskDao;
    private DockTaskItemRepository dockTaskItemDao;
    private DockScheduleItemRepository dockScheduleItemDao;
    private CertificateRepository certDao;
    private DockScheduleRepository dockScheduleDao;
    private JobRepository jobRepository;
    private WebsocketService websocketService;

    /**
     * Shared map from job id to a two-element list: the dock id as a string, then the job type.
     * messageArrived reads entries and removes one when an empty payload arrives for its id.
     */
    private ConcurrentHashMap<String, List<String>> dockJobIdMap;

    public DockComsCallback(MqttAsyncClient listeningClient, ConfigAttributes configAttributes,
                                DockRepository dockDao, PackageRepository packageDao, DockPackageRepository dockPackageDao,
                                DockTaskRepository dockTaskDao, DockTaskItemRepository dockTaskItemDao, DockScheduleItemRepository dockScheduleItemRepository,
                                ConcurrentHashMap<String, List<String>> dockJobIdMap, ReadWriteLock dockJobLock
                                , CertificateRepository certDao, DockScheduleRepository dockScheduleDao, JobRepository jobRepository, WebsocketService websocketService) {
        this.mqttClientSub = listeningClient;
        this.configAttributes = configAttributes;
        this.dockDao = dockDao;
        this.packageDao = packageDao;
        this.dockPackageDao = dockPackageDao;
        this.dockTaskDao = dockTaskDao;
        this.dockTaskItemDao = dockTaskItemDao;
        this.dockScheduleItemDao = dockScheduleItemRepository;
        this.certDao = certDao;
        this.dockScheduleDao = dockScheduleDao;
        this.dockJobIdMap = dockJobIdMap;
        this.jobRepository = jobRepository;
        this.websocketService = websocketService;

        // Used in client which will be used for publishing messages, should not be persistent
        MqttConnectOptions conOpt = new MqttConnectOptions();
        // A clean session means the broker keeps no state for this publisher between connections.
        conOpt.setCleanSession(true);

        // One file store, in the configured broker backup directory, is reused by every connection
        // attempt in the loop below.
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        boolean success = false;
        // Blocks construction until the publisher connects. Each failure logs, pauses one second
        // and retries with a new generated client id. An interrupt during the pause is logged and
        // the loop carries on.
        while (!success) {
            try {
                this.mqttClientPub = new MqttClient(
                    configAttributes.getBrokerUrl(),
                    MqttClient.generateClientId(),
                    dataStore
                );
                this.mqttClientPub.connect(conOpt);
                this.logger.info("Client initialized for docks, this is for publishing ACKs");
                success = true;
            } catch (MqttException e) {
                e.printStackTrace();
                this.logger.error("Client could not be created for publishing ACK, retrying. " + e);
                success = false;
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch(InterruptedException e1) {
                    this.logger.warn("Sleep interupted, retrying initialization of dock ACK client");
                }
            }
        }
        logger.info("Dock communication callback constructed");
    }

    /**
     * Runs until the subscriber is connected and subscribed again, pausing one second between
     * failed tries, so it holds the calling thread for as long as the broker is unreachable.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        // Code will arrive here if connection to the broker is lost. Try reconnecting.
        boolean success = false;
        this.logger.error("Connection to MQTT broker lost!, Reconnecting");
        while(!success) {
            try {
                // Reconnect is attempted only when the client reports itself disconnected; an
                // already-connected client just gets resubscribed.
                if (!this.mqttClientSub.isConnected()) {
                    this.mqttClientSub.reconnect();
                }
                // Single-level wildcards match "<mac>/out/cmd/<jobId>", which is the four-segment
                // shape that messageArrived parses. The subscription uses QoS 0.
                this.mqttClientSub.subscribe("+/out/cmd/+", 0);
                this.logger.info("Client reestablished for dock commands");
                success = true;
            } catch (MqttException e) {
                success = false;
                // If the client reports it is already connected, the loop treats that as success
                // and stops retrying.
                if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                    logger.warn("Client still connected. Keeping things as is."+e.getMessage());
                    success = true;
                } else {
                    this.logger.error("Client couldn't be reestablished for dock commands, retrying\n" + e);
                    success = false;
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch(InterruptedException e1) {
                        this.logger.warn("Sleep interrupted, retrying initialization of dock client for commands");
                    }
                }
            }
        }
    }

    /**
     * Works out the dock's distro from its reply to the "info" job. A successful reply with
     * data.dock_info whose ID contains "elmos" and whose VERSION_ID starts with "1." sets ELMOS. A
     * failed reply sets GUINNUX, but only while the distro is null or UNKNOWN.
     */
    private void handleDockInfo(MqttMessage mqttMessage, String mac) {

        // Replies from a MAC with no dock row are logged and dropped before the payload is
        // decoded.
        DockDbo dockDbo = this.dockDao.findDistinctByMac(mac);

        if(dockDbo == null) {
            this.logger.error("Unknown dock for ["+mac+"]");
            return;
        }

        MessagePack msgpack = new MessagePack();
        try {

            // The payload is decoded twice: first as a generic MessagePack value to check that it
            // is a map, then through Jackson into a HashMap for key lookups.
            Value msgReceived = msgpack.read(mqttMessage.getPayload());
            if ( msgReceived.isMapValue() ) {
                this.logger.info("Map Message received");
                Map<String,Object> receivedMap = new HashMap<String,Object>();
                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                TypeReference<HashMap<String,Object>> typeRef
                    = new TypeReference<HashMap<String,Object>>() {};

                receivedMap = objectMapper.readValue(mqttMessage.getPayload(),typeRef);

                // Unboxing "status" and calling toString on "reason" throw if either key is
                // absent; the catch at the end of the method swallows that and prints the trace.
                boolean status = (Boolean) receivedMap.get("status");
                String reason = receivedMap.get("reason").toString();

                if(status) {
                    if (receivedMap.containsKey("data")) {
                        Map<String, Object> dataMap = (Map<String,Object>) receivedMap.get("data");
                        if (dataMap.containsKey("dock_info")) {
                            Map<String, Object> dockInfoMap = (Map<String,Object>) dataMap.get("dock_info");

                            // A missing VERSION_ID counts as "1.0.0", so an "elmos" ID with no
                            // version still qualifies as ELMOS.
                            String dockVersion = "1.0.0";
                            if(dockInfoMap.containsKey("VERSION_ID")){
                                dockVersion = (String)dockInfoMap.get("VERSION_ID");
                            }

                            if(dockInfoMap.containsKey("ID")){
                                String dockTypeId = (String)dockInfoMap.get("ID");
                                // The match ignores case and looks for a substring: an ID of
                                // "ElmOS-lite" with version "1.4" matches, and the same ID with
                                // version "2.0" does not.
                                if(dockTypeId.toLowerCase().contains("elmos") && dockVersion.startsWith("1.")){
                                    this.logger.info("Unknown dock is a Elmos dock");
                                    dockDbo.setDistro(ISharedEnums.eDistro.ELMOS);

                                }
                            }

                            // The dock is saved whenever dock_info is present, even when no distro
                            // was set.
                            this.dockDao.saveAndFlush(dockDbo);
                        }
                    }
                } else {
                    // A failed info reply never overwrites a distro that is already known; it only
                    // fills in an unset or UNKNOWN one.
                    if(dockDbo.getDistro() == null || dockDbo.getDistro() == ISharedEnums.eDistro.UNKNOWN){
                        this.logger.info("Unknown dock is a Guinnux dock");
                        dockDbo.setDistro(ISharedEnums.eDistro.GUINNUX);
                        this.dockDao.saveAndFlush(dockDbo);
                    }
                }

            } else {
                this.logger.error("Message type: " + msgReceived.getType());
            }
        } catch (Exception ex){
            System.out.println("");
            ex.printStackTrace();
        }
    }


    /**
     * Routes each incoming dock message. A non-empty payload on an out/cmd topic is dispatched and
     * then acknowledged. A non-empty payload on any other topic is only acknowledged. An empty
     * payload clears the job id from the shared map.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

        logger.info("MQTT message arriving: "+ topic);

        // Topic segments are cut by hand on "/". Trace for "dock1/out/cmd/12:7": the passes give
        // "dock1", "out" and "cmd", then the rest of the topic, "12:7". The last pass appends the
        // same tail again, so only the first four entries are read below.
        String slash = "/";
        int firstIndex = 0;
        int lastIndex = topic.indexOf(slash);
        int last = topic.length();
        List<String> topics = new ArrayList<>();
        String value;
        for(int j = 0;j <= 3;j++){
            // On the third pass the job id is taken to the end of the topic, so any slashes after
            // the action segment stay inside the job id.
            if(j==2){
                value = topic.substring(firstIndex, lastIndex);
                topics.add(value);
                firstIndex = lastIndex+1;
                lastIndex = last;
                value = topic.substring(firstIndex, lastIndex);
                topics.add(value);
            } else {
                value = topic.substring(firstIndex, lastIndex);
                topics.add(value);
                firstIndex = lastIndex+1;
                lastIndex = topic.indexOf(slash,firstIndex);
            }
        }
        String mac = topics.get(0);
        String direction = topics.get(1);
        String action = topics.get(2);
        String jobId = topics.get(3);

        if(this.logger.isDebugEnabled()) {
            logger.debug("Topic received -> \nMac : " + mac + "\nDirection : " + direction +
                "\nAction : " + action + "\njobId : " + jobId);
        }

        // A non-empty payload is a dock reply. An empty one is the dock acknowledging this side's
        // acknowledgement, which the else branch at the bottom handles.
        if(ValidateInternal.isNotNullOrEmpty(mqttMessage.getPayload())) {

            if (direction.equalsIgnoreCase("out") && action.equalsIgnoreCase("cmd")) {

                if(jobId.equals(DOCK_INFO_JOB_ID)) {
                    this.handleDockInfo(mqttMessage, mac);
                } else {
                    // Both ids stay 0 when the job id is not of the form "task:scheduleItem". The
                    // task-item lookup below then runs with (0, 0), and the other sources are
                    // tried if it finds nothing.
                    int task_id = 0;
                    int schedule_item_id = 0;

                    try {
                        // "12:7" gives task_id 12 and schedule_item_id 7. Extra colon-separated
                        // parts are ignored, and a non-numeric part or a missing second part
                        // leaves the values set so far.
                        String[] composite = jobId.split(":");
                        task_id = Integer.parseInt(composite[0]);
                        schedule_item_id = Integer.parseInt(composite[1]);
                    } catch (Exception ex) {
                        logger.warn("Could not split jobId: " + ex);
                    }

                    // First source: a scheduled task item whose composite key matches the job id.
                    // Its job type is the task item's action, and its dock comes from the schedule
                    // item.
                    DockTaskItemDbo taskItemDbo = this.dockTaskItemDao.findOneByDockScheduleItemIdAndDockTaskId(schedule_item_id, task_id);
                    if (taskItemDbo != null) {
                        List<String> jobDetail = new ArrayList<>();
                        // The schedule item is read without a null check, so a task item whose
                        // schedule item is missing makes this throw out of messageArrived.
                        DockScheduleItemDbo scheduleItemDbo = this.dockScheduleItemDao.findOne(schedule_item_id);
                        jobDetail.add(Integer.toString(scheduleItemDbo.getDockId()));
                        jobDetail.add(taskItemDbo.getAction());
                        logger.info("Message received for Dock ID : " + jobDetail.get(0) + " and job ID : " + jobId);

                        // The dock that owns the job must be the dock whose MAC sent the message;
                        // otherwise the reply is dropped but still acknowledged below.
                        if (this.isJobOfDock(mac, jobDetail)) {
                            handleMessage(mqttMessage.getPayload(), jobDetail, schedule_item_id, task_id,jobId);
                        }

                    } else if(this.dockJobIdMap.containsKey(jobId)) {

                        // Second source: an in-memory job registered under this id, already in the
                        // [dockId, jobType] shape.
                        List<String> jobDetail = this.dockJobIdMap.get(jobId);
                        logger.info("Message received for Dock ID : " + jobDetail.get(0) + " and job ID : " + jobId);
                        if (this.isJobOfDock(mac, jobDetail)) {
                            handleMessage(mqttMessage.getPayload(), jobDetail, schedule_item_id, task_id,jobId);
                        }

                    } else {

                        // Package list sent by the dock without a known job
                        if(jobId.contains("pkglist")) {
                            DockDbo dock = this.dockDao.findDistinctByMac(mac);
                            if (dock != null) {
                                logger.info("Handle external package list for " + dock.getDockId() + ":" + mac);
                                List<String> jobDetail = new ArrayList<>();
                                jobDetail.add(Integer.toString(dock.getDockId()));
                                jobDetail.add("pkglist");
                                handleMessage(mqttMessage.getPayload(), jobDetail, schedule_item_id, task_id, jobId);
                            }
                        } else {

                            logger.info("Checking job table for " + jobId);
                            // Last source: the persisted job table, which gives the dock id and
                            // job type.
                            JobDbo jobDbo = this.jobRepository.findByJobId(jobId);
                            if (jobDbo != null) {
                                logger.info("Found job for this id is type: " + jobDbo.getJobType());
                                List<String> jobDetail = new ArrayList<>();
                                jobDetail.add(Integer.toString(jobDbo.getJobDockId()));
                                jobDetail.add(jobDbo.getJobType());
                                if (this.isJobOfDock(mac, jobDetail)) {
                                    handleMessage(mqttMessage.getPayload(), jobDetail, schedule_item_id, task_id, jobId);
                                }
                            } else {
                                this.logger.warn("Job ID does not exist in system ignoring message ");
                            }
                        }
                    }
                }
                // Every non-empty out/cmd message is acknowledged, including ones that were
                // ignored or failed to match a job. The topic length is passed only as the
                // builder's starting capacity.
                this.sendAck(mac, jobId, last);
            } else {
                this.logger.warn("Unregistered topic received");
                this.sendAck(mac, jobId, last);
            }
        }  else {
            // Ack-for-ack: removing the id here means a repeated reply to the same id no longer
            // matches the shared map and falls through to the later lookups.
            if (this.dockJobIdMap.containsKey(jobId)) {
                this.dockJobIdMap.remove(jobId);
                logger.info("Ack for Ack received, removing job ID");
            } else {
                this.logger.warn("Static Job ID does not exist in system not removing anything ");
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        logger.info("Delivery completed");
    }

    /**
     * Compares dock ids as strings: jobDetail.get(0) must equal the decimal form of the MAC's dock
     * id, such as "42". An unknown MAC is also rejected.
     */
    private boolean isJobOfDock(String mac, List<String> jobDetail) {
        DockDbo dock = this.dockDao.findDistinctByMac(mac);
        if (dock == null || !Integer.toString(dock.getDockId()).equals(jobDetail.get(0))) {
            this.logger.warn("Job does not belong to the dock for [" + mac + "], ignoring message");
            return false;
        }
        return true;
    }

    /**
     * The acknowledgement goes to "<mac>/in/cmd/<jobId>" as an empty QoS 0 message. A publish
     * failure is only logged, so the dock gets no acknowledgement in that case.
     */
    private void sendAck(String mac, String jobId, int last){
        StringBuilder builtTopic = new StringBuilder(last);
        builtTopic.append(mac);
        builtTopic.append("/in/cmd/");
        builtTopic.append(jobId);
        try{
            byte[] raw= new byte[0];
            MqttMessage message = new MqttMessage(raw);
            message.setQos(0);
            this.mqttClientPub.publish(builtTopic.toString(), message);
        } catch  (MqttException e) {
            this.logger.info("ACK Client could not publish");
        }
    }

    /**
     * Fills DN, expiry and issue dates from a PEM certificate string and saves the row, returning
     * whether parsing succeeded. With clear set, it also drops the scheduled certificate and the
     * old CSR once they have been applied.
     */
    private boolean updateCertificateInformation(CertificateDbo certDbo, String certificate, boolean clear) {
        X509Certificate cert = X509CertUtils.parse(certificate);
        // X509CertUtils.parse returns null when the text is not a parsable certificate; in that
        // case nothing is saved and the result is false.
        if (cert != null && certificate != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Parsed certificate from collected_results successfully!");
            }
            certDbo.setCertificateDN(cert.getSubjectDN().getName());
            certDbo.setCertificateExpiryDate(cert.getNotAfter());
            certDbo.setCertificateIssueDate(cert.getNotBefore());
            if ( clear) {
                certDbo.setScheduledCertificate(null);
                certDbo.setCertificateOldCsr(null);
            }

            certDao.save(certDbo);
            return true;
        }
        return false;
    }

    /**
     * Completes the dock's jobs of one type with the current time, then deletes them. Completion
     * has to run before deletion, because the delete removes the rows the completion updates.
     */
    @Transactional
    private void clearDockJob(Integer dockId, String jobType) {
        jobRepository.completeDockJobByDockAndType(dockId, jobType, Calendar.getInstance().getTime());
        jobRepository.deleteDockAndType(dockId, jobType);
    }

    /**
     * Decodes a reply and dispatches on jobDetail.get(1), the job type, with separate handling for
     * successful and failed status. dockId comes from jobDetail.get(0). "handled" only drives the
     * final log line; an IOException or any other exception is logged and does not propagate to
     * Paho.
     */
    private void handleMessage(byte[] payload, List<String> jobDetail, int schedule_item_id, int task_id,String jobId) {

        MessagePack msgpack = new MessagePack();
        try {

            Value msgReceived = msgpack.read(payload);
            if ( msgReceived.isMapValue()) {
                this.logger.info("Map Message received");
                Map<String, Object> receivedMap = new HashMap<String, Object>();
                ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
                TypeReference<HashMap<String, Object>> typeRef
                    = new TypeReference<HashMap<String, Object>>() {
                };

                receivedMap = objectMapper.readValue(payload, typeRef);

                boolean status = (Boolean) receivedMap.get("status");
                String reason = receivedMap.get("reason").toString();

                boolean handled = false;
                // jobDetail.get(0) always holds a dock id in decimal form, because every caller in
                // messageArrived builds it from an integer.
                int dockId = Integer.parseInt(jobDetail.get(0));

                if (status) {
                    logger.info(jobDetail.get(1) + " command was successful");

                    // These four job types share one loop over the top-level keys. Because
                    // receivedMap is a HashMap, the order of "data" and "collected_results" is not
                    // fixed, so the install handling waits until after the loop.
                    if (jobDetail.get(1).equalsIgnoreCase("pkglist") || jobDetail.get(1).equalsIgnoreCase("interfaces") ||
                        jobDetail.get(1).equalsIgnoreCase("install_manual") ||  jobDetail.get(1).equalsIgnoreCase("Certificate") ) {

                        logger.info("Handling " + jobDetail.get(1) + " command");
                        String key;
                        Object value;
                        Object object;
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        int packageId = 0;

                        for (Map.Entry<String, Object> entrySet : receivedMap.entrySet()) {
                            key = entrySet.getKey();
                            value = entrySet.getValue();


                            if (key.equalsIgnoreCase("data")) {
                                dataMap = (Map<String, Object>) value;
                                // When "data" holds both "packages" and "interfaces", only the
                                // package list is processed.
                                if (dataMap.containsKey("packages")) {
                                    this.logger.info("Received message contains a package list, updating db now");


                                    object = dataMap.get("packages");
                                    Map<String, String> packageMap = (Map<String, String>) object;
                                    // The map pairs each package name with its version, for
                                    // example {"curl": "7.68"}.
                                    handlePkgList(packageMap, dockId);
                                    // Once the list is stored, every outstanding pkglist job of
                                    // this dock is completed and removed, whichever job id carried
                                    // the list.
                                    clearDockJob(dockId,"pkglist");
                                    handled = true;

                                } else if (dataMap.containsKey("interfaces")) {
                                    this.logger.info("Received message contains a interface list, updating db now");
                                    object = dataMap.get("interfaces");
                                    List<Map<String, Object>> interfaceMaps = (List<Map<String, Object>>) object;
                                    handleInterface(interfaceMaps, dockId);
                                    handled = true;
                                }
                            } else if (key.equalsIgnoreCase("collected_results") && jobDetail.get(1).equalsIgnoreCase("install_manual")){
                                object = value;
                                List<Map<String, Object>> collectedMaps = (List<Map<String, Object>>) object;
                                packageId = getPackageId(collectedMaps);
                            }  else if (key.equalsIgnoreCase("collected_results") && jobDetail.get(1).equalsIgnoreCase("Certificate") ){
                                this.logger.info("Received message contains certificate, updating db now");
                                // The three-int overload is the success path: it marks the task
                                // item successful and applies the scheduled certificate.
                                handleCertificate(dockId, schedule_item_id, task_id);
                                handled = true;
                            }
                        }

                        // Needs both a package id from collected_results and a task item on the
                        // dock's schedules for that package. If either is missing, nothing changes
                        // and "handled" stays false.
                        if (jobDetail.get(1).equalsIgnoreCase("install_manual")) {
                            if (packageId == 0) {
                                this.logger.error("Package could not be obtained, not handling install command");
                            } else {
                                this.logger.info("Package with id : " + packageId + " obtained for install command");
                                DockTaskItemDbo retrievedTaskItem = getTaskItem(dockId, packageId);
                                if (retrievedTaskItem != null) {
                                    this.logger.info("Task item with task id : " + retrievedTaskItem.getDockTaskItemPKDbo().getDockTaskId() + " and schedule item id : " + retrievedTaskItem.getDockTaskItemPKDbo().getDockScheduleItemId() + " obtained for install command");
                                    // The status is set here, but the task item is only saved
                                    // later inside handleInstall.
                                    retrievedTaskItem.setStatus("Successful");
                                    retrievedTaskItem.setStatusDescription("Package was successfully installed");
                                    retrievedTaskItem.setLastChangedBy(1);
                                    handleInstall(dockId, packageId, retrievedTaskItem);
                                    handled = true;
                                }
                            }
                        }
                    } else if (jobDetail.get(1).equalsIgnoreCase("get_cert_info")) {

                        logger.info("Handling " + jobDetail.get(1) + " command");
                        String key;
                        Object value;
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        int packageId = 0;

                        // The certificate row is keyed by dock id. A new row is created when none
                        // exists, so get_cert_info always saves a row once a "data" key is
                        // present.
                        CertificateDbo certDbo = certDao.findCertificateById(dockId);
                        if ( certDbo == null) {
                            certDbo = new CertificateDbo();
                            certDbo.setDockId(dockId);
                        }

                        for (Map.Entry<String, Object> entrySet : receivedMap.entrySet()) {
                            key = entrySet.getKey();
                            value = entrySet.getValue();

                            if (key.equalsIgnoreCase("data")) {
                                Map<String, Object> certInfoMap = new HashMap<String, Object>();
                                dataMap = (Map<String, Object>) value;
                                // cert_info values are stored as given: "subject" becomes the DN,
                                // and the date strings go through the row's convertToDate.
                                if (dataMap.containsKey("cert_info")) {

                                    for (Map.Entry<String, Object> dataEntrySet : dataMap.entrySet()) {
                                        String dataKey = dataEntrySet.getKey();
                                        Object dataValue = dataEntrySet.getValue();

                                        if (dataKey.equals("cert_info")) {
                                            certInfoMap = (Map<String, Object>)dataValue;
                                            for (Map.Entry<String, Object> certEntrySet : certInfoMap.entrySet()) {
                                                String certKey = certEntrySet.getKey();
                                                Object certValue = certEntrySet.getValue();
                                                if ( certKey.equalsIgnoreCase("subject")) {

                                                    certDbo.setCertificateDN(certValue.toString());
                                                }
                                                if ( certKey.equalsIgnoreCase("not_after")) {
                                                    certDbo.setCertificateExpiryDate(certDbo.convertToDate(certValue.toString()));
                                                }
                                                if ( certKey.equalsIgnoreCase("not_before")) {
                                                    certDbo.setCertificateIssueDate(certDbo.convertToDate(certValue.toString()));
                                                }
                                            }
                                        }
                                    }
                                }  else {
                                    logger.warn("Message does not contain certificate info");
                                }

                                certDao.save(certDbo);
                                // The websocket message carries the dock, reloaded by id, together
                                // with the updated certificate.
                                websocketService.notifyAll(new DockCertificateMessage(new ConverterDock().toDTOInstance(dockDao.findOne(dockId)), new ConverterCertificate().toDTOInstance(certDbo)));
                                handled = true;
                            }
                        }
                    } else if (jobDetail.get(1).equalsIgnoreCase("gen_csr")) {

                        logger.info("Handling " + jobDetail.get(1) + " command");
                        String key;
                        Object value;
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        // gen_csr needs an existing certificate row. Without one it only logs, yet
                        // it still counts as handled.
                        CertificateDbo retrievedCert = certDao.findCertificateById(dockId);

                        if ( retrievedCert != null) {
                            for (Map.Entry<String, Object> entrySet : receivedMap.entrySet()) {
                                key = entrySet.getKey();
                                value = entrySet.getValue();

                                if (key.equalsIgnoreCase("data")) {
                                    Map<String, Object> csrMap = new HashMap<String, Object>();
                                    dataMap = (Map<String, Object>) value;
                                    if (dataMap.containsKey("csr")) {
                                        // The dock's gen_csr jobs are closed before the CSR is
                                        // stored, and only when "data" contains a "csr" entry.
                                        clearDockJob(retrievedCert.getDockId(),"gen_csr");
                                        value = dataMap.get("csr");
                                        certDao.updateCsrByDockId(value.toString(), retrievedCert.getDockId());
                                        // Clients receive the CSR text together with the subject
                                        // that CertificateUtils reads from it.
                                        websocketService.notifyAll(new DockGenerateCSRMessage(new ConverterDock().toDTOInstance(dockDao.findOne(dockId)), value.toString(), CertificateUtils.getCSRSubject(value.toString())));
                                    } else {
                                        logger.warn("DataMap contains no certificate signing request");
                                    }
                                } else {
                                    // This warning fires for every top-level key other than
                                    // "data", such as "status" or "reason", not only when "data"
                                    // is absent.
                                    logger.warn("receivedMap contains no data");
                                }
                            }
                        } else {
                            logger.warn("Unable to retrieve certificate information");
                        }
                        handled = true;
                    }  else {
                        this.logger.warn("Unknown job type was received, no handler method for it");
                    }
                } else {
                    // For a failed command, "reason" is recorded on install and certificate task
                    // items.
                    this.logger.info("Command was unsuccessful, reason given : " + reason);
                    // Same package lookup as on success, but here the task item is marked Failed
                    // with the dock's reason and saved directly, without creating a dock-package
                    // link.
                    if (jobDetail.get(1).equalsIgnoreCase("install_manual")) {
                        int packageId = 0;
                        String key;
                        Object value, object;
                        for ( Map.Entry<String, Object> entrySet :  receivedMap.entrySet()){
                            key = entrySet.getKey();
                            value = entrySet.getValue();

                            if (key.equalsIgnoreCase("collected_results")){
                                object = value;
                                List<Map<String, Object>> collectedMaps = (List<Map<String, Object>>) object;
                                packageId = getPackageId(collectedMaps);
                            }
                        }
                        if (packageId == 0) {
                            this.logger.error("Package could not be obtained, not handling install command");
                        } else {
                            this.logger.info("Package with id : " + packageId + " obtained for install command");
                            DockTaskItemDbo retrievedTaskItem = getTaskItem(dockId, packageId);
                            if (retrievedTaskItem != null) {
                                this.logger.info("Task item with task id : " + retrievedTaskItem.getDockTaskItemPKDbo().getDockTaskId() + " and schedule item id : " + retrievedTaskItem.getDockTaskItemPKDbo().getDockScheduleItemId() + " obtained for install command");
                                retrievedTaskItem.setStatus("Failed");
                                retrievedTaskItem.setStatusDescription("Failed because " + reason);
                                retrievedTaskItem.setLastChangedBy(1);
                                this.dockTaskItemDao.save(retrievedTaskItem);
                                handled = true;
                            }
                        }
                    } else if (jobDetail.get(1).equalsIgnoreCase("Certificate") ) {
                        this.logger.info("dock Id " + dockId + " could not update certificate reason: " + reason);

                        // The String overload is the failure path: it only marks the task item
                        // Failed with the reason.
                        handleCertificate(schedule_item_id, task_id, reason);
                        handled = true;
                    } else if (jobDetail.get(1).equalsIgnoreCase("get_cert_info")) {

                        // Even with a failed status, the certificate may still be printed in
                        // collected_results; each "output" entry is parsed as a PEM certificate.
                        logger.info("Handling " + jobDetail.get(1) + " command");
                        String key;
                        Object value;
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        int packageId = 0;

                        CertificateDbo certDbo = certDao.findCertificateById(dockId);
                        if ( certDbo == null) {
                            certDbo = new CertificateDbo();
                            certDbo.setDockId(dockId);
                        }

                        for (Map.Entry<String, Object> entrySet : receivedMap.entrySet()) {
                            key = entrySet.getKey();
                            value = entrySet.getValue();

                            if (key.equalsIgnoreCase("collected_results") ) {
                                List<LinkedHashMap<String, Object>> collectedResultsMap = (List<LinkedHashMap<String, Object>>)entrySet.getValue();

                                for (LinkedHashMap<String, Object> v : collectedResultsMap) {
                                    for(String k : v.keySet()) {
                                        value = v.get(k);
                                        if (k.equalsIgnoreCase("output")) {
                                            String certificate = (String) value;
                                            // "handled" reflects the last output parsed. A row is
                                            // saved for each output that parses, with clear false,
                                            // so the scheduled certificate and old CSR are kept.
                                            handled = this.updateCertificateInformation(certDbo, certificate, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (handled) {
                    logger.info("Command " +jobDetail.get(1)+ " was handled" );
                } else {
                    logger.warn("Command " +jobDetail.get(1)+ " was not handled" );
                }
            } else {
                this.logger.error("Message couldn't be handled, unknown type of message");
            }
        } catch (IOException e) {
            this.logger.error("Message couldn't be converted from byte[] to value, handling empty message");
        } catch (Exception ex) {
            logger.error("General exception in callback: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Failure path for a Certificate job: the task item found by the composite ids is marked
     * Failed, with the dock's reason as its description.
     */
    private void handleCertificate(int schedule_item_id, int task_id, String reason) {
        this.logger.info("Handling failed attempt to update certificate");
        DockTaskItemDbo dockTaskItemDbo = this.dockTaskItemDao.findOneByDockScheduleItemIdAndDockTaskId(schedule_item_id, task_id);

        if (dockTaskItemDbo == null) {
            this.logger.error("Dock task Id for certificate update not found");
        } else {
            dockTaskItemDbo.setStatus("Failed");
            dockTaskItemDbo.setStatusDescription(reason);
            dockTaskItemDbo.setLastChangedBy(1);
            this.dockTaskItemDao.save(dockTaskItemDbo);
        }
    }

    /**
     * Success path for a Certificate job. It needs the certificate row, the task item and its
     * schedule, and stops with an error log at the first one missing. It then marks the item
     * successful, completes the schedule when no active items remain, and applies the scheduled
     * certificate.
     */
    private void handleCertificate(int dockId, int schedule_item_id, int task_id) {
        this.logger.info("Handling certificate");
        boolean restoreScheduleItem = false;
        CertificateDbo certDbo = certDao.findCertificateById(dockId);
        DockScheduleDbo dockScheduleDbo = null;
        DockTaskDbo dockTaskDbo = null;
        DockTaskItemDbo dockTaskItemDbo = null;

        if (certDbo == null) {
            this.logger.error("Certificate data not found(Does not exist)");
        } else {
            this.logger.debug("Certificate data found");

            dockTaskItemDbo = this.dockTaskItemDao.findOneByDockScheduleItemIdAndDockTaskId(schedule_item_id, task_id);
            if( dockTaskItemDbo == null)
            {
                this.logger.error("Dock task Id for certificate update not found");
            }  else {

                // The schedule is reached through the task item's schedule item, not through the
                // dock.
                dockScheduleDbo = this.dockScheduleDao.findByDockScheduleId(dockTaskItemDbo.getDockScheduleItemDbo().getDockScheduleId());

                if (dockScheduleDbo == null) {
                    this.logger.error("Dock schedule Id for certificate update not found");
                } else {
                    dockTaskItemDbo.setStatus("Successful");
                    dockTaskItemDbo.setStatusDescription("Certificate was successfully updated");
                    dockTaskItemDbo.setLastChangedBy(1);
                    this.dockTaskItemDao.save(dockTaskItemDbo);
                    this.logger.debug("Successfully updated dockTaskItem to status: Successfully");

                    // The count runs after the save above, so this item is no longer counted. If
                    // it was the schedule's last active item, the count is 0 and the schedule is
                    // closed.
                    long activeTaskItems = this.dockTaskItemDao.countActiveTaskItems(dockScheduleDbo.getDockScheduleId());
                    this.logger.info("There are " + activeTaskItems + " outstanding task items for " + schedule_item_id);
                    if (activeTaskItems == 0) {
                        dockScheduleDbo.setCompleted(Boolean.TRUE);
                        this.dockScheduleDao.save(dockScheduleDbo);
                        this.logger.debug("Successfully marked dockSchedule completed to true");
                    }

                    // Parses the certificate that was scheduled for the dock and, when it parses,
                    // clears it and the old CSR. If it does not parse, the task item is still
                    // marked Successful.
                    this.updateCertificateInformation(certDbo, certDbo.getScheduledCertificate(), true);
                    this.logger.debug("Successfully removed the certificate from database");
                }
            }
        }

        if ( restoreScheduleItem) {
            this.logger.warn("Could not update certificate. Reverting Schedule item to Pending status to allow another attempt at updating certificate");
            dockTaskItemDbo.setStatus("Pending");
            dockTaskItemDbo.setStatusDescription("Pending installation after previous attempt was not successful");
            dockTaskItemDbo.setLastChangedBy(1);
            this.dockTaskItemDao.save(dockTaskItemDbo);
        }
    }

    /**
     * Runs in two phases. First, every reported name and version pair missing from the package
     * table is created. Then the dock's links are rebuilt: it links the packages whose name and
     * version both match the report, and unlinks same-name packages with another version as well
     * as packages the dock no longer reports.
     */
    private void handlePkgList(Map<String, String> packageMap, int dockId) {
        ConverterPackage converterPackage = new ConverterPackage();
        ConverterDockPackage converterDockPackage = new ConverterDockPackage();
        PackageDbo packageDbo;
        int packageCount = 0;

        // All packages are loaded once and matched in memory; new rows are appended to this list,
        // so the second phase sees them too.
        List<PackageDbo> packageDbos = this.packageDao.findAll();

        for (Map.Entry<String, String> packageEntry : packageMap.entrySet()) {
            String packageName = packageEntry.getKey();
            String packageVersion = packageEntry.getValue();

            // Matching ignores case on both name and version, so "Curl"/"7.68" counts as an
            // existing "curl"/"7.68".
            if (packageDbos.stream().anyMatch(dbo -> dbo.getName().equalsIgnoreCase(packageName))) {
                if (packageDbos.stream().anyMatch(dbo -> dbo.getName().equalsIgnoreCase(packageName)
                        && dbo.getVersion().equalsIgnoreCase(packageVersion))) {
                    this.logger.debug("Package " + packageName + " with version " + packageVersion + " already exists");
                } else {
                    this.logger.debug("Creating package "+packageName+" with differant version "+packageVersion);
                    packageDbo = converterPackage.toDBOInstance(packageName, packageVersion, this.configAttributes);
                    packageDbos.add(packageDbo);
                    packageCount++;
                }
            } else {
                this.logger.debug("Creating new package "+packageName+" with version "+packageVersion);
                packageDbo = converterPackage.toDBOInstance(packageName, packageVersion, this.configAttributes);
                packageDbos.add(packageDbo);
                packageCount++;
            }
        }

        if (packageCount <= 0) {
            this.logger.info("No new packages to be added with package list");
        } else {
            // The whole list is saved, existing rows included, but only when at least one package
            // was new.
            this.packageDao.save(packageDbos);
            this.logger.info(packageCount + " packages added to DB");
        }


        // The link table and online date are updated only for an existing dock; the package rows
        // above are saved either way.
        DockDbo dockDbo = dockDao.findOne(dockId);

        if ( dockDbo != null) {
            this.logger.info("Dock exists with the id " + dockId + " updating link table");
            List<DockPackageDbo> newDockPackageDbos = new ArrayList<>();
            List<DockPackageDbo> oldDockPackagesDbos = new ArrayList<>();
            Iterator iterator = packageDbos.iterator();
            PackageDbo iterateDbo;
            DockPackageDbo retrievedDockPackage;
            // Every known package is checked against every reported entry, so the loop grows with
            // the package table times the report size.
            while (iterator.hasNext()) {
                Boolean packageHandled = false;
                iterateDbo = (PackageDbo) iterator.next();
                Iterator it = packageMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> packageEntry = (Map.Entry<String, String>) it.next();
                    String packageName = packageEntry.getKey();
                    String packageVersion = packageEntry.getValue();

                    // Example: the dock reports {"curl": "7.68"} and the table holds curl 7.58
                    // (linked) and curl 7.68. The 7.68 row is linked, reusing any existing link,
                    // and the 7.58 link is queued for removal.
                    if (iterateDbo.getName().equalsIgnoreCase(packageName)) {

                        retrievedDockPackage = this.dockPackageDao.findByDockIdAndPackageId(dockId
                                , iterateDbo.getPackageId());
                        if (iterateDbo.getVersion().equalsIgnoreCase(packageVersion)) {

                            if (retrievedDockPackage == null) {
                                retrievedDockPackage = converterDockPackage.toDBOInstance(dockId, iterateDbo.getPackageId());
                            }

                            this.logger.debug("Creating new link package " + iterateDbo.getName() + " with version " + iterateDbo.getVersion());
                            newDockPackageDbos.add(retrievedDockPackage);
                        } else {
                            if (retrievedDockPackage != null) {
                                this.logger.info("Removing link package " + iterateDbo.getName() + " with version " + iterateDbo.getVersion());
                                oldDockPackagesDbos.add(retrievedDockPackage);
                            }
                        }
                        packageHandled = true;
                    }
                }
                // A package whose name the dock did not report at all loses its link, if it had
                // one.
                if (!packageHandled) {
                    retrievedDockPackage = this.dockPackageDao.findByDockIdAndPackageId(dockId
                            , iterateDbo.getPackageId());

                    if (retrievedDockPackage != null) {
                        this.logger.info("Removing deprecated package " + iterateDbo.getName()
                                + " with version " + iterateDbo.getVersion());
                        oldDockPackagesDbos.add(retrievedDockPackage);
                    }
                }
            }
            // New links are saved before stale ones are deleted; the deletes go by the composite
            // key of dock id and package id.
            dockPackageDao.save(newDockPackageDbos);
            this.logger.info(newDockPackageDbos.size() + " packages linked");
            if (ValidateInternal.isNotNullOrEmpty(oldDockPackagesDbos)) {
                oldDockPackagesDbos.forEach(deleteDbo -> this.dockPackageDao.deleteByDockIdAndPackageId(deleteDbo.getDockPackagePKDbo().getDockId(),deleteDbo.getDockPackagePKDbo().getPackageId()));
            }


            SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            // Receiving a package list counts as the dock being online now.
            dockDbo.setLastOnline(date);
            dockDao.save(dockDbo);
            this.logger.info("Dock updated with online date");
            websocketService.notifyAll(new DockPackageListMessage(new ConverterDock().toDTOInstance(dockDbo)));
        } else {
            this.logger.warn("No dock exists with the id " + dockId + " not updating link table");
        }
    }

    /**
     * Records the dock's IP from the interface whose name equals the configured dock interface,
     * using the "addr" of that interface's first address. It also refreshes the dock's online time
     * and notifies clients.
     */
    public void handleInterface(List<Map<String, Object>> interfaceMaps, int dockId) {
        Iterator mapIterator = interfaceMaps.iterator();
        String address = "0.0.0.0";
        Map<String, Object> interfaceMap = new HashMap<String, Object>();
        List<Map<String, Object>> addressMaps;
        Map<String, Object> addressMap;
        String interfaceName;
        // All interfaces are scanned, so if more than one carries the configured name, the last
        // one wins.
        while (mapIterator.hasNext()) {
            interfaceMap = (Map<String, Object>) mapIterator.next();
            if (interfaceMap.containsKey("name")) {
                interfaceName = (String) interfaceMap.get("name");
                if (ObjectUtils.nullSafeEquals(interfaceName, this.configAttributes.getDockInterface())) {
                    addressMaps = (List<Map<String, Object>>) interfaceMap.get("addresses");
                    if (!ObjectUtils.isEmpty(addressMaps)) {
                        addressMap = addressMaps.get(0);
                        address = addressMap.get("addr").toString();
                    } else {
                        this.logger.warn("No address for the interface, using default");
                    }
                }
            } else {
                this.logger.warn("Object does not contain 'name'");
            }
        }
        DockDbo dockDbo = dockDao.findOne(dockId);
        if ( dockDbo == null) {
            this.logger.warn("Dock does not exist to update ip");
        } else {
            dockDbo.setLastIp(address);
            SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            dockDbo.setLastOnline(date);
            dockDao.save(dockDbo);
            this.logger.info("Dock updated with new ip and online date");
            websocketService.notifyAll(new DockIPChangeMessage(new ConverterDock().toDTOInstance(dockDbo)));
        }
    }

    /**
     * Links the package to the dock if it is not linked yet, tagging the new link with the task
     * item's schedule, then saves the task item with the status the caller set.
     */
    public void handleInstall(int dockId, int packageId, DockTaskItemDbo dockTaskItemDbo) {

        // The schedule item is assumed to exist; a null result makes the next line throw.
        DockScheduleItemDbo retrievedScheduleItem = dockScheduleItemDao.findOne(dockTaskItemDbo.getDockTaskItemPKDbo().getDockScheduleItemId());
        int dockScheduleId = retrievedScheduleItem.getDockScheduleId();
        DockPackageDbo retrievedDockPackage = this.dockPackageDao.findByDockIdAndPackageId(dockId, packageId);
        ConverterDockPackage converterDockPackage;
        // An existing link keeps its original schedule id; only a new link takes this schedule.
        if(retrievedDockPackage == null) {
            converterDockPackage = new ConverterDockPackage();
            retrievedDockPackage = converterDockPackage.toDBOInstance(dockId,packageId);
            retrievedDockPackage.setDockScheduleId(dockScheduleId);
            this.dockPackageDao.save(retrievedDockPackage);
        }
        this.dockTaskItemDao.save(dockTaskItemDbo);
    }

    /**
     * Logs each installed package name with its version.
     */
    public void printPackages(Map<String, String> packageMap) {
        Iterator it = packageMap.entrySet().iterator();
        Map.Entry<String, String> packageEntry;
        String packageName;
        String packageVersion;
        while (it.hasNext()) {
            packageEntry = (Map.Entry<String, String>) it.next();
            packageName = packageEntry.getKey();
            packageVersion = packageEntry.getValue();
            this.logger.info("Package : " + packageName + ", is installed, version : " + packageVersion);
        }
    }

    /**
     * Logs each collected command with its output.
     */
    public void printResults(List<Map<String, Object>> collectedMaps) {
        Iterator mapIterator = collectedMaps.iterator();
        String commandOutput;
        String command;
        Map<String, Object> collectedMap = new HashMap<String, Object>();
        while (mapIterator.hasNext()) {
            collectedMap = (Map<String, Object>) mapIterator.next();
            commandOutput = (String) collectedMap.get("output");
            command = (String) collectedMap.get("command");
            this.logger.info("Command : " + command + "\nOutput of command : " + commandOutput);
        }
    }

    /**
     * Returns the id of the first package whose URL, case ignored, matches a URL found in a
     * collected "command", or 0 when none matches. Callers treat 0 as "not found".
     */
    public int getPackageId(List<Map<String, Object>> collectedMaps) {
        Iterator mapIterator = collectedMaps.iterator();
        Map<String, Object> collectedMap = new HashMap<String, Object>();
        String command;
        String url;
        PackageDbo retrievedPackage;

        while (mapIterator.hasNext()) {
            collectedMap = (Map<String, Object>) mapIterator.next();
            command = (String) collectedMap.get("command");
            url = ExtractUtils.extractURL(command);
            // A command with no URL ends the search at once with 0, even if a later command would
            // have matched.
            if(url == null) {
                this.logger.error("Could not extract package URL from "+command);
                return 0;
            } else {
                retrievedPackage = this.packageDao.findOneByUrlAllIgnoreCase(url);
                if (retrievedPackage != null) {
                    return retrievedPackage.getPackageId();
                }
            }
        }
        return 0;
    }

    // Finds the task item of the dock's schedules that installs the given package
    public DockTaskItemDbo getTaskItem(int dockId, int packageId){
        DockDbo dockDbo = dockDao.findOne(dockId);
        if ( dockDbo == null) {
            this.logger.error("No dock exists with the id " + dockId + " not handling command");
            return null;
        } else {
            // The dock's schedule items give two id lists: the item ids, used to filter at the
            // end, and the schedule ids, used to find the package's tasks.
            List<DockScheduleItemDbo> retrievedSheduleItems = this.dockScheduleItemDao.findAllByDockId(dockId);
            if( ValidateInternal.isNullOrEmpty(retrievedSheduleItems))
            {
                this.logger.error("Dock is not linked with schedule, ignoring rest of command");
            } else {
                List<Integer> dockScheduleItemIds = new ArrayList<>();
                List<Integer> dockScheduleIds = new ArrayList<>();
                retrievedSheduleItems.forEach(scheduleItem -> {dockScheduleItemIds.add(scheduleItem.getDockScheduleItemId());
                    dockScheduleIds.add(scheduleItem.getDockScheduleId());});
                // Only tasks on this dock's schedules that install the given package qualify.
                List<DockTaskDbo> retrievedTasks = this.dockTaskDao.findByDockScheduleIdsAndPackageId(dockScheduleIds,packageId);
                if( ValidateInternal.isNullOrEmpty(retrievedTasks))
                {
                    this.logger.error("No Task found for install command, ignoring rest of command");
                } else {
                    List<Integer> dockTaskIds = new ArrayList<>();
                    retrievedTasks.forEach(task -> dockTaskIds.add(task.getDockTaskId()));
                    List<DockTaskItemDbo> retrievedTaskItems = this.dockTaskItemDao.findByDockTaskIds(dockTaskIds);
                    DockTaskItemDbo retrievedTaskItem = null;
                    if( ValidateInternal.isNullOrEmpty(retrievedTaskItems))
                    {
                        this.logger.error("No Task Items found for install command, ignoring rest of command");
                    } else {
                        // The task items of those tasks may belong to other docks' schedule items,
                        // so only items whose schedule item is this dock's are kept. When several
                        // qualify, the last one in list order is returned.
                        for(DockTaskItemDbo taskItem: retrievedTaskItems) {
                            if( dockScheduleItemIds.contains(taskItem.getDockTaskItemPKDbo().getDockScheduleItemId())) {
                                retrievedTaskItem = taskItem;
                            }
                        }
                        if(retrievedTaskItem == null) {
                            this.logger.error("No Task Item found for install command, ignoring rest of command");
                        } else {
                            return retrievedTaskItem;
                        }
                    }
                }
            }
            // Reached when any lookup step above came back empty.
            return null;
        }
    }
}
