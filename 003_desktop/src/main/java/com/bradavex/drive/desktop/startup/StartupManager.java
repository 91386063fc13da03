/*
 * Turns start at login on or off by writing or deleting a batch launcher in the current user's
 * Startup folder, and reports the outcome as a result record instead of throwing.
 */
package com.bradavex.drive.desktop.startup;

import com.bradavex.drive.desktop.DriveDesktopApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Start at login through a launcher in the Windows Startup folder. Where APPDATA is not set there
 * is no such folder, and nothing is changed.
 */
public final class StartupManager {
    private static final String LAUNCHER = "BradaVexDrive.cmd";

    private StartupManager() {
    }

    public static StartupResult apply(boolean enabled) {
        String appData = System.getenv("APPDATA");
        // A blank value counts as unset, so no path is ever built from an empty folder name.
        if (appData == null || appData.isBlank()) {
            return new StartupResult(false, "Start at login is not available on this system.");
        }
        Path launcher = Path.of(appData, "Microsoft", "Windows", "Start Menu", "Programs", "Startup", LAUNCHER);
        try {
            if (!enabled) {
                // Deleting a launcher that is not there still counts as success, so disabling
                // twice does no harm.
                Files.deleteIfExists(launcher);
                return new StartupResult(true, "Start at login disabled.");
            }
            // The launcher repeats how this process was started.
            String command = ProcessHandle.current().info().commandLine().orElseGet(() ->
                    "\"" + Path.of(System.getProperty("java.home"), "bin", "javaw") + "\" -cp \""
                            + System.getProperty("java.class.path") + "\" " + DriveDesktopApp.class.getName());
            // The Startup folder may not exist yet, and writing into it would otherwise fail.
            Files.createDirectories(launcher.getParent());
            // CRLF line endings suit cmd, and the empty quoted title stops start from taking a
            // quoted program path as the window title. An existing launcher is overwritten.
            Files.writeString(launcher, "@echo off\r\nstart \"\" " + command + "\r\n", StandardCharsets.UTF_8);
            return new StartupResult(true, "Start at login enabled.");
        } catch (Exception exception) {
            return new StartupResult(false, "Could not change start at login: " + exception.getMessage());
        }
    }

    public record StartupResult(boolean applied, String message) {
    }
}
