package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockTaskHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockTaskHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_task_history table
 *
 */
public interface DockTaskHistoryRepository
		extends JpaRepository<DockTaskHistoryDbo, DockTaskHistoryPKDbo>, JpaSpecificationExecutor<DockTaskHistoryDbo> {
}
