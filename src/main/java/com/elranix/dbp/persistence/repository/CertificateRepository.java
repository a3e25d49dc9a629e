/*
 * Spring Data JPA repository that reads and updates CertificateDbo rows by dock ID, writing single
 * columns through bulk JPQL updates.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.CertificateDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface CertificateRepository extends JpaRepository<CertificateDbo, Integer>, JpaSpecificationExecutor<CertificateDbo>{

    /**
     * Returns null when no row has this dock ID; more than one match makes the call throw.
     */
    @Query("SELECT c FROM CertificateDbo c WHERE c.dockId = ?1")
    CertificateDbo findCertificateById(int dockId);

    /**
     * Bulk updates bypass the persistence context, so entities already loaded keep their old value
     * until reloaded.
     */
    @Transactional
    @Modifying
    @Query("UPDATE CertificateDbo c SET c.certificateOldCsr = ?1 WHERE c.dockId = ?2")
    void updateCsrByDockId(String csr, int dockId);

    @Transactional
    @Modifying
    @Query("UPDATE CertificateDbo c SET c.scheduledCertificate = ?1 WHERE c.dockId = ?2")
    void updateCertificateByDockId(String certificate, int dockId);

}
