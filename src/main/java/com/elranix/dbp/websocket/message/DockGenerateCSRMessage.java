/*
 * Carries a dock together with a CSR and its subject as a "gen_csr" websocket message. Only the
 * dock can be replaced after construction.
 */
package com.elranix.dbp.websocket.message;

import com.elranix.dbp.persistence.dto.DockDto;

public class DockGenerateCSRMessage implements IWebsocketMessage {
    private final String type = "gen_csr";
    private DockDto dock;
    /**
     * The CSR and subject are final and have no setters, so they stay as given to the constructor.
     */
    private final String csr;
    private final String subject;

    public DockGenerateCSRMessage(DockDto dock, String csr, String subject) {
        this.dock = dock;
        this.csr = csr;
        this.subject = subject;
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

    public String getCsr() {
        return csr;
    }

    public String getSubject() {
        return subject;
    }
}
