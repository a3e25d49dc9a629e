package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.DockPackageHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockPackageHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the dock_package_history table
 *
 */
public interface DockPackageHistoryRepository extends JpaRepository<DockPackageHistoryDbo, DockPackageHistoryPKDbo>,
		JpaSpecificationExecutor<DockPackageHistoryDbo> {
}
