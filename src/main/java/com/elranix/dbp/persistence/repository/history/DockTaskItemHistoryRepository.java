package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockTaskItemHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_task_item_history table
 *
 */
public interface DockTaskItemHistoryRepository extends JpaRepository<DockTaskItemHistoryDbo,DockTaskItemHistoryPKDbo>,
		JpaSpecificationExecutor<DockTaskItemHistoryDbo> {
}
