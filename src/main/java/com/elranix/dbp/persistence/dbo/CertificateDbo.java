package com.elranix.dbp.persistence.dbo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.joda.time.DateTime;

/**
 * Certificate row of a dock. The repository expects at most one row per dock_id.
 */
@Entity
@Table(name = "dbp_certificate")
public class CertificateDbo implements Serializable {

	private static final long serialVersionUID = 20170814L;
	/* Properties //////////////////////////////////////////////////////////// */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "certificate_id")
	protected int certificateId;

	/**
	 * Plain column with no relationship mapping; an unset value is written as 0.
	 */
	@Basic(optional = false)
	@Column(name = "dock_id")
	private int dockId;

	@Column(name = "certificate_dn")
	private String certificateDN;

	@Column(name = "certificate_expiry_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date certificateExpiryDate;

	@Column(name = "certificate_issue_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date certificateIssueDate;

	/**
	 * The last CSR the dock generated, as PEM text.
	 */
	@Column(name = "certificate_old_csr")
	private String certificateOldCsr;

	/**
	 * The PEM certificate waiting to be installed on the dock; null once it is installed.
	 */
	@Column(name = "scheduled_certificate")
	private String scheduledCertificate;

	/* Helpers /////////////////////////////////////////////////////////////// */
	/**
	 * Reads a date as a dock reports it: OpenSSL text such as "Jan  1 00:00:00 2030 GMT", or
	 * ISO-8601 such as "2030-01-01T00:00:00Z". Anything else gives null.
	 */
	public Date convertToDate(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim().replaceAll("\\s+", " ");
		try {
			return new SimpleDateFormat("MMM d HH:mm:ss yyyy zzz", Locale.ENGLISH).parse(trimmed);
		} catch (ParseException p) {
			try {
				return new DateTime(trimmed).toDate();
			} catch (IllegalArgumentException i) {
				return null;
			}
		}
	}

	/* Accessors ///////////////////////////////////////////////////////////// */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(int certificateId) {
		this.certificateId = certificateId;
	}

	public int getDockId() {
		return dockId;
	}

	public void setDockId(int dockId) {
		this.dockId = dockId;
	}

	public String getCertificateDN() {
		return certificateDN;
	}

	public void setCertificateDN(String certificateDN) {
		this.certificateDN = certificateDN;
	}

	public Date getCertificateExpiryDate() {
		return certificateExpiryDate;
	}

	public void setCertificateExpiryDate(Date certificateExpiryDate) {
		this.certificateExpiryDate = certificateExpiryDate;
	}

	public Date getCertificateIssueDate() {
		return certificateIssueDate;
	}

	public void setCertificateIssueDate(Date certificateIssueDate) {
		this.certificateIssueDate = certificateIssueDate;
	}

	public String getCertificateOldCsr() {
		return certificateOldCsr;
	}

	public void setCertificateOldCsr(String certificateOldCsr) {
		this.certificateOldCsr = certificateOldCsr;
	}

	public String getScheduledCertificate() {
		return scheduledCertificate;
	}

	public void setScheduledCertificate(String scheduledCertificate) {
		this.scheduledCertificate = scheduledCertificate;
	}

	/* Overrides ///////////////////////////////////////////////////////////// */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CertificateDbo that = (CertificateDbo) o;

		// Identity is certificateId alone, as for the other entities with a generated id.
		if (certificateId == that.certificateId) return true;

		return false;
	}

	@Override
	public int hashCode() {
		return certificateId;
	}

}
