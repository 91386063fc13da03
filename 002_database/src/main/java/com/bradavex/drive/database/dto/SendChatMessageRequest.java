/*
 * Message text with a recipient user id, a group chat id and a document id, each nullable; nothing
 * here says which must be set.
 */
package com.bradavex.drive.database.dto;

public class SendChatMessageRequest {
    public Long recipientUserId;
    public Long groupChatId;
    public String messageText;
    public Long ragDocumentId;
}
