package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_history table
 *
 */
public interface DockHistoryRepository
		extends JpaRepository<DockHistoryDbo, DockHistoryPKDbo>, JpaSpecificationExecutor<DockHistoryDbo> {
}
