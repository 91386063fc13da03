/*
 * JPA entity for a WhatsApp message campaign of one organization. It holds the message template, a
 * status string starting at PENDING, a recipient-consent flag, and creation and completion
 * instants. Recipient rows point at it through WhatsappCampaignRecipient.campaign. This side
 * declares no collection, so a campaign's recipients must be queried separately.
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
@Table(name = "WHATSAPP_CAMPAIGN")
public class WhatsappCampaign {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "WHATSAPP_CAMPAIGN_ID")
    private Long whatsappCampaignId;

    /**
     * The organization is lazy and required. Reading it after the persistence context closes can
     * fail unless it was loaded earlier.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID", nullable = false)
    private Organization organization;

    /**
     * The creator is optional, so a null value leaves the user column empty.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CREATED_BY_USER_ID")
    private AppUser createdBy;

    @Column(name = "MESSAGE_TEMPLATE", nullable = false, length = 4000)
    private String messageTemplate;

    /**
     * Status is a free string rather than an enum, so any text up to 40 characters is accepted.
     * The only value defined here is the default PENDING.
     */
    @Column(name = "STATUS", nullable = false, length = 40)
    private String status = "PENDING";

    /**
     * As a primitive, the consent flag defaults to false and can never be null.
     */
    @Column(name = "RECIPIENTS_HAVE_CONSENT", nullable = false)
    private boolean recipientsHaveConsent;

    /**
     * The creation time defaults to construction time; loaded rows overwrite it with the stored
     * value.
     */
    @Column(name = "CREATED_AT", nullable = false)
    private Instant createdAt = Instant.now();

    /**
     * The completion time stays null until a caller sets it.
     */
    @Column(name = "COMPLETED_AT")
    private Instant completedAt;

    public Long getWhatsappCampaignId() {
        return whatsappCampaignId;
    }

    public void setWhatsappCampaignId(Long value) {
        this.whatsappCampaignId = value;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization value) {
        this.organization = value;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AppUser value) {
        this.createdBy = value;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String value) {
        this.messageTemplate = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public boolean isRecipientsHaveConsent() {
        return recipientsHaveConsent;
    }

    public void setRecipientsHaveConsent(boolean value) {
        this.recipientsHaveConsent = value;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant value) {
        this.createdAt = value;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Instant value) {
        this.completedAt = value;
    }
}
