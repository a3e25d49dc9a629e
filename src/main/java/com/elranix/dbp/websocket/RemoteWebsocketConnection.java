/*
 * Adds the docking-station id and the remote shell channel opened for one websocket session to the
 * user-and-session pair. Disconnecting it closes that channel.
 */
package com.elranix.dbp.websocket;

import java.io.IOException;

import org.springframework.web.socket.WebSocketSession;

public class RemoteWebsocketConnection extends WebsocketConnection {

    private Integer dockId;

    /**
     * The channel is fixed for the connection's life, but the dock id can be reassigned.
     */
    private final IRemoteChannel channel;

    public RemoteWebsocketConnection(Integer userId, Integer dockId, WebSocketSession session, IRemoteChannel channel) {
        super(userId, session);
        this.dockId = dockId;
        this.channel = channel;
    }

    public Integer getDockId() {
        return dockId;
    }

    public IRemoteChannel getChannel() {
        return channel;
    }

    public void setDockId(Integer dockId) {
        this.dockId = dockId;
    }

    public void disconnect() throws IOException {
        channel.disconnect();
    }
}
