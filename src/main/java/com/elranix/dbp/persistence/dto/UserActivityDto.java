/*
 * Carries one user activity record for the API, with the timestamp kept as ISO-8601 text.
 * setActivityTimestampConverted builds that text from a Date, while setActivityTimestamp stores
 * the given text as is; whichever runs last sets the field. Primitive ids read 0 when a JSON body
 * leaves them out.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * One activity of a user. username is filled only by ConverterUserActivity.toDTOInstanceWithUser.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserActivityDto {

    private int userActivityId;
    private int userId;
    /**
     * Stays null unless something sets it; nothing in this class derives it from userId.
     */
    private String username;
    private String activity;
    private String activityType;
    private String activityTimestamp;

    /**
     * Stores ISO-8601 text with offset from Joda DateTime in the default zone. A null date stores
     * the current time.
     */
    public void setActivityTimestampConverted(Date date)
            throws ParseException {

        // The zone is the JVM default, so the same Date prints with a different offset on servers
        // in different zones, while still naming the same instant.
        DateTime dateTime = new DateTime(date);
        String activityTimestampText = dateTime.toString();

        setActivityTimestamp(activityTimestampText);
    }

    public int getUserActivityId() {
        return userActivityId;
    }

    public void setUserActivityId(int userActivityId) {
        this.userActivityId = userActivityId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(String activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }
}
