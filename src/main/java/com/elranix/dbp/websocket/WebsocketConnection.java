/*
 * Pairs an open Spring WebSocketSession with a user id as an immutable value; both are set once in
 * the constructor and only read afterwards.
 */
package com.elranix.dbp.websocket;

import org.springframework.web.socket.WebSocketSession;

public class WebsocketConnection {

    private final Integer userId;

    private final WebSocketSession session;

    public WebsocketConnection(Integer userId, WebSocketSession session) {
        this.userId = userId;
        this.session = session;
    }

    public Integer getUserId() {
        return userId;
    }

    public WebSocketSession getSession() {
        return session;
    }
}
