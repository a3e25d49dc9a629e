/*
 * Maps a row of dbp_system_settings holding a session timeout value and who last changed it. The
 * row is identified only by the assigned settings_id, and equals and hashCode use just that id, so
 * two instances with the same id are equal even if their timeouts differ.
 */
package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dbp_system_settings")
public class SystemSettingsDbo implements Serializable
{
	/**
	 * No generation strategy is declared, so the caller must set the id before persisting.
	 */
	@Id
    @Basic(optional = false)
    @Column(name = "settings_id")
    protected int id;

    @Basic(optional = false)
    @Column(name = "settings_session_timeout")
    private int timeout;

    /**
     * Neither inserted nor updated by JPA, so setLastChangedOn changes only the in-memory copy;
     * the stored value is whatever the database keeps.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private int lastChangedBy;

    public SystemSettingsDbo()
    {

    }

    public int getId()
    {
        return id;
    }

    public void setId(int Id)
    {
        this.id = Id;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public Date getLastChangedOn()
    {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn)
    {
        this.lastChangedOn = lastChangedOn;
    }

    public int getLastChangedBy()
    {
        return lastChangedBy;
    }

    public void setLastChangedBy(int lastChangeBy)
    {
        this.lastChangedBy = lastChangeBy;
    }
    
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Seed 5 and multiplier 97 over the single id, so id 1 gives 97*5+1 = 486.
        hash = 97 * hash + this.id;
        
        return hash;
    }
	
	@Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null)
        {
            return false;
        }
        
        if (getClass() != obj.getClass())
        {
            return false;
        }
        
        final SystemSettingsDbo other = (SystemSettingsDbo) obj;
      
        if (this.id != other.id)
        {
            return false;
        }

        return true;
    }
}
