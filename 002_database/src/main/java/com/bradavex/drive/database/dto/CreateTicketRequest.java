/*
 * Input for a new ticket: project id, text fields, string-typed status, priority, type, estimate
 * and worklog, plus assigned user ids.
 */
package com.bradavex.drive.database.dto;

import java.util.ArrayList;
import java.util.List;

public class CreateTicketRequest {
    public Long projectId;
    public String title;
    public String description;
    public String status;
    public String priority;
    public String ticketType;
    public String estimation;
    public String worklogHours;
    /**
     * Starts as an empty list rather than null, so callers can iterate or add without a null check
     * unless something assigns null to it.
     */
    public List<Long> assignedUserIds = new ArrayList<>();
}
