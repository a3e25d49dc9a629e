package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.KeyTaskHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyTaskHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the key_task_history table
 *
 */
public interface KeyTaskHistoryRepository
		extends JpaRepository<KeyTaskHistoryDbo, KeyTaskHistoryPKDbo>, JpaSpecificationExecutor<KeyTaskHistoryDbo> {
}
