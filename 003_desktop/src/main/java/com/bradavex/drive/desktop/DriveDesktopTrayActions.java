/*
 * Turns each tray menu choice into a call on DriveDesktopApp, handed over through runOnJavaFx.
 */
package com.bradavex.drive.desktop;

import java.awt.Desktop;

import org.slf4j.LoggerFactory;

/**
 * What the tray menu asks of the app. Tray events arrive on the AWT thread, so each action is
 * handed to the JavaFX thread.
 */
public final class DriveDesktopTrayActions {
    private final DriveDesktopApp app;

    public DriveDesktopTrayActions(DriveDesktopApp app) {
        this.app = app;
    }

    public void open() {
        app.runOnJavaFx(app::openFromTray);
    }

    public void syncNow() {
        app.runOnJavaFx(app::syncNow);
    }

    public void toggleSync() {
        app.runOnJavaFx(app::toggleSync);
    }

    public void showSyncFolder() {
        app.runOnJavaFx(app::showFolderSelector);
    }

    public void showSettings() {
        app.runOnJavaFx(app::showSettingsView);
    }

    public void showDuplicateScanner() {
        app.runOnJavaFx(app::showDuplicateScannerView);
    }

    public void checkForUpdates() {
        app.runOnJavaFx(app::checkVersion);
    }

    public void openWebApplication() {
        // A failure to open the browser is only logged, so it does not escape the task run on the
        // JavaFX thread.
        app.runOnJavaFx(() -> {
            try {
                Desktop.getDesktop().browse(app.webApplicationUri());
            } catch (Exception exception) {
                LoggerFactory.getLogger(DriveDesktopTrayActions.class).warn("Could not open the web application", exception);
            }
        });
    }

    public void exit() {
        app.runOnJavaFx(app::shutdown);
    }
}
