package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository providing access to {@link DockDbo} CRUD functionality.
 */
public interface DockRepository extends JpaRepository<DockDbo, Integer>, JpaSpecificationExecutor<DockDbo> {

    /**
     * Search for docks by the changed date
     *
     * @param fromDate
     * @param toDate
     * @return Found docks
     */
    @Query("SELECT d FROM DockDbo d WHERE d.lastChangedOn BETWEEN ?1 AND ?2")
    List<DockDbo> findByDateChanged(Date fromDate, Date toDate);

    /**
     * Search for docks by the last online date
     *
     * @param fromDate
     * @param toDate
     * @return Found docks
     */
    @Query("SELECT d FROM DockDbo d WHERE d.lastOnline BETWEEN ?1 AND ?2")
    List<DockDbo> findByDateOnline(Date fromDate, Date toDate);

    /**
     * Get dock with packages
     *
     * @param dockId
     * @return Found dock
     */
    @Query("SELECT DISTINCT d FROM DockDbo d LEFT JOIN FETCH d.dockPackageDbos p WHERE d.dockId = ?1")
    DockDbo findOneWithPackages(int dockId);

    /**
     * Get dock with schedules
     *
     * @param dockId
     * @return Found dock
     */
    @Query("SELECT DISTINCT d FROM DockDbo d LEFT JOIN FETCH d.dockScheduleItemDbos p WHERE d.dockId = ?1")
    DockDbo findOneWithSchedules(int dockId);

    /**
     * Search for docks by MAC address
     *
     * @param mac
     * @return Found dock
     */
    DockDbo findDistinctByMac(String mac);

    /**
     * Search for docks that is online since a certain date
     *
     * @param onlineSince
     * @return Found docks
     */
    @Query("SELECT d FROM DockDbo d WHERE d.lastOnline >= ?1")
    List<DockDbo> findOnlineSince(Date onlineSince);

    /**
     * Set all active docks to inactive
     */
    @Modifying
    @Transactional
    @Query("UPDATE DockDbo d SET d.status = false, d.lastChangedBy = 1 WHERE d.status = true")
    void deactivateAllActiveDocks();

    /**
     * Search for docks without a specific package by search date
     *
     * @param changedSince
     * @param packageId
     * @return Found docks
     */
    @Query("SELECT d.dockId FROM DockDbo d WHERE d.lastChangedOn >= ?1 AND d.dockId NOT IN (SELECT p.dockPackagePKDbo.dockId FROM DockPackageDbo p WHERE p.dockPackagePKDbo.packageId = ?2)")
    List<Integer> findWithoutPackage(Date changedSince, Integer packageId);

    /**
     * Search for all active docks without a specific paacakge
     *
     * @param packageId
     * @return Found docks
     */
    @Query("SELECT d FROM DockDbo d WHERE d.status = true AND d.dockId NOT IN (SELECT p.dockPackagePKDbo.dockId FROM DockPackageDbo p WHERE p.dockPackagePKDbo.packageId = ?1)")
    List<DockDbo> findActiveDocksWthoutPackage(Integer packageId);

}
