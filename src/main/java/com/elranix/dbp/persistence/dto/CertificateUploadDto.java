/*
 * Pairs a list of docks with one scheduled-certificate value as a plain bean; the list is kept by
 * reference and starts null, with no defaults or checks.
 */
package com.elranix.dbp.persistence.dto;

import java.util.List;

public class CertificateUploadDto {
    
    private  List<DockDto> dockList;
    private  String scheduledCertificate;

    public List<DockDto> getDockList() {
        return dockList;
    }

    public void setDockList(List<DockDto> dockList) {
        this.dockList = dockList;
    }

    public String getScheduledCertificate() {
        return scheduledCertificate;
    }

    public void setScheduledCertificate(String scheduledCertificate) {
        this.scheduledCertificate = scheduledCertificate;
    }
}
