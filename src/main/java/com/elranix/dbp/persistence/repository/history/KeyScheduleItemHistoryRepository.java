package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.KeyScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleItemHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the key_schedule_item_history table
 *
 */
public interface KeyScheduleItemHistoryRepository extends JpaRepository<KeyScheduleItemHistoryDbo,
	KeyScheduleItemHistoryPKDbo>, JpaSpecificationExecutor<KeyScheduleItemHistoryDbo> {
}
