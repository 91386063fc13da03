/*
 * Request body carrying the text of a new message and the entity type and id it is attached to.
 */
package com.bradavex.drive.database.dto;

public class CreateMessageRequest {
    public String entityType;
    public Long entityId;
    public String messageText;
}
