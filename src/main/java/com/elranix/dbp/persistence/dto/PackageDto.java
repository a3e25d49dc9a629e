/*
 * Holds a package's fields for the API, and Jackson reads and writes them through the getters and
 * setters. Primitive ids read 0 when a body leaves them out, while the boxed flags stay null.
 * lastChangedOn is text that can be filled two ways: setLastChangedDateConverted builds it from a
 * Date, and setLastChangedOn sets it directly. Both write the same field, so whichever runs last
 * wins.
 */
package com.elranix.dbp.persistence.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Jackson skips JSON properties that have no matching field here instead of failing
 * deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageDto {

    /**
     * This is a primitive int, so a body without packageId yields 0 rather than null.
     */
    private int packageId;
    private String name;
    private String version;
    private String type;
    private String description;
    private String url;
    /**
     * Boxed, so a body without these values leaves them null rather than false.
     */
    private Boolean installable;
    private Boolean activeVersion;
    private ISharedEnums.eDistro distro;
    /**
     * Kept as text rather than a Date, so the JSON carries exactly the string that the Converted
     * setter built.
     */
    private String lastChangedOn;
    /**
     * A plain int that reads 0 when the body leaves it out.
     */
    private int lastChangedBy;

    /**
     * Stores ISO-8601 text with offset from Joda DateTime in the default zone. A null date stores
     * the current time.
     */
    public void setLastChangedDateConverted(Date date)
            throws ParseException {

        DateTime dateTime = new DateTime(date);
        // Joda's toString prints yyyy-MM-dd'T'HH:mm:ss.SSS followed by the zone offset, such as Z
        // for UTC or +02:00, so the text still pins down the instant.
        String lastChangedOnText = dateTime.toString();

        setLastChangedOn(lastChangedOnText);
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getInstallable() {
        return installable;
    }

    public void setInstallable(Boolean installable) {
        this.installable = installable;
    }

    public Boolean getActiveVersion() {
        return activeVersion;
    }

    public void setActiveVersion(Boolean activeVersion) {
        this.activeVersion = activeVersion;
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
}
