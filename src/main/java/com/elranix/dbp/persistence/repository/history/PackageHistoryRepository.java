package com.elranix.dbp.persistence.repository.history;

import com.elranix.dbp.persistence.dbo.history.PackageHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.PackageHistoryPKDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for the package_history table
 *
 */
public interface PackageHistoryRepository
		extends JpaRepository<PackageHistoryDbo, PackageHistoryPKDbo>, JpaSpecificationExecutor<PackageHistoryDbo> {
}
