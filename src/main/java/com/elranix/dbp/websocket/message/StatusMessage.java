/*
 * Status reply carrying a code, a text and an error flag, serialized with the fixed type "status".
 */
package com.elranix.dbp.websocket.message;

public class StatusMessage implements IWebsocketMessage {
    private final String code;
    private final String message;
    private final Boolean isError;

    public StatusMessage(
        Boolean isError,
        String code,
        String message
    ) {
        this.isError = isError;
        this.code = code;
        this.message = message;
    }

    /**
     * The two-argument form always marks the status as an error, and it is the form that
     * MessageHelper.statusMessage uses.
     */
    public StatusMessage(String code, String message) {
        this(true, code, message);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getIsError() {
        return isError;
    }

    @Override
    public String getType() {
        return "status";
    }
}
