package com.bradavex.drive.database.entity.enums;

/**
 * Stored by constant name in TemplateTable.SCOPE.
 */
public enum TemplateScopeEnum {
}
