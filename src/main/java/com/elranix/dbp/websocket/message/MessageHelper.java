/*
 * Turns message objects into JSON text frames and writes them to a websocket session. send does
 * the conversion and the write, and the terminal and status helpers build a message and pass it
 * through send. Every failure is rethrown as MessageTransmissionException, tagged by whether the
 * JSON conversion or the transmission failed.
 */
package com.elranix.dbp.websocket.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class MessageHelper {
    /**
     * Extends IOException so callers that handle I/O errors also catch it, while getErrorType
     * tells the two failure kinds apart.
     */
    public static final class MessageTransmissionException extends IOException {
        public enum ErrorType { TRANSMISSION, JSON_CONVERSION }

        private final ErrorType errorType;

        public MessageTransmissionException(Exception ex, ErrorType code) {
            super(ex);
            this.errorType = code;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();


    public static void send(WebSocketSession session, IWebsocketMessage message)
            throws MessageTransmissionException {
        try {
            String rawMessage = objectMapper.writeValueAsString(message);
            session.sendMessage(new TextMessage(rawMessage));
        } catch (JsonProcessingException ex) {
            throw new MessageTransmissionException(ex, MessageTransmissionException.ErrorType.JSON_CONVERSION);
        } catch (IOException ex) {
            throw new MessageTransmissionException(ex, MessageTransmissionException.ErrorType.TRANSMISSION);
        }
    }

    public static void terminalResponse(WebSocketSession session, String responseString)
            throws MessageTransmissionException {
        // The text is Base64-encoded before sending; for example, "ok" becomes "b2s=".
        String base64 = Base64.getEncoder().encodeToString(responseString.getBytes());
        send(session, new TerminalMessage(base64));
    }

    public static void statusMessage(WebSocketSession session, String code, String message)
            throws MessageTransmissionException {
        send(session, new StatusMessage(code, message));
    }
}
