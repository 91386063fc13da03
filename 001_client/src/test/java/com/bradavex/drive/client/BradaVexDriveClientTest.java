/*
 * Checks each job of BradaVexDriveClient once against one DriveServer, which is started for the
 * whole class and shared by every test. Each test builds its own client, usually through signedIn,
 * and writes its upload sources under its own temp folder. Because folders, files and history pile
 * up on the shared server, tests use distinct folder names and pick out their own records by id or
 * device id rather than relying on totals.
 */
package com.bradavex.drive.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradavex.drive.client.BradaVexDriveClient.DownloadedFile;
import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.DriveDtos.OcrDto;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.GdprConsentRequest;
import com.bradavex.drive.database.dto.GdprConsentResponse;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.stub.DriveServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each client job once, through BradaVexDriveClient against the drive server stand-in. */
class BradaVexDriveClientTest {

    private static DriveServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() {
        // Port 0 lets the server take any free port, which is why clients read server.baseUrl(). A
        // chunk size of 1024 makes the 3000-byte upload in c4 split into three chunks. The user's
        // third field matches the organizationId 1 that c1 expects.
        server = DriveServer.start("--port", "0", "--user", "alice:secret:1", "--chunk-size", "1024",
                "--latest-version", "0.2.0", "--download-url", "http://downloads.test/desktop");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Returns a new client on each call, so no token is shared between tests.
     */
    private static BradaVexDriveClient signedIn() {
        BradaVexDriveClient client = new BradaVexDriveClient(server.baseUrl());
        client.login("alice", "secret");
        return client;
    }

    private Path write(String name, byte[] content) throws IOException {
        // Creates dir/src when needed and returns the written path. The file name becomes the name
        // the server stores, as c4 and c6 check.
        return Files.write(Files.createDirectories(dir.resolve("src")).resolve(name), content);
    }

    /**
     * A fixed seed gives the same bytes on every run, so a failure can be reproduced.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    void c1LoginKeepsTokenAndCryptKeysAndReportsErrors() {
        // No server listens on port 1: a request sent would fail with a connection error instead.
        BradaVexDriveClient offline = new BradaVexDriveClient("http://localhost:1/");
        // Shows that getFolders refuses before login with IllegalStateException rather than a
        // BradaVexDriveClientException from the server.
        assertThrows(IllegalStateException.class, offline::getFolders);

        BradaVexDriveClient client = new BradaVexDriveClient(server.baseUrl());
        // A rejected login arrives as BradaVexDriveClientException, carrying the 401 status and
        // the server's message in the body.
        BradaVexDriveClientException wrong = assertThrows(BradaVexDriveClientException.class,
                () -> client.login("alice", "nope"));
        assertEquals(401, wrong.getStatusCode());
        assertTrue(wrong.getResponseBody().contains("Wrong user name or password"));

        // A successful login keeps the token, crypt password and crypt salt inside the client, and
        // the later getFolders call relies on them.
        LoginResponse response = client.login("alice", "secret");
        assertEquals(1L, response.organizationId);
        assertNotNull(response.token);
        assertEquals(response.token, client.getBearerToken());
        assertEquals(response.cryptPassword, client.getCryptPassword());
        assertEquals(response.cryptSalt, client.getCryptSalt());
        assertNotNull(client.getFolders());
    }

    @Test
    void c2ApplicationConfigIsCachedAndDesktopVersionRead() {
        BradaVexDriveClient client = new BradaVexDriveClient(server.baseUrl());
        // The config is read without logging in.
        BradaVexDriveClient.ApplicationConfig config = client.getApplicationConfig();
        assertEquals(1024, config.chunkSize);
        assertEquals("CTDC", config.chunkMagic);
        // assertSame proves the second call returns the cached object instead of a new one.
        assertSame(config, client.getApplicationConfig());
        assertEquals("0.2.0", client.getDesktopVersion().version);
        assertEquals("http://downloads.test/desktop", client.getDesktopVersion().downloadUrl);
    }

    @Test
    void c3FoldersCreateRenameMoveDeleteAndTree() {
        BradaVexDriveClient client = signedIn();
        // A null parent creates a top-level folder. The ampersand and spaces must come back
        // unchanged.
        FolderDto reports = client.createFolder(null, "Q1 & Q2 reports");
        assertEquals("Q1 & Q2 reports", reports.name);
        FolderDto inbox = client.createFolder(reports.folderId, "inbox");
        assertEquals(reports.folderId, inbox.parentId);
        FolderDto archive = client.createFolder(null, "archive");

        // The new name holds a space and an equals sign. moveFolder must return the folder with
        // both its new parent and its new name.
        client.renameFolder(inbox.folderId, "in box=1");
        FolderDto moved = client.moveFolder(inbox.folderId, archive.folderId);
        assertEquals(archive.folderId, moved.parentId);
        assertEquals("in box=1", moved.name);

        // getFolders returns only top-level folders, with subfolders nested in children. The moved
        // folder therefore shows up under archive and no longer under reports.
        FolderDto archiveInTree = topLevel(client, archive.folderId);
        assertEquals(List.of("in box=1"), archiveInTree.children.stream().map(f -> f.name).toList());
        assertTrue(topLevel(client, reports.folderId).children.isEmpty());

        // Deleting archive also removes the nested inbox, so listing inbox's files afterwards
        // gives 404.
        client.deleteFolder(archive.folderId);
        assertTrue(client.getFolders().stream().noneMatch(f -> f.folderId.equals(archive.folderId)));
        BradaVexDriveClientException gone = assertThrows(BradaVexDriveClientException.class,
                () -> client.getFiles(inbox.folderId));
        assertEquals(404, gone.getStatusCode());
    }

    private static FolderDto topLevel(BradaVexDriveClient client, Long folderId) {
        // Searches only the top level. orElseThrow fails the test when the folder is missing
        // there.
        return client.getFolders().stream().filter(f -> f.folderId.equals(folderId)).findFirst().orElseThrow();
    }

    @Test
    void c4FilesChunkedRoundTripReplaceRenameMoveDelete() throws Exception {
        BradaVexDriveClient client = signedIn();
        Long first = client.createFolder(null, "c4-first").folderId;
        Long second = client.createFolder(null, "c4-second").folderId;
        // 3000 bytes at 1024 per chunk gives 1024 + 1024 + 952, which is three chunks.
        byte[] content = randomBytes(3000, 4);
        FileDto uploaded = client.uploadFile(first, write("data.bin", content));
        assertEquals(3, client.getChunkedFileManifest(uploaded.fileId).chunkCount);
        assertEquals(1L, uploaded.revision);
        assertEquals(3000L, uploaded.sizeBytes);
        // sha256Hex is compared with the lowercase hex SHA-256 of the plain content that was
        // uploaded.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)),
                uploaded.sha256Hex);
        DownloadedFile downloaded = client.downloadFile(uploaded.fileId);
        assertEquals("data.bin", downloaded.getFileName());
        assertArrayEquals(content, downloaded.getBytes());

        byte[] newContent = randomBytes(1500, 5);
        // Replacing content keeps the fileId, raises the revision from 1 to 2, and a later
        // download returns the new 1500 bytes.
        FileDto replaced = client.replaceFileContent(uploaded.fileId, write("other.bin", newContent));
        assertEquals(uploaded.fileId, replaced.fileId);
        assertEquals(2L, replaced.revision);
        assertArrayEquals(newContent, client.downloadFile(uploaded.fileId).getBytes());

        client.renameFile(uploaded.fileId, "renamed.bin");
        // moveFile returns the file with its new folderId. The lists then show it only in the
        // second folder, under its new name.
        assertEquals(second, client.moveFile(uploaded.fileId, second).folderId);
        assertTrue(client.getFiles(first).isEmpty());
        assertEquals(List.of("renamed.bin"), client.getFiles(second).stream().map(f -> f.name).toList());

        client.deleteFile(uploaded.fileId);
        assertTrue(client.getFiles(second).isEmpty());
    }

    @Test
    void c5LegacyUploadDownloadsThroughTheFallback() throws IOException {
        BradaVexDriveClient client = signedIn();
        Long folder = client.createFolder(null, "c5").folderId;
        byte[] content = "légacy contents\n".getBytes(StandardCharsets.UTF_8);
        // The non-ASCII name and content check that the legacy path keeps both intact.
        FileDto uploaded = client.uploadLegacyEncryptedFile(folder, write("résumé.txt", content));
        assertTrue(uploaded.crypted);
        // No manifest, so downloadFile has to take the legacy path.
        assertThrows(BradaVexDriveClientException.class, () -> client.getChunkedFileManifest(uploaded.fileId));

        // The download still gives back the original name and bytes without a manifest.
        DownloadedFile downloaded = client.downloadFile(uploaded.fileId);
        assertEquals("résumé.txt", downloaded.getFileName());
        assertArrayEquals(content, downloaded.getBytes());
    }

    @Test
    void c6DownloadToFolderOrFileAndAsString() throws IOException {
        BradaVexDriveClient client = signedIn();
        Long folder = client.createFolder(null, "c6").folderId;
        String text = "Invoice 42\nTotal: 17 €\n";
        Long fileId = client.uploadFile(folder, write("notes.txt", text.getBytes(StandardCharsets.UTF_8))).fileId;

        Path target = Files.createDirectories(dir.resolve("out"));
        // When the target is a directory, the file is written inside it under the server's name,
        // here notes.txt.
        Path written = client.downloadFile(fileId, target);
        assertEquals(target.resolve("notes.txt"), written);
        assertEquals(text, Files.readString(written));
        // When the target is not a directory, it is used as the output file itself.
        Path asFile = client.downloadFile(fileId, target.resolve("copy.txt"));
        assertEquals(text, Files.readString(asFile));

        // The euro sign checks that the multi-byte UTF-8 text comes back equal through both string
        // downloads.
        assertEquals(text, client.downloadFileAsString(fileId));
        assertEquals(text, client.downloadFileForOCR(fileId));
    }

    @Test
    void c7OcrQueueListAndUpdate() throws IOException {
        BradaVexDriveClient client = signedIn();
        Long folder = client.createFolder(null, "c7").folderId;
        Long fileId = client.uploadFile(folder, write("scan.txt", "scan".getBytes(StandardCharsets.UTF_8))).fileId;

        // Queuing a file for OCR leaves its record in PENDING status.
        client.ocrFile(fileId);
        assertEquals("PENDING", ocrOf(client, fileId).status);

        OcrDto update = new OcrDto();
        update.status = "DONE";
        update.type = "INVOICE";
        update.processor = "tesseract";
        update.rawText = "Total 17";
        // After the update, all four fields must read back exactly as sent.
        client.updateOCR(fileId, update);
        OcrDto stored = ocrOf(client, fileId);
        assertEquals(List.of("DONE", "INVOICE", "tesseract", "Total 17"),
                List.of(stored.status, stored.type, stored.processor, stored.rawText));
    }

    private static OcrDto ocrOf(BradaVexDriveClient client, Long fileId) {
        // getAllOcr lists records for every file. Calling equals on fileId means a record without
        // a fileId does not throw.
        return client.getAllOcr().stream().filter(o -> fileId.equals(o.fileId)).findFirst().orElseThrow();
    }

    @Test
    void c8GenerateDocumentsIntoTheGeneratedFolder() throws IOException {
        BradaVexDriveClient client = signedIn();
        Long folder = client.createFolder(null, "c8").folderId;
        byte[] content = "template".getBytes(StandardCharsets.UTF_8);
        Long fileId = client.uploadFile(folder, write("template.txt", content)).fileId;

        // One template gives one generated file, placed in a top-level folder marked GENERATED,
        // with the template's bytes.
        List<FileDto> generated = client.generateDocuments(fileId);
        assertEquals(1, generated.size());
        FolderDto target = topLevel(client, generated.get(0).folderId);
        assertEquals("GENERATED", target.systemType);
        assertArrayEquals(content, client.downloadFile(generated.get(0).fileId).getBytes());
    }

    @Test
    void c9SyncHistoryRecordsCallsMadeWithMetadata() throws IOException {
        BradaVexDriveClient client = signedIn();
        String metadata = "{\"deviceId\":\"c9-device\",\"deviceName\":\"Laptop\",\"itemName\":\"a.txt\","
                + "\"itemType\":\"FILE\",\"relativePath\":\"c9/a.txt\",\"previousRelativePath\":null}";
        // Metadata set here applies to every changing call until it is cleared. So the folder
        // creation and the upload are recorded, but the rename after the clear is not.
        client.setDesktopSyncMetadataJson(metadata);
        Long folder = client.createFolder(null, "c9").folderId;
        Long fileId = client.uploadFile(folder, write("a.txt", "a".getBytes(StandardCharsets.UTF_8))).fileId;
        client.clearDesktopSyncMetadataJson();
        client.renameFile(fileId, "b.txt");

        List<DesktopSyncHistoryDto> mine = client.getDesktopSyncHistory().stream()
                .filter(h -> "c9-device".equals(h.deviceId)).toList();
        assertEquals(List.of("CREATE_FOLDER", "UPLOAD"), mine.stream().map(h -> h.action).toList());
        // Index 1 is the upload, given the order asserted just above.
        DesktopSyncHistoryDto upload = mine.get(1);
        assertEquals(fileId, upload.fileId);
        assertEquals("c9/a.txt", upload.relativePath);
        // jsonValue keeps the metadata string exactly as it was sent.
        assertEquals(metadata, upload.jsonValue);
        assertEquals("SUCCESS", upload.status);
    }

    @Test
    void c10GdprConsentIsRecordedWithoutLogin() {
        GdprConsentRequest request = new GdprConsentRequest();
        request.consentValue = "ACCEPTED";
        request.consentVersion = "2024-01";
        // A fresh client with no login can still record consent.
        GdprConsentResponse response = new BradaVexDriveClient(server.baseUrl()).recordGdprConsent(request);
        assertNotNull(response.id);
        assertNotNull(response.status);
    }

    @Test
    void plainUploadIsRefusedBeforeAnyIo() {
        // No token, no server and no such file: only the crypted check can answer first.
        BradaVexDriveClient offline = new BradaVexDriveClient("http://localhost:1/");
        // The false flag asks for an unencrypted upload, which the client refuses with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> offline.uploadFile(1L, dir.resolve("missing.txt"), false));
    }

    @Test
    void serverNameLeavingTheTargetFolderIsRefused() throws IOException {
        BradaVexDriveClient client = signedIn();
        Long folder = client.createFolder(null, "rules").folderId;
        Long fileId = client.uploadFile(folder, write("x", "x".getBytes(StandardCharsets.UTF_8))).fileId;
        // The server accepts a name that climbs out of a folder. The check therefore has to happen
        // in the client at download time.
        client.renameFile(fileId, "../x");

        Path target = Files.createDirectories(dir.resolve("out"));
        // The refusal arrives wrapped, and its cause carries the message checked next.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> client.downloadFile(fileId, target));
        assertTrue(refused.getCause().getMessage().contains("not a plain file name"));
        // Nothing was written above the target, nor inside it.
        assertFalse(Files.exists(dir.resolve("x")));
        try (Stream<Path> left = Files.list(target)) {
            assertEquals(0, left.count());
        }
    }
}
