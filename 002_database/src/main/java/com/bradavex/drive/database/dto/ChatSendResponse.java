/*
 * Pairs a group chat id with the sent message and a reply, both held as MessageDto objects that
 * may be null.
 */
package com.bradavex.drive.database.dto;

public class ChatSendResponse {
    public Long groupChatId;
    public MessageDto sentMessage;
    public MessageDto replyMessage;
}
