/*
 * Holds one subscription record: plan code, status, effective and creation times, the user who
 * made the change, the activation source and the change reason. The private fields are reached
 * only through getter and setter pairs that follow bean naming, so property-based mappers can read
 * and write them. Setters store values as given, with no validation.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

public class OrganizationSubscriptionDto {
    private Long organizationSubscriptionId;
    private Long organizationId;
    private String planCode;
    private String status;
    /**
     * effectiveFrom and createdAt are separate instants; nothing here requires one to come before
     * the other.
     */
    private Instant effectiveFrom;
    private Instant createdAt;
    /**
     * changedByUserId is nullable, so a record with no user attached simply leaves it null.
     */
    private Long changedByUserId;
    /**
     * activationSource and changeReason are free strings; this class enforces no fixed set of
     * values.
     */
    private String activationSource;
    private String changeReason;

    /**
     * Each getter returns its field directly, so a getter called before its setter returns null.
     */
    public Long getOrganizationSubscriptionId() {
        return organizationSubscriptionId;
    }

    public void setOrganizationSubscriptionId(Long organizationSubscriptionId) {
        this.organizationSubscriptionId = organizationSubscriptionId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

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

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Long getChangedByUserId() {
        return changedByUserId;
    }

    public void setChangedByUserId(Long changedByUserId) {
        this.changedByUserId = changedByUserId;
    }

    public String getActivationSource() {
        return activationSource;
    }

    public void setActivationSource(String activationSource) {
        this.activationSource = activationSource;
    }

    public String getChangeReason() {
        return changeReason;
    }

    public void setChangeReason(String changeReason) {
        this.changeReason = changeReason;
    }
}
