package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.KeyHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the key_history table
 *
 */
public interface KeyHistoryRepository
		extends JpaRepository<KeyHistoryDbo, KeyHistoryPKDbo>, JpaSpecificationExecutor<KeyHistoryDbo> {
}
