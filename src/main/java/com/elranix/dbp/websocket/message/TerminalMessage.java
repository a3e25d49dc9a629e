/*
 * A websocket message of type "term" that carries terminal output as one Base64 string, fixed at
 * construction.
 */
package com.elranix.dbp.websocket.message;

public class TerminalMessage implements IWebsocketMessage {
    /**
     * The terminal output, Base64 encoded.
     */
    private final String data;

    public TerminalMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String getType() {
        return "term";
    }
}
