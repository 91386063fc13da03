/*
 * Creates a DuplicateScannerView on the JavaFX thread and points it at a temp folder. The folder
 * holds two files with the same text, one different file, and two folders each holding the same
 * single file. The test clicks scan, polls the results area until it has text, then checks which
 * paths are listed and what the saved AppConfig holds. Every access to the view goes through onFx,
 * so it runs on the FX thread.
 */
package com.bradavex.drive.desktop.ui;

import com.bradavex.drive.desktop.config.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DuplicateScannerViewTest {
    @TempDir
    Path folder;

    @BeforeAll
    static void startPlatform() {
        try {
            // Platform.startup may run only once per JVM; a second call throws
            // IllegalStateException, which is ignored here.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // Another test in this JVM started it.
        }
    }

    /**
     * Two identical files and two identical folders are listed, the other file is not, and
     * the config holds 5 files scanned and 2 surplus copies (one file, one folder).
     */
    @Test
    void listsDuplicateFilesAndFoldersAndSavesTheScan() throws Exception {
        Files.writeString(folder.resolve("a.txt"), "same");
        Files.writeString(folder.resolve("b.txt"), "same");
        Files.writeString(folder.resolve("other.txt"), "other");
        for (String name : List.of("one", "two")) {
            Files.writeString(Files.createDirectory(folder.resolve(name)).resolve("inner.txt"), "inner");
        }
        // The Stage must be built on the FX thread; the second argument is a callback that does
        // nothing.
        DuplicateScannerView view = onFx(() -> new DuplicateScannerView(new Stage(), () -> {
        }));
        TextArea results = (TextArea) view.lookup("#results");
        onFx(() -> {
            ((TextField) view.lookup("#folder")).setText(folder.toString());
            ((Button) view.lookup("#scan")).fire();
            return null;
        });
        // The scan fills the results area when it finishes, so empty text means it is still
        // running; the loop checks every 50 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (onFx(results::getText).isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "scan did not finish");
            Thread.sleep(50);
        }
        // Stripping each line lets path strings match however the view indents them.
        List<String> lines = onFx(results::getText).lines().map(String::strip).toList();
        for (String name : List.of("a.txt", "b.txt", "one", "two")) {
            assertTrue(lines.contains(folder.resolve(name).toString()), name + " in " + lines);
        }
        assertFalse(lines.contains(folder.resolve("other.txt").toString()));
        AppConfig config = AppConfig.load();
        // a.txt, b.txt, other.txt and the two inner.txt make five files scanned.
        assertEquals(5, config.duplicateScanTotalCount());
        assertEquals(2, config.duplicateScanCount());
        assertFalse(config.duplicateScanDate().isBlank());
    }

    /**
     * Queues the action on the FX thread and waits up to 10 seconds; an exception in the action
     * comes back as an ExecutionException.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
