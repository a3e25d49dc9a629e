/*
 * Links one key schedule to its tasks and target keys, and records who requested and approved it.
 * Each person is held twice, as an int id and as a MinimalUserDto, and the two are set
 * independently, so nothing here keeps them in step. Each Converted setter turns a Date into a
 * Joda DateTime in the JVM's default zone and passes its toString text to the matching plain
 * setter. startDate, endDate and lastChangedOn therefore end up as text that carries milliseconds
 * and an offset.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A key schedule as the API sends and receives it. startDate and endDate arrive as
 * "yyyy-MM-dd HH:mm:ss" text and are sent back as ISO-8601 text with offset, set by the Converted
 * setters. Jackson skips JSON properties that have no matching field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyScheduleDto {

    private int keyScheduleId;
    private String name;
    private String description;
    private String startDate;
    private String endDate;
    private int requesterId;
    /**
     * 0 means no approver.
     */
    private int approverId;
    /**
     * Boxed, so an unset active or completed flag is null; unboxing it to boolean without a null
     * check throws NullPointerException.
     */
    private Boolean active;
    private Boolean completed;
    private String lastChangedOn;
    /**
     * An int, so it reads 0 when no user has been set.
     */
    private int lastChangedBy;
    private MinimalUserDto requester;
    private MinimalUserDto approver;
    /**
     * tasks and keys have no access modifier, so code in this package can read or replace them
     * directly without the setters.
     */
    List<KeyTaskDto> tasks;
    List<KeyDto> keys;

    /**
     * tasks and keys start empty, so callers can add to them without a null check.
     */
    public KeyScheduleDto() {
        tasks = new ArrayList<>();
        keys = new ArrayList<>();
    }

    /**
     * Joda treats a null Date as now, so a null argument records the current time instead of
     * clearing lastChangedOn. The offset in the text comes from the host's default zone.
     */
    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    /**
     * Same conversion as setLastChangedDateConverted, stored in startDate.
     */
    public void setStartDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String startDateText = dateTime.toString();

        // Goes through setStartDate, so a converted value is stored the same way as one set from
        // text.
        setStartDate(startDateText);
    }

    /**
     * Same conversion as setLastChangedDateConverted, stored in endDate.
     */
    public void setEndDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String endDateText = dateTime.toString();

        // A null Date also yields the current time here, so a missing end becomes now.
        setEndDate(endDateText);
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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

    public MinimalUserDto getRequester() {
        return requester;
    }

    public void setRequester(MinimalUserDto requester) {
        this.requester = requester;
    }

    public MinimalUserDto getApprover() {
        return approver;
    }

    public void setApprover(MinimalUserDto approver) {
        this.approver = approver;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this DTO.
     */
    public List<KeyTaskDto> getTasks() {
        return tasks;
    }

    /**
     * Replaces the list from the constructor; passing null leaves getTasks returning null
     * afterwards.
     */
    public void setTasks(List<KeyTaskDto> tasks) {
        this.tasks = tasks;
    }

    public List<KeyDto> getKeys() {
        return keys;
    }

    /**
     * Same rule as setTasks: a null argument makes getKeys return null.
     */
    public void setKeys(List<KeyDto> keys) {
        this.keys = keys;
    }
}
