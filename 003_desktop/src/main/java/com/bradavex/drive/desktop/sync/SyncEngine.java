/*
 * Keeps a local directory tree and a remote drive for one organization in step, in both
 * directions. sync() runs a fixed pipeline: load and flatten the remote folder tree, map each
 * folder to a local path, push local folder renames, moves and deletes (found through file-system
 * file keys), then apply server folder moves and deletes locally, create remote folders for new
 * local directories, and finally reconcile files folder by folder. A SyncStateStore loaded for the
 * organization holds the last known folder and file entries (ids, relative paths, names, hashes,
 * file keys); every step reads and updates it, and it is saved only when no step throws. The
 * running flag keeps runs on one instance from overlapping, and progress messages go to the status
 * consumer.
 */
package com.bradavex.drive.desktop.sync;

import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.desktop.api.DriveApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncEngine.class);
    private final DriveApi api;
    private final Path root;
    /**
     * Guards sync() against re-entry; set at the start of a run and cleared in its finally block.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final Consumer<String> status;
    private final LoginResponse loginResponse;
    /**
     * Copied from the login response so that each run loads the state store for the same
     * organization.
     */
    private final long organizationId;

    public SyncEngine(DriveApi api, Path root, Consumer<String> status, LoginResponse loginResponse) {
        this.api = api;
        this.root = root;
        this.status = status;
        this.loginResponse = loginResponse;
        // The check runs after the first fields are assigned, but a null response or a null
        // organization id still makes construction fail with an exception.
        if (loginResponse == null || loginResponse.organizationId == null) {
            throw new IllegalArgumentException("Login response does not contain an organization id.");
        }
        organizationId = loginResponse.organizationId;
    }

    public void sync() {
        // Only the caller that flips the flag from false to true proceeds; a concurrent caller
        // returns at once rather than waiting for the active run.
        if (!running.compareAndSet(false, true)) {
            LOGGER.debug("Synchronization skipped because another run is active");
            return;
        }
        LOGGER.info("Synchronization started for {}", root);
        status.accept("Synchronizing...");
        try {
            // Creating the root first means the later Files.walk and Files.list calls do not fail
            // on a first run.
            Files.createDirectories(root);
            SyncStateStore s = SyncStateStore.load(organizationId);
            s.recordInfo("sync-started", "Synchronization started for " + root);
            List<FolderDto> folders = loadFolders();
            Map<Long, Path> remotePaths = materializePaths(folders);
            Map<String, LocalFolder> localFoldersByKey = scanLocalFoldersByKey();
            // Local folder changes are detected against the state left by the previous run, before
            // any server change is mirrored. If one was pushed, the folder list is reloaded
            // because the server's parents and names have changed.
            boolean folderTopologyChanged = applyLocalFolderRenamesOrMoves(s, folders, remotePaths, localFoldersByKey);
            folderTopologyChanged |= applyLocalFolderDeletes(s, localFoldersByKey);
            if (folderTopologyChanged) {
                folders = loadFolders();
                remotePaths = materializePaths(folders);
            }
            synchronizeRemoteFolders(s, folders, remotePaths);
            removeRemoteDeletedFolders(s, folders);
            // createLocalFolders appends newly created folders to this list, so paths are rebuilt
            // afterwards and the file loop below also covers the new folders.
            createLocalFolders(s, folders, remotePaths);
            remotePaths = materializePaths(folders);
            // The hash index is built after every folder move and creation, so candidate paths
            // reflect the final directory layout.
            Map<String, List<LocalFile>> localFilesByHash = scanLocalFiles(remotePaths);

            // Collects each file id that is listed on the server, uploaded, or matched as a local
            // move; tracked ids missing from this set are treated as server deletes.
            Set<Long> seenRemoteFiles = new HashSet<>();
            for (FolderDto f : folders) {
                Path dir = remotePaths.get(f.folderId);
                Files.createDirectories(dir);
                Set<String> mappedLocalNames = new HashSet<>();
                for (FileDto rf : api.files(f.folderId)) {
                    seenRemoteFiles.add(rf.fileId);
                    Path expectedLocal = dir.resolve(safe(rf.name));
                    // Lower-cased so that, for example, a local "Report.PDF" is not uploaded again
                    // when the server already lists "report.pdf" in this folder.
                    mappedLocalNames.add(expectedLocal.getFileName().toString().toLowerCase(Locale.ROOT));
                    synchronizeRemoteFile(s, f.folderId, rf, expectedLocal, localFilesByHash);
                }
                // Runs after every remote file of the folder is handled, so files just downloaded
                // are already in mappedLocalNames and are not uploaded back.
                uploadNewLocalFiles(s, f.folderId, dir, mappedLocalNames, seenRemoteFiles);
            }
            // Must run after all folders are processed, because a file can be marked as seen while
            // a later folder is handled.
            removeRemoteDeletedFiles(s, seenRemoteFiles);
            s.save();
            s.recordInfo("sync-completed", "Synchronization completed for " + root);
            status.accept("Synchronized");
            LOGGER.info("Synchronization completed for {}", root);
        } catch (Exception e) {
            LOGGER.error("Synchronization failed for {}", root, e);
            // The error is written to a freshly loaded store, because this run's store is not
            // saved. A failure while doing so is swallowed, so the status message is still sent.
            try { SyncStateStore.load(organizationId).recordError("sync-failed", e.getMessage()); } catch (Exception ignored) {}
            status.accept("Sync failed: " + e.getMessage());
        } finally {
            running.set(false);
        }
    }

    private List<FolderDto> loadFolders() {
        // Depth-first flattening lists each parent before its children. The result is copied into
        // an ArrayList because createLocalFolders appends to it and the list from toList() cannot
        // be modified.
        return new ArrayList<>(api.folders().stream().flatMap(this::flattenFolder).toList());
    }

    /**
     * materialize fills the map as it recurses, so a parent's path is computed once even when it
     * has many children.
     */
    private Map<Long, Path> materializePaths(List<FolderDto> folders) {
        Map<Long, Path> remotePaths = new HashMap<>();
        for (FolderDto f : folders) materialize(f, folders, remotePaths);
        return remotePaths;
    }

    private boolean applyLocalFolderRenamesOrMoves(SyncStateStore s, List<FolderDto> folders,
                                                   Map<Long, Path> remotePaths,
                                                   Map<String, LocalFolder> localFoldersByKey) {
        boolean changed = false;
        // Shallowest folders come first, so a renamed parent's state entry is updated before its
        // children look up their parent id by relative path.
        List<FolderDto> ordered = folders.stream()
                .sorted(Comparator.comparingInt(folder -> remotePaths.get(folder.folderId).getNameCount()))
                .toList();
        for (FolderDto folder : ordered) {
            SyncStateStore.FolderEntry tracked = s.byFolderId(folder.folderId);
            // Rename detection needs a recorded file key; folders tracked without one are never
            // treated as locally moved.
            if (tracked == null || tracked.fileKey() == null || tracked.fileKey().isBlank()) continue;
            Path serverExpected = remotePaths.get(folder.folderId).normalize();
            Path previousLocal = root.resolve(tracked.relativePath()).normalize();
            LocalFolder currentLocal = localFoldersByKey.get(tracked.fileKey());
            // Skips when the directory's key is no longer found, when it is still at its recorded
            // place, or when the server path has also changed; in that last case the server
            // version is applied later by synchronizeRemoteFolders.
            if (currentLocal == null || currentLocal.path().equals(previousLocal) || !serverExpected.equals(previousLocal)) continue;

            // Null means the folder now sits directly under the root. Example: root/A/X moved to
            // root/B/X gives a tracked parent of A's id and a target of B's id, so moved is true
            // and renamed is false.
            Long targetParentId = parentFolderId(s, currentLocal.path());
            String newName = currentLocal.path().getFileName().toString();
            boolean moved = !Objects.equals(tracked.parentFolderId(), targetParentId);
            boolean renamed = !Objects.equals(tracked.name(), newName);
            if (!moved && !renamed) continue;

            status.accept("Syncing folder rename/move for " + newName);
            LOGGER.info("Applying local folder rename/move for folder {} from {} to {}", tracked.folderId(), previousLocal, currentLocal.path());
            s.recordInfo("local-folder-rename-move", "Folder " + tracked.folderId() + " moved from " + tracked.relativePath() + " to " + currentLocal.relativePath());
            if (moved) {
                // Metadata is prepared before each API call with the new absolute path, the new
                // relative path and the old relative path.
                api.prepareSyncMetadata(currentLocal.path(), currentLocal.relativePath(), tracked.relativePath());
                api.moveFolder(tracked.folderId(), targetParentId);
            }
            if (renamed) {
                api.prepareSyncMetadata(currentLocal.path(), currentLocal.relativePath(), tracked.relativePath());
                api.renameFolder(tracked.folderId(), newName);
            }
            // Recording the new path lets synchronizeRemoteFolders see the folder as already in
            // place, so it does not move it back.
            s.putFolder(tracked.folderId(), targetParentId, root.relativize(currentLocal.path()), newName, currentLocal.fileKey());
            changed = true;
        }
        return changed;
    }

    private boolean applyLocalFolderDeletes(SyncStateStore s, Map<String, LocalFolder> localFoldersByKey) {
        boolean changed = false;
        // A folder counts as locally deleted when it is not protected, its recorded path is gone,
        // and its file key does not appear elsewhere (which would mean a move). Deepest folders
        // come first, so children are deleted before their parents.
        List<SyncStateStore.FolderEntry> missing = s.folderEntries().stream()
                .filter(folder -> !isProtectedFolder(folder))
                .filter(folder -> Files.notExists(root.resolve(folder.relativePath())))
                .filter(folder -> folder.fileKey() == null || folder.fileKey().isBlank() || !localFoldersByKey.containsKey(folder.fileKey()))
                .sorted(Comparator.comparingInt((SyncStateStore.FolderEntry folder) -> Path.of(folder.relativePath()).getNameCount()).reversed())
                .toList();
        for (SyncStateStore.FolderEntry folder : missing) {
            // The trailing separator keeps folder "Docs" from matching "Docs2/a.txt" while still
            // matching "Docs/a.txt".
            String prefix = pathPrefix(folder.relativePath());
            // Tracked files under the folder are deleted remotely and dropped from state before
            // the folder itself.
            for (SyncStateStore.Entry file : s.fileEntries().stream()
                    .filter(entry -> entry.relativePath().equals(folder.relativePath()) || entry.relativePath().startsWith(prefix))
                    .toList()) {
                status.accept("Deleting remote file " + Path.of(file.relativePath()).getFileName());
                api.prepareSyncMetadata(null, file.relativePath(), file.relativePath());
                api.deleteFile(file.fileId());
                s.remove(file.fileId());
            }
            status.accept("Deleting remote folder " + folder.name());
            LOGGER.info("Applying local folder delete for folder {}", folder.folderId());
            s.recordInfo("local-folder-delete", "Deleting remote folder " + folder.folderId());
            api.prepareSyncMetadata(null, folder.relativePath(), folder.relativePath());
            api.deleteFolder(folder.folderId());
            s.removeFolder(folder.folderId());
            changed = true;
        }
        return changed;
    }

    /**
     * Mirrors server folder renames and moves. A local directory is moved only when its old path
     * still exists and the new one is free. Every server folder is then created if absent and
     * recorded with its current file key.
     */
    private void synchronizeRemoteFolders(SyncStateStore s, List<FolderDto> folders, Map<Long, Path> remotePaths) throws Exception {
        for (FolderDto folder : folders) {
            Path expectedLocal = remotePaths.get(folder.folderId).normalize();
            SyncStateStore.FolderEntry tracked = s.byFolderId(folder.folderId);
            if (tracked != null) {
                Path previousLocal = root.resolve(tracked.relativePath()).normalize();
                if (!previousLocal.equals(expectedLocal) && Files.exists(previousLocal) && Files.notExists(expectedLocal)) {
                    status.accept("Moving folder " + expectedLocal.getFileName());
                    LOGGER.info("Applying server folder rename/move for folder {} from {} to {}", folder.folderId, previousLocal, expectedLocal);
                    s.recordInfo("server-folder-rename-move", "Folder " + folder.folderId + " moved from " + relative(previousLocal) + " to " + relative(expectedLocal));
                    Files.createDirectories(expectedLocal.getParent());
                    Files.move(previousLocal, expectedLocal, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.createDirectories(expectedLocal);
            s.putFolder(folder.folderId, folder.parentId, root.relativize(expectedLocal), folder.name, fileKey(expectedLocal));
        }
    }

    private void createLocalFolders(SyncStateStore s, List<FolderDto> folders, Map<Long, Path> remotePaths) throws Exception {
        List<Path> localFolders;
        // Walking shallowest first means a parent directory gets its state entry before its
        // children ask for the parent's id.
        try (Stream<Path> stream = Files.walk(root)) {
            localFolders = stream.filter(Files::isDirectory).filter(path -> !path.equals(root))
                    .sorted(Comparator.comparingInt(Path::getNameCount))
                    .toList();
        }
        for (Path local : localFolders) {
            String relative = relative(local);
            if (s.byFolderRelativePath(relative) != null) continue;
            Long parentId = parentFolderId(s, local);
            // Skips a directory whose parent is untracked, unless it sits directly under the root,
            // where a null parent id is expected.
            if (parentId == null && !local.getParent().equals(root)) continue;
            status.accept("Creating remote folder " + local.getFileName());
            LOGGER.info("Creating remote folder for local directory {}", local);
            api.prepareSyncMetadata(local, relative, null);
            FolderDto created = api.createFolder(parentId, local.getFileName().toString());
            folders.add(created);
            remotePaths.put(created.folderId, local);
            // The new folder is also added to folders and remotePaths so that its files are
            // uploaded in this same run.
            s.putFolder(created.folderId, created.parentId, root.relativize(local), created.name, fileKey(local));
            s.recordInfo("local-folder-created", "Created remote folder " + created.folderId + " for " + relative);
        }
    }

    /**
     * Reconciles one remote file using three facts: whether it is tracked, where it now is
     * locally, and how the local, remote and previously recorded hashes compare. Each branch that
     * returns early skips the final state update.
     */
    private void synchronizeRemoteFile(SyncStateStore s, long folderId, FileDto remoteFile, Path expectedLocal, Map<String, List<LocalFile>> localFilesByHash) throws Exception {
        SyncStateStore.Entry tracked = s.byFileId(remoteFile.fileId);
        if (tracked != null) {
            Path previousLocal = root.resolve(tracked.relativePath()).normalize();
            // A server rename or move is applied locally only when the old file still exists and
            // the new path is free.
            if (!previousLocal.equals(expectedLocal.normalize()) && Files.exists(previousLocal) && Files.notExists(expectedLocal)) {
                status.accept("Renaming " + previousLocal.getFileName() + " to " + expectedLocal.getFileName());
                LOGGER.info("Applying server rename/move for file {} from {} to {}", remoteFile.fileId, previousLocal, expectedLocal);
                s.recordInfo("server-rename-move", "File " + remoteFile.fileId + " moved from " + relative(previousLocal) + " to " + relative(expectedLocal));
                Files.createDirectories(expectedLocal.getParent());
                Files.move(previousLocal, expectedLocal, StandardCopyOption.REPLACE_EXISTING);
            }
            // With both the old and the expected path missing, the file was either moved locally
            // (found by content hash) or deleted locally, and the delete is pushed to the server.
            if (Files.notExists(previousLocal) && Files.notExists(expectedLocal)) {
                LocalFile renamedOrMoved = findLocalRenameOrMoveCandidate(s, tracked, localFilesByHash);
                if (renamedOrMoved != null) {
                    applyLocalRenameOrMove(s, tracked, renamedOrMoved.folderId(), renamedOrMoved.path(), renamedOrMoved.hash());
                    return;
                }
                status.accept("Deleting remote file " + Path.of(tracked.relativePath()).getFileName());
                LOGGER.info("Applying local delete for file {}", remoteFile.fileId);
                s.recordInfo("local-file-delete", "Deleting remote file " + remoteFile.fileId);
                api.prepareSyncMetadata(null, tracked.relativePath(), tracked.relativePath());
                api.deleteFile(remoteFile.fileId);
                s.remove(remoteFile.fileId);
                return;
            }
        }
        // An untracked remote file, or a tracked one missing only at the expected path, is
        // downloaded.
        if (Files.notExists(expectedLocal)) download(remoteFile, expectedLocal);
        if (Files.exists(expectedLocal)) {
            String localHash = Hashing.sha256(expectedLocal);
            String remoteHash = normalizeHash(remoteFile.sha256Hex);
            if (tracked != null) {
                String previousHash = normalizeHash(tracked.contentHash());
                // Example with recorded hash "aa": local "bb" and remote "aa" means a local edit,
                // which is uploaded; remote "cc" means both sides changed, so the file is skipped
                // with a warning and its state is left as is; remote "bb" means they already match
                // and the file falls through to be recorded.
                if (!previousHash.isBlank() && !localHash.equals(previousHash)) {
                    if (remoteHash.isBlank() || remoteHash.equals(previousHash)) {
                        status.accept("Uploading changes for " + expectedLocal.getFileName());
                        LOGGER.info("Replacing remote content for file {} from local {}", remoteFile.fileId, expectedLocal);
                        s.recordInfo("local-content-changed", "Replacing remote content for file " + remoteFile.fileId + " from " + relative(expectedLocal));
                        api.prepareSyncMetadata(expectedLocal, relative(expectedLocal), tracked.relativePath());
                        api.replaceContent(remoteFile.fileId, expectedLocal);
                        s.put(remoteFile.fileId, folderId, root.relativize(expectedLocal), localHash);
                        return;
                    }
                    if (!localHash.equals(remoteHash)) {
                        LOGGER.warn("Content conflict skipped for file {} at {}", remoteFile.fileId, expectedLocal);
                        s.recordWarning("content-conflict", "Both local and server content changed for file " + remoteFile.fileId + " at " + relative(expectedLocal));
                        status.accept("Sync conflict: " + expectedLocal.getFileName());
                        return;
                    }
                }
                // Example: recorded "aa", local "aa", remote "cc" means only the server changed,
                // so the file is downloaded again and re-hashed before it is recorded.
                if (!remoteHash.isBlank() && !remoteHash.equals(previousHash) && localHash.equals(previousHash)) {
                    s.recordInfo("server-content-changed", "Downloading changed server content for file " + remoteFile.fileId + " to " + relative(expectedLocal));
                    download(remoteFile, expectedLocal);
                    localHash = Hashing.sha256(expectedLocal);
                }
            }
            // An untracked local file already at the expected path is adopted here without a
            // content comparison.
            s.put(remoteFile.fileId, folderId, root.relativize(expectedLocal), localHash);
        }
    }

    /**
     * Uploads regular files in one directory that match no remote file name and no tracked path. A
     * file whose content matches a tracked entry whose old path has disappeared is treated as a
     * local rename or move instead.
     */
    private void uploadNewLocalFiles(SyncStateStore s, long folderId, Path dir, Set<String> mappedLocalNames, Set<Long> seenRemoteFiles) throws Exception {
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path local : stream.filter(Files::isRegularFile).toList()) {
                if (mappedLocalNames.contains(local.getFileName().toString().toLowerCase(Locale.ROOT))) continue;
                if (s.byRelativePath(relative(local)) != null) continue;
                String hash = Hashing.sha256(local);
                // When the matching entry's old path still exists, the file is a copy and is
                // uploaded as a new file.
                SyncStateStore.Entry sameContent = s.byHash(hash);
                if (sameContent != null) {
                    Path previousLocal = root.resolve(sameContent.relativePath()).normalize();
                    if (Files.notExists(previousLocal)) {
                        applyLocalRenameOrMove(s, sameContent, folderId, local, hash);
                        // Marks the moved file as seen so removeRemoteDeletedFiles does not drop
                        // it.
                        seenRemoteFiles.add(sameContent.fileId());
                        continue;
                    }
                }
                status.accept("Uploading " + local.getFileName());
                LOGGER.info("Uploading {} to remote folder {}", local, folderId);
                s.recordInfo("upload", "Uploading " + relative(local) + " to folder " + folderId);
                api.prepareSyncMetadata(local, relative(local), null);
                FileDto uploaded = api.upload(folderId, local);
                seenRemoteFiles.add(uploaded.fileId);
                s.put(uploaded.fileId, folderId, root.relativize(local), hash);
            }
        }
    }

    /**
     * Tracked files neither listed on the server nor uploaded or moved in this run are removed
     * locally and from state.
     */
    private void removeRemoteDeletedFiles(SyncStateStore s, Set<Long> seenRemoteFiles) throws Exception {
        for (SyncStateStore.Entry tracked : s.fileEntries()) {
            if (seenRemoteFiles.contains(tracked.fileId())) continue;
            // The local file is deleted only if present, but the state entry is removed either
            // way.
            Path local = root.resolve(tracked.relativePath()).normalize();
            if (Files.exists(local)) {
                status.accept("Removing " + local.getFileName());
                LOGGER.info("Applying server delete for file {} at {}", tracked.fileId(), local);
                Files.deleteIfExists(local);
            }
            s.recordInfo("server-file-delete", "Removed local state for file " + tracked.fileId());
            s.remove(tracked.fileId());
        }
    }

    private void removeRemoteDeletedFolders(SyncStateStore s, List<FolderDto> remoteFolders) throws Exception {
        Set<Long> remoteIds = remoteFolders.stream().map(folder -> folder.folderId).collect(HashSet::new, HashSet::add, HashSet::addAll);
        // Tracked folders absent from the server list are removed locally with all their contents,
        // deepest first. Folders deleted locally earlier in the run have already left state, so
        // they are not handled twice.
        for (SyncStateStore.FolderEntry tracked : s.folderEntries().stream()
                .filter(folder -> !remoteIds.contains(folder.folderId()))
                .sorted(Comparator.comparingInt((SyncStateStore.FolderEntry folder) -> Path.of(folder.relativePath()).getNameCount()).reversed())
                .toList()) {
            Path local = root.resolve(tracked.relativePath()).normalize();
            if (Files.exists(local)) {
                status.accept("Removing folder " + local.getFileName());
                LOGGER.info("Applying server delete for folder {} at {}", tracked.folderId(), local);
                deleteRecursively(local);
            }
            s.recordInfo("server-folder-delete", "Removed local state for folder " + tracked.folderId());
            s.removeFolder(tracked.folderId());
        }
    }

    /**
     * Pushes a local file rename or move detected by content hash. A move and a rename can both
     * happen, and each makes its own API call. Example: a.txt moved from folder 5 to folder 7 as
     * b.txt calls moveFile and then renameFile.
     */
    private void applyLocalRenameOrMove(SyncStateStore s, SyncStateStore.Entry tracked, long targetFolderId, Path local, String hash) {
        String newName = local.getFileName().toString();
        Path previousLocal = root.resolve(tracked.relativePath()).normalize();
        boolean moved = tracked.folderId() != targetFolderId;
        boolean renamed = !previousLocal.getFileName().toString().equals(newName);
        if (!moved && !renamed) return;
        status.accept("Syncing rename/move for " + newName);
        LOGGER.info("Applying local rename/move for file {} from {} to {}", tracked.fileId(), previousLocal, local);
        s.recordInfo("local-rename-move", "File " + tracked.fileId() + " moved from " + relative(previousLocal) + " to " + relative(local));
        if (moved) {
            api.prepareSyncMetadata(local, relative(local), tracked.relativePath());
            api.moveFile(tracked.fileId(), targetFolderId);
        }
        if (renamed) {
            api.prepareSyncMetadata(local, relative(local), tracked.relativePath());
            api.renameFile(tracked.fileId(), newName);
        }
        s.put(tracked.fileId(), targetFolderId, root.relativize(local), hash);
    }

    private LocalFile findLocalRenameOrMoveCandidate(SyncStateStore s, SyncStateStore.Entry tracked, Map<String, List<LocalFile>> localFilesByHash) {
        // Looks up local files with the tracked entry's recorded hash and returns the first whose
        // path is not already tracked, so a file mapped to another entry is never claimed.
        List<LocalFile> candidates = localFilesByHash.getOrDefault(normalizeHash(tracked.contentHash()), List.of());
        for (LocalFile candidate : candidates) {
            if (s.byRelativePath(candidate.relativePath()) == null) return candidate;
        }
        return null;
    }

    /**
     * Indexes every regular file directly inside each mapped folder directory by content hash,
     * keeping the owning folder id; directories that do not exist are skipped.
     */
    private Map<String, List<LocalFile>> scanLocalFiles(Map<Long, Path> remotePaths) throws Exception {
        Map<String, List<LocalFile>> result = new HashMap<>();
        for (Map.Entry<Long, Path> entry : remotePaths.entrySet()) {
            Path dir = entry.getValue();
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> stream = Files.list(dir)) {
                for (Path local : stream.filter(Files::isRegularFile).toList()) {
                    String hash = Hashing.sha256(local);
                    result.computeIfAbsent(hash, ignored -> new ArrayList<>())
                            .add(new LocalFile(local, entry.getKey(), relative(local), hash));
                }
            }
        }
        return result;
    }

    /**
     * Maps each directory's file-system key to its location. Directories whose key is unavailable
     * are left out, so they never take part in folder rename detection.
     */
    private Map<String, LocalFolder> scanLocalFoldersByKey() throws Exception {
        Map<String, LocalFolder> result = new HashMap<>();
        if (!Files.isDirectory(root)) return result;
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path dir : stream.filter(Files::isDirectory).filter(path -> !path.equals(root)).toList()) {
                String key = fileKey(dir);
                if (key != null && !key.isBlank()) result.put(key, new LocalFolder(dir.normalize(), relative(dir), key));
            }
        }
        return result;
    }

    private void download(FileDto f, Path local) throws Exception {
        status.accept("Downloading " + f.name);
        LOGGER.info("Downloading remote file {} to {}", f.fileId, local);
        Files.createDirectories(local.getParent());
        // Downloads to a sibling such as "a.txt.part" and then moves it over "a.txt", so an
        // interrupted download never replaces the real file. If the file system cannot move
        // atomically, Files.move throws and the run fails.
        Path temp = local.resolveSibling(local.getFileName() + ".part");
        api.prepareSyncMetadata(local, relative(local), null);
        api.download(f.fileId, temp);
        Files.move(temp, local, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Long parentFolderId(SyncStateStore s, Path localFolder) {
        Path parent = localFolder.getParent();
        // Returns null both for a folder directly under the root and for a parent that is not
        // tracked; callers tell the two apart by checking the parent path.
        if (parent == null || parent.equals(root)) return null;
        SyncStateStore.FolderEntry parentEntry = s.byFolderRelativePath(relative(parent));
        return parentEntry == null ? null : parentEntry.folderId();
    }

    private boolean isProtectedFolder(SyncStateStore.FolderEntry folder) {
        // Top-level folders (no parent) and names starting with "#" are never deleted on the
        // server because of a local delete.
        return folder.parentFolderId() == null || (folder.name() != null && folder.name().startsWith("#"));
    }

    private String pathPrefix(String relativePath) {
        return relativePath.endsWith(root.getFileSystem().getSeparator()) ? relativePath : relativePath + root.getFileSystem().getSeparator();
    }

    private void deleteRecursively(Path path) throws Exception {
        try (Stream<Path> stream = Files.walk(path)) {
            // Paths are sorted in reverse, so "a/b/c" comes before "a/b" and each directory is
            // empty when it is deleted.
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    /**
     * The file key is the identity that survives renames and moves on file systems that provide
     * it; null is returned when it is unavailable or the attributes cannot be read.
     */
    private String fileKey(Path path) {
        try {
            Object key = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
            return key == null ? null : key.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private String relative(Path local) { return root.relativize(local).toString(); }
    /**
     * Null becomes empty, so the isBlank checks treat a missing hash as unknown; lower-casing
     * makes hex hashes compare equal regardless of case.
     */
    private String normalizeHash(String hash) { return hash == null ? "" : hash.toLowerCase(Locale.ROOT); }

    private Path materialize(FolderDto f, List<FolderDto> all, Map<Long, Path> cache) {
        if (cache.containsKey(f.folderId)) return cache.get(f.folderId);
        // A top-level folder sits under the root; any other folder sits under its parent's path. A
        // parent id missing from the list makes orElseThrow throw, which fails the whole run.
        Path p = f.parentId == null ? root.resolve(safe(f.name)) : materialize(all.stream().filter(x -> Objects.equals(x.folderId, f.parentId)).findFirst().orElseThrow(), all, cache).resolve(safe(f.name));
        cache.put(f.folderId, p); return p;
    }

    private Stream<FolderDto> flattenFolder(FolderDto folder) {
        // Null children are treated as an empty list.
        List<FolderDto> children = folder.children == null ? List.of() : folder.children;
        return Stream.concat(Stream.of(folder), children.stream().flatMap(this::flattenFolder));
    }
    // Replaces characters that are not allowed in local file names, including path separators,
    // and names that refer to the current or parent directory.
    private static String safe(String n) {
        // For example, "a/b:c" becomes "a_b_c", and ".." becomes "__".
        String name = n.replaceAll("[<>:\\\\/|?*\"]", "_");
        return name.equals(".") || name.equals("..") ? name.replace('.', '_') : name;
    }

    private record LocalFile(Path path, long folderId, String relativePath, String hash) {}
    private record LocalFolder(Path path, String relativePath, String fileKey) {}
}
