/*
 * Computes a file's SHA-256 digest as 64 lower-case hex characters, streaming the file in 64 KiB
 * chunks so memory use does not grow with file size.
 */
package com.bradavex.drive.desktop.sync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Hashing {
    private Hashing() {
    }

    /**
     * Lower-case hex, the form the server reports in sha256Hex.
     */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as a
            // broken runtime rather than a checked failure.
            throw new IllegalStateException(exception);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
