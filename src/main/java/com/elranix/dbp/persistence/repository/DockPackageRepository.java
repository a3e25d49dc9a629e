package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockPackageDbo;
import com.elranix.dbp.persistence.dbo.DockPackagePKDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository providing access to {@link DockPackageDbo} CRUD functionality.
 */
public interface DockPackageRepository extends JpaRepository<DockPackageDbo, DockPackagePKDbo>, JpaSpecificationExecutor<DockPackageDbo> {

    /**
     * Serach for dock packages by dock ID and package ID
     *
     * @param dockId
     * @param packageId
     * @return Found dock package
     */
    @Query("SELECT d FROM DockPackageDbo d WHERE d.dockPackagePKDbo.dockId = ?1 AND d.dockPackagePKDbo.packageId = ?2")
    DockPackageDbo findByDockIdAndPackageId(int dockId, int packageId);

    /**
     * Search for dock packages by package ID
     *
     * @param packageId
     * @return Found dock packages
     */
    @Query("SELECT d FROM DockPackageDbo d WHERE d.dockPackagePKDbo.packageId = ?1")
    List<DockPackageDbo> findByPackageId(int packageId);

    /**
     * Search for dock packages by dock ID
     *
     * @param dockId
     * @return Found dock packages
     */
    @Query("SELECT d FROM DockPackageDbo d WHERE d.dockPackagePKDbo.dockId = ?1")
    List<DockPackageDbo> findByDockId(int dockId);

    /**
     * Delete dock package by dock ID and package ID
     *
     * @param dockId
     * @param packageId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM DockPackageDbo d WHERE d.dockPackagePKDbo.dockId = ?1 AND d.dockPackagePKDbo.packageId = ?2")
    void deleteByDockIdAndPackageId(int dockId, int packageId);

}
