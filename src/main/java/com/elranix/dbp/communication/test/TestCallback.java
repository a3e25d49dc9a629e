/*
 * Decodes MessagePack payloads that an MQTT client delivers on the test/mqtt topic and logs them
 * according to their value type (raw, integer, array or map), while messages on any other topic
 * only produce a warning. Connection loss and delivery completion are just logged; TestHandler
 * registers an instance as its client's callback.
 */
package com.elranix.dbp.communication.test;

import java.util.HashMap;
import java.util.stream.IntStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class TestCallback implements MqttCallback {

	protected final Log logger = LogFactory.getLog(getClass());
	public TestCallback () {
		logger.info("Test Callback constructed");
	}
	@Override
	// Only logs the lost connection to the broker
	public void connectionLost(Throwable throwable) {
		logger.error("Connection to MQTT broker lost!");
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage)
			throws Exception {
		// A fresh MessagePack instance is built per message, and the whole payload is read as one
		// dynamic Value.
		MessagePack msgpack = new MessagePack();
		// The topic match ignores case, so a message on "TEST/MQTT" is decoded as well.
		if (topic.equalsIgnoreCase("test/mqtt")) {
			Value msgReceived = msgpack.read(mqttMessage.getPayload());
			if (msgReceived.isRawValue()) {
				logger.info("Raw value Message received");
				String msgString = msgReceived.asRawValue().toString();
				logger.info("Value contains "+msgString);
				
			} else if (msgReceived.isIntegerValue()) {
				
				logger.info("Int value Message received");
				int msgInt = msgReceived.asIntegerValue().intValue();
				logger.info("Value contains "+msgInt);
			} else if (msgReceived.isArrayValue()) {
				logger.info("Array Message received");
				ArrayValue msgArray = msgReceived.asArrayValue();
				int amount = msgArray.size();
				IntStream.range(0, amount)
					     .forEach(iterate -> logger.info("Value number "+iterate+" contains "+msgArray.get(iterate)));
			} else if (msgReceived.isMapValue()) {
				logger.info("Map Message received");
				MapValue msgMap = msgReceived.asMapValue();

				// Keys and values alternate in this array
				Value[] mapKeyValuePair =msgMap.getKeyValueArray();
				
				HashMap<Integer,String> convertedMap = new HashMap<Integer,String>();
				
				// The index advances twice per pass, once in the key read and once in the loop
				// header, so pairs sit at (0,1), (2,3) and so on; e.g. the array [1,"a",2,"b"]
				// yields {1="a", 2="b"}. Each key must be an integer and each value raw, or the
				// as...Value call throws.
				for(int i=0;i<mapKeyValuePair.length;i++){
					
					Integer key=mapKeyValuePair[i++].asIntegerValue().getInt();
					String value=mapKeyValuePair[i].asRawValue().getString();
					convertedMap.put(key, value);
				}
				logger.info(convertedMap.size());
				
				// Only keys 0 and 1 are looked up; a key that is not present prints as null.
				logger.info(" key 1 : "+convertedMap.get(0)+" , key 2 : "+convertedMap.get(1));
				
				

			}
		} else {
			logger.warn("Unregistered topic received");
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
		logger.info("Delivery completed");
		
	}

}
