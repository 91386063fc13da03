/*
 * Stores a signed-in session in two places. save(username, token) hands the Base64 token to cmdkey
 * under one fixed generic target, and save(username, response) also writes session.properties
 * under the app root, with the token, crypt password and salt passed through encode. load reads
 * only that file back and gives an empty result when it is missing, unreadable or lacks a required
 * field. delete removes the cmdkey entry and then the file. StoredSession carries the decoded
 * values and turns them back into a LoginResponse.
 */
package com.bradavex.drive.desktop.security;

import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.desktop.config.AppPaths;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public final class CredentialVault {
    private static final String TARGET = "BradaVexDriveDesktop";
    private static final Path SESSION = AppPaths.ROOT.resolve("session.properties");

    /**
     * The token is turned into UTF-8 bytes and Base64 before it becomes the /pass value, so a null
     * token throws NullPointerException here.
     */
    public void save(String username, String token) {
        // Arguments go straight to cmdkey so no shell ever parses the user name
        run("cmdkey", "/generic:" + TARGET, "/user:" + username, "/pass:" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The credential is written first; if run throws, the method stops before the session file is
     * touched.
     */
    public void save(String username, LoginResponse response) {
        save(username, response.token);
        AppPaths.ensure();
        Properties properties = new Properties();
        // A null user name is stored as empty, and load treats an empty user name as no session.
        properties.setProperty("username", username == null ? "" : username);
        // Only the token, crypt password and salt go through encode; the other fields are stored
        // as plain text by value.
        properties.setProperty("token", encode(response.token));
        properties.setProperty("userId", value(response.userId));
        properties.setProperty("email", value(response.email));
        properties.setProperty("displayName", value(response.displayName));
        properties.setProperty("organizationId", value(response.organizationId));
        properties.setProperty("cryptPassword", encode(response.cryptPassword));
        properties.setProperty("cryptSalt", encode(response.cryptSalt));
        properties.setProperty("tokenExpiresAt", value(response.tokenExpiresAt));
        try {
            // The file is created and restricted before the secrets are written into it. An
            // existing file is restricted again on every save.
            if (!Files.exists(SESSION)) {
                Files.createFile(SESSION);
            }
            restrictToOwner(SESSION);
            // newOutputStream truncates the existing file rather than recreating it, so the
            // permissions just set stay in place.
            try (var output = Files.newOutputStream(SESSION)) {
                properties.store(output, "BradaVexDrive Desktop session");
            }
        } catch (Exception exception) {
            // Failures to create, restrict or write the file surface as IllegalStateException,
            // with the cause kept.
            throw new IllegalStateException("Could not save desktop session", exception);
        }
    }

    /**
     * Reads the file saved by save(username, response); cmdkey is not consulted.
     */
    public Optional<StoredSession> load() {
        AppPaths.ensure();
        if (!Files.exists(SESSION)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (var input = Files.newInputStream(SESSION)) {
            properties.load(input);
            String token = decode(properties.getProperty("token", ""));
            String cryptPassword = decode(properties.getProperty("cryptPassword", ""));
            String cryptSalt = decode(properties.getProperty("cryptSalt", ""));
            String username = properties.getProperty("username", "");
            // A missing or non-numeric organization id parses to null, which the check below
            // treats as no session.
            Long organizationId = parseLong(properties.getProperty("organizationId", ""));
            // Token, crypt password, crypt salt, user name and organization id are required.
            // userId, email, display name and expiry may be empty; a bad userId becomes null.
            if (token.isBlank() || cryptPassword.isBlank() || cryptSalt.isBlank() || username.isBlank() || organizationId == null) {
                return Optional.empty();
            }
            return Optional.of(new StoredSession(
                    username,
                    token,
                    parseLong(properties.getProperty("userId", "")),
                    properties.getProperty("email", ""),
                    properties.getProperty("displayName", ""),
                    organizationId,
                    cryptPassword,
                    cryptSalt,
                    properties.getProperty("tokenExpiresAt", "")
            ));
        } catch (Exception exception) {
            // Any failure ends here as an empty result, including non-Base64 text in an encoded
            // field, for example a token value of "abc$".
            return Optional.empty();
        }
    }

    /**
     * The credential is removed first; if run throws, the session file is left in place.
     */
    public void delete() {
        run("cmdkey", "/delete:" + TARGET);
        try {
            Files.deleteIfExists(SESSION);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not delete desktop session", exception);
        }
    }

    /**
     * Blocks until the command exits, with its error output merged into standard output. A failure
     * to start it, or an interrupt while waiting, becomes IllegalStateException.
     */
    private static void run(String... command) {
        try {
            new ProcessBuilder(command).redirectErrorStream(true).start().waitFor();
        } catch (Exception exception) {
            throw new IllegalStateException("Windows Credential Manager operation failed", exception);
        }
    }

    /**
     * POSIX systems get owner read and write only. Otherwise the whole ACL is replaced by one
     * entry that gives the owner every permission, dropping all other entries. If neither view
     * exists, nothing changes.
     */
    private static void restrictToOwner(Path path) throws IOException {
        PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (posix != null) {
            posix.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (acl != null) {
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(acl.getOwner())
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            acl.setAcl(List.of(entry));
        }
    }

    /**
     * On Windows the bytes are sealed with DPAPI for the current Windows user before Base64, so the
     * file alone does not give the secrets back. Elsewhere the file is only readable by its owner.
     */
    private static String encode(String value) {
        // A null field is saved as empty, which decode reads back as empty.
        if (value == null) {
            return "";
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Base64 lets the binary DPAPI output be stored as a text property.
        return Base64.getEncoder().encodeToString(Platform.isWindows() ? Crypt32Util.cryptProtectData(bytes) : bytes);
    }

    /**
     * Null or blank gives an empty string; non-Base64 text throws IllegalArgumentException. On
     * Windows a value that DPAPI cannot unseal is read as it stands, as saved before sealing.
     */
    private static String decode(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        byte[] bytes = Base64.getDecoder().decode(value);
        if (Platform.isWindows()) {
            try {
                bytes = Crypt32Util.cryptUnprotectData(bytes);
            } catch (Win32Exception unsealed) {
                // A session saved before sealing holds the plain bytes.
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A null field is written as empty; for example, a null userId is saved as "" and parseLong
     * reads it back as null.
     */
    private static String value(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * "42" gives 42, while null, blank or "4x" give null instead of throwing.
     */
    private static Long parseLong(String value) {
        try {
            return value == null || value.isBlank() ? null : Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * The token, crypt password and salt held here are already decoded.
     */
    public record StoredSession(
            String username,
            String token,
            Long userId,
            String email,
            String displayName,
            Long organizationId,
            String cryptPassword,
            String cryptSalt,
            String tokenExpiresAt
    ) {
        /**
         * Every field is copied, including the user name, which save took separately from the
         * response.
         */
        public LoginResponse toLoginResponse() {
            LoginResponse response = new LoginResponse();
            response.username = username;
            response.token = token;
            response.userId = userId;
            response.email = email;
            response.displayName = displayName;
            response.organizationId = organizationId;
            response.cryptPassword = cryptPassword;
            response.cryptSalt = cryptSalt;
            response.tokenExpiresAt = tokenExpiresAt;
            return response;
        }
    }
}
