/*
 * Links a notification to its message and to the entity it concerns; read is a primitive, so it is
 * false until set.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

public class NotificationDto {
    public Long messageId;
    public Long notificationId;
    public Long entityId;
    public String entityType;
    public String messageText;
    public Instant createdAt;
    public boolean read;
}
