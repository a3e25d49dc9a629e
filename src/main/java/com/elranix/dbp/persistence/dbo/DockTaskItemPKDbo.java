/*
 * Embeddable composite key of a dock task item, made of a dock schedule item id and a dock task
 * id, both required and compared by value.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class DockTaskItemPKDbo implements Serializable {

  private static final long serialVersionUID = 20170828L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }


  @Basic(optional = false)
  @Column(name = "dock_schedule_item_id")
  private int dockScheduleItemId;


  @Basic(optional = false)
  @Column(name = "dock_task_id")
  private int dockTaskId;


  public DockTaskItemPKDbo() {
  }


  /**
   * Convenience constructor; the no-argument one serves the persistence provider, which fills the
   * fields itself.
   */
  public DockTaskItemPKDbo(int dockScheduleItemId, int dockTaskId) {
    this.dockScheduleItemId = dockScheduleItemId;
    this.dockTaskId = dockTaskId;
  }

  public int getDockScheduleItemId() {
    return dockScheduleItemId;
  }

  public void setDockScheduleItemId(int dockScheduleItemId) {
    this.dockScheduleItemId = dockScheduleItemId;
  }

  public int getDockTaskId() {
    return dockTaskId;
  }

  public void setDockTaskId(int dockTaskId) {
    this.dockTaskId = dockTaskId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DockTaskItemPKDbo that = (DockTaskItemPKDbo) o;
    // Equal only when each id matches its counterpart, so the pair (1, 2) differs from (2, 1).
    if (dockScheduleItemId != that.dockScheduleItemId) return false;
    return dockTaskId == that.dockTaskId;
  }

  @Override
  public int hashCode() {
    int result = dockScheduleItemId;
    // Combines the ids as 31 * scheduleItemId + taskId, e.g. ids 4 and 9 give 31*4+9 = 133, so
    // equal keys always hash alike.
    result = 31 * result + dockTaskId;
    return result;
  }
}
