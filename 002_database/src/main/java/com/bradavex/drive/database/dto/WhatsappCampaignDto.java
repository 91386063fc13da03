/*
 * Summarizes a campaign with its template, status, creation and completion times, and recipient
 * counts for each state.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

public class WhatsappCampaignDto {
    public Long campaignId;
    public String messageTemplate;
    public String status;
    public Instant createdAt;
    public Instant completedAt;
    /**
     * The counts are primitive longs starting at 0; nothing here requires pending, processing,
     * sent, notFound, failed and skipped to add up to total.
     */
    public long total;
    public long pending;
    public long processing;
    public long sent;
    public long notFound;
    public long failed;
    public long skipped;
}
