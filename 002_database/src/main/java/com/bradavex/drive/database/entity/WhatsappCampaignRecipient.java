/*
 * JPA entity for a single message to one phone number within a WhatsApp campaign. Each row carries
 * its own message text, a status string starting at PENDING, an attempt counter, claim owner and
 * claim time, a completion time and a result message. The parent campaign is required and loaded
 * lazily. The class does no state transitions of its own: callers move the row along by calling
 * the setters.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "WHATSAPP_CAMPAIGN_RECIPIENT")
public class WhatsappCampaignRecipient {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "WHATSAPP_CAMPAIGN_RECIPIENT_ID")
    private Long whatsappCampaignRecipientId;

    /**
     * Every recipient must reference a campaign. The lazy proxy needs an open persistence context
     * when it is first read.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "WHATSAPP_CAMPAIGN_ID", nullable = false)
    private WhatsappCampaign campaign;

    /**
     * The prospect is stored as a bare id with no mapped relation, so JPA does not check that it
     * exists.
     */
    @Column(name = "PROSPECT_ID", nullable = false)
    private Long prospectId;

    /**
     * Phone numbers are limited to 32 characters by the generated column, and the entity does no
     * format check.
     */
    @Column(name = "PHONE_NUMBER", nullable = false, length = 32)
    private String phoneNumber;

    @Column(name = "COMPANY_NAME", length = 250)
    private String companyName;

    /**
     * Each recipient stores its own text, independent of the campaign's messageTemplate. Both
     * columns are sized at 4000.
     */
    @Column(name = "MESSAGE_TEXT", nullable = false, length = 4000)
    private String messageText;

    /**
     * Recipient status is a free string that starts at PENDING, the same as the campaign's status.
     */
    @Column(name = "STATUS", nullable = false, length = 40)
    private String status = "PENDING";

    /**
     * As a primitive int, the attempt count starts at 0. Only the setter changes it, so callers
     * must read, increment and write it back.
     */
    @Column(name = "ATTEMPT_COUNT", nullable = false)
    private int attemptCount;

    /**
     * claimedBy and claimedAt are separate nullable columns. Nothing here keeps them set or
     * cleared together.
     */
    @Column(name = "CLAIMED_BY", length = 250)
    private String claimedBy;

    @Column(name = "CLAIMED_AT")
    private Instant claimedAt;

    @Column(name = "COMPLETED_AT")
    private Instant completedAt;

    /**
     * The result text column is sized at 2000. Longer strings are not cut here and may be rejected
     * by the database.
     */
    @Column(name = "RESULT_MESSAGE", length = 2000)
    private String resultMessage;

    public Long getWhatsappCampaignRecipientId() {
        return whatsappCampaignRecipientId;
    }

    public void setWhatsappCampaignRecipientId(Long value) {
        this.whatsappCampaignRecipientId = value;
    }

    public WhatsappCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(WhatsappCampaign value) {
        this.campaign = value;
    }

    public Long getProspectId() {
        return prospectId;
    }

    public void setProspectId(Long value) {
        this.prospectId = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String value) {
        this.companyName = value;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String value) {
        this.messageText = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int value) {
        this.attemptCount = value;
    }

    public String getClaimedBy() {
        return claimedBy;
    }

    public void setClaimedBy(String value) {
        this.claimedBy = value;
    }

    public Instant getClaimedAt() {
        return claimedAt;
    }

    public void setClaimedAt(Instant value) {
        this.claimedAt = value;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Instant value) {
        this.completedAt = value;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String value) {
        this.resultMessage = value;
    }
}
