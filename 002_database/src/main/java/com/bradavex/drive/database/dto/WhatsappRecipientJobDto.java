/*
 * One recipient's work item: campaign and prospect ids, phone number, company name and the message
 * text to send.
 */
package com.bradavex.drive.database.dto;

public class WhatsappRecipientJobDto {
    public Long recipientId;
    public Long campaignId;
    public Long prospectId;
    public String phoneNumber;
    public String companyName;
    public String messageText;
}
