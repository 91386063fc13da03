/*
 * One ticket as returned to callers: project id and name, text, string status, priority, type,
 * estimate and worklog, timestamps and assignees.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class TicketDto {
    public Long ticketId;
    public Long projectId;
    public String projectName;
    public String title;
    public String description;
    public String status;
    public String priority;
    public String ticketType;
    public String estimation;
    public String worklogHours;
    public Instant worklogAt;
    public Instant createdAt;
    public Instant updatedAt;
    /**
     * assignedUserIds and assignedUserNames are two separate lists, both empty by default; nothing
     * here keeps them the same length or in matching order.
     */
    public List<Long> assignedUserIds = new ArrayList<>();
    public List<String> assignedUserNames = new ArrayList<>();
}
