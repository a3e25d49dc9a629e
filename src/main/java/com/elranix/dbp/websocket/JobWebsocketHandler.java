/*
 * Keeps WebsocketService's registry of job-notification sockets current. It adds a socket when the
 * socket's JSON frame has type "registration" and removes it when the connection closes. Frames of
 * any other type, or with no type, are ignored, and opening a connection or a transport error is
 * only logged.
 */
package com.elranix.dbp.websocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class JobWebsocketHandler extends TextWebSocketHandler {

  protected final Log logger = LogFactory.getLog(getClass());

  @Autowired
  private WebsocketService websocketService;

  @Override
  public void handleTransportError(WebSocketSession session, Throwable throwable) throws Exception {
      logger.error("error occured at sender " + session, throwable);
  }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        logger.info(String.format("Session %s closed because of %s", session.getId(), status.getReason()));
        // The socket is removed by its session id, which is also the registry key used when it
        // registered.
        websocketService.removeSession(session.getId());
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        logger.info("Connected ... " + session.getId());
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage jsonTextMessage) throws Exception {

      logger.info("message received: " + jsonTextMessage.getPayload() + " from " + session.getId());

      JSONParser parser = new JSONParser();
      // A payload that is not valid JSON throws ParseException, and a top-level array or scalar
      // throws ClassCastException. Either one propagates to Spring's handler.
      JSONObject obj = (JSONObject)parser.parse(jsonTextMessage.getPayload());

      if(obj.get("type") != null) {

        // A non-string "type" value makes this cast throw.
        String type = (String)obj.get("type");

        if ("registration".equals(type)) {

          // json-simple parses whole numbers as Long, so {"userId":42} gives 42L and is registered
          // as int 42. A missing userId gives null, and intValue then throws a
          // NullPointerException.
          Long userId = (Long)obj.get("userId");

          websocketService.addSessoin(userId.intValue(), session);
        }
      }

    }

}
