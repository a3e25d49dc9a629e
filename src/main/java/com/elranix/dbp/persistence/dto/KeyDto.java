/*
 * Carries one key's data along with its schedules and an attached dock. The class annotation makes
 * Jackson ignore unknown JSON properties when reading it, so extra fields in input do not fail
 * deserialization. The constructor starts schedules as an empty ArrayList, while dock stays null
 * until set. setLastChangedDateConverted stores a Date as Joda-Time ISO-8601 text through
 * setLastChangedOn.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyDto  {

    /**
     * Protected, unlike the other fields, so subclasses and classes in this package can read it
     * directly.
     */
    protected  String keyId;
    private int serialNumber;
    private String boxNumber;
    private String version;
    private String versionOld;
    private String lastChangedOn;
    private int lastChangedBy;
    /**
     * Package-private like dock below, and shared by reference: getSchedules hands out this list
     * and setSchedules replaces it, null included.
     */
    List<KeyScheduleDto> schedules;

    DockDto dock;

    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        // The resulting text carries the offset of the JVM default zone, so the same Date prints
        // differently under another zone setting.
        DateTime dateTime = new DateTime(date);
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    public String getKeyId(){ return keyId;}

    public void setKeyId(String keyId){this.keyId = keyId;}

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionOld() {
        return versionOld;
    }

    public void setVersionOld(String versionOld) {
        this.versionOld = versionOld;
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

    public KeyDto() {
        schedules = new ArrayList<>();
    }

    public List<KeyScheduleDto> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<KeyScheduleDto> schedules) {
        this.schedules = schedules;
    }

    public DockDto getDock(){return dock;}
    public void setDock(DockDto dock){this.dock = dock;}
}
