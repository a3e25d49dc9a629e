/*
 * Wraps an IWebsocketMessage as a single, final websocket text frame whose payload is the message
 * serialized to JSON by Jackson. The message is serialized again on each call.
 */
package com.elranix.dbp.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.websocket.message.IWebsocketMessage;

import org.springframework.web.socket.WebSocketMessage;

public class JsonWebsocketMessage<T extends IWebsocketMessage> implements WebSocketMessage<String> {

    private T message;

    public JsonWebsocketMessage(T object) {
        message = object;
    }

    @Override
    public String getPayload() {

        try {

            return new ObjectMapper().writeValueAsString(message);
        } catch(JsonProcessingException ex) {
            System.out.println("json parse excep " + ex);
            // If serialization fails, the payload is the empty string, so the reported length is
            // 0.
            return "";
        }
    }

    @Override
    public int getPayloadLength() {
        // This length counts Java chars of the freshly serialized JSON, not encoded bytes.
        return this.getPayload().length();
    }

    @Override
    public boolean isLast() {
        return true;
    }

}
