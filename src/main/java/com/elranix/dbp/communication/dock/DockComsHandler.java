package com.elranix.dbp.communication.dock;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.websocket.WebsocketService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Listens broker to process commands' return messages and docks' status updates.
 */

public class DockComsHandler implements Runnable {
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	private ConfigAttributes configAttributes;
    private DockRepository dockDao;
    private PackageRepository packageDao;
	private DockPackageRepository dockPackageDao;
    private DockTaskRepository dockTaskDao;
    private DockTaskItemRepository dockTaskItemDao;
    private DockScheduleItemRepository dockScheduleItemDao;
	private ConcurrentHashMap<String, List<String>> dockJobIdMap;
	private ReadWriteLock dockJobLock;
    private CertificateRepository certDao;
	private DockScheduleRepository dockScheduleDao;
	private JobRepository jobRepository;
	private WebsocketService websocketService;

	/**
	 * Constructor of the class
	 * @param configAttributes parameters from the configuration file
	 * @param dockDao dock data access class
	 * @param packageDao software package data access class
	 * @param dockPackageDao dock software package data access class
	 * @param dockTaskDao dock task data access class
	 * @param dockTaskItemDao dock task item data access class
	 * @param dockScheduleItemDao dock schedule item data access class
	 * @param dockJobIdMap HashMap for the the MQTT jobIds of the schedules of a dock
	 * @param dockJobLock lock of the dockJobIdMap
	 * @param certDao certificate data access class
	 * @param dockScheduleDao dock schedule data access class
	 * @param jobRepository job data access class
	 * @param websocketService web socket sessions that get the dock job messages
	 */
	public DockComsHandler(ConfigAttributes configAttributes, DockRepository dockDao, PackageRepository packageDao, 
			DockPackageRepository dockPackageDao, DockTaskRepository dockTaskDao, 
			DockTaskItemRepository dockTaskItemDao, 
			DockScheduleItemRepository dockScheduleItemDao,
			ConcurrentHashMap<String, List<String>> dockJobIdMap, 
			ReadWriteLock dockJobLock, CertificateRepository certDao,
			DockScheduleRepository dockScheduleDao, JobRepository jobRepository, WebsocketService websocketService) {
    	
		this.configAttributes = configAttributes;
        this.dockDao = dockDao;
        this.packageDao = packageDao;
        this.dockPackageDao = dockPackageDao;
        this.dockTaskDao = dockTaskDao;
        this.dockTaskItemDao = dockTaskItemDao;
        this.dockScheduleItemDao = dockScheduleItemDao;
        this.dockJobIdMap = dockJobIdMap;
        this.dockJobLock = dockJobLock;
        this.certDao = certDao;
        this.dockScheduleDao = dockScheduleDao;
        this.jobRepository = jobRepository;
        this.websocketService = websocketService;
    }
    
    /**
     * Connect broker as dock command client.
     * @param dataStore a data store object for storing persisted messages
     * @param conOpt connect options for the client connection
     * @return established client connection
     */
    private MqttAsyncClient connectClientCommand(MqttDefaultFilePersistence dataStore, MqttConnectOptions conOpt) {
        // Retries every second until the connect call succeeds, so this never returns null, but it
        // can block indefinitely while the broker is unreachable.
        MqttAsyncClient clientCommand = null;
        boolean success = false;
        while (!success) {
            try {
                // Every attempt builds a new client with a new random client id.
                clientCommand = new MqttAsyncClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);
                // The callback is set before connecting so that messages and connection loss reach
                // it from the start.
                clientCommand.setCallback(new DockComsCallback(clientCommand, configAttributes, dockDao, 
                		packageDao, dockPackageDao, dockTaskDao, dockTaskItemDao, dockScheduleItemDao,
                		dockJobIdMap, dockJobLock, certDao, dockScheduleDao, jobRepository, websocketService));
                // Connect on the async client returns without waiting for the broker, so the call
                // waits on its token; a connect that fails there throws and is retried below.
                clientCommand.connect(conOpt).waitForCompletion();
                logger.info("Client initialized for dock commands");
                success = true;
            }
            catch(Exception e) {
            	logger.error("Client couldn't be initialized for dock commands, retrying");
            	success = false;
            	if (clientCommand != null) {
            		try {
            			clientCommand.close();
            		} catch (MqttException ex) {
            			logger.error("Caught exception when closing command client");
            		}
            	}
            	try {
                    TimeUnit.SECONDS.sleep(1);
                }
                catch(InterruptedException ie) {
                	logger.warn("Sleep interupted, retrying initialization of dock client for commands");
                }
            }    
        }
        return clientCommand;
    }
        
    /**
     * Subscribes dock command messages topic.
     * @param clientCommand the established client connection
     */
    private void subscribeClientCommand(MqttAsyncClient clientCommand) {
        boolean success = false;
        while (!success) {
	        try {
	            int subQoS = 0;
	            // QoS 0 delivers at most once, and a lost message is never redelivered. Each '+'
	            // matches exactly one topic level, e.g. "A/out/cmd/B".
	            clientCommand.subscribe("+/out/cmd/+", subQoS);
	            logger.info("Client subsrcibed for dock commands");
	            success = true;
	        }
	        catch(Exception e) {
	        	logger.error("Client couldn't subscribe to topic of docks commands, retrying");
	        	success = false;
	        	try {
                    TimeUnit.SECONDS.sleep(1);
                }
                catch(InterruptedException ie) {
                	logger.warn("Sleep interupted, retrying subscribing to dock topic for commands");
                }
	        }
        }
    }
        
    /**
     * Connect broker as dock status client.
     * @param dataStore a data store object for storing persisted messages
     * @param conOpt connect options for the client connection
     * @return established client connection
     */
    private MqttAsyncClient connectClientStatus(MqttDefaultFilePersistence dataStore, MqttConnectOptions conOpt) {
    	MqttAsyncClient clientStatus = null;
    	boolean success = false;
        while (!success) {
            try {
                // Uses the same connect options as the command client, with its own persistence store.
                clientStatus = new MqttAsyncClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);
                clientStatus.setCallback(new DockStatusCallback(clientStatus, configAttributes,
                		dockDao, dockJobLock, dockJobIdMap, certDao, jobRepository));
                clientStatus.connect(conOpt).waitForCompletion();
                logger.info("Client initialized for dock status");
                success = true;
            }
            catch(Exception e) {
            	logger.error("Client couldn't be initialized for dock status, retrying");
            	success = false;
            	if (clientStatus != null) {
            		try {
            			clientStatus.close();
            		} catch (MqttException ex) {
            			logger.error("Caught exception when closing status client");
            		}
            	}
                try {
                    TimeUnit.SECONDS.sleep(1);
                }
                catch(InterruptedException ie) {
                	logger.warn("Sleep interupted, retrying initialization of dock client for status");
                }
            }    
        }
        return clientStatus;
    }
    
    /**
     * Subscribes docks status updates topic.
     * @param clientStatus the established client connection
     */
    private void subscribeClientStatus(MqttAsyncClient clientStatus) {
        boolean success = false;
        while (!success) {
	        try {
	            int subQoS = 0;
	            // MQTT wildcards never match topics that start with '$', so this system topic
	            // needs its own subscription; the '+' stands for one connection name per message.
	            clientStatus.subscribe("$SYS/broker/connection/+/state", subQoS);
	            logger.info("Client subsrcibed for dock status");
	            success = true;
	        }
	        catch(Exception e) {
	        	logger.error("Client couldn't subscribe to topic of docks status, retrying");
	        	success = false;
	        	try {
                    TimeUnit.SECONDS.sleep(1);
                }
                catch(InterruptedException ie) {
                	logger.warn("Sleep interupted, retrying subscribing to dock topic for status");
                }
	        }
        }
    }
    
    /**
     * Start two MQTT clients with requested connect options.
     */
    public void run() {        
        MqttAsyncClient clientCommand = null;
        MqttAsyncClient clientStatus = null;
        
        //create a data store for each client and connect options to start the clients
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttDefaultFilePersistence statusStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
        MqttConnectOptions conOpt = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions or queued messages for these
        // clients, so the topics must be subscribed again after every reconnect, as the loop below
        // does.
        conOpt.setCleanSession(true);

        // Both calls block until they succeed, so the status client only starts once the command
        // client is up.
        clientCommand = connectClientCommand(dataStore, conOpt);
        clientStatus = connectClientStatus(statusStore, conOpt);
        
        // Subscribing happens only after both clients have connected.
        subscribeClientCommand(clientCommand);
        subscribeClientStatus(clientStatus);
        
        boolean running = true;
        //check if clients are still connected to the broker after the given interval
        while (running) {
        	// If clients are not connected then reconnect
        	if (!clientCommand.isConnected()) {
        		try {
					// The old client is closed before its replacement is built. A failed close is
					// only logged and does not stop the reconnect.
					clientCommand.close();
				} catch (MqttException ex) {
					logger.error("Caught exception when closing command client");
				}
        		clientCommand = connectClientCommand(dataStore, conOpt);
        		subscribeClientCommand(clientCommand);	        		
        	}
        	
        	if (!clientStatus.isConnected()) {
    			try {
    				clientStatus.close();
				} catch (MqttException ex) {
					logger.error("Caught exception when closing status client");
				}
        		clientStatus = connectClientStatus(statusStore, conOpt);
        		subscribeClientStatus (clientStatus);
        	}
        	
            try {
                // Connections are checked every 300 seconds, so a dropped client can stay
                // disconnected for up to five minutes.
                TimeUnit.SECONDS.sleep(300);
            }
            catch(InterruptedException ie) {
            	logger.warn("Sleep interupted, exit DockComsHandler");
            	// Only an interrupt during this sleep ends the loop and the thread. Interrupts
            	// during the connect or subscribe retries are logged and retrying continues. The
            	// clients are not closed on exit.
            	running = false;
            }
        }
        
    }
}
