/*
 * A ticket project id and name, with an active flag that reads false until set.
 */
package com.bradavex.drive.database.dto;

public class TicketProjectDto {
    public Long ticketProjectId;
    public String name;
    public boolean active;
}
