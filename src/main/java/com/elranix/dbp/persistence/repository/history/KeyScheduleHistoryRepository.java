package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.KeyScheduleHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the key_schedule_history table
 *
 */
public interface KeyScheduleHistoryRepository extends JpaRepository<KeyScheduleHistoryDbo, KeyScheduleHistoryPKDbo>,
		JpaSpecificationExecutor<KeyScheduleHistoryDbo> {
}
