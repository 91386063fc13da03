/*
 * JPA entity for one row of the FILE table: a stored file that belongs to an organization and a
 * folder, with its storage path, size, hash, revision and timestamps. A file is soft-deleted: a
 * non-null deletedAt marks it deleted, and the named query counts only rows where it is null. OCR
 * child rows hang off the file through a cascading list. The accessors only read and write fields
 * and do no checks, so callers must supply values for the non-null columns before persisting.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The named query sums sizeBytes over the organization's non-deleted files, with :organizationId
 * bound by the caller. SUM skips null sizes, and COALESCE turns "no matching rows" into 0 instead
 * of null. For example, active sizes 100, null and 50, plus a deleted file of 30, give 150.
 */
@Entity
@Table(name = "FILE")
@NamedQuery(
    name = "StoredFile.totalSizeByOrganizationId",
    query = "SELECT COALESCE(SUM(f.sizeBytes), 0) FROM StoredFile f WHERE f.organization.organizationId = :organizationId AND f.deletedAt IS NULL"
)
public class StoredFile {

    /**
     * IDENTITY means the database assigns the id on insert, so it stays null until the entity has
     * been persisted and flushed.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "FILE_ID")
    private Long fileId;

    @ManyToOne(optional = false) @JoinColumn(name = "ORGANIZATION_ID")
    private Organization organization;

    @ManyToOne(optional = false) @JoinColumn(name = "FOLDER_ID")
    private Folder folder;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "CONTENT_TYPE")
    private String contentType;

    /**
     * The size is nullable; a null size adds nothing to the organization total.
     */
    @Column(name = "SIZE_BYTES")
    private Long sizeBytes;

    @Column(name = "STORAGE_PATH", nullable = false)
    private String storagePath;

    @Column(name = "CRYPTED", nullable = false)
    private boolean crypted;

    @Column(name = "SHA256_HEX")
    private String sha256Hex;

    /**
     * New instances start at revision 1, and nothing in this class raises it.
     */
    @Column(name = "REVISION", nullable = false)
    private Long revision = 1L;

    /**
     * Both instants default to the moment the object is constructed; rows loaded from the database
     * overwrite them with the stored values.
     */
    @Column(name = "UPLOADED_AT")
    private Instant uploadedAt = Instant.now();

    @Column(name = "CONTENT_MODIFIED_AT", nullable = false)
    private Instant contentModifiedAt = Instant.now();

    @Column(name = "SOURCE_MODIFIED_AT")
    private Instant sourceModifiedAt;

    /**
     * NO_CONSTRAINT stops a foreign key from being generated for this column, so the database does
     * not check that the user id exists.
     */
    @ManyToOne
    @JoinColumn(name = "LAST_MODIFIED_BY_USER_ID",
        foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private AppUser lastModifiedBy;

    // null => active file, not null => deleted
    @Column(name = "DELETED_AT")
    private Instant deletedAt;

    public Long getFileId() { return fileId; }
    public void setFileId(Long v) { this.fileId = v; }

    public Organization getOrganization() { return organization; }
    public void setOrganization(Organization v) { this.organization = v; }

    public Folder getFolder() { return folder; }
    public void setFolder(Folder v) { this.folder = v; }

    public String getName() { return name; }
    public void setName(String v) { this.name = v; }

    public String getContentType() { return contentType; }
    public void setContentType(String v) { this.contentType = v; }

    public Long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(Long v) { this.sizeBytes = v; }

    public String getStoragePath() { return storagePath; }
    public void setStoragePath(String v) { this.storagePath = v; }

    public boolean isCrypted() { return crypted; }
    public void setCrypted(boolean v) { this.crypted = v; }

    public String getSha256Hex() { return sha256Hex; }
    public void setSha256Hex(String v) { this.sha256Hex = v; }

    public Long getRevision() {
        return revision;
    }

    public void setRevision(Long revision) {
        this.revision = revision;
    }

    public Instant getUploadedAt() { return uploadedAt; }
    public void setUploadedAt(Instant v) { this.uploadedAt = v; }

    public Instant getContentModifiedAt() {
        return contentModifiedAt;
    }

    public void setContentModifiedAt(Instant contentModifiedAt) {
        this.contentModifiedAt = contentModifiedAt;
    }

    public Instant getSourceModifiedAt() {
        return sourceModifiedAt;
    }

    public void setSourceModifiedAt(Instant sourceModifiedAt) {
        this.sourceModifiedAt = sourceModifiedAt;
    }

    public AppUser getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(AppUser lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Instant getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Instant deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * The Ocr side owns the join through its file field. Cascade ALL plus orphanRemoval deletes an
     * Ocr row when it is removed from this list or when the file entity is removed. Soft deletion
     * through deletedAt cascades nothing.
     */
    @OneToMany(mappedBy = "file", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Ocr> ocrList = new ArrayList<>();
}
