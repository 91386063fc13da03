/*
 * Runs the signed-in app against the test server and flips the tray's sync toggle twice. While
 * paused, a folder made on the server by a second client must not reach the local sync folder;
 * after resuming, it must.
 */
package com.bradavex.drive.desktop;

import com.bradavex.drive.client.BradaVexDriveClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class DriveDesktopTrayActionsTest extends AppTestBase {
    /** With a sync every second, a server folder made during the pause comes down only on resume. */
    @Test
    void pauseStopsTheScheduleAndResumeSyncsAgain() throws Exception {
        serve();
        clean();
        Path folder = configure(1);
        Running run = signedIn();
        List<String> seen = track(fx(() -> status(run.stage())));
        DriveDesktopTrayActions actions = new DriveDesktopTrayActions(run.app());
        actions.toggleSync();
        waitUntil(() -> seen.contains("Synchronization paused."));
        Thread.sleep(1_000);
        // A separate client logs in as the same user, so the change reaches the server without
        // passing through the app.
        BradaVexDriveClient client = new BradaVexDriveClient(server.baseUrl());
        client.login("alice", "secret");
        client.createFolder(null, "Later");
        // Three seconds is several one-second sync periods, so a schedule that was still running
        // would have brought Later down by now.
        Thread.sleep(3_000);
        assertFalse(Files.exists(folder.resolve("Later")));

        // waitUntil polls instead of sleeping a fixed time, because when the resumed sync runs is
        // not fixed.
        actions.toggleSync();
        waitUntil(() -> Files.isDirectory(folder.resolve("Later")));
    }
}
