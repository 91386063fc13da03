package com.bradavex.drive.desktop.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's folder in the user's home holds the instance lock, the session, the config, the sync
 * database and the logs.
 */
public final class AppPaths {
    public static final Path ROOT = Path.of(System.getProperty("user.home"), ".bradavex-drive");
    public static final Path DATA = ROOT.resolve("sync-state.db");
    public static final Path LOGS = ROOT.resolve("logs");

    private AppPaths() {
    }

    /**
     * Unchecked, because it is also called from static initializers.
     */
    public static void ensure() {
        try {
            Files.createDirectories(LOGS);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot create application folder " + ROOT, exception);
        }
    }
}
