/*
 * Spring Data JPA repository for KeyTaskItemDbo rows, keyed by the composite KeyTaskItemPKDbo.
 * Besides the inherited CRUD and specification queries, it adds JPQL lookups that filter on fields
 * inside that embedded key.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemPKDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the task item table
 *
 */
public interface KeyTaskItemRepository extends JpaRepository<KeyTaskItemDbo, KeyTaskItemPKDbo>,
		JpaSpecificationExecutor<KeyTaskItemDbo> {
	/**
	 * Matches on the keyTaskId part of the composite key, so one call gathers the items of many
	 * tasks.
	 */
	@Query(value = "SELECT k FROM KeyTaskItemDbo k WHERE k.keyTaskItemPKDbo.keyTaskId IN ?1")
	List<KeyTaskItemDbo> findByKeyTaskIds(List<Integer> keyTaskIds);
	
	/**
	 * Both IN filters must hold: tasks [1,2] with schedule items [5] return only items of task 1
	 * or 2 whose keyScheduleItemId is 5.
	 */
	@Query(value = "SELECT k FROM KeyTaskItemDbo k WHERE k.keyTaskItemPKDbo.keyTaskId IN ?1 AND k.keyTaskItemPKDbo.keyScheduleItemId IN ?2")
	List<KeyTaskItemDbo> findByKeyTaskIdsAndScheduleIds(final List<Integer> keyTaskIds,
														final List<Integer> scheduleIds);
	
	@Query(value = "SELECT k FROM KeyTaskItemDbo k WHERE k.keyTaskItemPKDbo.keyTaskId = ?1")
	List<KeyTaskItemDbo> findByKeyTaskId(final int keyTaskId);
}
