/*
 * Holds one chat contact entry in public mutable fields; userId and groupChatId stay null when
 * unset, while unreadCount starts at 0.
 */
package com.bradavex.drive.database.dto;

public class ChatContactDto {
    public Long userId;
    public String email;
    public String displayName;
    public Long groupChatId;
    public long unreadCount;
    public boolean aiAssistant;
}
