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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * User row. The password is kept only as a salted PBKDF2 hash (see PasswordHash): password holds
 * the hash, salt the salt and iterator the iteration count, all three needed to check a login.
 */
@Entity
@Table(name = "dbp_user")
public class UserDbo implements Serializable {

	private static final long serialVersionUID = 20170711L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "user_id")
	protected int userId;

	@Basic(optional = false)
	@Column(name = "user_username")
	private String username;

	@Basic(optional = false)
	@Column(name = "user_email")
	private String email;

	@Column(name = "user_fullname")
	private String fullname;

	@Column(name = "user_lastname")
	private String lastname;

	@Column(name = "user_number")
	private String number;

	/**
	 * Encoded PBKDF2 hash, never the clear password.
	 */
	@Basic(optional = false)
	@Column(name = "user_password")
	private String password;

	@Basic(optional = false)
	@Column(name = "user_salt")
	private String salt;

	/**
	 * PBKDF2 iteration count used for this user's hash.
	 */
	@Basic(optional = false)
	@Column(name = "user_iterator")
	private int iterator;

	/**
	 * Boxed because the converters skip it with a null value; the column itself is required.
	 */
	@Basic(optional = false)
	@Column(name = "user_suspended")
	private Boolean suspended;

	/**
	 * Id of the user who created this user (first of the four eyes); 0 when unset.
	 */
	@Column(name = "user_validator_a")
	private int validatorA;

	/**
	 * Id of the user who activated this user (second of the four eyes); 0 while not activated.
	 */
	@Column(name = "user_validator_b")
	private int validatorB;

	@Column(name = "last_changed_by")
	private int lastChangedBy;

	/**
	 * Never written by JPA; the database keeps it.
	 */
	@Column(name = "last_changed_on", insertable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/**
	 * Loaded eagerly, by a separate select, because the roles are read at login outside any
	 * transaction. Every operation cascades, so deleting a user deletes its role links.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "userDbo", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Collection<UserRoleDbo> userRoleDbos;

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public int getIterator() {
		return iterator;
	}

	public void setIterator(int iterator) {
		this.iterator = iterator;
	}

	public Boolean getSuspended() {
		return suspended;
	}

	public void setSuspended(Boolean suspended) {
		this.suspended = suspended;
	}

	public int getValidatorA() {
		return validatorA;
	}

	public void setValidatorA(int validatorA) {
		this.validatorA = validatorA;
	}

	public int getValidatorB() {
		return validatorB;
	}

	public void setValidatorB(int validatorB) {
		this.validatorB = validatorB;
	}

	public int getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(int lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	public Collection<UserRoleDbo> getUserRoleDbos() {
		return userRoleDbos;
	}

	public void setUserRoleDbos(Collection<UserRoleDbo> userRoleDbos) {
		this.userRoleDbos = userRoleDbos;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserDbo that = (UserDbo) o;

		return userId == that.userId;
	}

	@Override
	public int hashCode() {
		return userId;
	}

}
