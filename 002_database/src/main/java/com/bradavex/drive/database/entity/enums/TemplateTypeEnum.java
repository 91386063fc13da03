package com.bradavex.drive.database.entity.enums;

/**
 * Stored by constant name in TemplateTable.TYPE.
 */
public enum TemplateTypeEnum {
}
