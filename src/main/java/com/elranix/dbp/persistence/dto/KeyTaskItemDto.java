/*
 * Carries one key task item: its schedule item and task ids, a status with its description, and
 * last-change data. setLastChangedDateConverted turns a Date into ISO-8601 text via Joda-Time in
 * the JVM default zone and routes it through setLastChangedOn, so both paths fill the same string.
 */
package com.elranix.dbp.persistence.dto;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class KeyTaskItemDto {

    private int keyScheduleItemId;
    private int keyTaskId;
    private String status;
    private String statusDescription;
    private String lastChangedOn;
    private int lastChangedBy;

    /**
     * Callers must catch or declare ParseException because of the throws clause, though the
     * conversion itself parses no text.
     */
    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    public int getKeyScheduleItemId() {
        return keyScheduleItemId;
    }

    public void setKeyScheduleItemId(int keyScheduleItemId) {
        this.keyScheduleItemId = keyScheduleItemId;
    }

    public int getKeyTaskId() {
        return keyTaskId;
    }

    public void setKeyTaskId(int keyTaskId) {
        this.keyTaskId = keyTaskId;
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
}
