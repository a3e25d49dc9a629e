/*
 * Carries one dock between the data layer and the JSON API, with its packages, schedules and key
 * held as nested DTOs. Jackson skips incoming properties that have no matching field here. Each
 * Converted setter wraps a java.util.Date in a Joda DateTime in the JVM's default time zone and
 * passes its toString text to the plain setter. That text is ISO-8601 with milliseconds and a zone
 * offset, so lastChangedOn and lastOnline only ever hold text.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DockDto {

    private int dockId;
    private String mac;
    private String name;
    private String description;
    private String lastOnline;
    private String lastIp;
    /**
     * Boxed, so an unknown status stays null.
     */
    private Boolean status;
    private ISharedEnums.eDistro distro;
    private String lastChangedOn;
    /**
     * An int, so it reads 0 when unset, and nothing here tells user id 0 apart from no value.
     */
    private int lastChangedBy;
    /**
     * packages, schedules and key have no access modifier, so classes in this package can read or
     * replace them without going through the setters.
     */
    List<PackageDto> packages;
    List<DockScheduleDto> schedules;

    KeyDto key;

    /**
     * packages and schedules start empty, so callers can add to them without a null check. key
     * stays null until setKey is called.
     */
    public DockDto() {
        packages = new ArrayList<>();
        schedules = new ArrayList<>();
    }

    /**
     * Joda treats a null Date as now, so a null argument stamps the current time rather than
     * clearing the field.
     */
    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        // toString keeps the offset of the default zone, so the same instant gives different text
        // on hosts with different zone settings.
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    /**
     * Same conversion as the last changed date. A null Date records the current time.
     */
    public void setLastOnlineDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        String lastOnlineText = dateTime.toString();

        setLastOnline(lastOnlineText);
    }

    public int getDockId() {
        return dockId;
    }

    public void setDockId(int dockId) {
        this.dockId = dockId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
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

    public String getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public ISharedEnums.eDistro getDistro() {
        return distro;
    }

    public void setDistro(ISharedEnums.eDistro distro) {
        this.distro = distro;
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

    /**
     * Returns the live list, not a copy, so adding to it changes this DTO.
     */
    public List<PackageDto> getPackages() {
        return packages;
    }

    /**
     * Replaces the list the constructor made; passing null leaves getPackages returning null
     * afterwards.
     */
    public void setPackages(List<PackageDto> packages) {
        this.packages = packages;
    }

    public List<DockScheduleDto> getSchedules() {
        return schedules;
    }

    /**
     * Same rule as setPackages: a null argument makes getSchedules return null.
     */
    public void setSchedules(List<DockScheduleDto> schedules) {
        this.schedules = schedules;
    }

    public KeyDto getKey() {
        return key;
    }

    public void setKey(KeyDto key) {
        this.key = key;
    }
}
