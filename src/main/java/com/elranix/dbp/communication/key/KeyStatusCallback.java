package com.elranix.dbp.communication.key;

import com.elranix.dbp.communication.utils.MqttUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockKeyDbo;
import com.elranix.dbp.persistence.dbo.DockKeyPKDbo;
import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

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
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

/**
 * Handles key notifications on "<mac>/out/key/<serial>/notification". Each one relinks the key to
 * that dock and, if an active schedule has a pending upgrade for the key, sends one install
 * request.
 */
public class KeyStatusCallback implements MqttCallback {

	/**
	 * Logger (logs with the LogFactory library followed by the overall project.)
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	

	/* Instance Variables */
	ConfigAttributes configAttributes;

	/* MQTT clients, repositories and services */
	private MqttAsyncClient mqttClientSub;	
	private MqttAsyncClient mqttClientPub;
	private PackageRepository packageDao;
	private DockRepository dockDao;
	private DockPackageRepository dockPackageDao;
	private DockKeyRepository dockKeyDao;
	private KeyRepository keyDao;
	private KeyScheduleRepository keyScheduleDao;
	private KeyScheduleItemRepository keyScheduleItemDao;
	private KeyTaskRepository keyTaskDao;
	private KeyTaskItemRepository keyTaskItemDao;
	private final DockScheduleService dockScheduleService;
	
	
	/**
	 * Constructor
	 * 
	 * Instantiates some variables from the attributes and instantiates a new MQTT client based on these attributes.
	 */
	public KeyStatusCallback(MqttAsyncClient listeningClient, ConfigAttributes configAttributes, PackageRepository packageDao,
			DockRepository dockDao, DockPackageRepository dockPackageDao, DockKeyRepository dockKeyDao, KeyRepository keyDao,
			KeyScheduleRepository keyScheduleDao, KeyScheduleItemRepository keyScheduleItemDao,
			KeyTaskRepository keyTaskDao, KeyTaskItemRepository keyTaskItemDao, ReadWriteLock keyJobLock, DockScheduleService dockScheduleService) {
		
		/* Sets the listening client */
		this.mqttClientSub = listeningClient;
		
		/* Get the attributes passed in */
		this.configAttributes = configAttributes;
		
		/* Init all the dao objects */
		this.packageDao = packageDao;
		this.dockDao = dockDao;
		this.dockPackageDao = dockPackageDao;
		this.dockKeyDao = dockKeyDao;
		this.keyDao = keyDao;
		this.keyScheduleDao = keyScheduleDao;
		this.keyScheduleItemDao = keyScheduleItemDao;
		this.keyTaskItemDao = keyTaskItemDao;
		this.keyTaskDao = keyTaskDao;
		this.dockScheduleService = dockScheduleService;
		
		/* Init a connect options object */
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(true);

		// Data persistence managed internally.
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());

		/* Instantiate the client (based on supplied attributes) */
		boolean success = false;
		// The constructor blocks until the publishing client connects, retrying every second. An
		// interrupt during the pause is logged and the loop keeps going, so it never gives up.
		while (!success) {
			try {
				// A fresh client with a random client id is built on each attempt, so a failed
				// attempt leaves no id conflict behind.
				mqttClientPub = new MqttAsyncClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);
				mqttClientPub.connect(conOpt);
				logger.info("Client initialized for docks, this is for publishing ACKs");
				success = true;
			} catch (MqttException e) {
				logger.error("Client could not be created for publishing ACK, retrying");
				success = false;
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {
					logger.warn("Sleep interupted, retrying initialization of dock ACK client");
				}
			}
		}


		/* Confirmation of the new callback object */
		logger.info("Key status callback constructed");
	}

	/**
	 * Connection lost is called if the connection with the broker is lost for some reason. 
	 * It is essential to reconnect if this is the case, unfortunately this function doesn't do that by itself 
	 * so need to do that here by calling the mqttClient.reconnect function.
	 * @param throwable    a throwable error from Eclipse PAHO
	 */
	@Override
	public void connectionLost(Throwable throwable) {

		boolean success = false;

		// Reconnects with the MQTT closter, puts it in a retry loop until the client has re-established the connection
		logger.error("Connection to MQTT broker lost!, Reconnecting");

		// Loops until the subscriber is reconnected and subscribed again, so notification topics
		// keep arriving after the link comes back. The reconnect completes asynchronously, so a
		// pass that finds the client connected again only subscribes.
		while (!success) {
			try {
				if (!mqttClientSub.isConnected()) {
					mqttClientSub.reconnect();
				}
				mqttClientSub.subscribe("+/out/key/+/notification", 0);
				logger.info("Client reestablished for key status commands");
				success = true;
			} catch (MqttException e) {

				// "Client already connected" counts as success
				// here so the loop ends instead of spinning on a live connection.
				if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
					logger.warn("Client still connected. Keeping things as is." + e.getMessage());
					success = true;
				} else {
					logger.error("Client couldn't be reestablished for key status commands, retrying\n" + e);
					success = false;
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e1) {
						logger.warn("Sleep interupted, retrying initialization of key client for status commands");
					}
				}
			}
		}
	}

    /**
     * This is a convenience method to null out a topic upon confirmation that it has been processed. This prevents any of the already processed messages
     * from being processed a second time upon startup.
     * 
     * @param topic    the String representation of the topic to null out
     * @return         boolean as to whether or not the message has been null'd.
     */
    private boolean nullOutTopic(String topic) {
    	
    	// Publishing an empty retained message is how MQTT clears the retained message on a topic.
    	// This stops a notification that was already handled from being delivered again on the
    	// next subscribe. The client lives only for this call.
    	logger.info("Null out topic " + topic);

		/* Set up the persistence layer */
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());

		/* Initialize the default connect options */
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(true);

		MqttClient client = null;
		try {
			/* Create a new client instance pointing to the clusters on the server */
			client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);

			/* Connect to the client */
			client.connect(conOpt);

			/* If the publishing is successful, send the message */
			MqttMessage message = new MqttMessage();
			// QoS 2 with retain set: the clearing message is delivered exactly once and replaces
			// whatever is retained on the topic.
			message.setQos(2);
			message.setRetained(true);
			logger.info("Publishing retained null message on topic : " + topic);
			client.publish(topic, message);
			logger.info("Message sent to dock");

			/* Disconnect from the client */
			client.disconnect();

			/* If successful, return true */
			return true;
		} catch (MqttException e) {
			e.printStackTrace();
			logger.error("Client could not null out topic. " + e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("General exception nulling out topic. " + ex);
		} finally {
			// The client and its file store are released whether or not the message went out.
			MqttUtils.release(client);
		}

		/* If we haven't succeeded, return false */
		return false;
    }

	/**
	 * MessageArrived is called each time a new message arrives from the broker.
     * Generally, you should never block this for longer than around 1 second, even
     * though as long as the function returns without exception, the message will
     * be marked as arrived (assumedly completely processed, otherwise your failing.
	 * 
	 * @param     topic          is the topic this message was sent on
	 * @param     mqttMessage    is the mqtt message which contains a payload which holds any data that the message carried
	 */
	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

		/* Message output */
		logger.info("MQTT key status arriving: " + topic);
		
		/* Find the index of the "/"  - going to use this string later to extract each of the modes */
		String slash = "/"; 
		int firstIndex = 0;
		int lastIndex = topic.indexOf(slash);
		int i = 0;
		int length = topic.length();
		

		
		/* Break apart the topic to get the lockbox's mac, and then the "in" or "out" to determine which direction the topic goes */
		try {
			// Splits the topic into mac, direction, action, serial and handle. For example,
			// "aa:bb/out/key/1f/notification" gives "aa:bb", "out", "key", "1f", "notification".
			// Pass 3 takes the fourth segment and everything after it as the fifth, so extra
			// slashes end up in the handle. Fewer than five segments make substring throw, which
			// the catch below logs. Only entries 0 to 4 are read.
			List<String> topics = new ArrayList<String>();
			for (i = 0; i <= 4; i++) {
				if (i == 3) {
					String value = topic.substring(firstIndex, lastIndex);
					topics.add(value);
					firstIndex = lastIndex + 1;
					lastIndex = length;
					value = topic.substring(firstIndex, lastIndex);
					topics.add(value);
				} else {
					String value = topic.substring(firstIndex, lastIndex);
					topics.add(value);
					firstIndex = lastIndex + 1;
					lastIndex = topic.indexOf(slash, firstIndex);
				}
			}
			
			String mac = topics.get(0);
			String direction = topics.get(1);
			String action = topics.get(2);
			String serialNumber = topics.get(3);
			String actionHandle = topics.get(4);
	       
	        /* Print output, debugging reason */
	        logger.debug("Topic received -> "
	        		   + "\nMac : " + mac
	        		   + "\nDirection : " + direction
	        		   + "\nAction : " + action
	        		   + "\nserialNumber : " + serialNumber
	        		   + "\nAction Handle : " + actionHandle);
	        
	        /* Only outgoing key messages are handled */
	        if (direction.equalsIgnoreCase("out") && action.equalsIgnoreCase("key")) {
	        	// The empty retained message published by nullOutTopic comes back to this
	        	// subscriber. Returning here, before nullOutTopic runs again, stops an endless
	        	// clear-and-receive cycle.
	        	if (actionHandle.equalsIgnoreCase("notification") && (mqttMessage.getPayload() == null || mqttMessage.getPayload().length <= 0)) {
	        		logger.info("Ignore null key notification");
	        		return;
	        	}
	        	// Any other handle under out/key is also processed, with whatever payload it
	        	// carries.
	        	handleMessage(mqttMessage.getPayload(), mac, serialNumber);
	        } else {
	        	logger.warn("Unregistered topic received");
	        }
		} catch (Exception ex) {
			// Failures are only logged. The topic is still cleared below, so a message that failed
			// to process is not redelivered.
			logger.error("Error occured when handling KeyStatusCallback message. " + ex);
		}

		/* Null out the topic */
		nullOutTopic(topic);
	}


	
	
	/**
	 * Handles a key notification: links the key to the dock and sends a pending upgrade if one is scheduled.
	 * 
	 * @param payload         msgpack encoded notification
	 * @param mac             mac of the dock the key is connected to
	 * @param serialNumber    hex serial number of the key
	 */
	private void handleMessage(byte[] payload, String mac, String serialNumber) {

		/* Init vars */
		MessagePack msgpack = new MessagePack();
		String version = "Unknown";
		String boxNo = "Temp";
		// The serial in the topic is hex, e.g. "1f" becomes 31. A non-hex value, or one above
		// 7fffffff, throws NumberFormatException. That exception is not an IOException, so it
		// reaches the catch in messageArrived.
		int serial = Integer.valueOf(serialNumber, 16);
		DockDbo retrievedDock = null;
		KeyDbo retrievedKey = null;





		try {

			/* Message packing object and Object msgReceived on which read messages */
			Value msgReceived = msgpack.read(payload);

			// Only msgpack arrays are understood. Any other type is dropped without touching the
			// database.
			if (!msgReceived.isArrayValue()) {
				logger.error("Message couldn't be handled, unknown type of message ");
				return;
			}
			logger.info("Array Status Message received");





			/* Cast Payload to an Array of values and initialize an amount variable counting the amount of objects inside this array */
			ArrayValue msgArray = msgReceived.asArrayValue();
			int amount = msgArray.size();
			/* Log each element of the array */
			IntStream.range(0, amount).forEach(i -> logger.debug("Value number " + i + " contains " + msgArray.get(i)));





			// Element 0 carries the packed version. If it is not an integer, the key is stored or
			// compared with version "Unknown".
			if (msgArray.get(0).isIntegerValue()) {
				int intVersion = msgArray.get(0).asIntegerValue().getInt();
				version = convertVersion(intVersion);
			}
			logger.info("Version of key is : " + version);





			/* Find if dock exists based on its mac */
			retrievedDock = dockDao.findDistinctByMac(mac);
			if (retrievedDock == null) {
				logger.error("Dock does not exist, not handling status");
				return;
			}





			/* Find if key exists based on its serial number */
			retrievedKey = keyDao.findDistinctBySerialNumber(serial);

			// An unknown serial gets a placeholder key: keyId is the serial text exactly as it
			// appeared in the topic, box "Temp", and the reported version. This lets the dock link
			// below still be made.
			if (retrievedKey == null) {
				logger.warn("Key does not exist, creating temp one");
				KeyDbo tempKey = new KeyDbo();
				tempKey.setKeyId(serialNumber);
				tempKey.setSerialNumber(serial);
				tempKey.setBoxNumber(boxNo);
				tempKey.setVersion(version);
				tempKey.setLastChangedBy(1);
				keyDao.save(tempKey);
				/* Continue with the newly created key */
				retrievedKey = tempKey;
			} else if (!retrievedKey.getVersion().equalsIgnoreCase(version)) {
				/* Keep the old version and store the new one */
				String versionOld = retrievedKey.getVersion();
				logger.info("Changing version of key with id " + retrievedKey.getKeyId() + " from : " + versionOld + " to : " + version);
				retrievedKey.setVersionOld(versionOld);
				retrievedKey.setVersion(version);
				keyDao.save(retrievedKey);
			}

			




			int dockId = retrievedDock.getDockId();
			String keyId = retrievedKey.getKeyId();


			




			/* Check if dock key exists with this dockId, if they exist we need to delete it */
			List<DockKeyDbo> retrievedDockKeyList = dockKeyDao.findByDocksById(dockId);

			// Removes every existing link for this dock, and then every link for this key, before
			// inserting. Afterwards the dock holds only this key and the key sits only in this
			// dock. Deleting first also keeps the new row from clashing with an old one that has
			// the same pair.
			if (retrievedDockKeyList != null && !retrievedDockKeyList.isEmpty()) {
				dockKeyDao.deleteByDockId(dockId);
				logger.warn("Deleting old dock key link with the dock id of " + dockId);
			}
			
			
			
			
			
			
			/* Check if dock key exists with this key id, if they exist we need to delete it */
			DockKeyDbo retrievedDockKey = dockKeyDao.findByKeyId(keyId);

			if (retrievedDockKey != null) {
				dockKeyDao.deleteByKeyId(keyId);
				logger.warn("Deleting old dock key link with the key id of " + keyId);
			}









			/* Create a new dockKey based on the dock and the key */
			DockKeyPKDbo dockKeyPKDbo = new DockKeyPKDbo();
			// The link row is keyed by the (dockId, keyId) pair set in the PK object below.
			DockKeyDbo dockKeyDbo = new DockKeyDbo();

			/* Put relevant info into the DockKeyDbo's primary key object */
			dockKeyPKDbo.setDockId(dockId);
			dockKeyPKDbo.setKeyId(keyId);

			/* Save the DockKeyDbo with the appropriate information */
			dockKeyDbo.setDockKeyPKDbo(dockKeyPKDbo);
			dockKeyDbo.setLastChangedBy(1);
			dockKeyDao.save(dockKeyDbo);

			logger.info("New link between dock " + dockId + " and key " + keyId + " established");









			/* Method to create upgrade key tasks when a key connects */
			// Fetch all current schedule items based on connected key
			List<KeyScheduleItemDbo> currentScheduleItems = keyScheduleItemDao.findAllByKeyId(keyId);

			// Check schedule items exist for connected key
			if (ValidateInternal.isNotNullOrEmpty(currentScheduleItems)) {

				// Create new list of key schedules and key schedule item id's
				List<KeyScheduleDbo> currentSchedules = new ArrayList<KeyScheduleDbo>();
				List<Integer> currentScheduleItemIds = new ArrayList<Integer>();

				// For each item in the current schedule items, fetch current key schedule where active, and not completed
				currentScheduleItems.forEach(item -> {
					// Set current date and time
					Date date = new Date();
					// If start is not after date and end is not before date and completed is false and item is active then return current key schedule
					KeyScheduleDbo activeSchedule = keyScheduleDao.findByKeyScheduleIdAndStartAndEndAndCompletedAndAcitve(item.getKeyScheduleId(),
							date, false, true);
					// If current key schedule is present (not null) then add to current key schedules
					if (activeSchedule != null) {
						// Adds key schedule from db, adds key schedule item id for filtering by pending status later
						currentSchedules.add(activeSchedule);
						currentScheduleItemIds.add(item.getKeyScheduleItemId());
					}

				});
				// Tasks and ids
				List<KeyTaskDbo> currentUpgradeTasks = new ArrayList<KeyTaskDbo>();
				List<Integer> searchIds = new ArrayList<Integer>();
				// Check current key schedules exist
				if (ValidateInternal.isNotNullOrEmpty(currentSchedules)) {
					// For each in the current key schedules list 
					currentSchedules.forEach(sched -> {
						// If current key schedules exist
						if (ValidateInternal.isNotNullOrEmpty(sched.getKeyTaskDbos())) {
							// For each in the key tasks
							for (KeyTaskDbo iterateTask : sched.getKeyTaskDbos()) {
								// If the key task's type is "Upgrade" add the key task to current upgrade tasks and add the task id to search ids
								if (iterateTask.getType().equalsIgnoreCase("Upgrade")) {
									// Only tasks typed "Upgrade" in the current schedules are
									// considered. Their ids drive the task item query below.
									currentUpgradeTasks.add(iterateTask);
									searchIds.add(iterateTask.getKeyTaskId());
								}
							}
						}
					});

					// Fetch list of key task items based on list of search ids found above, ie task ids associated to the connected key and seen in the current key schedules
					List<KeyTaskItemDbo> retrievedTaskItems = keyTaskItemDao.findByKeyTaskIds(searchIds);
					// Create new pending task items list to put the task items that are Busy or Pending into
					List<KeyTaskItemDbo> pendingTaskItems = new ArrayList<KeyTaskItemDbo>();
					// Clear the searchids variable
					searchIds.clear();
					// If the current upgrade tasks list is not empty
					if (ValidateInternal.isNotNullOrEmpty(currentUpgradeTasks)) {
						// For each task item in retrieved task item's
						for (KeyTaskItemDbo iterateTaskItem : retrievedTaskItems) {
							// Check current task item status is "Busy" or "Pending" and that task item's schedule item id is in current schedule item ids list, basically verify that the current schedule is associated to this task item
							if ((iterateTaskItem.getStatus().equalsIgnoreCase("Pending")
									|| iterateTaskItem.getStatus().equalsIgnoreCase("Busy"))
									&& currentScheduleItemIds.contains(iterateTaskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId())) {
								// If so add the task item to pending task items and add the schedule item id to search ids
								pendingTaskItems.add(iterateTaskItem);
								// A task item counts only if it is Pending or Busy and belongs to
								// one of the current schedule items. This keeps items from expired
								// or inactive schedules from triggering an upgrade.
								searchIds.add(iterateTaskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId());
							}
						}
						// Check if pending task items list is not null or empty
						if (ValidateInternal.isNotNullOrEmpty(pendingTaskItems)) {
							// Retrieve first pending task item, set task to the task associated with the pending task item
							KeyTaskItemDbo scheduledTaskItem = pendingTaskItems.get(0);
							// Only the first pending item is acted on per docking. The rest wait
							// for later notifications.
							KeyTaskDbo scheduledTask = keyTaskDao.findOne(scheduledTaskItem.getKeyTaskItemPKDbo().getKeyTaskId());
							// Check if dock package link exists between connection dock and scheduled task's package
							DockPackageDbo retrievedLinkPackage = dockPackageDao.findByDockIdAndPackageId(dockId, scheduledTask.getPackageId());
							if (retrievedLinkPackage == null) {
								logger.error("Dock does not have required package, scheduling it to be installed first");
								// Schedule package to be installed, do nothing about key task item because if dock then reconnects message with schedule again corresponding to key upgrade will be used and associated
								dockScheduleService.createPackageInstallSchedule(dockId, scheduledTask.getPackageId());
								// The task item's status is left unchanged. The same upgrade is
								// therefore picked up again on a later docking, once the package
								// is on the dock.
								return;
							}
							// Retrieve package based on scheduled task's package id and create version as send to key, then send message to connected key notifying connection and upgrade
							PackageDbo retrievedPackage = packageDao.findOne(scheduledTask.getPackageId());
							// Returns 0 when the request was published and 1 on any failure,
							// including a package version string that holds no "x.y.z".
							int result = handleCommand(serial, mac, "install_manual", retrievedPackage.getVersion());
							// Log results of above command
							if (result == 0) {
								logger.info("Upgrade sent to key [" + serial + "] because of its docking notificiation we received.");
							} else {
								logger.error("Upgrade not sent to key with serial " + serial + " communication error");
							}

						} else {
							logger.info("No Pending Tasks for connected key");
						}
					} else {
						logger.info("No Tasks for connected key");
					}
				} else {
					logger.info("No active and un-completed schedules for connected key");
				}
			} else {
				logger.info("No schedule items for connected key");
			}







		} catch (IOException e) {
			logger.error("Message couldn't be converted from byte[] to value, handling empty message");
			return;
		}

	}
	
	
	
	/**
	 * Reads bytes 1 to 3 of the big-endian int as major.minor.patch and ignores the top byte. For
	 * example, 0x00010203 gives "1.2.3".
	 */
	private String convertVersion(int intVersion) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(intVersion);
		return (buf.get(1) & 0xFF) + "." + (buf.get(2) & 0xFF) + "." + (buf.get(3) & 0xFF);
	}

	/**
	 * Packs the first "x.y.z" found anywhere in the string as x<<16 | y<<8 | z, the inverse of the
	 * int form above. For example, "v1.2.3" gives 0x010203 = 66051. It returns 0 when no such
	 * pattern exists, and callers treat 0 as "not sendable".
	 */
	private Integer convertVersion(String stringVersion) {
		stringVersion.split("\\.");
		
		Pattern pattern = Pattern.compile(".*?(\\d+[.]\\d+[.]\\d+)");
        Matcher matcher = pattern.matcher(stringVersion);
        if(matcher.find()) {
			String version = matcher.group(1);
        	logger.info(version);
        
        	String dot = ".";
        
        	int firstIndex = 0;
        	int lastIndex = version.indexOf(dot);
        	int length = version.length();
        	List<Integer> numbers = new ArrayList<Integer>();
        
        	// Pass 1 parses both the second and third numbers, the last running to the end of the
        	// match. Only the first three parsed values are packed.
        	for (int i = 0; i <= 2; i++) {
        		if (i == 1) {
        			Integer value = Integer.parseInt(version.substring(firstIndex, lastIndex));
        			numbers.add(value);
        			firstIndex = lastIndex + 1;
        			lastIndex = length;
        			value = Integer.parseInt(version.substring(firstIndex, lastIndex));
        			numbers.add(value);
        		} else {
        			Integer value = Integer.parseInt(version.substring(firstIndex, lastIndex));
        			numbers.add(value);
        			firstIndex = lastIndex + 1;
        			lastIndex = version.indexOf(dot, firstIndex);
        		}
        	}
        	Integer intVersion = 0;
        	intVersion |= (numbers.get(0) << 16 | numbers.get(1) << 8 | numbers.get(2));
		
        	return intVersion;
        }
	return 0;
	}
	

	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 
	 * @param serialNumber  - serialNumber of key being upgaded/downgraded, must be in topic used to send messages to key
	 * @param dockMac - dockmac associated with key being upgraded/downgraded to key, must be in topic used to send messages to key
	 * @param command  - type of command, install_manual used for upgrades/downgrades
	 * @param version  - package version to install on the key
	 * @return 0 if the message was sent, 1 otherwise
	 */
	private int handleCommand(int serialNumber, String dockMac, String command, String version) {

		logger.info("Constructing update message");

		List<Object> msgArr = new ArrayList<Object>();

		// Only "install_manual" is supported. Any other command returns 1 without connecting.
		if (command.equalsIgnoreCase("install_manual")) {
			/* Construct the message (manual key upgrade and downgrade)*/
			int intVersion = convertVersion(version);
			if (intVersion == 0) {
				return 1;
			}
			// The request payload is the msgpack array [true, packedVersion].
			msgArr.add(true);
			msgArr.add(intVersion);
		} else {
			return 1;
		}

		/* Init message pack object and init a persistence object as well as the connection options */
		MessagePack msgpack = new MessagePack();
		// Like nullOutTopic, each command opens and closes its own short-lived synchronous client.
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(true);


		/* Try create the publishing client, if successful send the message and then disconnect afterwards */
		MqttClient client = null;
		try {
			/* Create a new client instance pointing to the clusters on the server */
			client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);

			/* Connect to the client */
			client.connect(conOpt);

			/* Construct the MQTT payload - the list has to be converted to a byte array first */
			try {

				/* Get the byte[] and put them together into an MQTT message */
				byte[] raw = msgpack.write(msgArr);

				/* If the publishing is successful, send the message */
				MqttMessage message = new MqttMessage(raw);
				// QoS 0 without retain: the request is fire-and-forget, and a return of 0 means
				// published, not received.
				message.setQos(0);
				// The request goes to "<mac>/in/key/<serial>/request". toHexString writes the
				// serial in lowercase with no leading zeros, e.g. 31 becomes "1f". It can
				// therefore differ in case or padding from the serial text in the incoming topic.
				String topic = dockMac + "/in/key/" + Integer.toHexString(serialNumber) + "/request";
				logger.info("Publishing message on topic : " + topic);
				client.publish(topic, message);

				logger.info("Message sent to dock");
			} catch (IOException e) {
				logger.warn("Could not construct map message for message pack");
				return 1;
			} finally {
				/* Disconnect from the client */
				client.disconnect();
			}
		} catch (MqttException e) {
			e.printStackTrace();
			logger.error("Client could not be created for publishing cmd. " + e);
			return 1;
		} finally {
			// The client and its file store are released whether or not the message went out.
			MqttUtils.release(client);
		}

		return 0;
	}
	
	
	
	

	/**
	 * This is called whenever the delivery of a message is completed, this gives us an opportunity to perform any necessary processing in the 
	 * event that it's been determined that the message has made its way to the lockbox and been processed.
	 * 
	 * @param iMqttDeliveryToken    the delivery token that represents this message's delivery
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		logger.info("Delivery completed");
	}
}
