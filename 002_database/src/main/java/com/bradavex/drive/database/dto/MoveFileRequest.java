/*
 * Gives the target folder for a file move, plus a file id to replace and a new name, each of which
 * may be null.
 */
package com.bradavex.drive.database.dto;

public class MoveFileRequest {
    public Long folderId;
    public Long replaceFileId;
    public String newName;
}
