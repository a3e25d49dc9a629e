/*
 * Runs the remote-shell websocket endpoint and passes its JSON commands to RemoteWebsocketService.
 * Each frame must pass two gates in order: the dock remote-shell flag must be on, and the
 * principal must hold the exact authority "ADMIN". A frame that fails either gate gets a status
 * message and is dropped. A frame that passes is dispatched on "type": "connect" opens an SSH
 * session, "term" writes a command or polls for output, and "disconnect" closes the session.
 * Closing the socket also removes its session.
 */
package com.elranix.dbp.websocket;

import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.websocket.message.MessageHelper;
import com.elranix.dbp.websocket.message.MessageHelper.MessageTransmissionException;

import java.util.Base64;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class RemoteWebsocketHandler extends TextWebSocketHandler {

  protected final Log logger = LogFactory.getLog(getClass());

  @Autowired
  private RemoteWebsocketService websocketService;

  @Autowired
  ConfigAttributes configAttributes;

  @Override
  public void handleTransportError(WebSocketSession session, Throwable throwable) throws Exception {
      logger.error("error occured at sender " + session, throwable);
  }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        logger.info(String.format("Session %s closed because of %s", session.getId(), status.getReason()));
        websocketService.removeSession(session.getId());
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        logger.info("Connected ... " + session.getId());
    }


    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage jsonTextMessage) throws Exception {

      if (logger.isDebugEnabled()) {
        // payload may carry SSH credentials, so only its size is logged
        logger.debug("Message received (" + jsonTextMessage.getPayloadLength() + " chars) from " + session.getId());
      }

      // The flag is checked before authentication and parsing, so a disabled feature answers every
      // frame with SFC_SSH_SHELL_DISABLED.
      if (!configAttributes.getDockRemoteShellEnabled()) {
        try {
          MessageHelper.statusMessage(session, "SFC_SSH_SHELL_DISABLED", "Remote shell feature is disabled");
        } catch (MessageTransmissionException e) {
          logger.error("Failed to send Websocket message", e);
        }
        return;
      }

      // SimpleGrantedAuthority compares by the role string, so only an authority named exactly
      // "ADMIN" matches; "ROLE_ADMIN" does not.
      SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
      boolean invalid = true;

      if (session.getPrincipal() != null) {
        // The cast assumes the principal is a UsernamePasswordAuthenticationToken; any other
        // Principal type throws a ClassCastException here.
        UsernamePasswordAuthenticationToken authentication = (UsernamePasswordAuthenticationToken)session.getPrincipal();
        if (authentication.getAuthorities().contains(grantedAuthority)) {
          invalid = false;
        }
      }

      if (invalid) {
        try {
          MessageHelper.statusMessage(session, "SFC_SSH_FORBIDDEN", "Insufficient permission to use remote shell");
        } catch (MessageTransmissionException e) {
          logger.error("User does not have permission to use remote shell", e);
        }
        return;
      }

      JSONParser parser = new JSONParser();
      // Malformed JSON or a non-object payload throws out of the handler.
      JSONObject obj = (JSONObject)parser.parse(jsonTextMessage.getPayload());

      if(obj.get("type") != null) {

        String type = (String)obj.get("type");

        if ("connect".equals(type)) {
          // Numbers arrive as Long from json-simple; a missing userId or dockId gives a
          // NullPointerException on intValue below.
          Long userId = (Long)obj.get("userId");
          Long dockId = (Long)obj.get("dockId");
          String username = (String)obj.get("username");
          String password = (String)obj.get("password");

          // This returns at once, and the SSH connect runs on its own thread; the outcome reaches
          // the client later as a terminal response or a status message.
          websocketService.addSession(session, userId.intValue(), dockId.intValue(), username, password);

        } else if ("term".equals(type)) {

          String action = (String)obj.get("action");
          String text = (String)obj.get("text");

          // A blank or "cmd" action sends the Base64-decoded text; for example "bHMK" decodes to
          // "ls" plus a newline. Any other action only reads the output gathered so far. Invalid
          // Base64 throws IllegalArgumentException, and null text throws NullPointerException.
          if (StringUtils.isBlank(action) || "cmd".equals(action)) {
            String command = new String(Base64.getDecoder().decode(text));
            websocketService.send(session, command);
          } else {
            websocketService.read(session);
          }

        } else if ("disconnect".equals(type)) {
          websocketService.removeSession(session.getId());
        }
      }
    }
}
