/*
 * MQTT topics: two filters with the + single-level wildcard, one complete topic, and one fragment
 * slashed at both ends.
 */
package com.elranix.dbp.core.path.topics;

/**
 *
 * IDockTopicPath is the interface for MQTT. 
 *
 */
public interface IDockTopicPath {
	public static final String STATUS_TOPIC = "$SYS/broker/connection/+/state";

	public static final String TEST_CMD_PUB_TOPIC = "0050c284a724/in/cmd/20";

	public static final String CMD_PUB_TOPIC = "/in/cmd/";

	public static final String CMD_SUB_TOPIC = "+/out/cmd/+";
}
