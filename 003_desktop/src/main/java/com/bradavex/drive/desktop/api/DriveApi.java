package com.bradavex.drive.desktop.api;

import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;

import java.nio.file.Path;
import java.util.List;

/**
 * What the desktop app and the sync engine ask of the drive server.
 */
public interface DriveApi {
    LoginResponse login(String username, String password);

    void restoreSession(LoginResponse session);

    List<FolderDto> folders();

    List<FileDto> files(long folderId);

    DesktopVersionResponse desktopVersion();

    /**
     * Describes the item that the next changing calls are about. local is null when the item is
     * gone locally; previousRelativePath is null for a new item.
     */
    void prepareSyncMetadata(Path local, String relativePath, String previousRelativePath);

    FolderDto createFolder(Long parentId, String name);

    void renameFolder(long folderId, String name);

    void moveFolder(long folderId, Long parentId);

    void deleteFolder(long folderId);

    FileDto upload(long folderId, Path local);

    void replaceContent(long fileId, Path local);

    void renameFile(long fileId, String name);

    void moveFile(long fileId, long folderId);

    void deleteFile(long fileId);

    void download(long fileId, Path target);
}
