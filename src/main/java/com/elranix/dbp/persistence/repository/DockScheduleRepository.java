package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockScheduleDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * BETWEEN in the date-range queries includes both bounds.
 */
public interface DockScheduleRepository extends JpaRepository<DockScheduleDbo, Integer>, JpaSpecificationExecutor<DockScheduleDbo> {

    /**
     * Get all dock schedules changed within the date range
     *
     * @param fromDate
     * @param toDate
     * @return Found dock schedules
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.lastChangedOn BETWEEN ?1 AND ?2")
    List<DockScheduleDbo> findByDateChanged(Date fromDate, Date toDate);

    /**
     * Get all dock schedules within the date range
     *
     * @param fromDate
     * @param toDate
     * @return Found dock schedules
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.start BETWEEN ?1 AND ?2")
    List<DockScheduleDbo> findByDateScheduled(Date fromDate, Date toDate);
    
    /**
     * Schedules running at nowDate. Start and end are both exclusive, so a schedule starting or
     * ending exactly at nowDate is not returned.
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.start < ?1 AND d.end > ?1 AND d.completed = ?2 AND d.active = ?3")
	List<DockScheduleDbo> findByStartAndEndAndCompletedAndAcitve(Date nowDate, Boolean completed, Boolean active);

    /**
     * Schedules of one requester not yet ended at nowDate. Start is not checked, so schedules that
     * have not begun are included.
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.end > ?1 AND d.requesterId = ?2 AND d.completed = ?3 AND d.active = ?4")
    List<DockScheduleDbo> findByEndAndRequesterIdAndCompletedAndAcitve(Date nowDate, Integer requesterId, Boolean completed, Boolean active);

    /**
     * The WHERE conditions on schedItem.dockId and task.packageId drop rows without a matching
     * item and task, so these joins act as inner joins. Without DISTINCT, a schedule can appear
     * once per matching item and task pair.
     */
    @Query("SELECT d FROM DockScheduleDbo d LEFT JOIN DockTaskDbo task ON task.dockScheduleId = d.dockScheduleId LEFT JOIN DockScheduleItemDbo schedItem ON schedItem.dockScheduleId = d.dockScheduleId WHERE d.end > ?1 AND d.requesterId = ?2 AND d.completed = ?3 AND d.active = ?4 AND schedItem.dockId = ?5 AND task.packageId = ?6")
    List<DockScheduleDbo> findByDockPackageInstallSchedule(Date date, Integer requesterId, Boolean completed, Boolean active, Integer dockId, Integer packageId);

	/**
	 * Get all dock schedules that ended before the given date with the given completed state
	 *
	 * @return Found dock schedules
	 */
	@Query("SELECT d FROM DockScheduleDbo d WHERE d.end < ?1 AND d.completed = ?2")
	List<DockScheduleDbo> findByEndAndCompleted(Date endDate, Boolean completed);

    /**
     * Get the dock schedule details given the id
     *
     * @param dockScheduleId
     * @return Found dock schedule
     */
    @Query("SELECT DISTINCT d FROM DockScheduleDbo d LEFT JOIN FETCH d.dockScheduleItemDbos p LEFT JOIN UserDbo r ON d.requesterId = r.userId LEFT JOIN UserDbo a ON d.approverId = a.userId WHERE d.dockScheduleId = ?1")
    DockScheduleDbo findOneWithDocks(int dockScheduleId);

    /**
     * Get dock schedule with associated task under TaskItem
     *
     * @param dockScheduleId
     * @return Found dock schedule
     */
    @Query("SELECT d FROM DockScheduleDbo d LEFT JOIN d.dockTaskDbos t LEFT JOIN t.dockTaskItemDbos i WHERE d.dockScheduleId = ?1")
    DockScheduleDbo findOneWithTaskItems(int dockScheduleId);

    /**
     * Find all dock schedules running at the given date with the given active state
     * @param endDate
     * @return Found dock schedules
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.start < ?1 AND d.end > ?1 AND d.active = ?2")
    List<DockScheduleDbo> findTesting(Date endDate, Boolean active);
    
    /**
     * Same lookup as findById, but returns null instead of an Optional when the ID is absent.
     */
    @Query("SELECT d FROM DockScheduleDbo d WHERE d.dockScheduleId=?1")
    DockScheduleDbo findByDockScheduleId(int dockScheduleId);

}
