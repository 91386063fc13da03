/*
 * Returns a version string with a download location; the no-argument constructor leaves both
 * fields null for later assignment.
 */
package com.bradavex.drive.database.dto;

public class DesktopVersionResponse {
    public String version;
    public String downloadUrl;

    public DesktopVersionResponse() {
    }

    /**
     * Stores both values as given, without checks, so either may be null.
     */
    public DesktopVersionResponse(String version, String downloadUrl) {
        this.version = version;
        this.downloadUrl = downloadUrl;
    }
}
