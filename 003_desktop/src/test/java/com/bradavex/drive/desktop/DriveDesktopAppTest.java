/*
 * Drives the desktop app end to end against a local test server. It covers the first-start terms
 * and login flow, sign-in errors and a first sync, the version dialogs, saved sessions and the
 * settings page. Each test clears or rewrites the app's config files itself and reads the UI only
 * on the JavaFX thread through the base class helpers.
 */
package com.bradavex.drive.desktop;

import com.bradavex.drive.client.BradaVexDriveClient;
import com.bradavex.drive.desktop.config.AppConfig;
import com.bradavex.drive.desktop.config.AppPaths;
import com.bradavex.drive.desktop.security.CredentialVault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DriveDesktopAppTest extends AppTestBase {
    /** Also opens the create-account page without a desktop browser. */
    @Test
    void firstStartShowsTermsThenLoginAndASecondStartIsRefused() throws Exception {
        // With no config, the app must ask for the terms before anything else.
        clean();
        Running run = start();
        Button ok = fx(() -> find(run.stage(), Button.class, "OK"));
        CheckBox accept = fx(() -> find(run.stage(), CheckBox.class,
                "I have read and agree to the GDPR notice and Terms of Use"));
        // OK stays disabled until the terms box is ticked; ticking and reading run in one JavaFX
        // task so the check sees the new state.
        assertTrue(fx(ok::isDisabled));
        assertFalse(fx(() -> {
            accept.setSelected(true);
            return ok.isDisabled();
        }));
        act(ok::fire);
        assertTrue(AppConfig.load().gdprAccepted());
        assertNotNull(fx(() -> find(run.stage(), Button.class, "Login")));
        assertEquals("Open this address to create an account: http://localhost:8080/bradavex-drive/", fx(() -> {
            find(run.stage(), Button.class, "Create account").fire();
            return status(run.stage()).getText();
        }));

        // A second start in the same JVM must show the already-running dialog and leave its own
        // stage hidden.
        Running second = start();
        waitUntil(() -> window("TailorDrive is already running") != null);
        assertFalse(fx(second.stage()::isShowing));
    }

    /** Also checks the log file. */
    @Test
    void signInRefusesBlankAndWrongPasswordsThenConnectsAndSyncs() throws Exception {
        serve();
        BradaVexDriveClient client = new BradaVexDriveClient(server.baseUrl());
        client.login("alice", "secret");
        // Docs exists only on the server, so a local copy can only come from the app's first sync.
        client.createFolder(null, "Docs");
        clean();
        // A 60 second interval is longer than the 20 second wait, so the sync awaited below must
        // be the one started by sign-in.
        Path folder = configure(60);
        Running run = start();
        PasswordField password = fx(() -> find(run.stage(), PasswordField.class, null));
        Button login = fx(() -> find(run.stage(), Button.class, "Login"));
        Label status = fx(() -> status(run.stage()));
        // Answered within the click, so before any request could return.
        assertEquals("Invalid email or password.", fx(() -> {
            login.fire();
            return status.getText();
        }));
        // A blank password is refused locally, so no signing-in window opens.
        assertNull(fx(() -> window("Signing in")));

        Path log = AppPaths.LOGS.resolve("bradavex-drive.log");
        // The log's current length marks where this attempt's lines begin.
        int logged = (int) Files.size(log);
        act(() -> {
            // The status is cleared first so the wait below can only succeed on the new rejection.
            status.setText("");
            password.setText("wrong");
            login.fire();
        });
        waitUntil(() -> status.getText().equals("Invalid email or password."));
        assertTrue(Files.readString(log).substring(logged).contains("Sign-in failed for user alice"));

        // Listening before the click captures Connected, which the sync status later replaces.
        List<String> seen = track(status);
        act(() -> {
            password.setText("secret");
            login.fire();
        });
        waitUntil(() -> seen.contains("Synchronized") && Files.isDirectory(folder.resolve("Docs")));
        assertTrue(seen.contains("Connected"));
        assertTrue(new CredentialVault().load().isPresent());
    }

    @Test
    void versionDialogs() throws Exception {
        // The server requires and offers 0.2.0, so sign-in must end at the upgrade dialog and a
        // manual check must report a newer version.
        serve("--min-version", "0.2.0", "--latest-version", "0.2.0");
        clean();
        configure(60);
        Running run = start();
        act(() -> {
            find(run.stage(), PasswordField.class, null).setText("secret");
            find(run.stage(), Button.class, "Login").fire();
        });
        closeDialog("Upgrade required");
        act(run.app()::checkVersion);
        closeDialog("New version available");
        // Stops the apps and the server here so that a second server without version limits can be
        // checked; the after-each call then has nothing left to stop.
        stopAll();

        serve();
        configure(60);
        Running current = start();
        act(current.app()::checkVersion);
        closeDialog("Version up to date");
    }

    @Test
    void savedSessionSignsInUntilTheServerForgetsIt() throws Exception {
        serve();
        clean();
        configure(60);
        signedIn();
        stopAll();

        // A fresh server has not issued the saved session, and the session file is still there
        // because clean is not called again.
        serve();
        configure(60);
        Running run = start();
        waitUntil(() -> status(run.stage()).getText().equals("Saved session expired. Please sign in."));
    }

    @Test
    void settingsSaveTheIntervalAndStartAtLogin() throws Exception {
        serve();
        clean();
        configure(60);
        Running run = signedIn();
        // Must match the launcher path StartupManager writes; deleting it first makes the checks
        // below reflect only this test's saves.
        Path launcher = Path.of(System.getenv("APPDATA"), "Microsoft", "Windows", "Start Menu", "Programs", "Startup",
                "BradaVexDrive.cmd");
        Files.deleteIfExists(launcher);
        CheckBox startAtLogin = fx(() -> find(run.stage(), CheckBox.class, "Start automatically when I sign in"));
        Button save = fx(() -> find(run.stage(), Button.class, "Save settings"));
        assertEquals("Settings saved. Sync interval: 5 minutes. Start at login enabled.", fx(() -> {
            // Picking 5 minutes is saved as 300 seconds.
            find(run.stage(), ComboBox.class, null).getSelectionModel().select("5");
            startAtLogin.setSelected(true);
            save.fire();
            return status(run.stage()).getText();
        }));
        assertEquals(300, AppConfig.load().syncIntervalSeconds());
        assertTrue(Files.exists(launcher));
        assertEquals("Settings saved. Sync interval: 5 minutes. Start at login disabled.", fx(() -> {
            startAtLogin.setSelected(false);
            save.fire();
            return status(run.stage()).getText();
        }));
        assertFalse(Files.exists(launcher));
    }
}
