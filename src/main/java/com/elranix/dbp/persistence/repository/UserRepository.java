/*
 * Spring Data JPA repository for UserDbo, with a date-range query and derived finders by username,
 * email and id.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.UserDbo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the user table
 *
 */
public interface UserRepository extends JpaRepository<UserDbo, Integer>, JpaSpecificationExecutor<UserDbo> {
  /**
   * Both bounds are inclusive.
   */
  @Query(value = "SELECT u FROM UserDbo u WHERE u.lastChangedOn BETWEEN ?1 AND ?2")
  List<UserDbo> findByDate(final Date fromDate, final Date toDate);

  List<UserDbo> findByUsername(String username);

  /**
   * Returns users matching either field, ignoring case on both.
   */
  List<UserDbo> findByUsernameOrEmailAllIgnoreCase(String username, String email);

  /**
   * Returns null when no user has this id.
   */
  UserDbo findByUserId(int userId);
}
