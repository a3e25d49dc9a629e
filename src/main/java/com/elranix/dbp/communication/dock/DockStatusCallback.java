package com.elranix.dbp.communication.dock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.validate.ValidateDock;
import com.elranix.dbp.persistence.converter.ConverterDock;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.JobDbo;
import com.elranix.dbp.persistence.dto.ISharedEnums;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.JobRepository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receives broker connection-state messages for docks, keeps each dock's online flag and
 * last-online time in the repository, and pushes pending jobs and info requests back to the dock
 * over the same client.
 */
public class DockStatusCallback implements MqttCallback {
	protected final Log logger = LogFactory.getLog(getClass());
	ConfigAttributes configAttributes;
	private MqttAsyncClient mqttClientSub;
	private DockRepository dockDao;
	private CertificateRepository certDao;
	private ReadWriteLock dockJobLock;
	
	@Autowired
	private ConcurrentHashMap < String, List < String >> dockJobIdMap;

	private JobRepository jobRepository;

	public DockStatusCallback(MqttAsyncClient listeningClient, ConfigAttributes configAttributes, DockRepository dockDao, ReadWriteLock dockJobLock,
			ConcurrentHashMap <String, List<String>> dockJobIdMap, CertificateRepository certDao, JobRepository jobRepository) {
		// Save off a reference to the MQTT client
		mqttClientSub = listeningClient;
		this.configAttributes = configAttributes;
		this.dockDao = dockDao;
		this.certDao = certDao;
		this.dockJobLock = dockJobLock;
		this.dockJobIdMap = dockJobIdMap;
		this.jobRepository = jobRepository;
		// Every dock starts inactive here, so a dock only counts as online once a state message
		// for it arrives.
		deactivateDocks();
		logger.info("Dock status callback constructed");
	}

	@Override
	public void connectionLost(Throwable throwable) {
		boolean success = false;
		logger.error("Connection to MQTT broker lost!, Reconnecting");
		// Retries every second until the reconnect succeeds and the connection-state wildcard topic
		// is subscribed again; the reconnect completes asynchronously, so a pass that finds the
		// client connected again only subscribes.
		while (!success) {
			try {
				if (!mqttClientSub.isConnected()) {
					mqttClientSub.reconnect();
				}
				mqttClientSub.subscribe("$SYS/broker/connection/+/state", 0);
				logger.info("Client reestablished for dock status commands");
				success = true;
			} catch (MqttException e) {
				// "Client already connected" is treated as the client still being connected, so the loop
				// stops without reconnecting.
				if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
					success = true;
					logger.warn("Client still connected. Keeping things as is." + e.getMessage());
				} else {
					logger.error("Client couldn't be reestablished for dock status commands, retrying\n" + e);
					success = false;
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e1) {
						logger.warn("Sleep interupted, retrying initialization of dock client for status commands");
					}
				}
			}

		}

	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
		/*
		 * In order to have finite bounds when checking if a mac, the app has to isolate the mac address which is integrated into the the topic
		 * "$SYS/broker/connection/00:00:5E:00:53:01/state"
		 * which has "/" in between each part. The idea of method is to split it up into the "main" topic, in this case $SYS along with the MAC address.
		 * The mac address will be used in a finder bean
		 */

		String slash = "/";
		int startIndex = 0;
		int endIndex = topic.indexOf(slash);
		int strLength = topic.length();
		List<String> topics = new ArrayList<String>();
		String topicPart;
		// This will break up the topic into the main and mac, 0 is until the first
		// instance of "/" which is the first index
		// 0 till it stops at the / and then picks up at that value for the next one
		for (int i = 0; i <= 4; i++) {
			// The fourth segment ends at the next slash, and everything after it becomes the
			// action handle.
			if (i == 3) {
				topicPart = topic.substring(startIndex, endIndex);
				topics.add(topicPart);
				startIndex = endIndex + 1;
				endIndex = strLength;
				topicPart = topic.substring(startIndex, endIndex);
				topics.add(topicPart);
			} else {
				topicPart = topic.substring(startIndex, endIndex);
				topics.add(topicPart);
				startIndex = endIndex + 1;
				endIndex = topic.indexOf(slash, startIndex);
			}
		}

		String main = topics.get(0);
		String direction = topics.get(1);
		String action = topics.get(2);
		String mac = topics.get(3);
		String actionHandle = topics.get(4);

		logger.debug("Topic received -> " + "\nmain : " + main + "\nDirection : " + direction + "\nAction : " + action + "\nMac : " + mac + "\nAction Handle : " + actionHandle);

		/*
		 * Depending on which part of the breakdown the app is handling, it creates an if
		 * function to compare strings, if they're the same then they trigger a special
		 * part a certain string was put for, in this case, main, direction, and action
		 * compounded with the mac address, as the dock address, A certain action is
		 * defined for each one
		 */
		if (topics.get(1).equalsIgnoreCase("broker") && topics.get(2).equalsIgnoreCase("connection")) {
			handleMessage(mqttMessage.getPayload(), topics.get(3));

		} else {
			logger.warn("Unregistered topic received");
		}

	}

	private void deactivateDocks() {
		dockDao.deactivateAllActiveDocks();
	}

	private void checkDockJobs(DockDbo dboDock) {
		// Offline docks are skipped, so their jobs wait until a later online message.
		if (!dboDock.getStatus()) {
			// Dock is currently not active, so no jobs can be handled.
			return;
		}

		logger.info("Checking jobs for dock [" + dboDock.getMac() + "]");
		List<JobDbo> dockJobs = jobRepository.findDockJobs(dboDock.getDockId());
		if (dockJobs == null || dockJobs.isEmpty()) {
			// There are no jobs on the dock.
			return;
		}		

		Date now = Calendar.getInstance().getTime();
		
		for (JobDbo dockJob : dockJobs) {
			boolean sendJobToDock = false;
			logger.info("Found " + dockJob.getJobType());
			switch (dockJob.getJobStatus()) {
				case CREATED: {
					boolean handled = sendDockJob(dockJob);
					if (handled) {
						if (logger.isDebugEnabled()) 
						{
							logger.debug("Starting new job [" + dockJob.getId() + "] for dock id = " + dboDock.getDockId());
						}
						// The retry count resets to 0 and the timeout starts now. If the publish
						// fails, the job stays CREATED and is tried again on the next online
						// message.
						jobRepository.updateJobStarted(dockJob.getId(), now, 0);
						sendJobToDock = true;
					}
				}
				break;
				case BUSY: {
					// This can happen without the start being set, so handle it
					if (dockJob.getJobStartedOn() == null) {
						// Only the start time is recorded and nothing is sent, so the timeout
						// counts from this message.
						jobRepository.updateJobStarted(dockJob.getId(), now, dockJob.getJobRetries());
						break;
					}
					// Check to see if the job has surpassed it's timeout
					Long diff = now.getTime() - dockJob.getJobStartedOn().getTime();
					// A null timeout means 1800000 ms, which is 30 minutes. For example, 5 minutes
					// gives 300000 ms.
					Long timeout = dockJob.getJobTimeoutMinutes() == null ? 1800000L : (long)(dockJob.getJobTimeoutMinutes() * 60000);
					
					if (diff >= timeout) { // Job has taken too long
						// With the default of 10, a job that starts at 0 retries is resent 9
						// times. The tenth timeout fails it and deletes it.
						Integer maxRetries = dockJob.getJobMaxRetries() == null ? 10 : dockJob.getJobMaxRetries();
						Integer retries = ( dockJob.getJobRetries() == null ? 0 : dockJob.getJobRetries() ) + 1;
						if (retries >= maxRetries) {
							logger.warn("Job for dock " + dboDock.getDockId() +" has been tried to many times for job " + dockJob.getId());
							jobRepository.failJobByJobId(dockJob.getId(), now);
							jobRepository.delete(dockJob.getId());
							break;
						}
						
						boolean handled = sendDockJob(dockJob);
						if (handled) {
							if (logger.isDebugEnabled()) 
							{
								logger.debug("Retry job [" + dockJob.getId() + "] for dock id = " + dboDock.getDockId() + " for [" + retries + "] time");
							}
							jobRepository.updateJobStarted(dockJob.getId(), now, retries);
							sendJobToDock = true;
						}
					}
				}
				break;
				
				default:
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Job for dock " + dboDock.getDockId() +" is " + dockJob.getJobStatus());
					}
				}
			}
			
			// The job was sent to the dock in the case above
			if (sendJobToDock)
			{
				logger.info("Sending job to dock " + dockJob.getJobTopic());
			}
		}
	}

	private void handleMessage(byte[] payload, String mac) {
		String ip = "0.0.0.0";
		String stringPayload = "0";
		Boolean dboStatus = false;
		DockDbo retrievedDbo = null;

		ConverterDock converterDock = new ConverterDock();
		try {
			// Decode US-ASCII
			stringPayload = new String(payload, "US-ASCII");
			// Only the payload "0" marks the dock offline. Any other payload, even an empty one,
			// marks it online.
			if (stringPayload.equalsIgnoreCase("0")) {
				dboStatus = false;
			} else {
				dboStatus = true;
			}

			retrievedDbo = dockDao.findDistinctByMac(mac);

			if (retrievedDbo == null) {
				logger.info("Dock with mac " + mac + " does not exist in system, creating new dock");

				// Convert dock with retrieved parameters to dbo
				retrievedDbo = converterDock.toDBOInstance(mac, ip, dboStatus);

				dockDao.save(retrievedDbo); // Saves dock dbo to repository
				logger.info("New dock with mac " + mac + " created");
			} else {
				logger.info("Dock with mac " + mac + " does exist in system, updating dock info");

				// When the dock goes offline, only the status changes and the last-online time is
				// kept.
				if (dboStatus == false) {
					logger.warn("Dock with mac " + mac + " is currently offline, no action taken");
					retrievedDbo.setStatus(dboStatus);

					dockDao.save(retrievedDbo); // Saves dock dbo to repository
					logger.info("Dock with mac " + mac + " updated");
				} else {
					SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					retrievedDbo.setLastOnline(date);
					retrievedDbo.setStatus(dboStatus);

					dockDao.save(retrievedDbo); // Saves dock dbo to repository
					logger.info("Dock with mac " + mac + " updated");
				}
			}
			
			// The certificate is looked up by the dock id. If there is none, certificateStatus is
			// called, which blocks this callback thread for 2 seconds.
			CertificateDbo certDbo = this.certDao.findCertificateById(retrievedDbo.getDockId());
			if (certDbo == null) 
			{
				certificateStatus(retrievedDbo);
			}
			else
			{
				logger.debug("Certificate already in table");
			}

			// A dock with a null or UNKNOWN distro is asked for its info on every state message
			// until the distro gets set.
			if (retrievedDbo.getDistro() == null || retrievedDbo.getDistro() == ISharedEnums.eDistro.UNKNOWN)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Dock [" + mac + "] unknown, requesting it");
				}
				this.handleCommand(retrievedDbo, "info", "get_dock_info");
			}

			checkDockJobs(retrievedDbo);
			
			dockDao.flush();
			
		} catch (UnsupportedEncodingException e) {
			logger.error("Message couldn't be converted from byte[] to string, handling empty message");

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("General exception handling " + mac + " " + ex);
		}

	}
	
	/**
	 * Publishes a get_cert_info command under a job id from generateJobId, then sleeps 2 seconds
	 * on the caller's thread.
	 */
	public void certificateStatus(DockDbo dbo) {
		ValidateDock validateDock = new ValidateDock();
		ConverterDock converterDock = new ConverterDock();
		validateDock.checkDockActive(dbo);
		String jobId = converterDock.generateJobId(this.dockJobIdMap, this.configAttributes, dbo, "get_cert_info");
		logger.info("New map ID : " + jobId);
		handleCommand(dbo, jobId, "get_cert_info");
		logger.info("Command sent to dock to retrieve message");
		// Pause briefly after requesting the certificate info
		try {
			TimeUnit.SECONDS.sleep(2);
		} catch (InterruptedException e) {
			logger.warn("Failed to sleep for certificates to complete : " + e);
		}
	}
	
	/**
	 * Sends a MessagePack map {args: null, lua_script: command} to "<mac>/in/cmd/<jobId>" with QoS
	 * 0, so there is no delivery guarantee.
	 */
	private void handleCommand(DockDbo dbo, String jobId, String command)
	{
		logger.info("Constructing certificate message");
		Map<String, Object> srcMap = new HashMap<String, Object>();
		srcMap.put("args", null);
		srcMap.put("lua_script", command);
		new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(true);
		try {
			ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
			byte[] bytes = objectMapper.writeValueAsBytes(srcMap);
			MqttMessage message = new MqttMessage(bytes);
			message.setQos(0);
			final String topic = new StringBuilder().append(dbo.getMac()).append("/in/cmd/").append(jobId).toString();
			logger.info(new StringBuilder().append("Publishing message in topic : ").append(topic).toString());
			mqttClientSub.publish(topic, message);
			logger.info("Message sent to dock");
		} catch (IOException e) {
			logger.warn("Could not construct map message pack");
		} catch (Exception ex) {
			logger.error("General exception sending command. " + ex);
		}	
	}
	
	/**
	 * Returns false only when the publish throws. The caller then leaves the job's start time and
	 * retry count unchanged.
	 */
	private boolean sendDockJob(JobDbo job) {
		// Somehow we don't have a topic, just say it has been handled.
		if (job.getJobTopic() == null)
		{
			// A job without a topic counts as sent, so it is marked started rather than kept for
			// resending.
			return true;
		}
		
		boolean success = false;
		logger.info("Send dock job");
		try {
			MqttMessage message = new MqttMessage(job.getJobPayload());
			message.setQos(0);
			logger.info(new StringBuilder().append("Publishing message in topic : ").append(job.getJobTopic()).toString());
			mqttClientSub.publish(job.getJobTopic(), message);
			logger.info("Message sent to dock");
			success = true;
		} catch (Exception ex) {
			logger.error("General exception sending command. " + ex);
		}
		return success;
	}

	

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		logger.info("Delivery completed");

	}

}
