/*
 * JPA entity for a text template owned by an organization, classified by a type enum and a scope
 * enum, with a title, a timestamp and a creator id. The class only holds state, and its accessors
 * do no validation.
 */
package com.bradavex.drive.database.entity;

import com.bradavex.drive.database.entity.enums.TemplateScopeEnum;
import com.bradavex.drive.database.entity.enums.TemplateTypeEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "TEMPLATE_TABLE")
public class TemplateTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "TEMPLATE_TABLE_ID")
    private Long templateTableId;

    @ManyToOne(optional = false)
    @JoinColumn(name = "ORGANIZATION_ID")
    private Organization organization;

    /**
     * STRING storage writes the constant's name, so reordering the enum is harmless. Renaming a
     * constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "TYPE", nullable = false)
    private TemplateTypeEnum type;

    @Enumerated(EnumType.STRING)
    @Column(name = "SCOPE", nullable = false)
    private TemplateScopeEnum scope;

    /**
     * The 4000 length only sizes the column when the schema is generated. The entity itself
     * neither truncates nor checks longer text, so the database decides what happens to it.
     */
    @Column(name = "TEMPLATE_TEXT", length = 4000)
    private String templateText;

    @Column(name = "TITLE", length = 255)
    private String title;

    /**
     * The timestamp has no default and stays null unless a caller sets it.
     */
    @Column(name = "TIMETSTAMP")
    private Instant timetstamp;

    /**
     * The creator is kept as a bare numeric id rather than a relation, so no join is mapped and
     * JPA enforces no link to a user row.
     */
    @Column(name = "CREATED_BY")
    private Long createdBy;

    public Long getTemplateTableId() { return templateTableId; }
    public void setTemplateTableId(Long templateTableId) { this.templateTableId = templateTableId; }

    public Organization getOrganization() { return organization; }
    public void setOrganization(Organization organization) { this.organization = organization; }

    public TemplateTypeEnum getType() { return type; }
    public void setType(TemplateTypeEnum type) { this.type = type; }

    public TemplateScopeEnum getScope() { return scope; }
    public void setScope(TemplateScopeEnum scope) { this.scope = scope; }

    public String getTemplateText() { return templateText; }
    public void setTemplateText(String templateText) { this.templateText = templateText; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Instant getTimetstamp() { return timetstamp; }
    public void setTimetstamp(Instant timetstamp) { this.timetstamp = timetstamp; }

    public Long getCreatedBy() { return createdBy; }
    public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
}
