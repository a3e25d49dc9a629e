/*
 * Common contract for outgoing websocket messages, each of which names its own type.
 */
package com.elranix.dbp.websocket.message;

public interface IWebsocketMessage {
    String getType();
}
