/*
 * Holds one certificate's fields for moving between layers, with every date kept as text. Two
 * converter setters turn java.util.Date values into strings. Two setDaysRemaining overloads fill
 * the derived daysRemaining field: the String pair counts days from issue to expiry, and the Date
 * pair counts from the current moment to expiry. Nothing links the stored date fields to
 * daysRemaining, so changing a date leaves the count as it was until an overload runs again.
 */
package com.elranix.dbp.persistence.dto;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CertificateDto  {

    private  int certificateId;
    private  int dockId;
    private  String  certificateDN;
    private  String certificateExpiryDate;
    private  String certificateIssueDate;
    private  String certificateOldCsr;
    private  String scheduledCertificate;
    /**
     * Has no plain setter: only the two setDaysRemaining overloads fill it, and it stays null
     * until one of them runs.
     */
    private String daysRemaining;
    private  String csrSubject;

    /**
     * Stores the result of Date.toString(), which has the form "EEE MMM dd HH:mm:ss zzz yyyy" in
     * the JVM default time zone; a null date throws NullPointerException.
     */
    public void setCertificateExpiryDateConverted(Date date)
            throws ParseException {

        String certificateExpiryDateText = date.toString();

        setCertificateExpiryDate(certificateExpiryDateText);

    }

    /**
     * Same conversion as the expiry converter, but it writes the issue date field.
     */
    public void setCertificateIssueDateConverted(Date date)
            throws ParseException {

        String certificateIssueDateText = date.toString();

        setCertificateIssueDate(certificateIssueDateText);

    }

    public int getCertificateId(){ return  certificateId;}
    public void setCertificateId(int certificateId) {
        this.certificateId = certificateId;
    }

    public int getDockId(){ return  dockId;}
    public void setDockId(int dockId) {
        this.dockId = dockId;
    }

    public String getCertificateDN() {
        return certificateDN;
    }

    public void setCertificateDN(String certificateDN) {
        this.certificateDN = certificateDN;
    }


    public String getCertificateExpiryDate() {
        return certificateExpiryDate;
    }

    public void setCertificateExpiryDate(String certificateExpiryDate) {
        this.certificateExpiryDate = certificateExpiryDate;
    }

    public String getCertificateIssueDate() {
        return certificateIssueDate;
    }

    public void setCertificateIssueDate(String certificateIssueDate) {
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

    public String getDaysRemaining() {
        return daysRemaining;
    }

    public String getCsrSubject() {
        return csrSubject;
    }

    public void setCsrSubject(String csrSubject) {
        this.csrSubject = csrSubject;
    }

    public void  setDaysRemaining(String issueDate, String expiryDate) {

        // LocalDate.parse accepts only ISO "yyyy-MM-dd" text and throws DateTimeParseException for
        // anything else, including text with a time part; null input throws as well.
        LocalDate dateBefore = LocalDate.parse(issueDate);
        LocalDate dateAfter = LocalDate.parse(expiryDate);

        // Calculate days between dates
        long noOfDaysBetween = ChronoUnit.DAYS.between(dateBefore, dateAfter);

        // The count runs from the issue date, not from today, so it does not shrink as time
        // passes; an expiry ten days after issue stores "10".
        daysRemaining = Long.toString(noOfDaysBetween);

    }

    /**
     * Counts from now to expiryDate; issueDate is only tested for null. If either is null the
     * value becomes "" instead of a number. An expired certificate gives a negative count.
     */
    public void setDaysRemaining(Date issueDate, Date expiryDate){

        if (issueDate != null && expiryDate != null) {

            // get the diff between the expiry date and now, negative once it has passed

            long diffInMillies = expiryDate.getTime() - new Date().getTime();
            // convert the diff to days
            long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
            // 5 days past gives "-5" and 5 days ahead "5". The conversion truncates, so 47 hours
            // counts as 1 day.
            long noOfDaysBetween = diff;

            daysRemaining = Long.toString(noOfDaysBetween);
        }
        else{
            daysRemaining = "";
        }

    }
}
