package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockScheduleHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockScheduleHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_schedule_history table
 *
 */
public interface DockScheduleHistoryRepository extends JpaRepository<DockScheduleHistoryDbo, DockScheduleHistoryPKDbo>,
		JpaSpecificationExecutor<DockScheduleHistoryDbo> {
}
