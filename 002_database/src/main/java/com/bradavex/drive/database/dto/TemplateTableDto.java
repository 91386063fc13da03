/*
 * Holds one template: its id, organization, type and scope as enums from the entity package, a
 * title and text, a timestamp and a creator id. Fields are public and also have getter and setter
 * pairs, so both paths read and write the same state. Prototype scope gives each container lookup
 * its own instance.
 */
package com.bradavex.drive.database.dto;

import com.bradavex.drive.database.entity.enums.TemplateScopeEnum;
import com.bradavex.drive.database.entity.enums.TemplateTypeEnum;

import java.time.Instant;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TemplateTableDto {
    public Long templateTableId;
    public Long organizationId;
    /**
     * type and scope are enum references and may be null; their setters accept null without
     * complaint.
     */
    public TemplateTypeEnum type;
    public TemplateScopeEnum scope;
    public String templateText;
    public String title;
    /**
     * Property-based mappers see this value under the field's exact spelling, through
     * getTimetstamp and setTimetstamp.
     */
    public Instant timetstamp;
    /**
     * createdBy is a nullable Long id, not an object reference.
     */
    public Long createdBy;

    /**
     * Accessors add no logic: each getter returns its field and each setter assigns it, so a
     * direct field write and a setter call have the same effect.
     */
    public Long getTemplateTableId() {
        return templateTableId;
    }

    public void setTemplateTableId(Long templateTableId) {
        this.templateTableId = templateTableId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public TemplateTypeEnum getType() {
        return type;
    }

    public void setType(TemplateTypeEnum type) {
        this.type = type;
    }

    public TemplateScopeEnum getScope() {
        return scope;
    }

    public void setScope(TemplateScopeEnum scope) {
        this.scope = scope;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Instant getTimetstamp() {
        return timetstamp;
    }

    public void setTimetstamp(Instant timetstamp) {
        this.timetstamp = timetstamp;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }
}
