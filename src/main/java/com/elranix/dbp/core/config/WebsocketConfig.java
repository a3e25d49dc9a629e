/*
 * Registers the remote and job WebSocket handlers with Spring's WebSocket support, each reachable
 * at its own path under /dbpservice.
 */
package com.elranix.dbp.core.config;

import com.elranix.dbp.websocket.JobWebsocketHandler;
import com.elranix.dbp.websocket.RemoteWebsocketHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebsocketConfig 
  	implements WebSocketConfigurer {

    @Autowired
    protected RemoteWebsocketHandler remoteWebsocketHandler;

    @Autowired
    protected JobWebsocketHandler jobWebsocketHandler;
  	
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
	    // Each handler is mapped twice on the same path: once for plain WebSocket clients and once
	    // with a SockJS fallback for clients that cannot open a raw socket.
	    registry.addHandler(remoteWebsocketHandler, "/dbpservice/wssh");
	    registry.addHandler(remoteWebsocketHandler, "/dbpservice/wssh")
	    .withSockJS();
	    registry.addHandler(jobWebsocketHandler, "/dbpservice/wsjob");
	    registry.addHandler(jobWebsocketHandler, "/dbpservice/wsjob")
	    .withSockJS();

	}
}
