package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockKeyDbo;
import com.elranix.dbp.persistence.dbo.DockKeyPKDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository providing access to {@link DockKeyDbo} CRUD functionality.
 */
public interface DockKeyRepository extends JpaRepository<DockKeyDbo, DockKeyPKDbo>, JpaSpecificationExecutor<DockKeyDbo> {

    /**
     * Search for dock key by dock ID
     *
     * @param dockId
     * @return Found dock key
     */
    @Query("SELECT d FROM DockKeyDbo d WHERE d.dockKeyPKDbo.dockId = ?1")
    DockKeyDbo findByDockId(int dockId);

    /**
     * Search for dock keys by dock ID
     *
     * @param dockId
     * @return Found dock keys
     */
    @Query("SELECT d FROM DockKeyDbo d WHERE d.dockKeyPKDbo.dockId = ?1")
    List<DockKeyDbo> findByDocksById(int dockId);

    /**
     * Search for dock key by key ID
     *
     * @param keyId
     * @return Found dock key
     */
    @Query("SELECT d FROM DockKeyDbo d WHERE d.dockKeyPKDbo.keyId = ?1")
    DockKeyDbo findByKeyId(String keyId);

    /**
     * Delete dock key by dock ID
     *
     * @param dockId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM DockKeyDbo d WHERE d.dockKeyPKDbo.dockId = ?1")
    void deleteByDockId(int dockId);

    /**
     * Delete dock key by key ID
     *
     * @param keyId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM DockKeyDbo d WHERE d.dockKeyPKDbo.keyId = ?1")
    void deleteByKeyId(String keyId);

}
