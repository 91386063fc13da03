/*
 * Wraps a single text result; the empty constructor leaves text null, and the other constructor
 * sets it directly.
 */
package com.bradavex.drive.database.dto;

public class DesktopVisionOcrResponse {
    public String text;

    public DesktopVisionOcrResponse() {}

    public DesktopVisionOcrResponse(String text) {
        this.text = text;
    }
}
