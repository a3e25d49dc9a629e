/*
 * Starts the MQTT side of key communication. It creates two asynchronous clients, one with a
 * KeyComsCallback for key command results and one with a KeyStatusCallback for key notifications,
 * and connects each, retrying every second until it succeeds. Only after both are connected does
 * it subscribe the first client to +/out/key/+/result and the second to +/out/key/+/notification,
 * again retrying each once a second. The repositories, lock and schedule service it receives are
 * only passed on to the two callbacks.
 */
package com.elranix.dbp.communication.key;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.repository.DockKeyRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.service.DockScheduleService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class KeyComsHandler implements Runnable{
	protected final Log logger = LogFactory.getLog(getClass());
	
	private ConfigAttributes configAttributes;
	private PackageRepository packageDao;
	private DockRepository dockDao;
	private DockPackageRepository dockPackageDao;
	private DockKeyRepository dockKeyDao;
	private KeyRepository keyDao;
	private KeyTaskRepository keyTaskDao;
	private KeyTaskItemRepository keyTaskItemDao;
	private KeyScheduleRepository keyScheduleDao;
	private KeyScheduleItemRepository keyScheduleItemDao;
	private ReadWriteLock keyJobLock;
	private DockScheduleService dockScheduleService;

	public KeyComsHandler(ConfigAttributes configAttributes,
			PackageRepository packageDao, DockRepository dockDao,
			DockPackageRepository dockPackageDao, DockKeyRepository dockKeyDao,
			KeyRepository keyDao, KeyTaskRepository keyTaskDao, KeyTaskItemRepository keyTaskItemDao,
			KeyScheduleRepository keyScheduleDao, KeyScheduleItemRepository keyScheduleItemDao, ReadWriteLock keyJobLock,
			DockScheduleService dockScheduleService) {
		this.configAttributes = configAttributes;
		this.packageDao = packageDao;
		this.dockDao = dockDao;
		this.dockPackageDao = dockPackageDao;
		this.dockKeyDao = dockKeyDao;
		this.keyDao = keyDao;
		this.keyTaskDao = keyTaskDao;
		this.keyTaskItemDao = keyTaskItemDao;
		this.keyScheduleDao = keyScheduleDao;
		this.keyScheduleItemDao = keyScheduleItemDao;
		this.keyJobLock = keyJobLock;
		this.dockScheduleService = dockScheduleService;
	}

	/**
	 * Blocks in its retry loops until both clients are connected and subscribed, then returns;
	 * from then on, messages are handled by the callbacks on the client library's threads. An
	 * interrupt never stops the loops, because each interrupted sleep is only logged.
	 */
	@Override
	public void run() {
		MqttAsyncClient clientCommand = null;
		MqttAsyncClient clientStatus = null;
		// Set up persistence for each client and connection to MQTT broker
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
		// Each client gets its own persistence object, though both use the same backup directory.
		MqttDefaultFilePersistence statusStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
    	MqttConnectOptions conOpt = new MqttConnectOptions();
    	// With a clean session the broker keeps no subscriptions across a reconnect, which is why
    	// KeyComsCallback subscribes again in connectionLost.
    	conOpt.setCleanSession(true);
		
		//Initial subscriber for all command results connected to dock to read results for key task
    	boolean success = false;
    	while(!success){
    		try
    		{// New client instance
    			// Every attempt builds a fresh client with a newly generated id. The callback is
    			// given this same client so that it can reconnect and resubscribe it after a lost
    			// connection.
    			clientCommand = new MqttAsyncClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(),dataStore);
    			clientCommand.setCallback(new KeyComsCallback(clientCommand, configAttributes, 
    					packageDao, dockDao, dockKeyDao, keyDao, 
    					keyTaskDao, keyTaskItemDao, keyScheduleDao, keyScheduleItemDao, keyJobLock));
    			// An async connect returns before the connection is up, so the call waits on its
    			// token; a connect that fails there throws and is retried.
    			clientCommand.connect(conOpt).waitForCompletion();
    			logger.info("Client initialized for key commands");
    			success=true;
    		} 
    		catch (Exception e) 
    		{	//couldnt connect, wait .. and loop round again
    			logger.error("Client couldn't be initialized for key commands, retrying");
    			success=false;
    			// A failed client is closed before the next attempt creates another, so its
    			// resources are released; an exception from close is only logged.
    			if (clientCommand != null) {
    				try {
    					clientCommand.close();
    				} catch (MqttException e1) {
    					logger.error("Caught exception when closing key command client");
    				}
    			}
    			try
    			{// sleep for a second and then retry
    				TimeUnit.SECONDS.sleep(1);
    			} catch (InterruptedException e1) 
    			{
    				logger.warn("Sleep interupted, retrying initialization of client for key commands");
    			}
    		}
    	}
		//Initial subscriber for status of keys if they are connected to dock
    	success = false;
    	//Sub on separate client
    	while(!success){
    		try
    		{// New client instance
    			// This client is built the same way as the command client but with its own
    			// persistence object and a KeyStatusCallback, which also receives the dock package
    			// repository and the schedule service.
    			clientStatus = new MqttAsyncClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(),statusStore);
    			clientStatus.setCallback(new KeyStatusCallback(clientStatus, configAttributes, 
    					packageDao, dockDao, dockPackageDao, dockKeyDao, 
    					keyDao, keyScheduleDao, keyScheduleItemDao, keyTaskDao, keyTaskItemDao,
    					keyJobLock, dockScheduleService));
    			clientStatus.connect(conOpt).waitForCompletion();
    			logger.info("Client initialized for key status");
    			success=true;
    		} 
    		catch (Exception e) 
    		{	//couldnt connect, wait .. and loop round again
    			logger.error("Client couldn't be initialized for key status, retrying");
    			success=false;
    			if (clientStatus != null) {
    				try {
    					clientStatus.close();
    				} catch (MqttException e1) {
    					logger.error("Caught exception when closing key status client");
    				}
    			}
    			try
    			{// sleep for a second and then retry
    				TimeUnit.SECONDS.sleep(1);
    			} catch (InterruptedException e1) 
    			{
    				logger.warn("Sleep interupted, retrying initialization of client for key status");
    			}
    		}
    	}
    	
    	// Subcribe key
    	success = false;
    	while(!success){
    		try
    		{
    			// QoS 0 means results are delivered at most once, and a message lost in transit is
    			// not resent. Subscribe on the async client returns without waiting for the
    			// broker's acknowledgement, so this loop retries only when the call itself throws.
    			final int subQoS = 0;
    			clientCommand.subscribe("+/out/key/+/result",subQoS);
    			logger.info("Client subsrcibed for key commands");
    			success=true;
    		} 
    		catch (Exception e) 
    		{	
    			logger.error("Client couldn't subscribe to topic of key commands, retrying");
    			success=false;
    			try
    			{// sleep for a second and then retry
    				TimeUnit.SECONDS.sleep(1);
    			} catch (InterruptedException e1) 
    			{
    				logger.warn("Sleep interupted, retrying subscribing to key topic for commands");
    			}
    		}
    	}
    	
    	// Subcribe status
    	success = false;
    	while(!success){
    		try
    		{
    			final int subQoS = 0;
    			// Runs only after the result subscription has succeeded, because the loops run one
    			// after another on this thread.
    			clientStatus.subscribe("+/out/key/+/notification",subQoS);
    			logger.info("Client subsrcibed for key status");
    			success=true;
    		} 
    		catch (Exception e) 
    		{	
    			logger.error("Client couldn't subscribe to topic of keys status, retrying");
    			success=false;
    			try
    			{// sleep for a second and then retry
    				TimeUnit.SECONDS.sleep(1);
    			} catch (InterruptedException e1) 
    			{
    				logger.warn("Sleep interupted, retrying subscribing to key topic for status");
    			}
    		}
    	}

	}

}
