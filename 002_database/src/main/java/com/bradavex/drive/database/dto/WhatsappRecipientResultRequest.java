/*
 * Reports a recipient's outcome as a status string and a result message, neither of which is
 * checked here.
 */
package com.bradavex.drive.database.dto;

public class WhatsappRecipientResultRequest {
    public String status;
    public String resultMessage;
}
