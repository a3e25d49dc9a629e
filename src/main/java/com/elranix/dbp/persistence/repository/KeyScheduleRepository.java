package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * countBusyOrPendingTaskItems counts joined rows, so it counts task items, not schedules. Because
 * the status condition sits in WHERE, a schedule without tasks counts zero.
 */
public interface KeyScheduleRepository extends JpaRepository<KeyScheduleDbo, Integer>, JpaSpecificationExecutor<KeyScheduleDbo> {

    /**
     * Get key schedules by the last changed date
     *
     * @param fromDate
     * @param toDate
     * @return Found key schedules
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.lastChangedOn BETWEEN ?1 AND ?2")
    List<KeyScheduleDbo> findByDateChanged(Date fromDate, Date toDate);

    /**
     * BETWEEN includes both bounds, so schedules starting exactly at fromDate or toDate are
     * returned.
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.start BETWEEN ?1 AND ?2")
    List<KeyScheduleDbo> findByDateScheduled(Date fromDate, Date toDate);

    /**
     * Schedules running at nowDate, with both bounds exclusive.
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.start < ?1 AND k.end > ?1 AND k.completed = ?2 AND k.active = ?3")
    List<KeyScheduleDbo> findByStartAndEndAndCompletedAndAcitve(Date nowDate, Boolean completed, Boolean active);

    /**
     * Returns the schedule only if it is running at nowDate and matches both flags. Otherwise it
     * returns null, even when the ID exists.
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.keyScheduleId = ?1 AND k.start < ?2 AND k.end > ?2 AND k.completed = ?3 AND k.active = ?4")
    KeyScheduleDbo findByKeyScheduleIdAndStartAndEndAndCompletedAndAcitve(int keyScheduleId, Date nowDate, Boolean completed, Boolean active);

    /**
     * Same as above but ignores completed, so a completed schedule still matches while running.
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.keyScheduleId = ?1 AND k.start < ?2 AND k.end > ?2 AND k.active = ?3")
    KeyScheduleDbo findByKeyScheduleIdAndStartAndEndAndActive(int keyScheduleId, Date nowDate, Boolean active);

    /**
     * Schedules that ended strictly before now with the given completed state.
     */
    @Query("SELECT k FROM KeyScheduleDbo k WHERE k.end < ?1 AND k.completed = ?2")
    List<KeyScheduleDbo> findByEndAndCompleted(Date now, Boolean isCompleted);

    /**
     * Get the key schedule details given the key schedule id
     *
     * @param keyScheduleId
     * @return Found key schedule
     */
    @Query("SELECT DISTINCT k FROM KeyScheduleDbo k LEFT JOIN FETCH k.keyScheduleItemDbos s LEFT JOIN UserDbo r ON k.requesterId = r.userId LEFT JOIN UserDbo a ON k.approverId = a.userId WHERE k.keyScheduleId = ?1")
    KeyScheduleDbo findOneWithKeys(int keyScheduleId);

    /**
     * Get key schedule with associated task under TaskItem
     *
     * @param keyScheduleId
     * @return Found key schedule
     */
    @Query("SELECT k FROM KeyScheduleDbo k LEFT JOIN k.keyTaskDbos t LEFT JOIN t.keyTaskItemDbos i WHERE k.keyScheduleId = ?1")
    KeyScheduleDbo findOneWithTaskItems(int keyScheduleId);

    /**
     * Count the active task items within the schedule
     *
     * @param keyScheduleId
     * @return Number of active task items (pending and busy)
     */
    @Query("SELECT COUNT(k) FROM KeyScheduleDbo k LEFT JOIN KeyTaskDbo t ON t.keyScheduleId = k.keyScheduleId LEFT JOIN KeyTaskItemDbo i ON i.keyTaskItemPKDbo.keyTaskId = t.keyTaskId WHERE k.keyScheduleId = ?1 AND (i.status = 'Pending' OR i.status = 'Busy')")
    long countBusyOrPendingTaskItems(int keyScheduleId);

    /**
     * Mark key schedule as completed
     *
     * @param scheduleId
     */
    @Modifying
    @Transactional
    @Query("UPDATE KeyScheduleDbo k SET k.completed = true WHERE k.keyScheduleId = ?1")
    void completeKeyScheduleById(int scheduleId);
    
}
