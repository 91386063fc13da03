/*
 * Describes one stored file: its id, folder, name, content type, size, hash and revision, the
 * upload, content and source modification times, the user who last changed it, and crypted and
 * conflict flags. Prototype scope gives each container lookup a new instance.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FileDto {
    public Long fileId;
    public Long folderId;
    public String name;
    public String contentType;
    public Long sizeBytes;
    public boolean crypted;
    public String sha256Hex;
    /**
     * revision is a nullable Long, so an unset revision can be told apart from zero.
     */
    public Long revision;
    public Instant uploadedAt;
    public Instant contentModifiedAt;
    public Instant sourceModifiedAt;
    public Long lastModifiedByUserId;
    /**
     * conflict and crypted are primitives and read false until set.
     */
    public boolean conflict;
}
