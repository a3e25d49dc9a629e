/*
 * Maps one row of dbp_key_schedule_item, which places one key in one key schedule and has a
 * database-generated id. The key and schedule are set through the plain keyId and keyScheduleId
 * columns. The keyDbo and keyScheduleDbo relations read those same columns and are never written.
 * Each item also owns its key task items, which receive every persistence operation applied to the
 * item. Equality and hashing use the generated id.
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_key_schedule_item")
public class KeyScheduleItemDbo implements Serializable {

  private static final long serialVersionUID = 20170910L;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }



  /**
   * 0 until the database assigns it on insert, so items not yet inserted all compare equal and
   * hash to 0.
   */
  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "key_schedule_item_id")
  protected int keyScheduleItemId;


  /**
   * Writable foreign key to dbp_key; keyDbo below reads the same column, so change the key by
   * setting this field.
   */
  @Basic(optional = false)
  @Column(name = "key_id")
  private String keyId;


  @Basic(optional = false)
  @Column(name = "key_schedule_id")
  private int keyScheduleId;


  @Column(name = "last_changed_on", insertable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastChangedOn;


  @Column(name = "last_changed_by")
  private int lastChangedBy;


  /**
   * Required on load (optional = false) and read-only over key_id, so assigning a KeyDbo here does
   * not change the stored key.
   */
  @JoinColumn(name = "key_id", referencedColumnName = "key_id", insertable = false, updatable = false)
  @ManyToOne(optional = false)
  private KeyDbo keyDbo;


  @JoinColumn(name = "key_schedule_id", referencedColumnName = "key_schedule_id", insertable = false, updatable = false)
  @ManyToOne(optional = false)
  private KeyScheduleDbo keyScheduleDbo;


  /**
   * Mapped by keyScheduleItemDbo on KeyTaskItemDbo and loaded lazily; removing this item also
   * removes the task items in this collection.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "keyScheduleItemDbo", fetch = FetchType.LAZY)
  private Collection<KeyTaskItemDbo> keyTaskItemDbos;


  public KeyScheduleItemDbo() {
  }


  public int getKeyScheduleItemId() {
    return keyScheduleItemId;
  }

  public void setKeyScheduleItemId(int keyScheduleItemId) {
    this.keyScheduleItemId = keyScheduleItemId;
  }

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public int getKeyScheduleId() {
    return keyScheduleId;
  }

  public void setKeyScheduleId(int keyScheduleId) {
    this.keyScheduleId = keyScheduleId;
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

  public KeyDbo getKeyDbo() {
    return keyDbo;
  }

  public void setKeyDbo(KeyDbo keyDbo) {
    this.keyDbo = keyDbo;
  }

  public KeyScheduleDbo getKeyScheduleDbo() {
    return keyScheduleDbo;
  }

  public void setKeyScheduleDbo(KeyScheduleDbo keyScheduleDbo) {
    this.keyScheduleDbo = keyScheduleDbo;
  }

  public Collection<KeyTaskItemDbo> getKeyTaskItemDbos() {
    return keyTaskItemDbos;
  }

  public void setKeyTaskItemDbos(Collection<KeyTaskItemDbo> keyTaskItemDbos) {
    this.keyTaskItemDbos = keyTaskItemDbos;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KeyScheduleItemDbo that = (KeyScheduleItemDbo) o;
    return keyScheduleItemId == that.keyScheduleItemId;
  }

  @Override
  public int hashCode() {
    // The id itself is the hash, e.g. id 42 hashes to 42, which matches equals comparing only this
    // id.
    return keyScheduleItemId;
  }
}
