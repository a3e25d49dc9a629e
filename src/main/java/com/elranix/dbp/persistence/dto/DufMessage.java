package com.elranix.dbp.persistence.dto;

/**
 * An MQTT message for a dock: the topic it is published on and its MessagePack payload. The
 * payload array is kept by reference, not copied.
 */
public class DufMessage {

    private final String topic;
    private final byte[] payload;

    public DufMessage(String topic, byte[] payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }
}
