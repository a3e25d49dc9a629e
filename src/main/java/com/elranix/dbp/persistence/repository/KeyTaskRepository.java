/*
 * Spring Data JPA repository for KeyTaskDbo, keyed by an Integer id. It adds a bulk delete by id
 * and a lookup of tasks by schedule and type.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.KeyTaskDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for the task table
 *
 */
public interface KeyTaskRepository extends JpaRepository<KeyTaskDbo, Integer>, JpaSpecificationExecutor<KeyTaskDbo> {

  @Modifying
  @Transactional
  @Query(value = "DELETE FROM KeyTaskDbo k WHERE k.keyTaskId = ?1")
  void deleteByKeyTaskId(int keyTaskId);

  /**
   * A task is returned only if it belongs to one of the listed schedules and its type equals the
   * given string exactly.
   */
  @Query(value = "SELECT k FROM KeyTaskDbo k WHERE k.keyScheduleId IN ?1 AND k.type = ?2")
  List<KeyTaskDbo> findByKeyScheduleIdsAndType(List<Integer> keyScheduleIds, String type);
}
