package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.JobDbo;
import com.elranix.dbp.persistence.dto.ISharedEnums;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Jobs have two identifiers. updateJobStatus, updateJobStarted and failJobByJobId match the
 * Integer id, while findByJobId, completeDockJob and deleteDockJobId match the String jobId. Jobs
 * with status CREATED or BUSY count as active.
 */
public interface JobRepository extends JpaRepository<JobDbo, Integer>, JpaSpecificationExecutor<JobDbo> {

    /**
     * Search for all jobs of a dock id that are still active
     *
     * @param dockId
     * @return Found dock jobs
     */
    @Query("SELECT j FROM JobDbo j WHERE j.jobDockId = ?1 AND (j.jobStatus = 'CREATED' OR j.jobStatus = 'BUSY')")
    List<JobDbo> findDockJobs(int dockId);

    /**
     * Search for job by job ID
     *
     * @param jobId
     * @return Found job
     */
    @Query("SELECT j FROM JobDbo j WHERE j.jobId = ?1")
    JobDbo findByJobId(String jobId);

    /**
     * Set the job status to the given status
     *
     * @param jobId
     * @param status
     */
    @Transactional
    @Modifying
    @Query("UPDATE JobDbo j SET j.jobStatus = ?2 WHERE j.id = ?1")
    void updateJobStatus(Integer jobId, ISharedEnums.eJobStatus status);

    /**
     * Set the job to busy, set its start and set the retry count
     *
     * @param jobId
     * @param startedOn
     * @param retries
     */
    @Transactional
    @Modifying
    @Query("UPDATE JobDbo j SET j.jobStatus = 'BUSY', j.jobStartedOn = ?2, j.jobRetries = ?3 WHERE j.id = ?1")
    void updateJobStarted(Integer jobId, Date startedOn, Integer retries);

    /**
     * Set a job to completed
     *
     * @param jobId
     * @param completedOn
     */
    @Transactional
    @Modifying
    @Query("UPDATE JobDbo j SET j.jobStatus = 'COMPLETED', j.jobCompletedOn = ?2 WHERE j.jobId = ?1")
    void completeDockJob(String jobId, Date completedOn);

    /**
     * Delete a dock job
     *
     * @param jobId
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM JobDbo j WHERE j.jobId = ?1")
    void deleteDockJobId(String jobId);
    
    /**
     *  Set the jobs of the given dock and type to complete
     *
     * @param dockId
     * @param jobType
     * @param completedOn
     */
    @Transactional
    @Modifying
    @Query("UPDATE JobDbo j SET j.jobStatus = 'COMPLETED', j.jobCompletedOn = ?3 WHERE j.jobDockId = ?1 AND j.jobType = ?2")
    void completeDockJobByDockAndType(Integer dockId, String jobType, Date completedOn);
    
    /**
     * Fail a job by job ID
     *
     * @param jobId
	 * @param completedOn
	 */
	@Transactional
	@Modifying
	@Query("UPDATE JobDbo j SET j.jobStatus = 'FAILED', j.jobCompletedOn = ?2 WHERE j.id = ?1")
	void failJobByJobId(Integer jobId, Date completedOn);
	
	/**
	 * Removes every job of the dock with that type, whatever its status.
	 */
	@Transactional
	@Modifying
	@Query("DELETE FROM JobDbo j WHERE j.jobDockId = ?1 AND j.jobType = ?2")
	void deleteDockAndType(Integer dockId, String jobType);
	
	/**
	 * Counts all jobs of the dock and type regardless of status, including completed and failed
	 * ones. Returns zero, not null, when none match.
	 */
	@Query("SELECT count(*) FROM JobDbo j WHERE j.jobDockId = ?1 AND j.jobType = ?2")
	Integer countDockJobByType(Integer dockId, String jobType);
}
