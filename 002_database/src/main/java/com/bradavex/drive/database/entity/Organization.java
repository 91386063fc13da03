/*
 * Maps the ORGANIZATION table, which holds only an identity key. The database assigns the key on
 * insert, so getOrganizationId returns null until the entity is persisted.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Files, templates and campaigns point here through ORGANIZATION_ID; StoredFile's named query
 * reads organizationId.
 */
@Entity
@Table(name = "ORGANIZATION")
public class Organization {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "ORGANIZATION_ID")
    private Long organizationId;

    public Long getOrganizationId() { return organizationId; }
    public void setOrganizationId(Long v) { this.organizationId = v; }
}
