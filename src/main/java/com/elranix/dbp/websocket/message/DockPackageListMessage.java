/*
 * Wraps a dock in a websocket message whose type is fixed to "pkglist". The dock is the only
 * payload and can be swapped with setDock.
 */
package com.elranix.dbp.websocket.message;

import com.elranix.dbp.persistence.dto.DockDto;

public class DockPackageListMessage implements IWebsocketMessage {
    private final String type = "pkglist";
    private DockDto dock;

    public DockPackageListMessage(DockDto dock) {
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
