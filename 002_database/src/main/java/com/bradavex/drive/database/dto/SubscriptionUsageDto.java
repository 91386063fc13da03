/*
 * Reports a plan's code, status and start time, along with storage and OCR usage against their
 * limits, the OCR reset period and the next reset time. Fields are private behind bean-style
 * getter and setter pairs that store values unchecked.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

public class SubscriptionUsageDto {
    private String planCode;
    private String status;
    private Instant effectiveFrom;
    /**
     * The counts use primitive long, so unset values read as 0; a limit of 0 cannot be told apart
     * from a limit that was never filled in.
     */
    private long storageUsedBytes;
    /**
     * Used and limit values are stored independently with no check between them; for example,
     * storageUsedBytes 6000 with storageLimitBytes 5000 is kept exactly as given.
     */
    private long storageLimitBytes;
    private long ocrUsed;
    private long ocrLimit;
    /**
     * ocrResetPeriod is a free string, and ocrResetAt is a nullable Instant that stays null unless
     * set.
     */
    private String ocrResetPeriod;
    private Instant ocrResetAt;

    /**
     * Getters hand back the stored values directly; Instant is immutable, so returning it exposes
     * no mutable state.
     */
    public String getPlanCode() {
        return planCode;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getEffectiveFrom() {
        return effectiveFrom;
    }

    public void setEffectiveFrom(Instant effectiveFrom) {
        this.effectiveFrom = effectiveFrom;
    }

    public long getStorageUsedBytes() {
        return storageUsedBytes;
    }

    public void setStorageUsedBytes(long storageUsedBytes) {
        this.storageUsedBytes = storageUsedBytes;
    }

    public long getStorageLimitBytes() {
        return storageLimitBytes;
    }

    public void setStorageLimitBytes(long storageLimitBytes) {
        this.storageLimitBytes = storageLimitBytes;
    }

    public long getOcrUsed() {
        return ocrUsed;
    }

    public void setOcrUsed(long ocrUsed) {
        this.ocrUsed = ocrUsed;
    }

    public long getOcrLimit() {
        return ocrLimit;
    }

    public void setOcrLimit(long ocrLimit) {
        this.ocrLimit = ocrLimit;
    }

    public String getOcrResetPeriod() {
        return ocrResetPeriod;
    }

    public void setOcrResetPeriod(String ocrResetPeriod) {
        this.ocrResetPeriod = ocrResetPeriod;
    }

    public Instant getOcrResetAt() {
        return ocrResetAt;
    }

    public void setOcrResetAt(Instant ocrResetAt) {
        this.ocrResetAt = ocrResetAt;
    }
}
