/*
 * Carries a dock and its certificate data as a websocket message whose type is fixed to
 * "get_cert_info". Jackson serializes it through its getters when MessageHelper.send is called.
 */
package com.elranix.dbp.websocket.message;

import com.elranix.dbp.persistence.dto.CertificateDto;
import com.elranix.dbp.persistence.dto.DockDto;

public class DockCertificateMessage implements IWebsocketMessage {
    /**
     * This value is exposed only through getType and has no setter, so the serialized "type"
     * property cannot change.
     */
    private final String type = "get_cert_info";
    private DockDto dock;
    private CertificateDto certificate;

    public DockCertificateMessage(DockDto dock, CertificateDto certificate) {
        this.dock = dock;
        this.certificate = certificate;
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

    public CertificateDto getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateDto certificate) {
        this.certificate = certificate;
    }
}
