/*
 * Maps one row of dbp_package_history to a JPA entity. Each row is a revision of a package,
 * identified by the embedded PackageHistoryPKDbo, which pairs package_id with revision_number. The
 * row carries the history action, a timestamp supplied by the database, and a copy of the
 * package's name, version, type, description, url, its installable and active-version flags, and
 * the user who made the change. equals and hashCode depend only on the embedded key, so every
 * other field can differ between two equal instances.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_package_history")
public class PackageHistoryDbo implements Serializable {

    private static final long serialVersionUID = 20170814L;

    @EmbeddedId
    protected PackageHistoryPKDbo packageHistoryPKDbo;

    @Column(name = "package_history_action")
    private String historyAction;

    /**
     * The column is excluded from both inserts and updates, so only the database sets it. Changing
     * it through the setter has no effect on the stored row.
     */
    @Column(name = "package_history_timestamp", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date historyTimestamp;

    /**
     * Name and version are the two columns marked as required. Type, description and url may be
     * null.
     */
    @Basic(optional = false)
    @Column(name = "package_name")
    private String name;

    @Basic(optional = false)
    @Column(name = "package_version")
    private String version;

    @Column(name = "package_type")
    private String type;

    @Column(name = "package_description")
    private String description;

    @Column(name = "package_url")
    private String url;

    /**
     * This uses the Boolean wrapper, so null is a third value distinct from false. activeVersion
     * works the same way.
     */
    @Column(name = "package_installable")
    private Boolean installable;

    @Column(name = "package_active_version")
    private Boolean activeVersion;

    /**
     * This is a primitive int, so an unset user is written as 0, never as NULL.
     */
    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public PackageHistoryPKDbo getPackageHistoryPKDbo() {
        return packageHistoryPKDbo;
    }

    public void setPackageHistoryPKDbo(PackageHistoryPKDbo packageHistoryPKDbo) {
        this.packageHistoryPKDbo = packageHistoryPKDbo;
    }

    public String getHistoryAction() {
        return historyAction;
    }

    public void setHistoryAction(String historyAction) {
        this.historyAction = historyAction;
    }

    public Date getHistoryTimestamp() {
        return historyTimestamp;
    }

    public void setHistoryTimestamp(Date historyTimestamp) {
        this.historyTimestamp = historyTimestamp;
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

    public int getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageHistoryDbo that = (PackageHistoryDbo) o;

        // Only the embedded key takes part in the comparison, and it must be non-null. A null key
        // makes equals and hashCode throw NullPointerException.
        return packageHistoryPKDbo.equals(that.packageHistoryPKDbo);
    }

    @Override
    public int hashCode() {
        return packageHistoryPKDbo.hashCode();
    }
}
