/*
 * Wraps a dock in an "interfaces" websocket message, which is serialized through getType and
 * getDock.
 */
package com.elranix.dbp.websocket.message;

import com.elranix.dbp.persistence.dto.DockDto;

public class DockIPChangeMessage implements IWebsocketMessage {
    /**
     * No setter exists for this field, so every instance reports "interfaces" as its type.
     */
    private String type = "interfaces";
    private DockDto dock;

    public DockIPChangeMessage(DockDto dock) {
        this.type = "interfaces";
        this.dock = dock;
    }

    @Override
    public String getType() {
        return type;
    }

    public DockDto getDock() {
        return dock;
    }

    public void setDock(DockDto dock) {
        this.dock = dock;
    }
}
