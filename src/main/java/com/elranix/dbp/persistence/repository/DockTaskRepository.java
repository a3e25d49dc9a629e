package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockTaskDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * The delete here is a bulk JPQL statement and skips JPA cascades and entity callbacks.
 */
public interface DockTaskRepository extends JpaRepository<DockTaskDbo, Integer>, JpaSpecificationExecutor<DockTaskDbo> {

    /**
     * Delete dock task by dock task ID
     *
     * @param dockTaskId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM DockTaskDbo d WHERE d.dockTaskId = ?1")
    void deleteByDockTaskId(int dockTaskId);

    /**
     * Get task by dock schedule IDs and package ID
     *
     * @param dockScheduleIds
     * @param packageId
     * @return Found dock tasks
     */
    @Query("SELECT d FROM DockTaskDbo d WHERE d.dockScheduleId IN ?1 AND d.packageId = ?2")
    List<DockTaskDbo> findByDockScheduleIdsAndPackageId(List<Integer> dockScheduleIds, int packageId);

    /**
     * Single result: at most one task may reference a certificate. Returns null when none does.
     */
    @Query("SELECT d FROM DockTaskDbo d WHERE d.certificateId = ?1")
    DockTaskDbo findByCertificateId(int certificateId);

}
