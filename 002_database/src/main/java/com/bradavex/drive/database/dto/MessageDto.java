/*
 * One message attached to an entity by type and id, with its author's id, username and display
 * name, the text, the creation time and a read flag that defaults to false.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

public class MessageDto {
    public Long messageId;
    public Long entityId;
    public String entityType;
    public Long userId;
    public String username;
    public String displayName;
    public String messageText;
    public Instant createdAt;
    public boolean readByRecipient;
}
