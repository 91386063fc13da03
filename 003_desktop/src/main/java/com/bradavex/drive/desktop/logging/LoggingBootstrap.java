/*
 * Runs logging setup once per process: it creates the application directories, then publishes the
 * absolute log folder as the system property bradavex.drive.logDir.
 */
package com.bradavex.drive.desktop.logging;

import com.bradavex.drive.desktop.config.AppPaths;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoggingBootstrap {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private LoggingBootstrap() {
    }

    public static void initialize() {
        // compareAndSet lets only the first caller, on any thread, do the setup; later calls
        // return at once.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        AppPaths.ensure();
        System.setProperty("bradavex.drive.logDir", AppPaths.LOGS.toAbsolutePath().toString());
    }
}
