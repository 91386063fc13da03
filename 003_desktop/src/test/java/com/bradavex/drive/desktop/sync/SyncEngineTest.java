/*
 * Each test starts a fresh server with one user, alice, in organization 7 and 1024-byte chunks,
 * and points a SyncEngine at a temporary root. The test then changes the server through the remote
 * client or the root through the file system, calls sync(), and compares both sides as sets of
 * path strings. server() downloads every file and checks that it is stored encrypted and that its
 * hash matches its text. history(from) turns the server's sync records into sorted strings, so a
 * test can check which actions the engine sent. The sync database is deleted before each test, so
 * no state carries over.
 */
package com.bradavex.drive.desktop.sync;

import com.bradavex.drive.client.BradaVexDriveClient;
import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.desktop.api.ClientDriveApi;
import com.bradavex.drive.desktop.config.AppPaths;
import com.bradavex.drive.stub.DriveServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SyncEngine joined to the stand-in server as DriveDesktopApp joins them; a second client
 * (remote) makes server-side changes and reads the server back. Trees are written as "dir/" and
 * "dir/file=content".
 */
class SyncEngineTest {
    /**
     * 2,500 ASCII bytes split as 1024 + 1024 + 452, so the last chunk is short.
     */
    private static final String BIG = "0123456789".repeat(250); // three 1024-byte chunks

    /**
     * Static, so one home folder serves the whole class; root below is new for each test.
     */
    @TempDir
    static Path home;
    @TempDir
    Path root;
    private DriveServer server;
    private BradaVexDriveClient remote;
    private SyncEngine engine;
    /**
     * Every status message the engine reports; sync() checks the last one and prints them all on
     * failure.
     */
    private final List<String> statuses = new ArrayList<>();

    @BeforeAll
    static void ownHome() {
        // A JVM per test class, so the app folder and its sync database can live in this class's own home.
        System.setProperty("user.home", home.toString());
    }

    @BeforeEach
    void start() throws Exception {
        // Without this, entries recorded by an earlier test would make the engine treat missing
        // items as deletions.
        Files.deleteIfExists(AppPaths.DATA);
        // Organization 7 here is the one SyncStateStore.load(7) and the sync_events query read
        // back later.
        server = DriveServer.start("--port", "0", "--user", "alice:secret:7", "--chunk-size", "1024");
        remote = new BradaVexDriveClient(server.baseUrl());
        remote.login("alice", "secret");
        ClientDriveApi api = new ClientDriveApi(server.baseUrl(), "application-0.1.0-SNAPSHOT", "0.1.0");
        // The engine gets its own login through the API it uses, separate from the remote client's
        // session.
        engine = new SyncEngine(api, root, statuses::add, api.login("alice", "secret"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void firstSyncBringsTheServerTreeDown() throws Exception {
        long docs = mkdir(null, "Docs");
        mkdir(null, "Empty");
        put(docs, "a.txt", "alpha");
        put(mkdir(docs, "Sub"), "big.txt", BIG);
        sync();
        // The empty folder comes down too, and BIG checks that a download spanning three chunks is
        // put back together in order.
        assertEquals(Set.of("Docs/", "Docs/a.txt=alpha", "Docs/Sub/", "Docs/Sub/big.txt=" + BIG, "Empty/"), local());
        // After the sync, the store holds one file entry per file, with the SHA-256 hex of its
        // content, and one folder entry per folder, including the empty one.
        SyncStateStore state = SyncStateStore.load(7);
        assertEquals(Set.of("Docs/a.txt=" + sha("alpha"), "Docs/Sub/big.txt=" + sha(BIG)),
                state.fileEntries().stream().map(e -> e.relativePath() + "=" + e.contentHash()).collect(Collectors.toSet()));
        assertEquals(Set.of("Docs", "Docs/Sub", "Empty"),
                state.folderEntries().stream().map(SyncStateStore.FolderEntry::relativePath).collect(Collectors.toSet()));
    }

    @Test
    void newLocalFoldersAndFilesAreUploadedWithSyncMetadata() throws Exception {
        write("New/small.txt", "en");
        write("New/Inner/big.txt", BIG);
        sync();
        Set<String> tree = Set.of("New/", "New/small.txt=en", "New/Inner/", "New/Inner/big.txt=" + BIG);
        assertEquals(tree, server());
        assertEquals(tree, local());
        // history sorts its lines, so this list says nothing about the order the engine sent the
        // requests in; it shows one CREATE_FOLDER per folder and one UPLOAD per file.
        assertEquals(List.of("CREATE_FOLDER New", "CREATE_FOLDER New/Inner", "UPLOAD New/Inner/big.txt", "UPLOAD New/small.txt"),
                history(0));
    }

    @Test
    void localChangesGoToTheServerWithSyncMetadata() throws Exception {
        long top = mkdir(null, "Top");
        mkdir(top, "B"); // listed before A, so what moves from A to B is met in B first
        long a = mkdir(top, "A");
        put(a, "a.txt", "one");
        put(a, "c.txt", "see");
        put(a, "d.txt", "dee");
        put(a, "e.txt", "eee");
        put(mkdir(a, "Old"), "r.txt", "are");
        put(mkdir(a, "Mv"), "m.txt", "em");
        put(mkdir(a, "Del"), "x.txt", "ex");
        sync();
        // History length after the first sync, so history(mark) returns only what the second sync
        // sent.
        int mark = remote.getDesktopSyncHistory().size();
        Path dirA = root.resolve("Top/A");
        // The changes cover an edit, a rename, a move across folders and a delete, for files and
        // for folders alike.
        Files.writeString(dirA.resolve("a.txt"), "two");
        Files.move(dirA.resolve("c.txt"), dirA.resolve("c2.txt"));
        Files.move(dirA.resolve("d.txt"), root.resolve("Top/B/d.txt"));
        Files.delete(dirA.resolve("e.txt"));
        Files.move(dirA.resolve("Old"), dirA.resolve("New"));
        Files.move(dirA.resolve("Mv"), root.resolve("Top/B/Mv"));
        // Del has to be emptied first, because Files.delete fails on a non-empty directory.
        Files.delete(dirA.resolve("Del/x.txt"));
        Files.delete(dirA.resolve("Del"));
        sync();
        Set<String> tree = Set.of("Top/", "Top/A/", "Top/A/a.txt=two", "Top/A/c2.txt=see", "Top/A/New/", "Top/A/New/r.txt=are",
                "Top/B/", "Top/B/d.txt=dee", "Top/B/Mv/", "Top/B/Mv/m.txt=em");
        assertEquals(tree, server());
        assertEquals(tree, local());
        // Revision 2 means one content change since the upload, so the same server file was
        // updated rather than deleted and uploaded again.
        assertEquals(2L, remote.getFiles(a).stream().filter(f -> f.name.equals("a.txt")).findFirst().orElseThrow().revision);
        // No upload or folder creation: the server's items were changed in place.
        assertEquals(List.of("DELETE_FILE Top/A/Del/x.txt", "DELETE_FILE Top/A/e.txt", "DELETE_FOLDER Top/A/Del", "MOVE_FILE Top/B/d.txt",
                "MOVE_FOLDER Top/B/Mv", "RENAME_FILE Top/A/c2.txt", "RENAME_FOLDER Top/A/New", "UPDATE_CONTENT Top/A/a.txt"), history(mark));
        // The old path of a rename travels only in the raw metadata JSON, not in relativePath.
        assertTrue(remote.getDesktopSyncHistory().stream()
                .anyMatch(h -> h.action.equals("RENAME_FILE") && h.jsonValue.contains("\"previousRelativePath\":\"Top/A/c.txt\"")));
    }

    @Test
    void serverChangesComeDown() throws Exception {
        long docs = mkdir(null, "Docs");
        long sub = mkdir(docs, "Sub");
        long gone = mkdir(docs, "Gone");
        put(gone, "g.txt", "gee");
        long changed = put(docs, "a.txt", "old");
        long renamed = put(docs, "b.txt", "bee");
        long moved = put(docs, "c.txt", "see");
        long deleted = put(docs, "d.txt", "dee");
        sync();
        // These server-side changes come after the first sync, so the engine must find each one by
        // comparing against its recorded state.
        put(sub, "new.txt", "fresh");
        remote.replaceFileContent(changed, file("a.txt", "new"));
        remote.renameFile(renamed, "b2.txt");
        remote.moveFile(moved, sub);
        remote.deleteFile(deleted);
        remote.deleteFolder(gone);
        // Sub is renamed after c.txt has moved into it, so c.txt must arrive locally under Sub2.
        remote.renameFolder(sub, "Sub2");
        sync();
        Set<String> tree = Set.of("Docs/", "Docs/a.txt=new", "Docs/b2.txt=bee", "Docs/Sub2/", "Docs/Sub2/c.txt=see", "Docs/Sub2/new.txt=fresh");
        assertEquals(tree, local());
        assertEquals(tree, server());
    }

    @Test
    void bothSidesChangedIsAConflictThatOverwritesNeither() throws Exception {
        long id = put(mkdir(null, "Docs"), "a.txt", "base");
        sync();
        // Both sides now differ from the recorded content, so neither side can be taken as the
        // newer one.
        Files.writeString(root.resolve("Docs/a.txt"), "local");
        remote.replaceFileContent(id, file("a.txt", "remote"));
        // sync() still expects a final "Synchronized", so a conflict must not make the whole sync
        // fail.
        sync();
        assertTrue(statuses.contains("Sync conflict: a.txt"), statuses::toString);
        // Each side keeps its own version: the local edit is not uploaded and the server edit is
        // not downloaded.
        assertEquals(Set.of("Docs/", "Docs/a.txt=local"), local());
        assertEquals(Set.of("Docs/", "Docs/a.txt=remote"), server());
        // query reads the same SQLite file, AppPaths.DATA, that the engine writes, and finds
        // exactly one WARN event for this conflict.
        assertEquals(List.of("WARN"), SyncStateStoreTest.query("select level from sync_events where organization_id = 7 and action = 'content-conflict'"));
    }

    @Test
    void topLevelAndHashFoldersDeletedLocallyStayOnTheServer() throws Exception {
        long top = mkdir(null, "Top");
        mkdir(top, "#Keep");
        mkdir(top, "Plain");
        sync();
        // Top must be empty before Files.delete, so its children go first.
        Files.delete(root.resolve("Top/#Keep"));
        Files.delete(root.resolve("Top/Plain"));
        Files.delete(root.resolve("Top"));
        sync();
        // Only Plain, an ordinary subfolder, is deleted on the server; Top and #Keep are restored
        // in the local folder by the same sync.
        assertEquals(Set.of("Top/", "Top/#Keep/"), server());
        assertEquals(Set.of("Top/", "Top/#Keep/"), local());
    }

    /**
     * Fails the test unless the last status is "Synchronized", showing every status in the
     * message.
     */
    private void sync() {
        engine.sync();
        assertEquals("Synchronized", statuses.get(statuses.size() - 1), statuses::toString);
    }

    /**
     * A null parent makes a top-level folder; the returned id is used as the parent of later
     * items.
     */
    private long mkdir(Long parent, String name) {
        return remote.createFolder(parent, name).folderId;
    }

    private long put(long folder, String name, String text) throws IOException {
        return remote.uploadFile(folder, file(name, text)).fileId;
    }

    /** A file outside the sync folder, for the remote client to upload. */
    private static Path file(String name, String text) throws IOException {
        // Each call gets a fresh temp directory under home, so two uploads with the same name do
        // not collide and the engine never sees these files.
        return Files.writeString(Files.createTempDirectory(home, "up").resolve(name), text);
    }

    private void write(String relative, String text) throws IOException {
        Files.createDirectories(root.resolve(relative).getParent());
        Files.writeString(root.resolve(relative), text);
    }

    /**
     * Directories end with "/" and files with "=content", matching the strings the tests expect;
     * the try closes the walk's directory handles.
     */
    private Set<String> local() throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> !p.equals(root))
                    .map(p -> root.relativize(p) + (Files.isDirectory(p) ? "/" : "=" + read(p)))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Wraps the checked IOException so the read can run inside a stream lambda.
     */
    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server's tree, each file downloaded; its sha256Hex must be that of its content. */
    private Set<String> server() throws Exception {
        Set<String> tree = new TreeSet<>();
        addServerFolders(remote.getFolders(), "", tree);
        return tree;
    }

    /**
     * Recurses through each folder's children with the path built so far; every file is downloaded
     * and checked before it is added.
     */
    private void addServerFolders(List<FolderDto> folders, String prefix, Set<String> tree) throws Exception {
        for (FolderDto folder : folders) {
            String path = prefix + folder.name + "/";
            tree.add(path);
            for (FileDto f : remote.getFiles(folder.folderId)) {
                String text = remote.downloadFileAsString(f.fileId);
                assertTrue(f.crypted, f.name);
                assertEquals(sha(text), f.sha256Hex, f.name);
                tree.add(path + f.name + "=" + text);
            }
            addServerFolders(folder.children, path, tree);
        }
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, in the same form the state store and server
     * hashes are compared with.
     */
    private static String sha(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sync history records from index from on, as "ACTION relativePath", sorted. */
    private List<String> history(int from) {
        List<DesktopSyncHistoryDto> all = remote.getDesktopSyncHistory();
        // subList(from, size) skips records from earlier syncs; from 0 returns them all.
        return all.subList(from, all.size()).stream().map(h -> h.action + " " + h.relativePath).sorted().toList();
    }
}
