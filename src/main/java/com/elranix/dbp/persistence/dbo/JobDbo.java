/*
 * Maps one row of dbp_job: a unit of work with a string identifier and type, an optional topic and
 * byte payload, lifecycle timestamps, a status, retry counters, a timeout and an optional dock.
 * New jobs are built through createNewJob, which fills in the starting status and defaults. The
 * numeric id stays 0 until the database assigns it on insert. The dock is held twice: jobDockId is
 * the writable column and jobDock a read-only relation over the same column. Equality and hashing
 * use only the generated id.
 */
package com.elranix.dbp.persistence.dbo;

import com.elranix.dbp.persistence.dto.ISharedEnums;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "dbp_job")
public class JobDbo implements Serializable {

  private static final long serialVersionUID = 20170814L;


  /**
   * Database-generated identity, 0 until the row is inserted and the provider sets the new value
   * on this instance.
   */
  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name="id")
  protected int id;


  @Basic(optional = false)
  @Column(name = "job_id")
  private String jobId;


  @Basic(optional = false)
  @Column(name = "job_type")
  private String jobType;


  @Column(name = "job_topic")
  private String jobTopic;


  @Column(name = "job_payload")
  private byte[] jobPayload;


  @Column(name = "job_created_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date jobCreatedOn;


  @Column(name = "job_completed_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date jobCompletedOn;


  @Column(name = "job_started_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date jobStartedOn;


  /**
   * Stored as the constant's name rather than its position, so renaming an eJobStatus constant
   * changes what a row must contain to map to it.
   */
  @Column(name = "job_status")
  @Enumerated(EnumType.STRING)
  private ISharedEnums.eJobStatus jobStatus;


  @Column(name = "job_retries")
  private Integer jobRetries;


  @Column(name = "job_max_retries")
  private Integer jobMaxRetries;


  @Column(name = "job_timeout_minutes")
  private Integer jobTimeoutMinutes;


  /**
   * The only way to set or change the dock, since jobDock below reads this same column but is
   * never written; null means no dock.
   */
  @Column(name = "job_dock_id")
  private Integer jobDockId;


  /**
   * Optional, so a job whose jobDockId is null loads with a null jobDock.
   */
  @ManyToOne(optional = true)
  @JoinColumn(
    name = "job_dock_id",
    referencedColumnName = "dock_id",
    insertable = false,
    updatable = false
  )
  private DockDbo jobDock;


  public JobDbo() {
  }


  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getJobType() {
    return jobType;
  }

  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  public String getJobTopic() {
    return jobTopic;
  }

  public void setJobTopic(String jobTopic) {
    this.jobTopic = jobTopic;
  }

  public byte[] getJobPayload() {
    return jobPayload;
  }

  public void setJobPayload(byte[] jobPayload) {
    this.jobPayload = jobPayload;
  }

  public Date getJobCreatedOn() {
    return jobCreatedOn;
  }

  public void setJobCreatedOn(Date jobCreatedOn) {
    this.jobCreatedOn = jobCreatedOn;
  }

  public Date getJobStartedOn() {
    return jobStartedOn;
  }

  public void setJobStartedOn(Date jobStartedOn) {
    this.jobStartedOn = jobStartedOn;
  }

  public Date getJobCompletedOn() {
    return jobCompletedOn;
  }

  public void setJobCompletedOn(Date jobCompletedOn) {
    this.jobCompletedOn = jobCompletedOn;
  }

  public ISharedEnums.eJobStatus getJobStatus() {
    return jobStatus;
  }

  public void setJobStatus(ISharedEnums.eJobStatus jobStatus) {
    this.jobStatus = jobStatus;
  }

  public Integer getJobRetries() {
    return jobRetries;
  }

  public void setJobRetries(Integer jobRetries) {
    this.jobRetries = jobRetries;
  }

  public Integer getJobMaxRetries() {
    return jobMaxRetries;
  }

  public void setJobMaxRetries(Integer jobMaxRetries) {
    this.jobMaxRetries = jobMaxRetries;
  }

  public Integer getJobTimeoutMinutes() {
    return jobTimeoutMinutes;
  }

  public void setJobTimeoutMinutes(Integer jobTimeoutMinutes) {
    this.jobTimeoutMinutes = jobTimeoutMinutes;
  }

  public Integer getJobDockId() {
    return jobDockId;
  }

  public void setJobDockId(Integer jobDockId) {
    this.jobDockId = jobDockId;
  }

  public DockDbo getJobDock() {
    return jobDock;
  }

  public void setJobDock(DockDbo jobDock) {
    this.jobDock = jobDock;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Example: id 5 gives 7*97+5 = 684. Jobs not yet inserted all hold id 0 and so share one hash.
    hash = 97 * hash + this.id;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final JobDbo other = (JobDbo) obj;
    // Compares only the generated id, so two jobs not yet inserted, both with id 0, count as
    // equal.
    return this.id == other.id;
  }


  @Transient
  public static JobDbo createNewJob(String jobId, String jobType) {
    // Starts the job in CREATED with the current time as its creation time, with no start or
    // completion time, 0 of 3 allowed retries and a 30-minute timeout. Topic, payload and dock
    // stay null, and id stays 0 until inserted.
    JobDbo dboJob = new JobDbo();
    dboJob.setJobId(jobId);
    dboJob.setJobType(jobType);
    dboJob.setJobStatus(ISharedEnums.eJobStatus.CREATED);
    dboJob.setJobCreatedOn(Calendar.getInstance().getTime());
    dboJob.setJobStartedOn(null);
    dboJob.setJobCompletedOn(null);
    dboJob.setJobRetries(0);
    dboJob.setJobMaxRetries(3);
    dboJob.setJobTimeoutMinutes(30);
    return dboJob;
  }


}
