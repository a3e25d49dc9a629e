/*
 * Receives the result messages that docks publish for keys over MQTT and applies them to the
 * database. messageArrived splits the topic into dock MAC, direction, action, hexadecimal key
 * serial and handle, then passes the MessagePack payload to handleMessage. handleMessage reads an
 * update flag and a packed version number, looks up the dock and the key, and calls handleUpgrade.
 * handleUpgrade marks matching Busy or Pending upgrade task items Successful or Failed and
 * completes schedules left with none open; handleMessage then stores a changed key version.
 * Afterwards nullOutTopic clears the retained message on the topic, and connectionLost reconnects
 * and resubscribes until it succeeds.
 */
package com.elranix.dbp.communication.key;

import com.elranix.dbp.communication.utils.MqttUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.repository.DockKeyRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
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
 * KeyComsHandler creates one instance per command client and registers it as that client's
 * callback; the client passed in is the one reconnected and resubscribed in connectionLost.
 */
public class KeyComsCallback implements MqttCallback {
	protected final Log logger = LogFactory.getLog(getClass());

	ConfigAttributes configAttributes;
	private MqttAsyncClient mqttClientSub;
	private PackageRepository packageDao;
	private DockRepository dockDao;
	private DockKeyRepository dockKeyDao;
	private KeyRepository keyDao;
	private KeyTaskRepository keyTaskDao;
	private KeyTaskItemRepository keyTaskItemDao;
	private KeyScheduleRepository keyScheduleDao;
	private KeyScheduleItemRepository keyScheduleItemDao;
	
	public KeyComsCallback(MqttAsyncClient listeningClient,
			ConfigAttributes configAttributes, PackageRepository packageDao,
			DockRepository dockDao, DockKeyRepository dockKeyDao,
			KeyRepository keyDao, KeyTaskRepository keyTaskDao, KeyTaskItemRepository keyTaskItemDao,
			KeyScheduleRepository keyScheduleDao, KeyScheduleItemRepository keyScheduleItemDao, ReadWriteLock keyJobLock) {

		this.mqttClientSub = listeningClient;
		this.configAttributes = configAttributes;
		this.packageDao = packageDao;
		this.dockDao = dockDao;
		this.dockKeyDao = dockKeyDao;
		this.keyDao = keyDao;
		this.keyTaskDao = keyTaskDao;
		this.keyTaskItemDao = keyTaskItemDao;
		this.keyScheduleDao = keyScheduleDao;
		this.keyScheduleItemDao = keyScheduleItemDao;
		
	}
	
	/**
	 * Blocks until the client is connected and subscribed again, retrying once a second. The
	 * handler connects with a clean session, so the broker drops the subscription along with the
	 * connection and it must be renewed here. This topic filter has to stay the same as the one
	 * KeyComsHandler subscribes with.
	 */
	@Override
	public void connectionLost(Throwable cause) {

		boolean success = false;
		logger.error("Connection to MQTT broker lost!, Reconnecting");
		while(!success){
			try
			{// Try to reconnect to the broker and subscribe
				// Reconnect is skipped when the link is already up, because reconnecting a
				// connected client raises the exception handled below.
				if (!mqttClientSub.isConnected()) {
					mqttClientSub.reconnect();
				}
				mqttClientSub.subscribe("+/out/key/+/result", 0);
				logger.info("Client reestablished for key commands");
				success=true;
			} 
			catch (MqttException e) 
			{	
				// An already connected client counts as recovered, and the loop ends without
				// retrying the subscribe.
				if(e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED){//client is still connected. Keep things how they are.
					logger.warn("Client still connected. Keeping things as is." + e.getMessage());
					success=true;
				} else {					
					// couldn't connect, wait .. and loop round again
					logger.error("Client couldn't be reestablished for key commands, retrying\n" + e);
					success=false;
					try
					{// sleep for a second and then retry
						// An interrupted sleep is only logged, so the loop keeps retrying and the
						// interrupt status cleared by the exception is not set again.
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e1) 
					{
						logger.warn("Sleep interupted, retrying initialization of key client for commands");
					}
				}
			}
		}
	}
	/**
	 * Only messages with a payload, or on a handle other than result, reach handleMessage.
	 * Afterwards the retained message on the topic is cleared, so the broker does not deliver the
	 * same result again to a later subscription.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		logger.info("MQTT message from key arriving: " + topic);

		//Topic has 5 parts seperated by '/'
		String slash = "/";
		int start = 0;
		int end = topic.indexOf(slash);
		int length = topic.length();
		List<String> topics = new ArrayList<String>();
		for (int i = 0; i <= 4; i++){
			if(i == 3){//The last part runs to the end of the topic
				String value = topic.substring(start, end);
				topics.add(value);
				start = end+1;
				end = length;
				value = topic.substring(start, end);
				topics.add(value);
			} else {
				String value = topic.substring(start, end);
				topics.add(value);
				start = end+1;
				end = topic.indexOf(slash, start);
			}
		}
		String mac = topics.get(0);
		String direction = topics.get(1);
		String action = topics.get(2);
		String serialNumber = topics.get(3);
		String actionHandle = topics.get(4);
		
		logger.debug("Topic received -> \n"+
				"Mac : " +  mac + "\n"+
				"Direction : " +  direction + "\n"+
				"Action : " +  action + "\n"+
				"serialNumber : " +  serialNumber + "\n"+
				"Action Handle : " +  actionHandle);
		
		
		
		if(direction.equalsIgnoreCase("out") && action.equalsIgnoreCase("key")){
			// A result topic with an empty payload returns before nullOutTopic runs. That is
			// exactly the message nullOutTopic publishes, so without this return each clear would
			// arrive here and trigger another clear.
			if(!actionHandle.equalsIgnoreCase("result") || ((mqttMessage.getPayload()!=null)&&(mqttMessage.getPayload().length > 0))){
				handleMessage(mqttMessage.getPayload(), mac, serialNumber);
			} else {
				logger.info("Ignore null key result");
				return;
			}

		} else {
			logger.warn("Unregistered topic received");
		}
		//Clear the retained message on this topic
    	nullOutTopic(topic);

	}	
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
		logger.info("Delivery completed");
	}

	/**
	 * Connects a new client with a generated id and publishes a zero-length retained message at
	 * QoS 2, which under MQTT removes the retained message stored for the topic. Returns true once
	 * the publish and disconnect complete, or false if any exception was caught.
	 */
	private boolean nullOutTopic(String topic){
		logger.info("Null out topic " + topic);
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
    	MqttConnectOptions conOpt = new MqttConnectOptions();
    	conOpt.setCleanSession(true);

    	MqttClient client = null;
    	try {
    		// MqttClient is synchronous, so publish returns only after the QoS 2 exchange
    		// finishes, and disconnect follows it.
    		client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(),dataStore);
    		client.connect(conOpt);
    		MqttMessage message = new MqttMessage();
    		message.setQos(2);
    		message.setRetained(true);
    		logger.info("Publishing retained null message on topic : " + topic );
            client.publish(topic, message);
            logger.info("Message sent to dock");
            client.disconnect();
            return true;
    	} catch (MqttException e) {
    		e.printStackTrace();
    		logger.error("Client could not null out topic. "+ e );
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		logger.error("General exception nulling out topic. "+ ex);
    	} finally {
    		// The client and its file store are released whether or not the message went out.
    		MqttUtils.release(client);
    	}
    	return false;
	}
	
	/**
	 * Expects a MessagePack array whose first element is a boolean telling whether the key
	 * updated; when that is true, the second element is an integer version. Any exception inside
	 * the try, including a missing or wrongly typed element, is logged and the message is dropped.
	 * Handling also stops early when either the dock or the key is not found.
	 */
	private void handleMessage(byte[] payload, String mac, String serialNumber){
		
		MessagePack msgpack = new MessagePack();
		// The version stays Unknown unless the key reports success, and the later lowercase
		// comparison with unknown then keeps a failed update from overwriting the stored version.
		String version ="Unknown";
		// The serial is hexadecimal text, so 1F becomes 31. This parse is outside the try, so a
		// serial that is not hex throws out of messageArrived, and the topic is then not cleared.
		int serial = Integer.valueOf(serialNumber, 16);
		Boolean success =false;
		DockDbo retrievedDock = null;
		KeyDbo retrievedKey = null;

		try {
			Value msgReceived = msgpack.read(payload);
			if(msgReceived.isArrayValue()){
				//Handle array as a message from MQTT
				logger.info("Array result Message received");
				ArrayValue msgArray = msgReceived.asArrayValue();
				int amount = msgArray.size();

				IntStream
					.range(0, amount)
					.forEach(
							i -> logger.debug("Value number " + i + " contains " + msgArray.get(i))
					);
				//Handling of the message
				if(msgArray.get(0).isBooleanValue()){
					boolean updated = msgArray.get(0).asBooleanValue().getBoolean();
					if(updated){
						int intVersion = msgArray.get(1).asIntegerValue().getInt();
						success =true;
						version = convertVersion(intVersion);
												
					} else {
						logger.warn("Key failed to update, setting task to failed");
						success =false;
					}
				} else{
					logger.error("Value not a boolean(setting to false) : " + msgArray.get(0).toString());
					success =false;
				}
				logger.info("Version of key is : " + version);
				
				// The dock is only checked for existence, so a result from an unknown dock changes
				// nothing.
				retrievedDock = dockDao.findDistinctByMac(mac);
				if(retrievedDock==null){
					logger.error("Dock does not exist, not handling result");
					return;
				}
				
				logger.debug("serial "+serial);
				retrievedKey = keyDao.findDistinctBySerialNumber(serial);
				if(retrievedKey==null){
					logger.warn("Key does not exist, not handling result");
					return;
				}
				
				// handleUpgrade runs before the version is saved. It receives false both when the
				// key reported a failed update and when the first element was not a boolean.
				String keyId = retrievedKey.getKeyId();
				
				// handle key upgrade commands
				handleUpgrade(keyId, success);
				
				//Updating version of the key (including old version)
				if(!"unknown".equals(version.toLowerCase()) && !retrievedKey.getVersion().equalsIgnoreCase(version)){
					// The previous version is kept in versionOld before the new one replaces it.
					// The key is saved only when the version actually changed, ignoring case.
					String versionOld = retrievedKey.getVersion();
					logger.info("Changing version of key with id " + retrievedKey.getKeyId() +" from : " + versionOld + " to : " + version);
					retrievedKey.setVersionOld(versionOld);
					retrievedKey.setVersion(version);
					keyDao.save(retrievedKey);
				}
				
			} else{
				logger.error("Message couldn't be handled, unknown type of message ");
			}
		} catch (IOException e) {
			logger.error("Message couldn't be converted from byte[] to value, handling empty message");
		}
		catch (Exception ex) {
			logger.error("General exception in callback: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes the int big-endian into four bytes and joins the lower three as unsigned values,
	 * dropping the top byte. For example 0x0001020A (66058) gives 1.2.10, and 0xFF010203 still
	 * gives 1.2.3.
	 */
	private String convertVersion(int intVersion){
		ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE/8);
		buf.putInt(intVersion);
		return (buf.get(1) & 0xFF) + "." + (buf.get(2) & 0xFF) + "." + (buf.get(3) & 0xFF);
	
	}
	
	//Function to handle the upgrade command to a key
		public void handleUpgrade(String keyId, Boolean status) {
			
			// Find all schedules keyId is linked to and check them for active ones
			List<KeyScheduleItemDbo> retrievedSheduleItems = keyScheduleItemDao.findAllByKeyId(keyId);
			
			// If no schedules available, exit 
			if(ValidateInternal.isNullOrEmpty(retrievedSheduleItems)){
				logger.error("Key is not linked with schedule, ignoring rest of command");
				return;
			}

			//If there are schedules, check for Tasks of type upgrade
			List<Integer> keyScheduleItemIds = new ArrayList<Integer>();
			List<Integer> keyScheduleIds = new ArrayList<Integer>();
			List<KeyTaskDbo> retrievedTasks = new ArrayList<KeyTaskDbo>(); 
			// For each of the key's schedule items, asks keyScheduleDao for its schedule using the
			// current date and an active flag of true, and keeps the item only if a schedule comes
			// back. Schedule ids and item ids are added to the two lists together; a schedule id
			// repeats when the key has several items in one schedule.
			retrievedSheduleItems.forEach(
					scheduleItem -> {
						Date date = new Date();
						KeyScheduleDbo activeSchedule = keyScheduleDao.findByKeyScheduleIdAndStartAndEndAndActive(scheduleItem.getKeyScheduleId(), date, true);
						if(activeSchedule != null){
							keyScheduleIds.add(activeSchedule.getKeyScheduleId());
							keyScheduleItemIds.add(scheduleItem.getKeyScheduleItemId());
						}
					}
			);

			List<KeyTaskItemDbo> retrievedTaskItems;
			if(ValidateInternal.isNullOrEmpty(keyScheduleItemIds) || ValidateInternal.isNullOrEmpty(keyScheduleIds)){
				logger.error("No schedule found, ignoring rest of command");
				return;
			}

			// Only tasks of type Upgrade that belong to the kept schedules are considered.
			retrievedTasks = keyTaskDao.findByKeyScheduleIdsAndType(keyScheduleIds, "Upgrade");	
		
			if(ValidateInternal.isNullOrEmpty(retrievedTasks)){
				logger.error("No Tasks found for upgrade command, ignoring rest of command");
				return;
			}
			// If there are Upgrade Tasks, find all linked TaskItems to it
			List<Integer> keyTaskIds = new ArrayList<Integer>();
			retrievedTasks.forEach(
					task -> {
						keyTaskIds.add(task.getKeyTaskId());
						}
			);

			retrievedTaskItems = keyTaskItemDao.findByKeyTaskIds(keyTaskIds);
			//From the retrieved Tasks, update the TaskItem for the given TaskId
			KeyTaskItemDbo retrievedTaskItem = null;
			List<KeyTaskItemDbo> editedTaskItems = new ArrayList<KeyTaskItemDbo>();
			if(ValidateInternal.isNullOrEmpty(retrievedTaskItems)){
				logger.error("No Task Items found for install command, ignoring rest of command");
				return;
			}

			for (KeyTaskItemDbo taskItem : retrievedTaskItems){
				// An item is changed only if it is still Busy or Pending and its schedule item is
				// one of the key's kept items. Finished items, and items belonging to other
				// schedule items under the same tasks, stay as they are.
				if((taskItem.getStatus().equalsIgnoreCase("Busy") || taskItem.getStatus().equalsIgnoreCase("Pending")) &&
					(keyScheduleItemIds.contains(taskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId()))){
					retrievedTaskItem = taskItem;
					//Change status to succes or fail depending on the boolean received
					if(status){
						retrievedTaskItem.setStatus("Successful");
						retrievedTaskItem.setStatusDescription("Key was successfully updated");
						retrievedTaskItem.setLastChangedBy(1);
					} else {
						retrievedTaskItem.setStatus("Failed");
						retrievedTaskItem.setStatusDescription("Key failed to update");
						retrievedTaskItem.setLastChangedBy(1);
					}
					editedTaskItems.add(retrievedTaskItem);
				}
			}

			if(ValidateInternal.isNullOrEmpty(editedTaskItems)){
				logger.error("No Task Items found for install command, ignoring rest of command");
				return;
			}
			
			logger.error("Task Items succesfully updated");
			//update all at once
			keyTaskItemDao.save(editedTaskItems);
			//Update status of Schedule if all Tasks are completed ( so schedule status is correctly displayed
			keyScheduleIds.forEach(
					scheduleId ->{
						// The count runs after the save, so the items just finished no longer
						// count as open. Any schedule whose count is zero or less is completed; a
						// repeated id just repeats the check.
						long count = keyScheduleDao.countBusyOrPendingTaskItems(scheduleId);
						logger.info("Active tasks for schedule " + scheduleId + " is " + count);
						if(count <= 0){
							keyScheduleDao.completeKeyScheduleById(scheduleId);
						}
					}
			);
			
		}

}
