/*
 * Carries a single nullable document id, the only input this request holds.
 */
package com.bradavex.drive.database.dto;

public class GenerateAiChatReplyRequest {
    public Long ragDocumentId;
}
