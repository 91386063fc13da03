package com.bradavex.drive.desktop;

import com.bradavex.drive.client.BradaVexDriveClient;
import com.bradavex.drive.desktop.config.AppConfig;
import com.bradavex.drive.desktop.config.AppPaths;
import com.bradavex.drive.desktop.security.CredentialVault;
import com.bradavex.drive.stub.DriveServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Separator;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the app headless (Monocle, no system tray) against the stand-in server. Every touch of
 * the UI goes through the JavaFX thread.
 */
abstract class AppTestBase {
    record Running(DriveDesktopApp app, Stage stage) {
    }

    DriveServer server;
    private final List<Running> runs = new ArrayList<>();

    @BeforeAll
    static void startPlatform() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException started) {
            // Already started in this JVM.
        }
        Platform.setImplicitExit(false);
    }

    /** Stops the apps without Platform.exit, so the next test of the class can start another. */
    @AfterEach
    void stopAll() throws Exception {
        for (Running run : runs) {
            act(() -> {
                run.app().stop();
                run.stage().hide();
            });
        }
        runs.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    DriveServer serve(String... options) {
        List<String> args = new ArrayList<>(List.of("--port", "0", "--user", "alice:secret:7"));
        args.addAll(List.of(options));
        return server = DriveServer.start(args.toArray(String[]::new));
    }

    /** No config, saved session or sync state. */
    static void clean() throws IOException {
        for (String name : List.of("config.properties", "session.properties", "sync-state.db")) {
            Files.deleteIfExists(AppPaths.ROOT.resolve(name));
        }
    }

    /** Terms accepted, alice on the current server, a new sync folder. */
    Path configure(int intervalSeconds) throws IOException {
        Path folder = Files.createTempDirectory(Path.of("target"), "sync");
        new AppConfig(server.baseUrl(), "application-0.1.0-SNAPSHOT", folder, intervalSeconds, "alice", true, false,
                "", 0, 0).save();
        return folder;
    }

    Running start() throws Exception {
        Running run = fx(() -> {
            Running started = new Running(new DriveDesktopApp(), new Stage());
            started.app().start(started.stage());
            return started;
        });
        runs.add(run);
        return run;
    }

    /** With alice's session saved, the app signs in at start and, without a tray, shows settings. */
    Running signedIn() throws Exception {
        new CredentialVault().save("alice", new BradaVexDriveClient(server.baseUrl()).login("alice", "secret"));
        Running run = start();
        waitUntil(() -> find(run.stage(), Button.class, "Save settings") != null);
        return run;
    }

    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    static void act(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** The first node of the type in the window, with that text when one is given; null if none. */
    static <T extends Node> T find(Window window, Class<T> type, String text) {
        Parent root = window.getScene().getRoot();
        root.applyCss();
        return nodes(root).filter(type::isInstance).map(type::cast)
                .filter(node -> text == null || node instanceof Labeled labeled && text.equals(labeled.getText()))
                .findFirst().orElse(null);
    }

    private static Stream<Node> nodes(Node node) {
        return Stream.concat(Stream.of(node), node instanceof Parent parent
                ? parent.getChildrenUnmodifiable().stream().flatMap(AppTestBase::nodes) : Stream.empty());
    }

    /** The status line: the label after the separator on the login and settings cards. */
    static Label status(Stage stage) {
        Separator separator = find(stage, Separator.class, null);
        List<Node> siblings = separator.getParent().getChildrenUnmodifiable();
        return (Label) siblings.get(siblings.indexOf(separator) + 1);
    }

    /** Every text the label shows from now on. */
    static List<String> track(Label label) throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        act(() -> label.textProperty().addListener((property, before, now) -> seen.add(now)));
        return seen;
    }

    static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(window -> window instanceof Stage stage && title.equals(stage.getTitle()) && stage.isShowing())
                .findFirst().orElse(null);
    }

    /** Waits for the dialog with this title and closes it with OK. */
    static void closeDialog(String title) throws Exception {
        waitUntil(() -> window(title) != null);
        act(() -> find(window(title), Button.class, "OK").fire());
    }
}
