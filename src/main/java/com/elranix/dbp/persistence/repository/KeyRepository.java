package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.KeyDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Keys use the String keyId as their primary key.
 */
public interface KeyRepository extends JpaRepository<KeyDbo, String>, JpaSpecificationExecutor<KeyDbo> {

    /**
     * Get keys by the last changed date
     *
     * @param fromDate
     * @param toDate
     * @return Found keys
     */
    @Query("SELECT k FROM KeyDbo k WHERE k.lastChangedOn BETWEEN ?1 AND ?2")
    List<KeyDbo> findByDateChanged(Date fromDate, Date toDate);

    /**
     * Get key with schedules
     *
     * @param keyId
     * @return Found key
     */
    @Query("SELECT DISTINCT k FROM KeyDbo k LEFT JOIN FETCH k.keyScheduleItemDbos p WHERE k.keyId = ?1")
    KeyDbo findOneWithSchedules(String keyId);
    
    /**
     * Find keys last changed before the given date
     *
     * @param date
     * @return keys
     */
    @Query("SELECT k FROM KeyDbo k WHERE k.lastChangedOn < ?1")
    List<KeyDbo> findBeforeDateChanged(Date date);
    
    /**
     * Distinct does not merge separate keys that share a serial number, so a duplicate serial
     * number makes this lookup fail.
     */
    KeyDbo findDistinctBySerialNumber(int SerialNumber);

    /**
     * Get key with the dock that the key is registered to
     *
     * @param keyId
     * @return Found key
     */
    @Query("SELECT k FROM KeyDbo k LEFT JOIN k.dockKeyDbo d WHERE k.keyId = ?1")
    KeyDbo findOneWithDock(String keyId);

    /**
     * Exact match on boxNumber. A null argument matches nothing, because JPQL equality with null
     * is never true.
     */
    @Query("SELECT k FROM KeyDbo k WHERE k.boxNumber = ?1")
    List<KeyDbo> findByBoxNumber(String boxNumber);
}
