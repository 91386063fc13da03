/*
 * Maps the OCR table: a database-generated id plus a required link to the StoredFile it belongs
 * to.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * The owning side of StoredFile's ocrList.
 */
@Entity
@Table(name = "OCR")
public class Ocr {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "ID_OCR")
    private Long idOcr;

    /**
     * optional = false means every OCR row must reference a file through the FILE_ID column.
     */
    @ManyToOne(optional = false) @JoinColumn(name = "FILE_ID")
    private StoredFile file;

    public Long getIdOcr() { return idOcr; }
    public void setIdOcr(Long v) { this.idOcr = v; }

    public StoredFile getFile() { return file; }
    public void setFile(StoredFile v) { this.file = v; }
}
