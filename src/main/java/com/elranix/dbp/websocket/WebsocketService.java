/*
 * Registry of job-notification websockets, keyed by session id and tagged with the user id, used
 * to broadcast messages to every registered socket. Registering the same session id again replaces
 * its entry. Removal only drops entries and never closes the socket. Broadcasting walks a copied
 * snapshot, so sockets added or removed during a send do not disturb it.
 */
package com.elranix.dbp.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.websocket.message.IWebsocketMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class WebsocketService {

    protected final Log logger = LogFactory.getLog(getClass());

    private final Object _lock = new Object();

    private final Hashtable<String, WebsocketConnection> sessions = new Hashtable<String, WebsocketConnection>();

    public void addSessoin(Integer userId, WebSocketSession webSession) {
        synchronized (_lock) {
            // The socket's session id is the key, so one socket maps to at most one user.
            sessions.put(webSession.getId(), new WebsocketConnection(userId, webSession));
        }
    }

    /**
     * Drops every entry whose user id equals the argument; Objects.equals lets a null user id
     * match entries registered with null.
     */
    public void removeUserSessions(Integer userId) {

        synchronized (_lock) {

            Iterator<String> it = sessions.keySet().iterator();

            while (it.hasNext()) {

                String k =  it.next();


                WebsocketConnection connection = sessions.get(k);

                if (connection == null) {
                    continue;
                }

                if (Objects.equals(connection.getUserId(), userId)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Compares the stored socket's id with the argument; because keys are those ids, at most one
     * entry is dropped.
     */
    public void removeSession(String sessionId) {

        synchronized (_lock) {

            Iterator<String> it = sessions.keySet().iterator();

            while (it.hasNext()) {

                String k =  it.next();


                WebsocketConnection connection = sessions.get(k);

                if (connection == null) {
                    continue;
                }

                if (Objects.equals(connection.getSession().getId(), sessionId)) {
                    it.remove();
                }
            }
        }
    }

    public List<WebSocketSession> findForUser(Integer userId) {
        return null;
    }

    public Iterator<WebSocketSession> iterator() {
        // over a copy, so that a session added or removed meanwhile does not end the iteration
        return new ArrayList<WebsocketConnection>(sessions.values()).stream().map(v -> v.getSession()).iterator();
    }

    /**
     * Each recipient gets its own serialization of the message. A JSON or I/O failure is logged
     * for that socket only, and the remaining sockets still receive the message.
     */
    public void notifyAll(IWebsocketMessage message) {

        Iterator<WebSocketSession> it = iterator();

        while(it != null && it.hasNext()) {

            WebSocketSession webSocket = it.next();

            System.out.println("sending to " + webSocket.getId());

            try {

                String rawMessage = new ObjectMapper().writeValueAsString(message);

                System.out.println("raw message " + rawMessage);

                webSocket.sendMessage(new TextMessage(rawMessage));

            } catch(JsonProcessingException ex) {
                logger.error("Could not convert websocket message to JSON. " + ex.getMessage());
            }
            catch(IOException ex) {
                logger.error("Could not write message over websocket. " + ex.getMessage());
            }

        }

    }
}
