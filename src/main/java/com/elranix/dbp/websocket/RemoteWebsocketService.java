/*
 * Holds the SSH shells behind the remote-terminal websockets, keyed by websocket session id, and
 * relays commands and output between them. addSession checks the dock record, then connects and
 * authenticates by password on a new thread. Only after that succeeds is the connection
 * registered, so send and read for that socket do nothing until then. send and read find the
 * entry, use its channel, and push the text back with MessageHelper. Removal disconnects the
 * channel before dropping the entry. One SshClient is started in the constructor, shared by all
 * connections, and closed by destroy after every session is removed.
 */
package com.elranix.dbp.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.websocket.message.IWebsocketMessage;
import com.elranix.dbp.websocket.message.MessageHelper;
import com.elranix.dbp.websocket.message.MessageHelper.MessageTransmissionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class RemoteWebsocketService implements DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Guards registration and removal; the Hashtable also synchronizes each call on its own.
     */
    private final Object _lock = new Object();

    /**
     * Keys are websocket session ids, each mapped to the connection opened for that socket.
     */
    private final Hashtable<String, RemoteWebsocketConnection> sessions = new Hashtable<String, RemoteWebsocketConnection>();

    @Autowired
    private DockRepository dockDao;

    ExecutorService executorService = Executors.newFixedThreadPool(8);

    /**
     * Started once on construction; every connection opens its ClientSession through this client.
     */
    private final SshClient sshClient;

    public RemoteWebsocketService() {
        sshClient = SshClient.setUpDefaultClient();
        sshClient.start();
    }

    public void addSession(WebSocketSession webSession, Integer userId, Integer dockId, String username, String password) {

        // A null result means no dock has this id.
        DockDbo dboDock = dockDao.findOne(dockId);

        if (dboDock == null) {
            logger.error("Could not find dock for " + dockId);
            try {
              MessageHelper.statusMessage(webSession, "SFC_UNKNOWN_DOCK", "Unknown docking station");
            } catch (MessageTransmissionException e) {
              e.printStackTrace();
            }
            return;
        }

        // A null status is treated the same as false: the dock is offline.
        if (dboDock.getStatus() == null || !dboDock.getStatus()) {
          logger.warn("Dock is currently offline");
          try {
            MessageHelper.statusMessage(webSession, "SFC_DOCK_OFFLINE", "Dock is currently offline");
          } catch (MessageTransmissionException e1) {
            e1.printStackTrace();
          }
          return;
        }

        if (dboDock.getLastIp() == null || dboDock.getLastIp().contains("0.0.0.0")) {
          logger.warn("Dock last IP unknown");
          try {
            MessageHelper.statusMessage(webSession, "SFC_DOCK_INVALID_LAST_IP", "Dock last IP invalid, please refresh it first");
          } catch (MessageTransmissionException e1) {
            e1.printStackTrace();
          }
          return;
        }

        // Copied into a local so the anonymous Runnable below can capture it.
        String dockLastIp = dboDock.getLastIp();

        // The lock covers only building and starting the thread. The SSH work and the sessions.put
        // run later on that thread, outside this lock.
        synchronized (_lock) {
          // The 30 seconds apply to the TCP connect and the authentication separately, so a slow
          // dock can take up to 60 seconds before failing.
          long defaultTimeoutSeconds = 30;
          Runnable connectTask = new Runnable()
          {
              public void run()
              {
                ClientSession session = null;
                try {

                  if (logger.isDebugEnabled()) {
                    logger.debug("Dock last IP " + dockLastIp);
                  }
                  // The dock is always reached on SSH port 22 at its last known IP.
                  session = sshClient.connect(username, dockLastIp, 22)
                          .verify(defaultTimeoutSeconds, TimeUnit.SECONDS)
                          .getSession();
                  session.addPasswordIdentity(password);
                  session.auth().verify(defaultTimeoutSeconds, TimeUnit.SECONDS);

                  IRemoteChannel remoteChannel = new SshCoreChannel(session);
                  // The shell must be open before the connection is published in sessions, so a
                  // registered entry always has a usable channel.
                  remoteChannel.init();

                  sessions.put(webSession.getId(), new RemoteWebsocketConnection(userId, dockId, webSession, remoteChannel));

                  // The first write sets TERM to xterm when the shell reports "dummy". Its output,
                  // such as a banner or prompt, becomes the first terminal response the browser
                  // receives.
                  String responseString = remoteChannel.write("if [ \"$TERM\" == \"dummy\" ];then TERM=xterm;fi\r\n");

                  MessageHelper.terminalResponse(webSession, responseString);

                } catch (MessageTransmissionException e) {
                  logger.error("Connect - Failed to send message over websocket.", e);
                  e.printStackTrace();
                } catch (IOException | IllegalArgumentException e) {
                  logger.error("Failed to connect to docking stations.", e);
                  if (session != null) {
                    // Passing true closes the SSH session immediately rather than gracefully.
                    session.close(true);
                  }
                  try {
                    MessageHelper.statusMessage(webSession, "SFC_SSH_ERROR", "Failed to connect to docking station");
                  } catch (MessageTransmissionException e1) {
                    e1.printStackTrace();
                  }
                }
              }
          };
          // The caller returns before the connection exists, and any failure is reported to the
          // websocket as SFC_SSH_ERROR.
          new Thread(connectTask).start();
      }
    }

    /**
     * Disconnects and removes every connection of the given user; a user with none leaves the
     * table unchanged.
     */
    public void removeUserSessions(Integer userId) {

        synchronized (_lock) {

            Iterator<String> it = sessions.keySet().iterator();

            while (it.hasNext()) {

                String k =  it.next();


                RemoteWebsocketConnection connection = sessions.get(k);

                if (connection == null) {
                    continue;
                }

                if (Objects.equals(connection.getUserId(), userId)) {
                    try {
                        // A failed disconnect is printed, and the entry is still removed below.
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Removing through the iterator is what lets the key set be changed during the
                    // loop.
                    it.remove();
                }
            }
        }
    }

    /**
     * Matches on the connection's own socket id. Keys equal those ids, so at most one entry is
     * removed, and an unknown id removes nothing.
     */
    public void removeSession(String sessionId) {

        synchronized (_lock) {

            Iterator<String> it = sessions.keySet().iterator();

            while (it.hasNext()) {

                String k =  it.next();


                RemoteWebsocketConnection connection = sessions.get(k);

                if (connection == null) {
                    continue;
                }

                if (Objects.equals(connection.getSession().getId(), sessionId)) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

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
        return new ArrayList<RemoteWebsocketConnection>(sessions.values()).stream().map(v -> v.getSession()).iterator();
    }

    /**
     * Scans a copy of the keys for this socket. If it is registered, its shell output after the
     * write goes back as a terminal response; if it is not, nothing is sent.
     */
    public void send(WebSocketSession session, String text) {
        Iterator<String> it = new ArrayList<String>(sessions.keySet()).iterator();

        while (it.hasNext()) {
            String sessionId = it.next();
            if (sessionId.equals(session.getId())) {
                RemoteWebsocketConnection connection = sessions.get(sessionId);
                try {
                    // write returns whatever output arrived within the channel's short wait, which
                    // may be only part of the command's output.
                    String responseString = connection.getChannel().write(text);
                    MessageHelper.terminalResponse(session, responseString);
                } catch(MessageTransmissionException e) {
                  logger.error("Write - Failed to send message over websocket.", e);
                  e.printStackTrace();
                } catch(IOException e) {
                  logger.error("Write - Communication failure over SSH channel.", e);
                  try {
                    // An SSH failure is reported to the client, but the connection stays
                    // registered.
                    MessageHelper.statusMessage(session, "SFC_SSH_ERROR", "Failed to write to SSH channel");
                  } catch (MessageTransmissionException e1) {
                    e1.printStackTrace();
                  }
                }
            }
        }
    }

    /**
     * Like send but without writing, so it returns output produced since the last read or write,
     * or an empty string.
     */
    public void read(WebSocketSession session) {
        Iterator<String> it = new ArrayList<String>(sessions.keySet()).iterator();

        while (it.hasNext()) {
            String sessionId = it.next();
            if (sessionId.equals(session.getId())) {
                RemoteWebsocketConnection connection = sessions.get(sessionId);
                try {
                    String responseString = connection.getChannel().read();
                    MessageHelper.terminalResponse(session, responseString);
                } catch(MessageTransmissionException e) {
                  logger.error("Read - Failed to send message over websocket.", e);
                  e.printStackTrace();
                } catch(IOException e) {
                  logger.error("Read - Communication failure over SSH channel.", e);
                  try {
                    MessageHelper.statusMessage(session, "SFC_SSH_ERROR", "Failed to read from SSH channel");
                  } catch (MessageTransmissionException e1) {
                    e1.printStackTrace();
                  }
                }
            }
        }
    }

    /**
     * Sends the JSON form of the message to every registered socket. A serialization or send
     * failure for one socket is logged and the loop goes on to the next.
     */
    public void notifyAll(IWebsocketMessage message) {

        Iterator<WebSocketSession> it = iterator();

        while(it != null && it.hasNext()) {

            WebSocketSession webSocket = it.next();

            try {

                String rawMessage = new ObjectMapper().writeValueAsString(message);

                webSocket.sendMessage(new TextMessage(rawMessage));

            } catch(JsonProcessingException ex) {
                logger.error("Could not convert websocket message to JSON. " + ex.getMessage());
            }
            catch(IOException ex) {
                logger.error("Could not write message over websocket. " + ex.getMessage());
            }

        }

    }

  /**
   * Called by Spring on shutdown.
   */
  @Override
  public void destroy() throws Exception {
    logger.info("Destroy all connections");
    // iterate over a copy, removeSession modifies the table
    Iterator<String> it = new ArrayList<String>(sessions.keySet()).iterator();
    while (it.hasNext()) {
      String k =  it.next();
      // Keys are session ids, so each call removes and disconnects exactly that entry.
      removeSession(k);
    }
    // Closed last, after every ClientSession has been closed.
    sshClient.close();
  }
}
