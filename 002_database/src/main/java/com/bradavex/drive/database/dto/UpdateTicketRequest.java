/*
 * Mirrors the fields of CreateTicketRequest; because the string and id fields default to null, the
 * object alone cannot show whether a field was omitted or cleared on purpose.
 */
package com.bradavex.drive.database.dto;

import java.util.ArrayList;
import java.util.List;

public class UpdateTicketRequest {
    public Long projectId;
    public String title;
    public String description;
    public String status;
    public String priority;
    public String ticketType;
    public String estimation;
    public String worklogHours;
    /**
     * Starts as an empty list rather than null.
     */
    public List<Long> assignedUserIds = new ArrayList<>();
}
