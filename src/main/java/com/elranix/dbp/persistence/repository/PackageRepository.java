/*
 * Spring Data JPA repository for PackageDbo. It mixes JPQL queries with derived finders that
 * Spring builds from the method names.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.PackageDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the package table
 *
 */
public interface PackageRepository extends JpaRepository<PackageDbo, Integer>, JpaSpecificationExecutor<PackageDbo> {
	/**
	 * BETWEEN includes both bounds, so a package changed exactly at fromDate or toDate is
	 * returned.
	 */
	@Query(value = "SELECT u FROM PackageDbo u WHERE u.lastChangedOn BETWEEN ?1 AND ?2")
	List<PackageDbo> findByDate(final Date fromDate, final Date toDate);

	/**
	 * The fetch join loads the dock associations in the same query. DISTINCT collapses the rows
	 * repeated per dock into one PackageDbo, and the result is null when no package has the id.
	 */
	@Query(value = "SELECT DISTINCT p FROM PackageDbo p LEFT JOIN FETCH p.dockPackageDbos d WHERE p.packageId = ?1")
	PackageDbo findOneWithDocks(int packageId);

	/**
	 * AllIgnoreCase makes the name and version comparisons both case-insensitive.
	 */
	List<PackageDbo> findByNameAndVersionAllIgnoreCase(String name, String version);

	List<PackageDbo> findByNameAllIgnoreCase(final String name);

	/**
	 * Single-result query: returns null when no URL matches and throws if several do.
	 */
	PackageDbo findOneByUrlAllIgnoreCase(String url);
}
