/*
 * Maps one row of dbp_key: a key identified by a string id, with a serial number, a box number,
 * and a current and a previous version string. It is the inverse side of two relations, the
 * schedule items that reference this key and at most one dock assignment. Both are loaded lazily
 * and both receive every persistence operation applied to the key. Equality and hashing rest on
 * the key id alone.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key")
public class KeyDbo implements Serializable {

  private static final long serialVersionUID = 20170910L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }



  /**
   * Not generated, so callers must set it before persisting and before equals or hashCode, which
   * both dereference it.
   */
  @Id
  @Basic(optional = false)
  @Column(name = "key_id")
  protected String keyId;


  @Basic(optional = false)
  @Column(name = "key_serial_number")
  private int serialNumber;


  @Column(name = "key_box_number")
  private String boxNumber;


  @Column(name = "key_version")
  private String version;


  @Column(name = "key_version_old")
  private String versionOld;


  /**
   * Never written by the provider, so a value set here is not saved and only mirrors the row as
   * last loaded.
   */
  @Column(name = "last_changed_on", insertable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastChangedOn;


  @Column(name = "last_changed_by")
  private int lastChangedBy;


  /**
   * Inverse side, mapped by keyDbo on each item. It is loaded lazily, so reading it outside an
   * open persistence context may fail, and removing this key removes these items too.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "keyDbo", fetch = FetchType.LAZY)
  private Collection<KeyScheduleItemDbo> keyScheduleItemDbos;


  /**
   * Inverse of the one-to-one held by DockKeyDbo.keyDbo. Cascade ALL means persisting, merging or
   * removing the key does the same to this assignment.
   */
  @OneToOne(cascade = CascadeType.ALL, mappedBy = "keyDbo", fetch = FetchType.LAZY)
  private DockKeyDbo dockKeyDbo;



  public KeyDbo() {
  }


  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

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

  public Date getLastChangedOn() {
    return lastChangedOn;
  }

  public void setLastChangedOn(Date lastChangedOn) {
    this.lastChangedOn = lastChangedOn;
  }

  public int getLastChangedBy() {
    return lastChangedBy;
  }

  public void setLastChangedBy(int lastChangedBy) {
    this.lastChangedBy = lastChangedBy;
  }

  public Collection<KeyScheduleItemDbo> getKeyScheduleItemDbos() {
    return keyScheduleItemDbos;
  }

  public void setKeyScheduleItemDbos(Collection<KeyScheduleItemDbo> keyScheduleItemDbos) {
    this.keyScheduleItemDbos = keyScheduleItemDbos;
  }

  public DockKeyDbo getDockKeyDbo() {
    return dockKeyDbo;
  }

  public void setDockKeyDbo(DockKeyDbo dockKeyDbo) {
    this.dockKeyDbo = dockKeyDbo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KeyDbo keyDbo = (KeyDbo) o;
    return keyId.equals(keyDbo.keyId);
  }

  @Override
  public int hashCode() {
    return keyId.hashCode();
  }
}
