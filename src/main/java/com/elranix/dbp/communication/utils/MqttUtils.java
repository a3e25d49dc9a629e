package com.elranix.dbp.communication.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttUtils {
	private static final Log logger = LogFactory.getLog(MqttUtils.class);

	/**
	 * Disconnects a client that is still connected, then closes it, which releases its threads and
	 * its file store. A null client, one that was never created, is left alone.
	 */
	public static void release(MqttClient client) {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
			client.close();
		} catch (MqttException e) {
			logger.error("Client could not be closed. " + e);
		}
	}
}
