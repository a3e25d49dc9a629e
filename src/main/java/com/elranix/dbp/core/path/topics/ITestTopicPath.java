/*
 * Holds one fixed MQTT topic string with no wildcards.
 */
package com.elranix.dbp.core.path.topics;

public interface ITestTopicPath {
	public static final String TEST_TOPIC = "test/mqtt";

}
