package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.KeyTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyTaskItemHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the key_task_item_history table
 *
 */
public interface KeyTaskItemHistoryRepository extends JpaRepository<KeyTaskItemHistoryDbo,KeyTaskItemHistoryPKDbo>,
		JpaSpecificationExecutor<KeyTaskItemHistoryDbo> {
}
