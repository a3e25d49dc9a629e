package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.SystemSettingsDbo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for the system_settings table
 *
 */
public interface SystemSettingsRepository
		extends JpaRepository<SystemSettingsDbo, Integer>, JpaSpecificationExecutor<SystemSettingsDbo> {

	/**
	 * If we only have one settings we query for ID = 1.
	 * Returns null if there are no SystemSettings in the DB.
	 */
	@Query("SELECT d FROM SystemSettingsDbo d WHERE d.id = 1")
	SystemSettingsDbo findSystemSettings();

}
