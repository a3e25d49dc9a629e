package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Key schedule, identified by a generated id. Its tasks and schedule items point back to it
 * through their own key_schedule_id columns.
 */
@Entity
@Table(name = "dbp_key_schedule")
public class KeyScheduleDbo implements Serializable {

  private static final long serialVersionUID = 20170910L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }



  /**
   * The database assigns this on insert and it is 0 before then, so unsaved schedules are all
   * equal under equals and share hash 0.
   */
  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "key_schedule_id")
  protected int keyScheduleId;


  @Basic(optional = false)
  @Column(name = "key_schedule_name")
  private String name;


  @Column(name = "key_schedule_description")
  private String description;


  @Basic(optional = false)
  @Column(name = "key_schedule_start")
  @Temporal(TemporalType.TIMESTAMP)
  private Date start;


  @Basic(optional = false)
  @Column(name = "key_schedule_end")
  @Temporal(TemporalType.TIMESTAMP)
  private Date end;


  /**
   * This column, not requester, is what stores the requesting user.
   */
  @Basic(optional = false)
  @Column(name = "requester_id")
  private int requesterId;


  /**
   * Primitive int, so "no approver" is written as 0, never NULL.
   */
  @Column(name = "approver_id")
  private int approverId;


  /**
   * Boxed, but declared non-optional, so null must not reach a persist.
   */
  @Basic(optional = false)
  @Column(name = "key_schedule_active")
  private Boolean active;


  @Basic(optional = false)
  @Column(name = "key_schedule_completed")
  private Boolean completed;


  /**
   * Maintained by the database. JPA never writes it.
   */
  @Column(name = "last_changed_on", insertable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastChangedOn;


  @Column(name = "last_changed_by")
  private int lastChangedBy;


  /**
   * Read-only view of requester_id, with no setter, so ModelMapper never fills it from a DTO. A
   * user that is not found reads as null.
   */
  @JoinColumn(name = "requester_id", referencedColumnName = "user_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private UserDbo requester;


  /**
   * Read-only view of approver_id. An approver id of 0 matches no user and reads as null, so the
   * column must carry no foreign key.
   */
  @JoinColumn(name = "approver_id", referencedColumnName = "user_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private UserDbo approver;


  /**
   * Eager, because the schedulers and key callbacks read the tasks outside any transaction.
   * Loaded by a separate select, so it never joins against another eager collection. Every
   * operation cascades, so removing the schedule removes its tasks and their items.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "keyScheduleDbo", fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  private Collection<KeyTaskDbo> keyTaskDbos;


  /**
   * Lazy, and needs an open persistence context on first access. Every operation cascades, so
   * removing the schedule removes its schedule items.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "keyScheduleDbo", fetch = FetchType.LAZY)
  private Collection<KeyScheduleItemDbo> keyScheduleItemDbos;



  public KeyScheduleDbo() {
  }


  public int getKeyScheduleId() {
    return keyScheduleId;
  }

  public void setKeyScheduleId(int keyScheduleId) {
    this.keyScheduleId = keyScheduleId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public Date getEnd() {
    return end;
  }

  public void setEnd(Date end) {
    this.end = end;
  }

  public int getRequesterId() {
    return requesterId;
  }

  public void setRequesterId(int requesterId) {
    this.requesterId = requesterId;
  }

  public int getApproverId() {
    return approverId;
  }

  public void setApproverId(int approverId) {
    this.approverId = approverId;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public Boolean getCompleted() {
    return completed;
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  public Date getLastChangedOn() {
    return lastChangedOn;
  }

  public void setLastChangedOn(Date lastChangedOn) {
    this.lastChangedOn = lastChangedOn;
  }

  public int getLastChangedBy() {
    return lastChangedBy;
  }

  public void setLastChangedBy(int lastChangedBy) {
    this.lastChangedBy = lastChangedBy;
  }

  public UserDbo getRequester() {
    return requester;
  }

  public UserDbo getApprover() {
    return approver;
  }

  public Collection<KeyTaskDbo> getKeyTaskDbos() {
    return keyTaskDbos;
  }

  public void setKeyTaskDbos(Collection<KeyTaskDbo> keyTaskDbos) {
    this.keyTaskDbos = keyTaskDbos;
  }

  public Collection<KeyScheduleItemDbo> getKeyScheduleItemDbos() {
    return keyScheduleItemDbos;
  }

  public void setKeyScheduleItemDbos(Collection<KeyScheduleItemDbo> keyScheduleItemDbos) {
    this.keyScheduleItemDbos = keyScheduleItemDbos;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KeyScheduleDbo that = (KeyScheduleDbo) o;
    return keyScheduleId == that.keyScheduleId;
  }

  @Override
  public int hashCode() {
    return keyScheduleId;
  }
}
