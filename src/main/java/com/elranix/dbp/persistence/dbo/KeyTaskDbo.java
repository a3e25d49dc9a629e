/*
 * Maps one row of dbp_key_task: a typed task within a key schedule, carrying a package id and a
 * database-generated id. The schedule is set through keyScheduleId, and keyScheduleDbo is a
 * read-only relation over the same column. The task owns its key task items, which are loaded
 * lazily and receive every persistence operation applied to the task. Equality and hashing use the
 * generated id alone.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key_task")
public class KeyTaskDbo implements Serializable {

  private static final long serialVersionUID = 20170910L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }



  /**
   * Generated on insert; until then it is 0, so all tasks not yet inserted compare equal.
   */
  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "key_task_id")
  protected int keyTaskId;


  @Basic(optional = false)
  @Column(name = "key_schedule_id")
  private int keyScheduleId;


  @Basic(optional = false)
  @Column(name = "key_task_type")
  private String type;


  /**
   * Held as a primitive, so an unset package id reads as 0 and this field cannot hold null.
   */
  @Column(name = "package_id")
  private int packageId;


  @Column(name = "last_changed_on", insertable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastChangedOn;


  @Column(name = "last_changed_by")
  private int lastChangedBy;


  /**
   * Read-only over key_schedule_id, so move the task by changing keyScheduleId, since nothing
   * assigned here is written.
   */
  @JoinColumn(name = "key_schedule_id", referencedColumnName = "key_schedule_id", insertable = false, updatable = false)
  @ManyToOne(optional = false)
  private KeyScheduleDbo keyScheduleDbo;


  /**
   * Mapped by keyTaskDbo on KeyTaskItemDbo; persisting, merging or removing the task does the same
   * to the items in this collection.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "keyTaskDbo", fetch = FetchType.LAZY)
  private Collection<KeyTaskItemDbo> keyTaskItemDbos;



  public KeyTaskDbo() {
  }


  public int getKeyTaskId() {
    return keyTaskId;
  }

  public void setKeyTaskId(int keyTaskId) {
    this.keyTaskId = keyTaskId;
  }

  public int getKeyScheduleId() {
    return keyScheduleId;
  }

  public void setKeyScheduleId(int keyScheduleId) {
    this.keyScheduleId = keyScheduleId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getPackageId() {
    return packageId;
  }

  public void setPackageId(int packageId) {
    this.packageId = packageId;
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

  public KeyScheduleDbo getKeyScheduleDbo() {
    return keyScheduleDbo;
  }

  public void setKeyScheduleDbo(KeyScheduleDbo keyScheduleDbo) {
    this.keyScheduleDbo = keyScheduleDbo;
  }

  public Collection<KeyTaskItemDbo> getKeyTaskItemDbos() {
    return keyTaskItemDbos;
  }

  public void setKeyTaskItemDbos(Collection<KeyTaskItemDbo> keyTaskItemDbos) {
    this.keyTaskItemDbos = keyTaskItemDbos;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KeyTaskDbo that = (KeyTaskDbo) o;
    return keyTaskId == that.keyTaskId;
  }

  @Override
  public int hashCode() {
    // Returns the id unchanged, e.g. task 17 hashes to 17, which is consistent with equals
    // comparing only keyTaskId.
    return keyTaskId;
  }
}
