/*
 * Composite primary key embedded in PackageHistoryDbo, made of package_id and revision_number.
 * Value equality and a matching hash over both ints let one package have many history rows, one
 * for each revision.
 */
package com.elranix.dbp.persistence.dbo.history;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

@Embeddable
public class PackageHistoryPKDbo implements Serializable {

    private static final long serialVersionUID = 20170814L;

    @Basic(optional = false)
    @Column(name = "package_id")
    private int packageId;

    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "revision_number")
    private int revisionNumber;

    /**
     * JPA needs this no-argument constructor to instantiate the key when it reads a row. Both
     * parts start at 0.
     */
    public PackageHistoryPKDbo() {
    }

    public PackageHistoryPKDbo(int packageId, int revisionNumber) {
        this.packageId = packageId;
        this.revisionNumber = revisionNumber;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageHistoryPKDbo that = (PackageHistoryPKDbo) o;

        if (packageId != that.packageId) return false;
        return revisionNumber == that.revisionNumber;
    }

    @Override
    public int hashCode() {
        // Example of the hash: package id 4 and revision 2 give 31*4+2 = 126. Int overflow wraps
        // and does not affect equality.
        int result = packageId;
        result = 31 * result + revisionNumber;
        return result;
    }
}
