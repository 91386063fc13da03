/*
 * Maps the FOLDER table, which holds only an identity key assigned by the database on insert.
 * StoredFileTest persists one Folder for its files to point to.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "FOLDER")
public class Folder {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "FOLDER_ID")
    private Long folderId;

    public Long getFolderId() { return folderId; }
    public void setFolderId(Long v) { this.folderId = v; }
}
