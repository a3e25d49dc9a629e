/*
 * Spring Data JPA repository for UserActivityDbo rows, with two time-window queries on
 * activityTimestamp.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.UserActivityDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for user_activity table
 *
 */
public interface UserActivityRepository extends JpaRepository<UserActivityDbo, Integer>,
		JpaSpecificationExecutor<UserActivityDbo> {
	/**
	 * Inclusive range: activities stamped exactly at either endpoint are included.
	 */
	@Query(value = "SELECT u FROM UserActivityDbo u WHERE u.activityTimestamp BETWEEN ?1 AND ?2")
	List<UserActivityDbo> findByDate(final Date fromDate, final Date toDate);
	
	/**
	 * The LEFT JOIN keeps activities that have no linked user instead of dropping them.
	 */
	@Query(value = "SELECT u FROM UserActivityDbo u LEFT JOIN u.userDbo WHERE u.activityTimestamp BETWEEN ?1 AND ?2")
	List<UserActivityDbo> findByDateWithUsers(final Date fromDate, final Date toDate);
}
