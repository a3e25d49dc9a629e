/*
 * Carries a user's id and two name fields. Because ignoreUnknown is set, a full user JSON body can
 * be read into it, and only userId, fullname and lastname are kept.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Just enough of a user to name the requester or approver of a schedule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MinimalUserDto {

    /**
     * This is a primitive int, so it reads 0 when the JSON has no userId.
     */
    private int userId;
    private String fullname;
    private String lastname;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
}
