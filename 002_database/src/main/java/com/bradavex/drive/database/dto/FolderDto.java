/*
 * Node of a folder tree: each instance points at its parent by id and lists its own child nodes.
 * Prototype scope makes container lookups return separate objects.
 */
package com.bradavex.drive.database.dto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FolderDto {
    public Long folderId;
    public Long parentId;
    public String name;
    public String systemType;
    /**
     * Empty by default, so a leaf folder has an empty list rather than null.
     */
    public List<FolderDto> children = new ArrayList<>();
}
