/*
 * Puts DriveApi onto one BradaVexDriveClient per instance. Login sends the desktop version in the
 * user agent, and restoreSession reloads a saved session without a request. prepareSyncMetadata
 * stores a JSON description of the current item in the client, where it stays for the changing
 * calls that follow. The remaining methods pass straight through to the client.
 */
package com.bradavex.drive.desktop.api;

import com.bradavex.drive.client.BradaVexDriveClient;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DriveApi over BradaVexDriveClient. The desktop version travels in the login's user agent, so
 * the server can refuse an outdated desktop with HTTP 426.
 */
public final class ClientDriveApi implements DriveApi {
    /**
     * One mapper is shared by all instances. It is used only to write the metadata map.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final BradaVexDriveClient client;
    private final String version;

    public ClientDriveApi(String serverUrl, String appContext, String version) {
        this.client = new BradaVexDriveClient(serverUrl);
        this.client.setAppName(appContext);
        this.version = version;
    }

    @Override
    public LoginResponse login(String username, String password) {
        // No IP address is sent. With version 0.2.0 the user agent reads
        // BradaVexDrive-Desktop/0.2.0.
        return client.login(username, password, null, "BradaVexDrive-Desktop/" + version);
    }

    @Override
    public void restoreSession(LoginResponse session) {
        // Copies the saved token and crypt values into the client, so later calls act as that
        // login without contacting the server.
        client.setBearerToken(session.token);
        client.setCryptPassword(session.cryptPassword);
        client.setCryptSalt(session.cryptSalt);
    }

    @Override
    public List<FolderDto> folders() {
        return client.getFolders();
    }

    @Override
    public List<FileDto> files(long folderId) {
        return client.getFiles(folderId);
    }

    @Override
    public DesktopVersionResponse desktopVersion() {
        return client.getDesktopVersion();
    }

    @Override
    public void prepareSyncMetadata(Path local, String relativePath, String previousRelativePath) {
        String deviceName = deviceName();
        Map<String, String> metadata = new LinkedHashMap<>();
        // A name-based UUID built from host name and user name, such as "laptop/alice", is the
        // same on every run for the same machine and account.
        metadata.put("deviceId", UUID.nameUUIDFromBytes((deviceName + "/" + System.getProperty("user.name"))
                .getBytes(StandardCharsets.UTF_8)).toString());
        metadata.put("deviceName", deviceName);
        // Takes the last path segment, so "c9/a.txt" gives "a.txt".
        metadata.put("itemName", Path.of(relativePath).getFileName().toString());
        // A null local gives a null type, a directory gives FOLDER, and anything else gives FILE,
        // including a path that no longer exists.
        metadata.put("itemType", local == null ? null : Files.isDirectory(local) ? "FOLDER" : "FILE");
        metadata.put("relativePath", relativePath);
        // The LinkedHashMap keeps the keys in insertion order in the JSON. Null values are still
        // written as keys.
        metadata.put("previousRelativePath", previousRelativePath);
        try {
            // This class never clears the metadata. Each call replaces it with the JSON for the
            // new item.
            client.setDesktopSyncMetadataJson(JSON.writeValueAsString(metadata));
        } catch (JsonProcessingException exception) {
            // Wrapped as unchecked because the DriveApi methods declare no checked exceptions.
            throw new IllegalStateException("Cannot write sync metadata", exception);
        }
    }

    @Override
    public FolderDto createFolder(Long parentId, String name) {
        return client.createFolder(parentId, name);
    }

    @Override
    public void renameFolder(long folderId, String name) {
        client.renameFolder(folderId, name);
    }

    @Override
    public void moveFolder(long folderId, Long parentId) {
        client.moveFolder(folderId, parentId);
    }

    @Override
    public void deleteFolder(long folderId) {
        client.deleteFolder(folderId);
    }

    @Override
    public FileDto upload(long folderId, Path local) {
        return client.uploadFile(folderId, local);
    }

    @Override
    public void replaceContent(long fileId, Path local) {
        client.replaceFileContent(fileId, local);
    }

    @Override
    public void renameFile(long fileId, String name) {
        client.renameFile(fileId, name);
    }

    @Override
    public void moveFile(long fileId, long folderId) {
        client.moveFile(fileId, folderId);
    }

    @Override
    public void deleteFile(long fileId) {
        client.deleteFile(fileId);
    }

    @Override
    public void download(long fileId, Path target) {
        // The target may be a folder, in which case the server's file name is used inside it, or
        // the output file itself.
        client.downloadFile(fileId, target);
    }

    /**
     * Uses the host name. If looking it up fails, it falls back to the COMPUTERNAME variable and
     * then to "unknown".
     */
    private static String deviceName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception exception) {
            return System.getenv().getOrDefault("COMPUTERNAME", "unknown");
        }
    }
}
