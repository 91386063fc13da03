/*
 * Returns the group chat id together with the reply as a MessageDto, either of which may be null.
 */
package com.bradavex.drive.database.dto;

public class GenerateAiChatReplyResponse {
    public Long groupChatId;
    public MessageDto replyMessage;
}
