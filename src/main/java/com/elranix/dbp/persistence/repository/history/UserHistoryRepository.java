package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.UserHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.UserHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the user_history table
 *
 */
public interface UserHistoryRepository
		extends JpaRepository<UserHistoryDbo, UserHistoryPKDbo>, JpaSpecificationExecutor<UserHistoryDbo> {
}
