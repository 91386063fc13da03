/*
 * Holds the ten desktop settings in one immutable record. load reads config.properties and fills
 * each missing key with its default. save writes every field back to the file, replacing it.
 * withGdprAccepted returns a copy with one field changed, which the caller still has to save.
 */
package com.bradavex.drive.desktop.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The desktop settings, kept in config.properties under the app folder. A missing file or key
 * takes its default.
 */
public record AppConfig(
        String serverUrl,
        String appContext,
        Path syncFolder,
        int syncIntervalSeconds,
        String username,
        boolean gdprAccepted,
        boolean startAtLogin,
        String duplicateScanDate,
        int duplicateScanCount,
        int duplicateScanTotalCount
) {
    /**
     * Lives in the app folder, which load and save create first through AppPaths.ensure.
     */
    private static final Path FILE = AppPaths.ROOT.resolve("config.properties");

    public static AppConfig load() {
        AppPaths.ensure();
        Properties properties = new Properties();
        // Without a file, every value below takes its default.
        if (Files.exists(FILE)) {
            try (InputStream input = Files.newInputStream(FILE)) {
                properties.load(input);
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot read " + FILE, exception);
            }
        }
        // A number key holding a non-numeric value makes Integer.parseInt throw
        // NumberFormatException. A boolean key with any text other than "true", ignoring case,
        // reads as false.
        return new AppConfig(
                properties.getProperty("serverUrl", "http://localhost:8080"),
                properties.getProperty("appContext", "application-0.1.0-SNAPSHOT"),
                Path.of(properties.getProperty("syncFolder", Path.of(System.getProperty("user.home"), "BradaVexDrive").toString())),
                Integer.parseInt(properties.getProperty("syncIntervalSeconds", "60")),
                properties.getProperty("username", ""),
                Boolean.parseBoolean(properties.getProperty("gdprAccepted", "false")),
                Boolean.parseBoolean(properties.getProperty("startAtLogin", "true")),
                properties.getProperty("duplicateScanDate", ""),
                Integer.parseInt(properties.getProperty("duplicateScanCount", "0")),
                Integer.parseInt(properties.getProperty("duplicateScanTotalCount", "0"))
        );
    }

    public void save() {
        AppPaths.ensure();
        Properties properties = new Properties();
        properties.setProperty("serverUrl", serverUrl);
        properties.setProperty("appContext", appContext);
        properties.setProperty("syncFolder", syncFolder.toString());
        properties.setProperty("syncIntervalSeconds", Integer.toString(syncIntervalSeconds));
        // A null username or scan date is written as an empty string, so the next load returns ""
        // rather than null. serverUrl, appContext and syncFolder must be non-null, because
        // Properties rejects null values and syncFolder.toString() needs an object.
        properties.setProperty("username", username == null ? "" : username);
        properties.setProperty("gdprAccepted", Boolean.toString(gdprAccepted));
        properties.setProperty("startAtLogin", Boolean.toString(startAtLogin));
        properties.setProperty("duplicateScanDate", duplicateScanDate == null ? "" : duplicateScanDate);
        properties.setProperty("duplicateScanCount", Integer.toString(duplicateScanCount));
        properties.setProperty("duplicateScanTotalCount", Integer.toString(duplicateScanTotalCount));
        // newOutputStream truncates an existing file, so the stored file holds only these ten
        // keys.
        try (OutputStream output = Files.newOutputStream(FILE)) {
            properties.store(output, "BradaVexDrive Desktop settings");
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot write " + FILE, exception);
        }
    }

    /**
     * The record is immutable, so the change exists only in the returned copy until save is called
     * on it.
     */
    public AppConfig withGdprAccepted(boolean accepted) {
        return new AppConfig(serverUrl, appContext, syncFolder, syncIntervalSeconds, username, accepted, startAtLogin,
                duplicateScanDate, duplicateScanCount, duplicateScanTotalCount);
    }
}
