/*
 * Extends CreateAllPackageSchedule with two result values, a schedule id and a dock schedule
 * count. Both are boxed Integers, so each stays null until set, unlike an int field.
 */
package com.elranix.dbp.persistence.dto;

public class CreateAllPackageScheduleResult extends CreateAllPackageSchedule {
    private Integer scheduleId;
    private Integer dockScheduleCount;

    public Integer getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Integer getDockScheduleCount() {
        return dockScheduleCount;
    }

    public void setDockScheduleCount(Integer dockScheduleCount) {
        this.dockScheduleCount = dockScheduleCount;
    }
}
