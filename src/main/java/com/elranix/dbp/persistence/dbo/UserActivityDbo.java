package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * One activity of a user: what the acting user (userId) did and when.
 */
@Entity
@Table(name = "dbp_user_activity")
public class UserActivityDbo implements Serializable {

	private static final long serialVersionUID = 20170711L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "user_activity_id")
	protected int userActivityId;

	/**
	 * Written through this field; the userDbo join on the same column is read-only.
	 */
	@Basic(optional = false)
	@Column(name = "user_id")
	private int userId;

	@Column(name = "user_activity")
	private String activity;

	@Column(name = "user_activity_type")
	private String activityType;

	/**
	 * Never written by JPA: the database stamps the row when it is inserted, so a value set here
	 * only changes the in-memory copy.
	 */
	@Column(name = "user_activity_timestamp", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date activityTimestamp;

	/**
	 * Read-only. Activities outlive the users who made them, so an id with no user row (a deleted
	 * user, or 0) reads as null instead of failing the load. There is no setter, so mapping a DTO
	 * onto this class never builds a user here.
	 */
	@JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
	@ManyToOne(optional = true)
	@NotFound(action = NotFoundAction.IGNORE)
	private UserDbo userDbo;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getUserActivityId() {
		return userActivityId;
	}

	public void setUserActivityId(int userActivityId) {
		this.userActivityId = userActivityId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public Date getActivityTimestamp() {
		return activityTimestamp;
	}

	public void setActivityTimestamp(Date activityTimestamp) {
		this.activityTimestamp = activityTimestamp;
	}

	public UserDbo getUserDbo() {
		return userDbo;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserActivityDbo that = (UserActivityDbo) o;

		return userActivityId == that.userActivityId;
	}

	@Override
	public int hashCode() {
		return userActivityId;
	}

}
