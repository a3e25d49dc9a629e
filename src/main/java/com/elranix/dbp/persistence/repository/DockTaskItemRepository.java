package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockTaskItemDbo;
import com.elranix.dbp.persistence.dbo.DockTaskItemPKDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Task items are keyed by dockTaskId and dockScheduleItemId together. findByDockTaskId returns a
 * single item, so it expects one item per task. countActiveTaskItems compares status against the
 * literal strings 'Pending' and 'Busy' and depends on that stored spelling.
 */
public interface DockTaskItemRepository extends JpaRepository<DockTaskItemDbo, DockTaskItemPKDbo>, JpaSpecificationExecutor<DockTaskItemDbo> {

    /**
     * Get task items by task IDs
     *
     * @param dockTaskIds
     * @return Found task items
     */
    @Query("SELECT d FROM DockTaskItemDbo d WHERE d.dockTaskItemPKDbo.dockTaskId IN ?1")
    List<DockTaskItemDbo> findByDockTaskIds(List<Integer> dockTaskIds);

    /**
     * Search for dock task item by task ID
     *
     * @param dockTaskId
     * @return Found dock task item
     */
    @Query("SELECT d FROM DockTaskItemDbo d WHERE d.dockTaskItemPKDbo.dockTaskId = ?1")
    DockTaskItemDbo findByDockTaskId(int dockTaskId);

    /**
     * Serach for dock task items by item ID and task ID
     *
     * @param dockScheduleItemId
     * @param dockTaskId
     * @return Found dock task item
     */
    @Query("SELECT d FROM DockTaskItemDbo d WHERE d.dockTaskItemPKDbo.dockTaskId = ?2 AND d.dockTaskItemPKDbo.dockScheduleItemId=?1")
    DockTaskItemDbo findOneByDockScheduleItemIdAndDockTaskId(int dockScheduleItemId, int dockTaskId);

    /**
     * Count the active task items within the schedule
     *
     * @param scheduleId
     * @return Number of active task items (pending and busy)
     */
    @Query("SELECT COUNT(u) FROM DockTaskItemDbo u INNER JOIN DockScheduleItemDbo v ON u.dockTaskItemPKDbo.dockScheduleItemId=v.dockScheduleItemId WHERE v.dockScheduleId=?1 AND (u.status='Pending' or u.status='Busy')")
    long countActiveTaskItems(Integer scheduleId);
}
