/*
 * Runs as a scheduled job that pushes key firmware upgrades out through docks. run loads the key
 * schedules the repository returns for the current date. It marks schedules that have no tasks as
 * completed, and gathers the task items that are Pending, or that have been Busy for at least ten
 * minutes. It then groups those items by key id through their schedule items. scheduleCommands
 * resolves each key's dock link, dock state and package, publishes an install command over MQTT
 * with a MessagePack payload, and saves every item's new status in one batch. When a dock lacks
 * the package, createPackageInstallSchedule builds a dock schedule so the dock fetches the package
 * first.
 */
package com.elranix.dbp.communication.key;

import com.elranix.dbp.communication.utils.MqttUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterDockSchedule;
import com.elranix.dbp.persistence.converter.ConverterDockScheduleItem;
import com.elranix.dbp.persistence.converter.ConverterDockTask;
import com.elranix.dbp.persistence.converter.ConverterDockTaskItem;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.DockKeyDbo;
import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;
import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.repository.DockKeyRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.MessagePack;

public class KeyScheduleHandler implements Runnable {

	protected final Log logger = LogFactory.getLog(getClass());

	ConfigAttributes configAttributes;

	DockRepository dockDao;
	DockPackageRepository dockPackageDao;
	PackageRepository packageDao;
	DockScheduleRepository dockScheduleDao;
	DockScheduleItemRepository dockScheduleItemDao;
	DockTaskRepository dockTaskDao;
	DockTaskItemRepository dockTaskItemDao;

	DockKeyRepository dockKeyDao;
	KeyRepository keyDao;
	KeyScheduleRepository keyScheduleDao;
	KeyScheduleItemRepository keyScheduleItemDao;
	KeyTaskItemRepository keyTaskItemDao;

	ConcurrentHashMap<String, List<String>> dockJobIdMap;
	ReadWriteLock dockJobLock;
	ReadWriteLock keyJobLock;

	/**
	 * Only stores the injected repositories, configuration, map and locks; no repository is
	 * touched until run is called.
	 */
	public KeyScheduleHandler(ConfigAttributes configAttributes, DockRepository dockDao,
			DockPackageRepository dockPackageDao, PackageRepository packageDao, DockScheduleRepository dockScheduleDao,
			DockScheduleItemRepository dockScheduleItemDao, DockTaskRepository dockTaskDao,
			DockTaskItemRepository dockTaskItemDao, DockKeyRepository dockKeyDao, KeyRepository keyDao,
			KeyScheduleRepository keyScheduleDao, KeyScheduleItemRepository keyScheduleItemDao,
			KeyTaskItemRepository keyTaskItemDao, ConcurrentHashMap<String, List<String>> dockJobIdMap,
			ReadWriteLock dockJobLock, ReadWriteLock keyJobLock) {
		this.configAttributes = configAttributes;
		this.dockDao = dockDao;
		this.dockPackageDao = dockPackageDao;
		this.packageDao = packageDao;
		this.dockScheduleDao = dockScheduleDao;
		this.dockScheduleItemDao = dockScheduleItemDao;
		this.dockTaskItemDao = dockTaskItemDao;
		this.dockTaskDao = dockTaskDao;
		this.dockKeyDao = dockKeyDao;
		this.keyDao = keyDao;
		this.keyScheduleDao = keyScheduleDao;
		this.keyScheduleItemDao = keyScheduleItemDao;
		this.keyTaskItemDao = keyTaskItemDao;
		this.dockJobIdMap = dockJobIdMap;
		this.dockJobLock = dockJobLock;
		this.keyJobLock = keyJobLock;
		logger.info("Key schedule handler initiated");
	}

	@Override
	public void run() {
		logger.debug("Key schedule handler started");
		// The current date is passed with the flags false and true to the schedule query; the
		// repository decides which schedules that selects.
		Date date = new Date();
		List<KeyScheduleDbo> retrievedSchedules = keyScheduleDao.findByStartAndEndAndCompletedAndAcitve(date, false,
				true);
		List<KeyScheduleDbo> changedSchedules = new ArrayList<>();
		// Nothing is saved on this early return, because no schedule has been changed yet.
		if (ValidateInternal.isNullOrEmpty(retrievedSchedules)) {
			logger.info("No key schedules to start");
			return;
		} else {
			List<KeyTaskDbo> retrievedTasks = new ArrayList<>();
			List<Integer> searchIds = new ArrayList<>();

			// Maps key task id to package id, but only for tasks whose type is "Upgrade" in any
			// letter case; scheduleCommands marks items whose task id is absent here as Failed.
			HashMap<Integer, Integer> mappedUpgradeTasks = new HashMap<>();

			for (KeyScheduleDbo iterateSchedule : retrievedSchedules) {
				// A schedule with no tasks is completed by system user id 1. changedSchedules is
				// saved on every return path after this point.
				if (iterateSchedule.getKeyTaskDbos().isEmpty()) {
					iterateSchedule.setCompleted(true);
					iterateSchedule.setLastChangedBy(1);
					changedSchedules.add(iterateSchedule);
				} else {
					// Every task, upgrade or not, is added to retrievedTasks and searchIds, so its
					// items are still fetched and handled.
					iterateSchedule.getKeyTaskDbos().forEach(keyTaskDbo -> {
						retrievedTasks.add(keyTaskDbo);
						searchIds.add(keyTaskDbo.getKeyTaskId());
						if (keyTaskDbo.getType().equalsIgnoreCase("Upgrade")) {
							mappedUpgradeTasks.put(keyTaskDbo.getKeyTaskId(), keyTaskDbo.getPackageId());
						} else {
							logger.warn("Unknown task received for task id : " + keyTaskDbo.getKeyTaskId());
						}
					});
				}
			}

			if (ValidateInternal.isNullOrEmpty(retrievedTasks)) {
				logger.debug("No tasks to start");
				if (ValidateInternal.isNotNullOrEmpty(changedSchedules)) {
					keyScheduleDao.save(changedSchedules);
				}
				logger.info("Key Schedules completed");
				return;
			} else {
				// searchIds held task ids up to this query. It is cleared and refilled with the
				// schedule item ids of the items to send.
				List<KeyTaskItemDbo> retrievedTaskItems = keyTaskItemDao.findByKeyTaskIds(searchIds);
				List<Integer> uncompletedSchedules = new ArrayList<>();
				List<KeyTaskItemDbo> pendingTaskItems = new ArrayList<>();
				searchIds.clear();

				long now = System.currentTimeMillis();
				// Busy task items are resent after this many milliseconds (10 minutes)
				long waitOnBusy = 600000;
				for (KeyTaskItemDbo iterateTaskItem : retrievedTaskItems) {
					// Only Pending and Busy items count. Each one marks its task's schedule as
					// uncompleted, found by a linear scan over all retrieved tasks.
					if (iterateTaskItem.getStatus().equalsIgnoreCase("Pending")
							|| iterateTaskItem.getStatus().equalsIgnoreCase("Busy")) {
						int tempTaskId = iterateTaskItem.getKeyTaskItemPKDbo().getKeyTaskId();
						retrievedTasks.forEach(taskDbo -> {
							if (taskDbo.getKeyTaskId() == tempTaskId) {
								uncompletedSchedules.add(taskDbo.getKeyScheduleId());
							}

						});
						// Pending items are always sent. A Busy item last changed 700000 ms ago
						// passes, since 700000 >= 600000, while one changed 300000 ms ago is
						// skipped.
						if (iterateTaskItem.getStatus().equalsIgnoreCase("Pending")) {
							pendingTaskItems.add(iterateTaskItem);
							searchIds.add(iterateTaskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId());
						} else if (iterateTaskItem.getStatus().equalsIgnoreCase("Busy")
								&& ((now - iterateTaskItem.getLastChangedOn().getTime()) >= waitOnBusy)) {
							logger.info("Sending request for BUSY task after waited 10 minutes...");
							pendingTaskItems.add(iterateTaskItem);
							searchIds.add(iterateTaskItem.getKeyTaskItemPKDbo().getKeyScheduleItemId());
						}
					}
				}

				// Every Pending or Busy item is still inside its ten-minute wait, so no command
				// goes out.
				if (ValidateInternal.isNullOrEmpty(pendingTaskItems)) {
					logger.debug("All Tasks is already busy or completed");
					if (ValidateInternal.isNotNullOrEmpty(changedSchedules)) {
						keyScheduleDao.save(changedSchedules);
					}
					logger.info("Key Schedules completed");
					return;
				} else {
					HashMap<String, List<KeyTaskItemDbo>> mappedTaskItems = new HashMap<>();
					// The schedule items are needed because they, not the task items, carry the
					// key id each item targets.
					List<KeyScheduleItemDbo> retrievedScheduleItems = keyScheduleItemDao
							.findByKeyScheduleItemIds(searchIds);

					// The nested loop matches items to schedule items by id and builds a map from
					// key id to items. scheduleCommands then looks up each key and dock once per
					// key rather than once per item.
					pendingTaskItems.forEach(item -> {
						retrievedScheduleItems.forEach(keyScheduleItem -> {
							if ((item.getKeyTaskItemPKDbo().getKeyScheduleItemId() == keyScheduleItem
									.getKeyScheduleItemId())) {
								List<KeyTaskItemDbo> valueList = new ArrayList<>();
								if (mappedTaskItems.containsKey(keyScheduleItem.getKeyId())) {
									valueList = mappedTaskItems.get(keyScheduleItem.getKeyId());
								}
								valueList.add(item);
								mappedTaskItems.put(keyScheduleItem.getKeyId(), valueList);
							}
						});
					});

					List<Integer> results = new ArrayList<>();

					// results holds the task ids of items put back to Pending this run: key
					// unlinked, dock missing or offline, package absent, or send failed.
					results = scheduleCommands(mappedUpgradeTasks, mappedTaskItems);
					if (ValidateInternal.isNotNullOrEmpty(results)) {
						// For each schedule, countUncomplete counts the tasks whose ids appear in
						// results.
						for (KeyScheduleDbo iterateSchedule : retrievedSchedules) {
							int countUncomplete = 0;
							for (KeyTaskDbo keyTaskDbo : iterateSchedule.getKeyTaskDbos()) {
								if (results.contains(keyTaskDbo.getKeyTaskId())) {
									countUncomplete++;
								}
							}
						}
					}

					if (ValidateInternal.isNotNullOrEmpty(changedSchedules)) {
						keyScheduleDao.save(changedSchedules);
					}
					logger.info("Key Schedules completed");
					return;
				}
			}
		}
	}

	/**
	 * Logs every upgrade task with its package id, then every key id with its items' task ids. A
	 * blank line follows each map.
	 */
	private void printOutMapsForTesting(HashMap<Integer, Integer> mappedUpgradeTasks,
			HashMap<String, List<KeyTaskItemDbo>> mappedTaskItems) {

		for (Map.Entry<Integer, Integer> entry : mappedUpgradeTasks.entrySet()) {
			logger.info("Upgrade tasks : taskId - " + entry.getKey() + " - package id - " + entry.getValue());
		}
		logger.info("\n");

		for (Map.Entry<String, List<KeyTaskItemDbo>> entry : mappedTaskItems.entrySet()) {
			entry.getValue().forEach(item -> {
				logger.info("Task Items : keyId - " + entry.getKey() + " - task id - "
						+ item.getKeyTaskItemPKDbo().getKeyTaskId());
			});
		}
		logger.info("\n");
	}

	/**
	 * Gives each item a status: Failed when the key is gone or the task is not an upgrade, Busy
	 * after a successful send, or Pending with a reason otherwise. Every Pending outcome adds the
	 * task id to results. All changed items are saved together once the loop ends.
	 */
	private List<Integer> scheduleCommands(HashMap<Integer, Integer> mappedUpgradeTasks,
			HashMap<String, List<KeyTaskItemDbo>> mappedTaskItems) {
		logger.info("Attempting sending key commands now");
		List<KeyTaskItemDbo> changedTaskItems = new ArrayList<>();
		List<Integer> results = new ArrayList<>();

		for (Map.Entry<String, List<KeyTaskItemDbo>> entry : mappedTaskItems.entrySet()) {
			List<KeyTaskItemDbo> keyTaskItems = entry.getValue();
			String currentKeyId = entry.getKey();
			KeyDbo currentKey = keyDao.findOne(currentKeyId);

			// A missing key is final: its items become Failed and are not added to results, so
			// they are not retried as Pending.
			if (currentKey == null) {
				logger.error("Key does not exist anymore, with id " + currentKeyId);
				keyTaskItems.forEach(item -> {
					// The new instance is replaced by item at once, so the retrieved entity itself
					// is modified and then saved.
					KeyTaskItemDbo tempItemDbo = new KeyTaskItemDbo();
					tempItemDbo = item;
					tempItemDbo.setStatus("Failed");
					tempItemDbo.setStatusDescription("Key does not exist anymore");
					tempItemDbo.setLastChangedBy(1);
					changedTaskItems.add(tempItemDbo);
				});
			} else {
				int currentSerialNumber = currentKey.getSerialNumber();
				// A key reaches the broker only through the dock it is linked to. Without a link,
				// the items wait as Pending.
				DockKeyDbo currentLink = dockKeyDao.findByKeyId(currentKeyId);
				if (currentLink == null) {
					logger.error("Key with id " + currentKeyId
							+ " isn't linked with dock, can't send update");
					keyTaskItems.forEach(item -> {
						results.add(item.getKeyTaskItemPKDbo().getKeyTaskId());
						KeyTaskItemDbo tempItemDbo = new KeyTaskItemDbo();
						tempItemDbo = item;
						tempItemDbo.setStatus("Pending");
						tempItemDbo.setStatusDescription("Waiting for key to be plugged into dock");
						tempItemDbo.setLastChangedBy(1);
						changedTaskItems.add(tempItemDbo);
					});
				} else {
					DockDbo currentDock = dockDao.findOne(currentLink.getDockKeyPKDbo().getDockId());
					if (currentDock == null) {
						logger.error("Dock does not exist anymore for linked key, dock Id : "
								+ currentLink.getDockKeyPKDbo().getDockId());
						keyTaskItems.forEach(item -> {
							results.add(item.getKeyTaskItemPKDbo().getKeyTaskId());
							KeyTaskItemDbo tempItemDbo = new KeyTaskItemDbo();
							tempItemDbo = item;
							tempItemDbo.setStatus("Pending");
							tempItemDbo.setStatusDescription("Dock does not exist anymore for linked key, try new dock");
							tempItemDbo.setLastChangedBy(1);
							changedTaskItems.add(tempItemDbo);
						});
					} else {
						// A false dock status is treated as offline, and the items stay Pending
						// until a later run.
						if (!currentDock.getStatus()) {
							logger.warn("Linked dock is not online for key, dock Id : "
									+ currentLink.getDockKeyPKDbo().getDockId());
							keyTaskItems.forEach(item -> {
								results.add(item.getKeyTaskItemPKDbo().getKeyTaskId());
								KeyTaskItemDbo tempItemDbo = new KeyTaskItemDbo();
								tempItemDbo = item;
								tempItemDbo.setStatus("Pending");
								tempItemDbo
										.setStatusDescription("Linked Dock is not online, schedule will start once dock is online");
								tempItemDbo.setLastChangedBy(1);
								changedTaskItems.add(tempItemDbo);
							});
						} else {
							// The dock's mac becomes the first segment of the MQTT topic in
							// handleCommand.
							String currentMac = currentDock.getMac();
							int currentDockId = currentDock.getDockId();

							keyTaskItems.forEach(item -> {
								KeyTaskItemDbo tempItemDbo = new KeyTaskItemDbo();
								if (mappedUpgradeTasks.containsKey(item.getKeyTaskItemPKDbo().getKeyTaskId())) {
									int currentPackageId = mappedUpgradeTasks
											.get(item.getKeyTaskItemPKDbo().getKeyTaskId());
									DockPackageDbo currentDockPackage = dockPackageDao
											.findByDockIdAndPackageId(currentDockId, currentPackageId);
									// The dock does not hold the package yet. A system install
									// schedule is requested for it, and the item waits as Pending.
									if (currentDockPackage == null) {
										logger.warn("Package with id " + currentPackageId
												+ " does not exist on dock with id " + currentDockId
												+ " creating package schedule now for the dock");
										createPackageInstallSchedule(currentDockId, currentPackageId);
										results.add(item.getKeyTaskItemPKDbo().getKeyTaskId());
										tempItemDbo = item;
										tempItemDbo.setStatus("Pending");
										tempItemDbo.setStatusDescription("Waiting for dock to obtain package for upgrade");
										tempItemDbo.setLastChangedBy(1);
										changedTaskItems.add(tempItemDbo);
									} else {
										PackageDbo currentPackage = packageDao.findOne(currentPackageId);
										logger.info("Sending upgrade command for key with id " + currentKeyId);
										// Only the package's version string is sent, not the
										// package itself.
										int scheduleResult = handleCommand(currentSerialNumber, currentMac,
												"install_manual", currentPackage.getVersion());

										// handleCommand returns only 0 or 1. On success the item
										// becomes Busy, and lastChangedOn is reset so run's
										// ten-minute resend window starts from this send.
										if (scheduleResult == 0) {
											logger.info("Command sent correctly. For key with id " + currentKeyId);
											tempItemDbo = item;
											tempItemDbo.setStatus("Busy");
											tempItemDbo.setStatusDescription("Upgrade is busy taking place");
											tempItemDbo.setLastChangedOn(Calendar.getInstance().getTime());
										} else if (scheduleResult == 1) {
											results.add(item.getKeyTaskItemPKDbo().getKeyTaskId());
											logger.warn(
													"Command could not be sent, communication error. For key with id "
															+ currentKeyId);
											tempItemDbo = item;
											tempItemDbo.setStatus("Pending");
											tempItemDbo
													.setStatusDescription("Communication error occured, will await next schedule start");
										}
									}

								} else {
									logger.warn("Unknown Command for key with id " + currentKeyId);
									tempItemDbo = item;
									tempItemDbo.setStatus("Failed");
									tempItemDbo.setStatusDescription("Unknown command for key");

								}
								// Stamps system user id 1 on the item and queues it for the batch
								// save.
								tempItemDbo.setLastChangedBy(1);
								changedTaskItems.add(tempItemDbo);
							});
						}
					}
				}
			}
		}
		// One save call covers the status changes of all keys handled this run.
		if (!changedTaskItems.isEmpty()) {
			keyTaskItemDao.save(changedTaskItems);
		}

		return results;
	}

	/**
	 * Packs the first major.minor.revision found into one int. "1.2.3" gives (1<<16)|(2<<8)|3 =
	 * 66051, which is 0x00010203. Each part must be 0 to 255 to fit its byte.
	 */
	private Integer convertVersion(String stringVersion) {

		String[] value = stringVersion.split("\\.");

		// The lazy prefix lets text come before the numbers, so "v1.2.3" still matches, while
		// "1.2" does not.
		Pattern pattern = Pattern.compile(".*?(\\d+)[.](\\d+)[.](\\d+)");
		Matcher matcher = pattern.matcher(stringVersion);
		if (matcher.find()) {
			Integer major = Integer.parseInt(matcher.group(1));
			Integer minor = Integer.parseInt(matcher.group(2));
			Integer revision = Integer.parseInt(matcher.group(3));

			Integer intVersion = 0;

			// Packs major.minor.revision into one int as 0x00MMmmrr
			intVersion |= (major << 16) | (minor << 8) | (revision);

			return intVersion;
		}

		// Without a match, 0 is returned, and handleCommand treats 0 as a failure and sends
		// nothing.
		return 0;
	}

	/**
	 * The query takes the date, 1, false, true, the dock and the package. Any hit means an install
	 * schedule already exists, so repeated runs only warn instead of creating duplicates.
	 */
	private void createPackageInstallSchedule(int dockId, int packageId) {

		Date date = new Date();
		List<DockScheduleDbo> verifyDockScheduleDbos = dockScheduleDao
				.findByDockPackageInstallSchedule(date, 1, false, true, dockId, packageId);

		if (ValidateInternal.isNotNullOrEmpty(verifyDockScheduleDbos)) {
			logger.warn(String.valueOf(verifyDockScheduleDbos.size())
					+ " schedules already created by system to install package for key updates");
		} else {
			try {
				ConverterDockSchedule converterDockSchedule = new ConverterDockSchedule();
				ConverterDockTask converterDockTask = new ConverterDockTask();
				ConverterDockScheduleItem converterDockScheduleItem = new ConverterDockScheduleItem();
				ConverterDockTaskItem converterDockTaskItem = new ConverterDockTaskItem();

				// Each record is saved before its generated id is read, and the next record needs
				// that id. The order is schedule, task, schedule item, task item.
				DockScheduleDbo dockScheduleDbo = converterDockSchedule.createSystemDockSchedule(packageId,
						configAttributes);
				dockScheduleDao.save(dockScheduleDbo);
				logger.info("Dock Schedule Created by system for key upgrades");
				int dockScheduleId = dockScheduleDbo.getDockScheduleId();

				DockTaskDbo dockTaskDbo = converterDockTask.createSystemDockTask(dockScheduleId, packageId);
				dockTaskDao.save(dockTaskDbo);
				logger.info("Dock Task Created by system for dock schedule with id " + dockScheduleId);
				int dockTaskId = dockTaskDbo.getDockTaskId();

				DockScheduleItemDbo dockScheduleItemDbo = converterDockScheduleItem
						.createSystemDockScheduleItem(dockId, dockScheduleId);
				dockScheduleItemDao.save(dockScheduleItemDbo);
				logger.info("Dock Schedule Item Created by system for dock schedule with id " + dockScheduleId
						+ " and dock with id " + dockId);
				int dockScheduleItemId = dockScheduleItemDbo.getDockScheduleItemId();

				DockTaskItemDbo dockTaskItemDbo = converterDockTaskItem
						.createSystemDockTaskItem(dockScheduleItemId, dockTaskId);
				dockTaskItemDao.save(dockTaskItemDbo);
				logger.info("Dock Task Item Created by system for dock schedule item with id " + dockScheduleItemId
						+ " and dock task with id " + dockTaskId);

				logger.info("Dock Schedule created successfully by system");
			} catch (Exception e) {
				// Any exception stops the chain at that step and is logged. The caller still marks
				// the key item Pending either way.
				logger.error("Schedule could not be created by system, exception given " + e);
			}
		}

	}

	/**
	 * Returns 0 once the message is published, and 1 for any other command, a zero version, a
	 * serialization error or an MQTT error.
	 */
	private int handleCommand(int serialNumber, String dockMac, String command, String version) {
		logger.info("Constructing update message");

		List<Object> msgArr = new ArrayList<Object>();
		if (command.equalsIgnoreCase("install_manual")) {

			logger.debug("String Version : " + version);
			int intVersion = convertVersion(version);
			// %08X prints 66051 as 00010203.
			logger.info("Version key firmware sent " + String.format("%08X", intVersion));

			if (intVersion == 0) {
				return 1;
			} else {
				// The payload is the two-element MessagePack array [true, version].
				msgArr.add(true);
				msgArr.add(intVersion);
				MessagePack msgpack = new MessagePack();
				MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(
						configAttributes.getBrokerBackupDirectory());

				MqttConnectOptions conOpt = new MqttConnectOptions();
				conOpt.setCleanSession(true);

				MqttClient client = null;
				try {
					// A new client with a generated id is connected, disconnected and closed for
					// every command.
					client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(),
							dataStore);
					client.connect(conOpt);
					// The inner finally disconnects after either a successful publish or an
					// IOException, before the outer finally releases the client.
					try {
						byte[] raw = msgpack.write(msgArr);
						MqttMessage message = new MqttMessage(raw);
						// QoS 0 gives no delivery acknowledgement. A return of 0 only means
						// publish completed, not that the key received the command.
						message.setQos(0);
						// The serial number appears in lowercase hex, so serial 255 gives
						// "<mac>/in/key/ff/request".
						String topic = dockMac + "/in/key/" + Integer.toHexString(serialNumber) + "/request";
						logger.info("Publishing message on topic : " + topic);
						client.publish(topic, message);
						logger.info("Message sent to dock");
					} catch (IOException e) {
						logger.warn("Could not construct map message for message pack");
						return 1;
					} finally {
						client.disconnect();
					}
					return 0;
				} catch (MqttException e) {
					// Covers failures in client creation, connect, publish or disconnect. All of
					// them report 1.
					e.printStackTrace();
					logger.error("Client could not be created for publishing cmd. " + e);
					return 1;
				} finally {
					// The client and its file store are released whether or not the message went out.
					MqttUtils.release(client);
				}
			}
		}
		// Only "install_manual" is supported; any other command is reported as a failure.
		return 1;
	}
}
