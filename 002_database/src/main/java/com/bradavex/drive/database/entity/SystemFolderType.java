/*
 * Enumerates the fixed kinds of system folder as five constants.
 */
package com.bradavex.drive.database.entity;

public enum SystemFolderType {
    TEMPLATES,
    GENERATED,
    SHARED_FOLDERS,
    UTILS,
    JASPER
}
