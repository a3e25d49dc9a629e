package com.elranix.dbp.persistence.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts of a key schedule CSV upload: rows read, rows whose box number matched a key, and rows
 * that matched none, whose box numbers are listed in failedItems.
 */
public class KeyUploadScheduleResult {
    private int total;
    private int successful;
    private int failed;
    private List<String> failedItems;

    /**
     * failedItems starts empty, so callers can add to it without a null check.
     */
    public KeyUploadScheduleResult() {
        failedItems = new ArrayList<>();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessful() {
        return successful;
    }

    public void setSuccessful(int successful) {
        this.successful = successful;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public List<String> getFailedItems() {
        return failedItems;
    }
}
