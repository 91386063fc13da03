/*
 * Checks that AppConfig.load gives the built-in defaults when the properties file is missing, and
 * that a config with every field changed from its default saves and loads back equal.
 */
package com.bradavex.drive.desktop.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AppConfigTest {
    @Test
    void defaultsWithoutAFileAndEveryValueRoundTrips() throws Exception {
        // Removing the file first keeps the defaults check independent of earlier runs.
        Files.deleteIfExists(AppPaths.ROOT.resolve("config.properties"));
        assertEquals(new AppConfig("http://localhost:8080", "application-0.1.0-SNAPSHOT",
                Path.of(System.getProperty("user.home"), "BradaVexDrive"), 60, "", false, true, "", 0, 0), AppConfig.load());
        AppConfig saved = new AppConfig("http://drive.test:9090/", "ctx", Path.of("sync folder"), 900, "alice", true, false,
                "2026-01-02 03:04", 2, 5);
        saved.save();
        assertEquals(saved, AppConfig.load());
    }
}
