package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.DockScheduleItemDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Integer key is the dock schedule item ID. The delete here is a bulk JPQL statement, so it
 * skips JPA cascades and leaves loaded items unchanged.
 */
public interface DockScheduleItemRepository extends JpaRepository<DockScheduleItemDbo, Integer>, JpaSpecificationExecutor<DockScheduleItemDbo> {

    /**
     * Search for the first dock schedule item by the dock ID and dock schedule ID
     *
     * @param dockId
     * @param dockScheduleId
     * @return Found dock schedule item
     */
    DockScheduleItemDbo findFirstByDockIdAndDockScheduleId(int dockId, int dockScheduleId);

    /**
     * Delete dock schedule item by dock schedule item ID
     *
     * @param dockScheduleItemId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM DockScheduleItemDbo d WHERE d.dockScheduleItemId = ?1")
    void deleteByDockScheduleItemId(int dockScheduleItemId);

    /**
     * Get dock schedule items with the given IDs
     *
     * @param dockScheduleItemIds
     * @return Found dock schedule items
     */
    @Query("SELECT d FROM DockScheduleItemDbo d WHERE d.dockScheduleItemId IN ?1")
    List<DockScheduleItemDbo> findBydockScheduleItemIds(List<Integer> dockScheduleItemIds);

    /**
     * Get dock schedule items by dock ID
     *
     * @param dockId
     * @return Found dock schedule items
     */
    List<DockScheduleItemDbo> findAllByDockId(int dockId);
    
    /**
     * Same criteria as findFirstByDockIdAndDockScheduleId but without the First limit. It fails
     * when several items match, where the other returns one of them. Both return null when none
     * match.
     */
    DockScheduleItemDbo findOneByDockIdAndDockScheduleId(int dockId, int dockScheduleId);
}
