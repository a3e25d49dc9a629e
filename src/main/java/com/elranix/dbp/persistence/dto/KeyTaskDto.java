/*
 * Carries one key task with its item list, shaped like the dock task but without certificate and
 * host fields. The constructor starts taskItems as an empty ArrayList. setLastChangedDateConverted
 * converts a Date to Joda-Time ISO-8601 text in the default zone before storing it through
 * setLastChangedOn.
 */
package com.elranix.dbp.persistence.dto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class KeyTaskDto {

    private int keyTaskId;
    /**
     * Links the task to its key schedule; an unset value reads as 0.
     */
    private int keyScheduleId;
    private String type;
    private int packageId;
    private String lastChangedOn;
    private int lastChangedBy;
    /**
     * Package-private and handed out by reference through getTaskItems, so callers edit this list
     * in place; setTaskItems can swap it out or set it to null.
     */
    List<KeyTaskItemDto> taskItems;

    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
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

    public String getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(String lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public KeyTaskDto() {
        taskItems = new ArrayList<>();
    }

    public List<KeyTaskItemDto> getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(List<KeyTaskItemDto> taskItems) {
        this.taskItems = taskItems;
    }
}
