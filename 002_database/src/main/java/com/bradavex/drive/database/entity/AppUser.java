/*
 * Maps the APP_USER table, which here holds only its identity key. The database assigns the key on
 * insert, so it stays null until the entity is persisted.
 */
package com.bradavex.drive.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "APP_USER")
public class AppUser {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "APP_USER_ID")
    private Long appUserId;

    public Long getAppUserId() { return appUserId; }
    public void setAppUserId(Long v) { this.appUserId = v; }
}
