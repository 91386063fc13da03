/*
 * Records one desktop sync event: the organization, user and device involved, the file or folder
 * affected, the action taken, its relative path and status, and a JSON string payload.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container build a separate instance on each lookup of this
 * bean, rather than one shared object with mutable fields.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DesktopSyncHistoryDto {
    public Long desktopSyncHistoryId;
    public Long organizationId;
    public Long appUserId;
    public String deviceId;
    public String deviceName;
    public String itemType;
    public String itemName;
    /**
     * fileId and folderId are both nullable, and itemType is a free string; nothing here ties the
     * item type to which id is filled.
     */
    public Long fileId;
    public Long folderId;
    public String action;
    public String relativePath;
    public String status;
    public String jsonValue;
    public Instant createdAt;
}
