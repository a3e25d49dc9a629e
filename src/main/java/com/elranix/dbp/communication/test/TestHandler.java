/*
 * Connects an MQTT client to the configured broker with a TestCallback attached and then
 * subscribes it to "test/mqtt", retrying each step every second until it succeeds. run() first
 * loops until construction and connection both succeed, then reuses that same connected client in
 * a second loop for the subscription. File persistence in the configured backup directory is
 * shared by every connection attempt.
 */
package com.elranix.dbp.communication.test;

import com.elranix.dbp.core.utils.ConfigAttributes;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class TestHandler implements Runnable {
	
	protected final Log logger = LogFactory.getLog(getClass());
	ConfigAttributes configAttributes;
	
	
	/**
	 * The constructor for this test handler.
	 * @param configAttributes a struct for the config attributes
	 */
	public TestHandler(ConfigAttributes configAttributes){
		this.configAttributes = configAttributes;
	}
	
	/**
	 * Initializes a new Mqtt Client and subscribes to an topic.
	 */
	public void run(){
		// Stays null only until the first construction succeeds; the subscribe loop relies on the
		// first loop leaving a connected client here.
		MqttClient client = null;
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
		MqttConnectOptions conOpt = new MqttConnectOptions();
		// With a clean session the broker keeps no earlier state, so the subscription has to be
		// made after this connect.
		conOpt.setCleanSession(true);
		boolean success = false;
		while (!success) {
			try {
				// A new random client id is generated on every attempt.
				client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(),
						dataStore);
				client.setCallback(new TestCallback());
				client.connect(conOpt);
				logger.info("Client initialized for tests");
				success = true;
			} catch (Exception e) {
				// Retry the initialization after a one second pause
				logger.error("Client couldn't be initialized for tests, retrying");
				success = false;
				// A client from a failed attempt is closed before the next one is created.
				if (client != null) {
					try {
						client.close();
					} catch (MqttException e1) {
						logger.error("Caught exception when closing test client");
					}
				}
				try {
					// An interruption only cuts the pause short; the loop still retries.
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {
					logger.warn("Sleep interupted, retrying initialization of test client");
				}
			}
		}
		// The flag is reset so it can drive the subscription loop.
		success = false;
		while (!success) {
			try {
				// QoS 0 means at most once delivery with no acknowledgement.
				int subQoS = 0;
				
				client.subscribe("test/mqtt", subQoS);
				logger.info("Client subsrcibed for tests");
				success = true;
			} catch (Exception e) {
				// Retry the subscription after a one second pause
				logger.error("Client couldn't subscribe to topic of tests, retrying");
				success = false;
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e1) {
					logger.warn("Sleep interupted, retrying subscribing to test topic");
				}
			}
		}
	}
}
