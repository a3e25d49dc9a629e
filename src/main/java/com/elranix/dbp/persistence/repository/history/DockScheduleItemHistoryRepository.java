package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockScheduleItemHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_schedule_item_history table
 *
 */
public interface DockScheduleItemHistoryRepository extends JpaRepository<DockScheduleItemHistoryDbo,
	DockScheduleItemHistoryPKDbo>, JpaSpecificationExecutor<DockScheduleItemHistoryDbo> {
}
