/*
 * Carries a user for the API: identity and contact fields, a suspended flag, two int validators,
 * last-change data and a role list. Jackson fills it from request bodies, skipping unknown
 * properties. It writes the user back out through the getters, leaving out unencryptedPassword.
 * setLastChangedDateConverted turns a Date into the ISO-8601 text held in lastChangedOn.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A user as the API sees it. The password hash and salt never appear here; a clear password may
 * come in as "unencryptedPassword" but is never written back out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDto {

    /**
     * This is a primitive int, so a body without userId reads 0.
     */
    private int userId;
    private String username;
    private String email;
    private String fullname;
    private String lastname;
    private String number;
    /**
     * WRITE_ONLY lets Jackson set this field from input JSON but drops it when serialising; the
     * getter can still be called from Java code.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String unencryptedPassword;
    /**
     * Boxed, so a body that leaves suspended out keeps null rather than false.
     */
    private Boolean suspended;
    /**
     * Both validators are plain ints and read 0 when absent.
     */
    private int validatorA;
    private int validatorB;
    private String lastChangedOn;
    private int lastChangedBy;
    /**
     * Null unless the request or the converter sets it.
     */
    private List<RoleDto> roles;

    /**
     * Stores ISO-8601 text with offset from Joda DateTime in the default zone. A null date stores
     * the current time.
     */
    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        // toString prints yyyy-MM-dd'T'HH:mm:ss.SSS plus the default zone's offset, for example Z
        // when that zone is UTC.
        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        // Goes through the setter, so lastChangedOn ends up exactly as a direct setLastChangedOn
        // call with this text would leave it.
        setLastChangedOn(lastChangedOnText);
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUnencryptedPassword() {
        return unencryptedPassword;
    }

    public void setUnencryptedPassword(String unencryptedPassword) {
        this.unencryptedPassword = unencryptedPassword;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public int getValidatorA() {
        return validatorA;
    }

    public void setValidatorA(int validatorA) {
        this.validatorA = validatorA;
    }

    public int getValidatorB() {
        return validatorB;
    }

    public void setValidatorB(int validatorB) {
        this.validatorB = validatorB;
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

    public List<RoleDto> getRoles() {
        return roles;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through getRoles.
     */
    public void setRoles(List<RoleDto> roles) {
        this.roles = roles;
    }
}
