package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "dbp_dock_schedule")
public class DockScheduleDbo implements Serializable {

	private static final long serialVersionUID = 20170824L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "dock_schedule_id")
	protected int dockScheduleId;

	@Basic(optional = false)
	@Column(name = "dock_schedule_name")
	private String name;

	@Column(name = "dock_schedule_description")
	private String description;

	@Basic(optional = false)
	@Column(name = "dock_schedule_start")
	@Temporal(TemporalType.TIMESTAMP)
	private Date start;

	@Basic(optional = false)
	@Column(name = "dock_schedule_end")
	@Temporal(TemporalType.TIMESTAMP)
	private Date end;

	/**
	 * Written through this field. The requester join on the same column is read-only.
	 */
	@Basic(optional = false)
	@Column(name = "requester_id")
	private int requesterId;

	/**
	 * Primitive, so "no approver" is stored as 0, never NULL. The approver join is read-only.
	 */
	@Column(name = "approver_id")
	private int approverId;

	/**
	 * Boxed, so null is possible in memory, but the mapping declares it non-optional.
	 */
	@Basic(optional = false)
	@Column(name = "dock_schedule_active")
	private Boolean active;

	@Basic(optional = false)
	@Column(name = "dock_schedule_completed")
	private Boolean completed;

	/**
	 * Never written by JPA. The value comes from the database, and the setter only changes the
	 * loaded copy.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Read-only view of requester_id, with no setter, so ModelMapper never fills it from a DTO. A
	 * user that is not found reads as null.
	 */
	@JoinColumn(name = "requester_id", referencedColumnName = "user_id", insertable = false, updatable = false)
	@ManyToOne(optional = true)
	@NotFound(action = NotFoundAction.IGNORE)
	private UserDbo requester;

	/**
	 * Read-only view of approver_id. An approver id of 0 matches no user and reads as null, so the
	 * column must carry no foreign key.
	 */
	@JoinColumn(name = "approver_id", referencedColumnName = "user_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	@ManyToOne(optional = true)
	@NotFound(action = NotFoundAction.IGNORE)
	private UserDbo approver;

	/**
	 * Eager, because the schedulers read the tasks outside any transaction. Loaded by a separate
	 * select, so it never joins against another eager collection. Every operation cascades to the
	 * tasks, so removing a schedule removes its tasks and, through them, their task items.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "dockScheduleDbo", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	private Collection<DockTaskDbo> dockTaskDbos;

	/**
	 * Lazy: the collection loads on first access and needs an open persistence context at that
	 * point. Every operation cascades, so removing a schedule removes its schedule items.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "dockScheduleDbo", fetch = FetchType.LAZY)
	private Collection<DockScheduleItemDbo> dockScheduleItemDbos;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getDockScheduleId() {
		return dockScheduleId;
	}

	public void setDockScheduleId(int dockScheduleId) {
		this.dockScheduleId = dockScheduleId;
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

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public int getRequesterId() {
		return requesterId;
	}

	public void setRequesterId(int requesterId) {
		this.requesterId = requesterId;
	}

	public int getApproverId() {
		return approverId;
	}

	public void setApproverId(int approverId) {
		this.approverId = approverId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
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

	public UserDbo getRequester() {
		return requester;
	}

	public UserDbo getApprover() {
		return approver;
	}

	public Collection<DockTaskDbo> getDockTaskDbos() {
		return dockTaskDbos;
	}

	public void setDockTaskDbos(Collection<DockTaskDbo> dockTaskDbos) {
		this.dockTaskDbos = dockTaskDbos;
	}

	public Collection<DockScheduleItemDbo> getDockScheduleItemDbos() {
		return dockScheduleItemDbos;
	}

	public void setDockScheduleItemDbos(Collection<DockScheduleItemDbo> dockScheduleItemDbos) {
		this.dockScheduleItemDbos = dockScheduleItemDbos;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DockScheduleDbo that = (DockScheduleDbo) o;

		// Identity is dockScheduleId alone. Unsaved schedules all hold 0 and compare equal, and
		// the hash changes once the id is assigned.
		if (dockScheduleId == that.dockScheduleId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		return dockScheduleId;
	}

}
