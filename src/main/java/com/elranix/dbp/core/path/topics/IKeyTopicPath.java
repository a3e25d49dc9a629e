package com.elranix.dbp.core.path.topics;

/**
 *
 * IKeyTopicPath is the interface for MQTT. 
 *
 */
public interface IKeyTopicPath {
	/**
	 * Each + matches exactly one topic level, so this matches only topics four levels deep.
	 */
	public static final String STATUS_TOPIC = "+/out/key/+/notification";

	public static final String CMD_PUB_TOPIC = "/in/key/";

	public static final String CMD_SUB_TOPIC = "+/out/key/+/result";
}
