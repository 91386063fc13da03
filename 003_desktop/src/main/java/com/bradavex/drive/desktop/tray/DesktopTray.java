/*
 * Builds the tray icon and its popup menu once, then keeps the tooltip and the pause item's label
 * current from calls made on any thread. Each setter queues its change on the AWT event thread, so
 * the connected flag, sync status, icon and pause item are read and written only there. Calls made
 * before install or after close only change the stored state, and install's first tooltip picks
 * that state up.
 */
package com.bradavex.drive.desktop.tray;

import com.bradavex.drive.desktop.DriveDesktopTrayActions;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * The system tray icon with the app's menu. Every AWT change runs on the AWT thread; the menu's
 * actions hand themselves on to the JavaFX thread.
 */
public final class DesktopTray {
    private final DriveDesktopTrayActions actions;
    private TrayIcon icon;
    private MenuItem pauseItem;
    private boolean connected;
    private String syncStatus = "Not synchronized";

    public DesktopTray(DriveDesktopTrayActions actions) {
        this.actions = actions;
    }

    /**
     * False where the system has no tray or the icon cannot be added; the app then runs without
     * one.
     */
    public boolean install() {
        if (!SystemTray.isSupported()) {
            return false;
        }
        // Carries the outcome out of the lambda, which runs on the AWT thread while this thread
        // waits in invokeAndWait.
        AtomicBoolean installed = new AtomicBoolean();
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    PopupMenu menu = new PopupMenu();
                    item(menu, "Open", actions::open);
                    item(menu, "Sync now", actions::syncNow);
                    // Kept so setSyncPaused can switch its label between Pause and Resume.
                    pauseItem = item(menu, "Pause synchronization", actions::toggleSync);
                    item(menu, "Sync folder", actions::showSyncFolder);
                    item(menu, "Settings", actions::showSettings);
                    item(menu, "Duplicate scanner", actions::showDuplicateScanner);
                    item(menu, "Check for updates", actions::checkForUpdates);
                    item(menu, "Open web app", actions::openWebApplication);
                    menu.addSeparator();
                    item(menu, "Exit", actions::exit);
                    // A missing image resource or a refused add lands in the catch below, which
                    // drops the half-built icon so later updates skip it.
                    icon = new TrayIcon(ImageIO.read(DesktopTray.class.getResource("/bradavex_logo_rounded.png")), tooltip(), menu);
                    icon.setImageAutoSize(true);
                    // A double click on the icon opens the app.
                    icon.addActionListener(event -> actions.open());
                    SystemTray.getSystemTray().add(icon);
                    installed.set(true);
                } catch (Exception exception) {
                    icon = null;
                }
            });
        } catch (Exception exception) {
            // Interruption while waiting, or a failure escaping the AWT task, also means there is
            // no tray.
            return false;
        }
        return installed.get();
    }

    public void setConnected(boolean value) {
        EventQueue.invokeLater(() -> {
            connected = value;
            refreshTooltip();
        });
    }

    public void setSyncPaused(boolean paused) {
        EventQueue.invokeLater(() -> {
            if (pauseItem != null) {
                pauseItem.setLabel(paused ? "Resume synchronization" : "Pause synchronization");
            }
        });
    }

    public void setSyncStatus(String value) {
        EventQueue.invokeLater(() -> {
            syncStatus = value;
            refreshTooltip();
        });
    }

    public void close() {
        EventQueue.invokeLater(() -> {
            if (icon != null) {
                SystemTray.getSystemTray().remove(icon);
                // Nulling the icon makes any later tooltip refresh do nothing.
                icon = null;
            }
        });
    }

    private void refreshTooltip() {
        if (icon != null) {
            icon.setToolTip(tooltip());
        }
    }

    private String tooltip() {
        // For example, when connected with status Synchronized, the tooltip is the app name,
        // Connected and Synchronized joined by spaced dashes.
        return "BradaVexDrive - " + (connected ? "Connected" : "Not connected") + " - " + syncStatus;
    }

    private static MenuItem item(PopupMenu menu, String label, Runnable action) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(event -> action.run());
        menu.add(item);
        return item;
    }
}
