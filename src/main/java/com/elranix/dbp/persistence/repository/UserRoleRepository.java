/*
 * Spring Data JPA repository for UserRoleDbo rows, keyed by the composite UserRolePKDbo that pairs
 * a user id with a role id. Its queries reach into that embedded key.
 */
package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.UserRoleDbo;
import com.elranix.dbp.persistence.dbo.UserRolePKDbo;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the user_role table
 *
 */
public interface UserRoleRepository
		extends JpaRepository<UserRoleDbo, UserRolePKDbo>, JpaSpecificationExecutor<UserRoleDbo> {
	/**
	 * Lists every user assignment for one role.
	 */
	@Query("SELECT u FROM UserRoleDbo u WHERE u.userRolePKDbo.roleId = ?1")
	List<UserRoleDbo> findByRoleId(int roleId);

	@Transactional
	@Modifying
	@Query("DELETE FROM UserRoleDbo u WHERE u.userRolePKDbo.userId = ?1 AND u.userRolePKDbo.roleId = ?2")
	public void deleteByUserIdAndRoleId(int userId, int roleId);

	/**
	 * Counts the users holding the role, which is zero when there are none.
	 */
	@Query("SELECT COUNT(u) from UserRoleDbo u WHERE u.userRolePKDbo.roleId = ?1")
	Integer findCountByRole(int roleId);
}
