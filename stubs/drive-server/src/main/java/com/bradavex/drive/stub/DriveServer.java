/*
 * STAND-IN for the BradaVex drive server, which cannot be had here. It is not the product's
 * server: it serves, in memory and for real (no canned answers), exactly the paths that
 * BradaVexDriveClient calls, so the client and the desktop app can run and be tested against it.
 */
package com.bradavex.drive.stub;

import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.DriveDtos;
import com.bradavex.drive.database.dto.DriveDtos.OcrDto;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.GdprConsentRequest;
import com.bradavex.drive.database.dto.GdprConsentResponse;
import com.bradavex.drive.database.dto.LoginRequest;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.MoveFileRequest;
import com.bradavex.drive.database.entity.SystemFolderType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The drive server stand-in. Start it with {@link #start(String...)} (tests, port 0 picks a free
 * port) or {@link #main(String[])}; options are listed in {@link #USAGE}. Each user's
 * organization sees only its own folders, files, OCR records and sync history. Requests are
 * handled one at a time under the server's lock.
 */
public final class DriveServer {

    public static final String USAGE = String.join("\n",
            "Usage: DriveServer [options]",
            "  --port N                    port on localhost, 0 picks a free one (default 8080)",
            "  --context NAME              context path, the client's appName (default application-0.1.0-SNAPSHOT)",
            "  --user NAME:PASSWORD[:ORG]  a user of organization ORG (default 1); repeatable",
            "  --chunk-size N              chunk size reported in api/config (default 8388608)",
            "  --latest-version V          desktop version in api/drive/desktop/version (default 0.1.0)",
            "  --download-url URL          desktop download URL (default <server>/downloads/desktop)",
            "  --min-version V             logins from an older desktop (user agent .../V) get HTTP 426");
    public static final String SYNC_HEADER = "X-TailorDrive-Sync-Metadata";

    private static final byte[] CHUNK_MAGIC = "CTDC".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ENVELOPE_MAGIC = "CTDE".getBytes(StandardCharsets.US_ASCII);
    private static final int IV = 12;
    private static final int TAG = 16;
    private static final int CHUNK_METADATA = 17;
    private static final int ENVELOPE_HEADER = 5;
    private static final int MAX_CHUNKS = 10_000;
    private static final Duration TOKEN_LIFETIME = Duration.ofHours(12);

    static {
        // Without TCP_NODELAY the JDK server's small writes wait for delayed ACKs: about 40 ms a request.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
    }

    private final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Folder> folders = new TreeMap<>();
    private final Map<Long, StoredFile> files = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<OcrDto> ocrRecords = new ArrayList<>();
    private final List<DesktopSyncHistoryDto> history = new ArrayList<>();
    private final List<GdprConsentRequest> consents = new ArrayList<>();
    private long lastId;

    private int port = 8080;
    private String context = "application-0.1.0-SNAPSHOT";
    private int chunkSize = 8 * 1024 * 1024;
    private String latestVersion = "0.1.0";
    private String downloadUrl;
    private String minVersion;
    private HttpServer http;
    private ExecutorService executor;

    private final List<Route> routes = List.of(
            new Route("POST", "api/drive/auth/login", false, this::login),
            new Route("GET", "api/config", false, c -> config()),
            new Route("GET", "api/drive/desktop/version", false,
                    c -> new DesktopVersionResponse(latestVersion, downloadUrl())),
            new Route("POST", "api/drive/public/gdpr-consents", false, this::recordConsent),
            new Route("GET", "api/drive/desktop-sync-history", true,
                    c -> history.stream().filter(h -> h.organizationId == c.user.org).toList()),
            new Route("GET", "api/drive/folders", true, this::folderTree),
            new Route("POST", "api/drive/folders", true, this::createFolder),
            new Route("PUT", "api/drive/folders/*/rename", true, this::renameFolder),
            new Route("PUT", "api/drive/folders/*/move", true, this::moveFolder),
            new Route("DELETE", "api/drive/folders/*", true, this::deleteFolder),
            new Route("GET", "api/drive/folders/*/files", true, this::listFiles),
            new Route("POST", "api/drive/folders/*/uploads", true, c -> startUpload(c, folder(c, c.id(0)), null)),
            new Route("POST", "api/drive/files/*/uploads", true, c -> startUpload(c, null, file(c, c.id(0)))),
            new Route("PUT", "api/drive/uploads/*/chunks/*", true, this::putChunk),
            new Route("POST", "api/drive/uploads/*/complete", true, this::completeUpload),
            new Route("GET", "api/drive/files/*/manifest", true, this::manifest),
            new Route("GET", "api/drive/files/*/chunks/*", true, this::chunk),
            new Route("POST", "api/drive/folders/*/files", true, this::legacyUpload),
            new Route("GET", "api/drive/files/download/*", true, this::legacyDownload),
            new Route("PUT", "api/drive/files/*/rename", true, this::renameFile),
            new Route("PUT", "api/drive/files/*/move", true, this::moveFile),
            new Route("DELETE", "api/drive/files/*", true, this::deleteFile),
            new Route("POST", "api/drive/files/ocrFile/*", true, this::queueOcr),
            new Route("GET", "api/drive/ocr/getAll", true,
                    c -> ocrRecords.stream().filter(o -> o.organizationId == c.user.org).toList()),
            new Route("PUT", "api/drive/ocr/updateOCR/*", true, this::updateOcr),
            new Route("POST", "api/drive/files/generateDocuments/*", true, this::generateDocuments));

    private DriveServer(String... args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--context" -> context = value.replaceAll("^/+|/+$", "");
                case "--user" -> addUser(value);
                case "--chunk-size" -> chunkSize = Integer.parseInt(value);
                case "--latest-version" -> latestVersion = value;
                case "--download-url" -> downloadUrl = value;
                case "--min-version" -> minVersion = value;
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("--chunk-size must be positive");
        }
    }

    /** Starts a server with the options of {@link #main(String[])}; --port 0 picks a free port. */
    public static DriveServer start(String... args) {
        DriveServer server = new DriveServer(args);
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + server.port, e);
        }
        server.http.createContext(server.context.isEmpty() ? "/" : "/" + server.context + "/", server::handle);
        server.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "drive-server-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public static void main(String[] args) {
        if (Arrays.asList(args).contains("--help")) {
            System.out.println(USAGE);
            return;
        }
        try {
            DriveServer server = start(args);
            System.out.println("Drive server stand-in at " + server.baseUrl() + server.context
                    + " (client base URL " + server.baseUrl() + ", users " + server.users.keySet() + ")");
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(2);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL to give BradaVexDriveClient, e.g. http://localhost:8080/. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- users, login, versions ----

    private void addUser(String spec) {
        String[] parts = spec.split(":", -1);
        if (parts.length < 2 || parts.length > 3 || parts[0].isBlank()) {
            throw new IllegalArgumentException("--user takes name:password[:organizationId], not " + spec);
        }
        long org = parts.length == 3 ? Long.parseLong(parts[2]) : 1L;
        users.put(parts[0], new User(users.size() + 1L, parts[0], parts[1], org));
    }

    /** One key pair per organization, so its users can read each other's files. */
    private static String cryptKey(String kind, long org) {
        return UUID.nameUUIDFromBytes((kind + ":" + org).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private Object login(Call c) throws IOException {
        LoginRequest request = c.body(LoginRequest.class);
        String version = desktopVersion(request.userAgent);
        if (minVersion != null && version != null && compareVersions(version, minVersion) < 0) {
            throw new HttpError(426, map("message", "Upgrade required", "downloadUrl", downloadUrl(),
                    "latestVersion", latestVersion, "minVersion", minVersion));
        }
        User user = request.username == null ? null : users.get(request.username);
        if (user == null || !user.password.equals(request.password)) {
            throw new HttpError(401, map("message", "Wrong user name or password"));
        }
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        String token = HexFormat.of().formatHex(tokenBytes);
        Instant expiresAt = Instant.now().plus(TOKEN_LIFETIME);
        sessions.put(token, new Session(user, expiresAt));
        LoginResponse response = new LoginResponse();
        response.userId = user.id;
        response.username = user.name;
        response.displayName = user.name;
        response.organizationId = user.org;
        response.token = token;
        response.tokenExpiresAt = expiresAt.toString();
        response.cryptPassword = cryptKey("crypt-password", user.org);
        response.cryptSalt = cryptKey("crypt-salt", user.org);
        return response;
    }

    private User authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header != null && header.startsWith("Bearer ")
                ? sessions.get(header.substring(7).trim()) : null;
        if (session == null || session.expiresAt.isBefore(Instant.now())) {
            throw new HttpError(401, map("message", "Missing, unknown or expired token"));
        }
        return session.user;
    }

    /** The version after the last '/' of a user agent such as "BradaVexDrive-Desktop/0.1.0", or null. */
    static String desktopVersion(String userAgent) {
        if (userAgent == null || userAgent.indexOf('/') < 0) {
            return null;
        }
        String version = userAgent.substring(userAgent.lastIndexOf('/') + 1).trim().split("\\s+")[0];
        return version.matches("\\d+(\\.\\d+)*([-+].*)?") ? version : null;
    }

    /** Compares numeric parts, missing parts count as 0 and a suffix such as -SNAPSHOT is ignored. */
    static int compareVersions(String a, String b) {
        int[] x = versionParts(a);
        int[] y = versionParts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int[] versionParts(String version) {
        return Arrays.stream(version.trim().split("[-+]")[0].split("\\."))
                .mapToInt(part -> part.matches("\\d+") ? Integer.parseInt(part) : 0).toArray();
    }

    private String downloadUrl() {
        return downloadUrl != null ? downloadUrl : baseUrl() + "downloads/desktop";
    }

    private Map<String, Object> config() {
        return map("chunkSize", chunkSize, "maxChunks", MAX_CHUNKS,
                "maxEncryptedChunkOverhead", CHUNK_METADATA + IV + TAG, "maxParallelUploads", 1,
                "encryptionAlgorithm", "AES/GCM/NoPadding", "keyDerivationHashAlgorithm", "SHA-256",
                "encryptionIvLength", IV, "encryptionTagLengthBytes", TAG, "encryptionTagLengthBits", TAG * 8,
                "chunkMagic", "CTDC", "chunkVersion", 1, "chunkVersionOffset", 4, "chunkIndexOffset", 5,
                "chunkCountOffset", 9, "chunkPlainLengthOffset", 13, "chunkMetadataLength", CHUNK_METADATA,
                "chunkHeaderLength", CHUNK_METADATA + IV, "chunkMinimumEncryptedLength", CHUNK_METADATA + IV + TAG,
                "encryptedFileMagic", "CTDE", "encryptedFileVersion", 1,
                "encryptedFileHeaderLength", ENVELOPE_HEADER + IV,
                "encryptedFileMinimumLength", ENVELOPE_HEADER + IV + TAG);
    }

    private Object recordConsent(Call c) throws IOException {
        GdprConsentRequest request = c.body(GdprConsentRequest.class);
        if (request.consentValue == null || request.consentValue.isBlank()) {
            throw new HttpError(400, map("message", "consentValue is required"));
        }
        consents.add(request);
        GdprConsentResponse response = new GdprConsentResponse();
        response.id = ++lastId;
        response.status = "RECORDED";
        return response;
    }

    // ---- folders ----

    private Folder folder(Call c, long id) {
        Folder folder = folders.get(id);
        if (folder == null || folder.org != c.user.org) {
            throw new HttpError(404, map("message", "No folder " + id));
        }
        return folder;
    }

    private Folder newFolder(long org, Long parentId, String name, String systemType) {
        Folder folder = new Folder(++lastId, org);
        folder.parentId = parentId;
        folder.name = name;
        folder.systemType = systemType;
        folders.put(folder.id, folder);
        return folder;
    }

    private static FolderDto dto(Folder folder) {
        FolderDto dto = new FolderDto();
        dto.folderId = folder.id;
        dto.parentId = folder.parentId;
        dto.name = folder.name;
        dto.systemType = folder.systemType;
        return dto;
    }

    private List<FolderDto> folderTree(Call c) {
        Map<Long, FolderDto> mine = new LinkedHashMap<>();
        folders.values().stream().filter(f -> f.org == c.user.org).forEach(f -> mine.put(f.id, dto(f)));
        List<FolderDto> top = new ArrayList<>();
        mine.values().forEach(dto -> (dto.parentId == null ? top : mine.get(dto.parentId).children).add(dto));
        return top;
    }

    private FolderDto createFolder(Call c) {
        String parent = c.query("parentId");
        Long parentId = parent == null || parent.isBlank() ? null : folder(c, Long.parseLong(parent)).id;
        Folder folder = newFolder(c.user.org, parentId, requireName(c.query("name")), null);
        record(c, "CREATE_FOLDER", null, folder.id, folder.name);
        return dto(folder);
    }

    private FolderDto renameFolder(Call c) throws IOException {
        Folder folder = folder(c, c.id(0));
        folder.name = requireName(c.body(DriveDtos.RenameRequest.class).name);
        record(c, "RENAME_FOLDER", null, folder.id, folder.name);
        return dto(folder);
    }

    private FolderDto moveFolder(Call c) throws IOException {
        Folder folder = folder(c, c.id(0));
        Long target = c.body(MoveFileRequest.class).folderId;
        for (Long id = target; id != null; id = folder(c, id).parentId) {
            if (id == folder.id) {
                throw new HttpError(400, map("message", "A folder cannot move into itself or its subfolders"));
            }
        }
        folder.parentId = target;
        record(c, "MOVE_FOLDER", null, folder.id, folder.name);
        return dto(folder);
    }

    private Object deleteFolder(Call c) {
        Folder folder = folder(c, c.id(0));
        deleteTree(folder.id);
        record(c, "DELETE_FOLDER", null, folder.id, folder.name);
        return null;
    }

    private void deleteTree(long folderId) {
        for (Folder child : List.copyOf(folders.values())) {
            if (Objects.equals(child.parentId, folderId)) {
                deleteTree(child.id);
            }
        }
        files.values().removeIf(file -> file.folderId == folderId);
        folders.remove(folderId);
    }

    // ---- files: listing, chunked upload and download ----

    private StoredFile file(Call c, long id) {
        StoredFile file = files.get(id);
        if (file == null || file.org != c.user.org) {
            throw new HttpError(404, map("message", "No file " + id));
        }
        return file;
    }

    private StoredFile newFile(Call c, long folderId, String name) {
        StoredFile file = new StoredFile(++lastId, c.user.org);
        file.folderId = folderId;
        file.name = name;
        file.uploadedAt = Instant.now();
        files.put(file.id, file);
        return file;
    }

    /** New content: the revision goes up by one (a new file gets revision 1). */
    private static void setContent(StoredFile file, User user, String contentType, long size, String sha256Hex,
            boolean crypted) {
        file.contentType = contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType;
        file.size = size;
        file.sha256Hex = sha256Hex;
        file.crypted = crypted;
        file.revision++;
        file.contentModifiedAt = Instant.now();
        file.modifiedBy = user.id;
    }

    private static FileDto dto(StoredFile file) {
        FileDto dto = new FileDto();
        dto.fileId = file.id;
        dto.folderId = file.folderId;
        dto.name = file.name;
        dto.contentType = file.contentType;
        dto.sizeBytes = file.size;
        dto.crypted = file.crypted;
        dto.sha256Hex = file.sha256Hex;
        dto.revision = file.revision;
        dto.uploadedAt = file.uploadedAt;
        dto.contentModifiedAt = file.contentModifiedAt;
        dto.lastModifiedByUserId = file.modifiedBy;
        return dto;
    }

    private List<FileDto> listFiles(Call c) {
        long folderId = folder(c, c.id(0)).id;
        return files.values().stream().filter(f -> f.folderId == folderId).map(DriveServer::dto).toList();
    }

    private Object startUpload(Call c, Folder folder, StoredFile file) throws IOException {
        UploadRequest request = c.body(UploadRequest.class);
        if (file == null) {
            requireName(request.fileName);
        }
        if (request.chunkSize <= 0 || request.chunkSize > chunkSize || request.plainSize < 0
                || request.chunkCount > MAX_CHUNKS
                || request.chunkCount != Math.max(1, (request.plainSize + request.chunkSize - 1) / request.chunkSize)) {
            throw new HttpError(400, map("message", "plainSize, chunkSize (at most " + chunkSize
                    + ") and chunkCount do not agree"));
        }
        Upload upload = new Upload(UUID.randomUUID().toString(), c.user, folder == null ? null : folder.id,
                file == null ? null : file.id, request, new byte[request.chunkCount][]);
        uploads.put(upload.id, upload);
        return map("uploadId", upload.id, "chunkSize", request.chunkSize, "chunkCount", request.chunkCount);
    }

    private Upload upload(Call c, String id) {
        Upload upload = uploads.get(id);
        if (upload == null || upload.user.org != c.user.org) {
            throw new HttpError(404, map("message", "No upload " + id));
        }
        return upload;
    }

    /** Keeps the chunk as sent after checking its plain CTDC header (magic, version, index, count, length). */
    private Object putChunk(Call c) {
        Upload upload = upload(c, c.vars.get(0));
        int index = Integer.parseInt(c.vars.get(1));
        int count = upload.chunks.length;
        if (index < 0 || index >= count) {
            throw new HttpError(400, map("message", "Chunk index " + index + " outside 0.." + (count - 1)));
        }
        UploadRequest request = upload.request;
        long plainLength = Math.min(request.chunkSize, request.plainSize - (long) index * request.chunkSize);
        byte[] chunk = c.body;
        ByteBuffer header = ByteBuffer.wrap(chunk);
        if (chunk.length != CHUNK_METADATA + IV + TAG + plainLength || !startsWith(chunk, CHUNK_MAGIC) || chunk[4] != 1
                || header.getInt(5) != index || header.getInt(9) != count || header.getInt(13) != plainLength) {
            throw new HttpError(400, map("message", "Chunk " + index + " is not the expected CTDC chunk"));
        }
        upload.chunks[index] = chunk;
        return null;
    }

    private FileDto completeUpload(Call c) throws IOException {
        Upload upload = upload(c, c.vars.get(0));
        for (int i = 0; i < upload.chunks.length; i++) {
            if (upload.chunks[i] == null) {
                throw new HttpError(400, map("message", "Chunk " + i + " was not uploaded"));
            }
        }
        String sha256Hex = c.body(JsonNode.class).path("sha256Hex").asText("");
        if (!sha256Hex.matches("[0-9a-fA-F]{64}")) {
            throw new HttpError(400, map("message", "sha256Hex must be 64 hex digits"));
        }
        StoredFile file = upload.fileId == null
                ? newFile(c, folder(c, upload.folderId).id, upload.request.fileName)
                : file(c, upload.fileId);
        setContent(file, c.user, upload.request.contentType, upload.request.plainSize, sha256Hex.toLowerCase(), true);
        file.chunks = List.of(upload.chunks);
        file.chunkSize = upload.request.chunkSize;
        file.legacy = null;
        uploads.remove(upload.id);
        record(c, upload.fileId == null ? "UPLOAD" : "UPDATE_CONTENT", file.id, file.folderId, file.name);
        return dto(file);
    }

    private Object manifest(Call c) {
        StoredFile file = file(c, c.id(0));
        if (file.chunks == null) {
            throw new HttpError(404, map("message", "File " + file.id + " was not uploaded in chunks"));
        }
        record(c, "DOWNLOAD", file.id, file.folderId, file.name);
        return map("fileId", file.id, "fileName", file.name, "contentType", file.contentType,
                "plainSize", file.size, "chunkSize", file.chunkSize, "chunkCount", file.chunks.size());
    }

    private Reply chunk(Call c) {
        StoredFile file = file(c, c.id(0));
        int index = Integer.parseInt(c.vars.get(1));
        if (file.chunks == null || index < 0 || index >= file.chunks.size()) {
            throw new HttpError(404, map("message", "File " + file.id + " has no chunk " + index));
        }
        return new Reply(200, "application/octet-stream", file.chunks.get(index), Map.of());
    }

    // ---- files: legacy single-envelope upload and download ----

    /** Stores the file part as sent: a CTDE envelope when crypted is true (never decrypted here). */
    private FileDto legacyUpload(Call c) throws NoSuchAlgorithmException {
        Folder folder = folder(c, c.id(0));
        Map<String, Part> parts = multipart(c.exchange.getRequestHeaders().getFirst("Content-Type"), c.body);
        Part part = parts.get("file");
        if (part == null || part.fileName == null || part.fileName.isBlank()) {
            throw new HttpError(400, map("message", "The multipart body needs a 'file' part with a filename"));
        }
        Part cryptedPart = parts.get("crypted");
        boolean crypted = cryptedPart != null
                && "true".equalsIgnoreCase(new String(cryptedPart.data, StandardCharsets.UTF_8).trim());
        int overhead = ENVELOPE_HEADER + IV + TAG;
        if (crypted && (part.data.length < overhead || !startsWith(part.data, ENVELOPE_MAGIC) || part.data[4] != 1)) {
            throw new HttpError(400, map("message", "An encrypted file must be a CTDE version 1 envelope"));
        }
        StoredFile file = newFile(c, folder.id, part.fileName);
        String sha256Hex = crypted ? null
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(part.data));
        setContent(file, c.user, part.contentType, crypted ? part.data.length - overhead : part.data.length,
                sha256Hex, crypted);
        file.legacy = part.data;
        record(c, "UPLOAD", file.id, file.folderId, file.name);
        return dto(file);
    }

    private Reply legacyDownload(Call c) {
        StoredFile file = file(c, c.id(0));
        if (file.legacy == null) {
            throw new HttpError(404, map("message", "File " + file.id + " is stored in chunks; use its manifest"));
        }
        record(c, "DOWNLOAD", file.id, file.folderId, file.name);
        String header = "attachment; filename=\"" + file.name.replaceAll("[^\\x20-\\x7e]", "_")
                .replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (!file.name.matches("[\\x20-\\x7e&&[^;\"\\\\]]*")) {
            header += "; filename*=UTF-8''" + URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20");
        }
        return new Reply(200, file.contentType, file.legacy, Map.of("Content-Disposition", header));
    }

    /** Splits a multipart/form-data body at the boundary named in its Content-Type. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        String header = contentType == null ? "" : contentType;
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(header);
        if (!header.toLowerCase().startsWith("multipart/form-data") || !boundary.find()) {
            throw new HttpError(400, map("message", "Expected multipart/form-data with a boundary"));
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // With a CRLF in front, the first delimiter looks like all the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && !(at + delimiter.length + 1 < data.length
                && data[at + delimiter.length] == '-' && data[at + delimiter.length + 1] == '-')) {
            int headersStart = at + delimiter.length;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                throw new HttpError(400, map("message", "Malformed multipart body"));
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(headers);
            parts.put(headerParameter(headers, "name"), new Part(headerParameter(headers, "filename"),
                    type.find() ? type.group(1) : null, Arrays.copyOfRange(data, headersEnd + 4, next)));
            at = next;
        }
        return parts;
    }

    private static String headerParameter(String headers, String name) {
        Matcher matcher = Pattern.compile("(?i);\\s*" + name + "=\"((?:\\\\.|[^\"\\\\])*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
    }

    // ---- files: rename, move, delete ----

    private FileDto renameFile(Call c) throws IOException {
        StoredFile file = file(c, c.id(0));
        file.name = requireName(c.body(DriveDtos.RenameRequest.class).name);
        record(c, "RENAME_FILE", file.id, file.folderId, file.name);
        return dto(file);
    }

    private FileDto moveFile(Call c) throws IOException {
        StoredFile file = file(c, c.id(0));
        Long target = c.body(MoveFileRequest.class).folderId;
        if (target == null) {
            throw new HttpError(400, map("message", "folderId is required"));
        }
        file.folderId = folder(c, target).id;
        record(c, "MOVE_FILE", file.id, file.folderId, file.name);
        return dto(file);
    }

    private Object deleteFile(Call c) {
        StoredFile file = file(c, c.id(0));
        files.remove(file.id);
        record(c, "DELETE_FILE", file.id, file.folderId, file.name);
        return null;
    }

    // ---- OCR and document generation ----

    private OcrDto ocrRecord(Call c, long fileId) {
        for (OcrDto record : ocrRecords) {
            if (record.organizationId == c.user.org && record.fileId == fileId) {
                return record;
            }
        }
        OcrDto record = new OcrDto();
        record.idOcr = ++lastId;
        record.organizationId = c.user.org;
        record.fileId = fileId;
        ocrRecords.add(record);
        return record;
    }

    private OcrDto queueOcr(Call c) {
        OcrDto record = ocrRecord(c, file(c, c.id(0)).id);
        record.status = "PENDING";
        return record;
    }

    private OcrDto updateOcr(Call c) throws IOException {
        OcrDto sent = c.body(OcrDto.class);
        OcrDto record = ocrRecord(c, file(c, c.id(0)).id);
        record.status = sent.status;
        record.type = sent.type;
        record.processor = sent.processor;
        record.rawText = sent.rawText;
        return record;
    }

    /** A plain stand-in for document generation: a copy of the file in the GENERATED system folder. */
    private List<FileDto> generateDocuments(Call c) {
        StoredFile source = file(c, c.id(0));
        String generated = SystemFolderType.GENERATED.name();
        Folder folder = folders.values().stream()
                .filter(f -> f.org == c.user.org && generated.equals(f.systemType)).findFirst()
                .orElseGet(() -> newFolder(c.user.org, null, "Generated", generated));
        StoredFile copy = newFile(c, folder.id, source.name);
        setContent(copy, c.user, source.contentType, source.size, source.sha256Hex, source.crypted);
        copy.chunks = source.chunks;
        copy.chunkSize = source.chunkSize;
        copy.legacy = source.legacy;
        record(c, "GENERATE_DOCUMENT", copy.id, copy.folderId, copy.name);
        return List.of(dto(copy));
    }

    // ---- sync history ----

    /** Records a successful change or transfer when the request carries the sync metadata header. */
    private void record(Call c, String action, Long fileId, Long folderId, String name) {
        String raw = c.exchange.getRequestHeaders().getFirst(SYNC_HEADER);
        if (raw == null || raw.isBlank()) {
            return;
        }
        JsonNode metadata;
        try {
            metadata = json.readTree(raw);
        } catch (IOException e) {
            metadata = MissingNode.getInstance();
        }
        DesktopSyncHistoryDto entry = new DesktopSyncHistoryDto();
        entry.desktopSyncHistoryId = ++lastId;
        entry.organizationId = c.user.org;
        entry.appUserId = c.user.id;
        entry.deviceId = metadata.path("deviceId").textValue();
        entry.deviceName = metadata.path("deviceName").textValue();
        entry.itemType = Objects.requireNonNullElse(metadata.path("itemType").textValue(),
                fileId != null ? "FILE" : "FOLDER");
        entry.itemName = Objects.requireNonNullElse(metadata.path("itemName").textValue(), name);
        entry.relativePath = metadata.path("relativePath").textValue();
        entry.fileId = fileId;
        entry.folderId = folderId;
        entry.action = action;
        entry.status = "SUCCESS";
        entry.jsonValue = raw;
        entry.createdAt = Instant.now();
        history.add(entry);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
            synchronized (this) {
                reply = dispatch(exchange, path, body);
            }
        } catch (HttpError e) {
            reply = jsonReply(e.status, e.body);
        } catch (IllegalArgumentException | JsonProcessingException e) {
            reply = jsonReply(400, map("message", "Bad request: " + e.getMessage()));
        } catch (Exception e) {
            reply = jsonReply(500, map("message", String.valueOf(e)));
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body;
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(HttpExchange exchange, String path, byte[] body) throws Exception {
        String[] segments = path.split("/");
        for (Route route : routes) {
            List<String> vars = route.match(exchange.getRequestMethod(), segments);
            if (vars != null) {
                Call call = new Call(exchange, body, vars, route.authenticated ? authenticate(exchange) : null);
                Object result = route.handler.handle(call);
                return result instanceof Reply reply ? reply
                        : result == null ? new Reply(204, null, null, Map.of()) : jsonReply(200, result);
            }
        }
        throw new HttpError(404, map("message", "No such path: " + exchange.getRequestMethod() + " " + path));
    }

    private Reply jsonReply(int status, Object body) throws JsonProcessingException {
        return new Reply(status, "application/json", json.writeValueAsBytes(body), Map.of());
    }

    private static String requireName(String name) {
        if (name == null || name.isBlank()) {
            throw new HttpError(400, map("message", "A name is required"));
        }
        return name;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, String[] pattern, boolean authenticated, Handler handler) {
        Route(String method, String pattern, boolean authenticated, Handler handler) {
            this(method, pattern.split("/"), authenticated, handler);
        }

        /** The values of the '*' segments, or null when the request is not for this route. */
        List<String> match(String requestMethod, String[] segments) {
            if (!method.equals(requestMethod) || segments.length != pattern.length) {
                return null;
            }
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*") && !segments[i].isEmpty()) {
                    vars.add(URLDecoder.decode(segments[i], StandardCharsets.UTF_8));
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private final class Call {
        final HttpExchange exchange;
        final byte[] body;
        final List<String> vars;
        final User user;

        Call(HttpExchange exchange, byte[] body, List<String> vars, User user) {
            this.exchange = exchange;
            this.body = body;
            this.vars = vars;
            this.user = user;
        }

        long id(int index) {
            return Long.parseLong(vars.get(index));
        }

        <T> T body(Class<T> type) throws IOException {
            return json.readValue(body, type);
        }

        String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8).equals(name)) {
                    return keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    static final class HttpError extends RuntimeException {
        final int status;
        final Object body;

        HttpError(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("message")));
            this.status = status;
            this.body = body;
        }
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    }

    private record User(long id, String name, String password, long org) {
    }

    private record Session(User user, Instant expiresAt) {
    }

    record Part(String fileName, String contentType, byte[] data) {
    }

    /** The JSON body of an upload start, as BradaVexDriveClient sends it. */
    private static final class UploadRequest {
        public String fileName;
        public String contentType;
        public long plainSize;
        public int chunkSize;
        public int chunkCount;
    }

    private record Upload(String id, User user, Long folderId, Long fileId, UploadRequest request, byte[][] chunks) {
    }

    private static final class Folder {
        final long id;
        final long org;
        Long parentId;
        String name;
        String systemType;

        Folder(long id, long org) {
            this.id = id;
            this.org = org;
        }
    }

    private static final class StoredFile {
        final long id;
        final long org;
        long folderId;
        String name;
        String contentType;
        String sha256Hex;
        long size;
        long revision;
        boolean crypted;
        Instant uploadedAt;
        Instant contentModifiedAt;
        Long modifiedBy;
        List<byte[]> chunks;
        int chunkSize;
        byte[] legacy;

        StoredFile(long id, long org) {
            this.id = id;
            this.org = org;
        }
    }
}
