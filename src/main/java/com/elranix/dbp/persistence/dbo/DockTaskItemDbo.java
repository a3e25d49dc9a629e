/*
 * Maps one row of dbp_dock_task_item, which links a dock schedule item to a dock task and is keyed
 * by that pair of ids in an embedded key. The two foreign-key columns are written only through
 * that key. The dockScheduleItemDbo and dockTaskDbo relations read the same columns and are never
 * written, so changing a link means replacing the key. Equality and hashing come from the key
 * alone.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_dock_task_item")
public class DockTaskItemDbo implements Serializable {

  private static final long serialVersionUID = 20170828L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }


  /**
   * Carries both primary-key columns. It must be set before persisting and before equals or
   * hashCode is called, since both dereference it.
   */
  @EmbeddedId
  protected DockTaskItemPKDbo dockTaskItemPKDbo;


  /**
   * Read-only view of the dock_schedule_item_id column held in the key, so assigning a different
   * object here changes nothing stored.
   */
  @JoinColumn(name = "dock_schedule_item_id", referencedColumnName = "dock_schedule_item_id", insertable = false, updatable = false)
  @ManyToOne(optional = false)
  private DockScheduleItemDbo dockScheduleItemDbo;


  @JoinColumn(name = "dock_task_id", referencedColumnName = "dock_task_id", insertable = false, updatable = false)
  @ManyToOne(optional = false)
  private DockTaskDbo dockTaskDbo;


  @Basic(optional = false)
  @Column(name = "dock_task_item_status")
  private String status;


  @Column(name = "dock_task_item_status_description")
  private String statusDescription;


  /**
   * The provider never writes this column, so a value set here is not saved and only reflects the
   * row as it was loaded.
   */
  @Column(name = "last_changed_on", insertable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastChangedOn;


  @Column(name = "last_changed_by")
  private int lastChangedBy;


  @Column(name = "dock_task_item_action")
  private String action;


  public DockTaskItemDbo() {
  }


  public DockTaskItemPKDbo getDockTaskItemPKDbo() {
    return dockTaskItemPKDbo;
  }

  public void setDockTaskItemPKDbo(DockTaskItemPKDbo dockTaskItemPKDbo) {
    this.dockTaskItemPKDbo = dockTaskItemPKDbo;
  }

  public DockScheduleItemDbo getDockScheduleItemDbo() {
    return dockScheduleItemDbo;
  }

  public void setDockScheduleItemDbo(DockScheduleItemDbo dockScheduleItemDbo) {
    this.dockScheduleItemDbo = dockScheduleItemDbo;
  }

  public DockTaskDbo getDockTaskDbo() {
    return dockTaskDbo;
  }

  public void setDockTaskDbo(DockTaskDbo dockTaskDbo) {
    this.dockTaskDbo = dockTaskDbo;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatusDescription() {
    return statusDescription;
  }

  public void setStatusDescription(String statusDescription) {
    this.statusDescription = statusDescription;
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

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DockTaskItemDbo that = (DockTaskItemDbo) o;
    // Two rows match when their key pairs match, whatever their status or action differ in; an
    // instance whose key is null throws here.
    return dockTaskItemPKDbo.equals(that.dockTaskItemPKDbo);
  }

  @Override
  public int hashCode() {
    return dockTaskItemPKDbo.hashCode();
  }
}
