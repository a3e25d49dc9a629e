package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.UserRoleHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.UserRoleHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the user_role_history table
 *
 */
public interface UserRoleHistoryRepository extends JpaRepository<UserRoleHistoryDbo,UserRoleHistoryPKDbo>,
		JpaSpecificationExecutor<UserRoleHistoryDbo> {
}
