/*
 * Client for a drive REST API built on java.net.http and Jackson. It logs in, manages folders and
 * files, uploads files as AES-GCM-encrypted chunks and downloads them again, decrypting either
 * chunked content or a single encrypted envelope. State shared across calls: the bearer token, the
 * crypt password and the salt (stored by login or the setters), a lazily cached server config and
 * an optional sync-metadata header. Every request is built by baseRequest and sent through one
 * send helper, which turns a non-2xx status into BradaVexDriveClientException. Authenticated and
 * encrypting calls need login (or the setters) first, or they throw IllegalStateException before
 * any network traffic.
 */
package com.bradavex.drive.client;

import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.GdprConsentRequest;
import com.bradavex.drive.database.dto.GdprConsentResponse;
import com.bradavex.drive.database.dto.LoginRequest;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.DriveDtos.OcrDto;
import com.bradavex.drive.database.dto.RenameRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Session fields are volatile and set without locks, so a token or key set on one thread is seen
 * by requests on another; a request reads each field once when it is built or encrypted.
 */
public class BradaVexDriveClient {

	private final URI baseUri;
	private final HttpClient httpClient;
	private final ObjectMapper objectMapper;
	private final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Sent as "Authorization: Bearer ..." only for authenticated requests; null or blank makes
	 * baseRequest throw IllegalStateException.
	 */
	private volatile String bearerToken;
	/**
	 * The password and salt are concatenated and hashed into the single AES key used for every
	 * chunk and envelope, so both must match the values used when the content was uploaded.
	 */
	private volatile String cryptPassword;
	private volatile String cryptSalt;
	/**
	 * Filled on the first getApplicationConfig call and then reused for the life of this client;
	 * it is never refreshed.
	 */
	private volatile ApplicationConfig applicationConfig;
	/**
	 * When non-blank, baseRequest attaches it as a header to every request, authenticated or not,
	 * until it is cleared.
	 */
	private volatile String desktopSyncMetadataJson;
	@Autowired
	private LoginRequest loginRequest;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Prefix of every request path, resolved relative to the base URI; it must not start with "/",
	 * or URI resolution would drop the base URI's own path.
	 */
	String appName="application-0.1.0-SNAPSHOT";

	/**
	 * Connect timeout is 20 seconds; each request also gets a 60-second timeout in baseRequest.
	 */
	public BradaVexDriveClient(String baseUrl) {
		this(baseUrl, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(), null);
	}

	public BradaVexDriveClient(String baseUrl, String bearerToken) {
		this(baseUrl, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(), bearerToken);
	}

	/**
	 * A null bearerToken is allowed here; only authenticated calls later require one.
	 */
	public BradaVexDriveClient(String baseUrl, HttpClient httpClient, String bearerToken) {
		this.baseUri = normalizeBaseUri(baseUrl);
		this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
		this.objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
		this.bearerToken = bearerToken;
	}

	public String getBearerToken() {
		return bearerToken;
	}

	public void setBearerToken(String bearerToken) {
		this.bearerToken = bearerToken;
	}

	public String getCryptPassword() {
		return cryptPassword;
	}

	public void setCryptPassword(String cryptPassword) {
		this.cryptPassword = cryptPassword;
	}

	public String getCryptSalt() {
		return cryptSalt;
	}

	public void setCryptSalt(String cryptSalt) {
		this.cryptSalt = cryptSalt;
	}

	public void setDesktopSyncMetadataJson(String desktopSyncMetadataJson) {
		this.desktopSyncMetadataJson = desktopSyncMetadataJson;
	}

	public void clearDesktopSyncMetadataJson() {
		this.desktopSyncMetadataJson = null;
	}

	public LoginResponse login(String username, String password) {
		return login(username, password, null, null);
	}

	/**
	 * Sends the credentials unauthenticated, then stores the returned token, crypt password and
	 * salt, replacing any earlier session. A failed login throws before any field changes.
	 */
	public LoginResponse login(String username, String password, String ipAddress, String userAgent) {
		LoginResponse response = postJson(appName+"/api/drive/auth/login", new LoginRequest(username, password, ipAddress, userAgent), LoginResponse.class,
				false);
		this.bearerToken = response.token;
		this.cryptPassword = response.cryptPassword;
		this.cryptSalt = response.cryptSalt;
		return response;
	}

	/**
	 * Reads the volatile field once into a local so a null check and return see the same value.
	 * Two threads racing on the first call may both fetch; the last write wins and each returns a
	 * complete config.
	 */
	public ApplicationConfig getApplicationConfig() {
		ApplicationConfig config = applicationConfig;
		if (config == null) {
			config = getJson(appName+"/api/config", new TypeReference<ApplicationConfig>() {
			}, false);
			applicationConfig = config;
		}
		return config;
	}

	public DesktopVersionResponse getDesktopVersion() {
		return getJson(appName+"/api/drive/desktop/version", new TypeReference<DesktopVersionResponse>() {
		}, false);
	}

	public List<DesktopSyncHistoryDto> getDesktopSyncHistory() {
		return getJson(appName+"/api/drive/desktop-sync-history", new TypeReference<List<DesktopSyncHistoryDto>>() {
		}, true);
	}

	public GdprConsentResponse recordGdprConsent(GdprConsentRequest request) {
		return postJson(appName+"/api/drive/public/gdpr-consents", request, GdprConsentResponse.class, false);
	}

	public List<FolderDto> getFolders() {
		return getJson(appName+"/api/drive/folders", new TypeReference<List<FolderDto>>() {
		}, true);
	}

	public List<OcrDto> getAllOcr() {
		return getJson(appName+"/api/drive/ocr/getAll", new TypeReference<List<OcrDto>>() {
		}, true);
	}

	public void updateOCR(Long fileId, OcrDto ocrDto) {
		putJson(appName+"/api/drive/ocr/updateOCR/" + fileId, ocrDto, true);
	}

	public FolderDto createFolder(Long parentId, String name) {
		// The name is form-encoded, so "My Docs" becomes "My+Docs"; parentId is added only when
		// non-null, so a null parent sends no parentId at all.
		StringBuilder path = new StringBuilder(appName+"/api/drive/folders?name=").append(url(name));
		if (parentId != null) {
			path.append("&parentId=").append(parentId);
		}
		return postNoBody(path.toString(), FolderDto.class, true);
	}

	public void renameFolder(Long folderId, String newName) {
		putJson(appName+"/api/drive/folders/" + folderId + "/rename", new RenameRequest(newName), true);
	}

	public FolderDto moveFolder(Long folderId, Long destinationParentId) {
		return putJsonForJson(appName+"/api/drive/folders/" + folderId + "/move", new MoveFilePayload(destinationParentId),
				FolderDto.class, true);
	}

	public void deleteFolder(Long folderId) {
		HttpRequest request = baseRequest(appName+"/api/drive/folders/" + folderId, true).DELETE().build();
		sendForVoid(request);
	}

	public List<FileDto> getFiles(Long folderId) {
		return getJson(appName+"/api/drive/folders/" + folderId + "/files", new TypeReference<List<FileDto>>() {
		}, true);
	}

	public FileDto uploadFile(Long folderId, Path filePath) {
		return uploadFile(folderId, filePath, true);
	}

	/**
	 * Only the encrypted path exists: false is rejected before any I/O, and true goes through the
	 * chunked upload.
	 */
	public FileDto uploadFile(Long folderId, Path filePath, boolean crypted) {
		if (!crypted) {
			throw new IllegalArgumentException(
					"The current backend requires encrypted uploads. Pass true or use uploadFile(folderId, filePath).");
		}
		return uploadChunkedFile(folderId, filePath);
	}

	public FileDto uploadChunkedFile(Long folderId, Path filePath) {
		return uploadChunkedFile(folderId, null, filePath);
	}

	/**
	 * Same chunked protocol, but initialized under the file's uploads path instead of a folder's,
	 * so the server replaces that file's content.
	 */
	public FileDto replaceFileContent(Long fileId, Path filePath) {
		return uploadChunkedFile(null, fileId, filePath);
	}

	/**
	 * Three steps, in order: POST an init request to get an uploadId, PUT each encrypted chunk by
	 * index, then POST the plaintext SHA-256 to complete. Exactly one of folderId and fileId is
	 * expected non-null; fileId decides which init path is used.
	 */
	private FileDto uploadChunkedFile(Long folderId, Long fileId, Path filePath) {
		try {
			ApplicationConfig config = getApplicationConfig();
			long plainSize = Files.size(filePath);
			// A config chunk size of zero or less falls back to 64 MiB. The same chunk size and
			// count go into the init request and into every chunk's metadata.
			int chunkSize = config.chunkSize > 0 ? config.chunkSize : 64 * 1024 * 1024;
			// Ceiling division: a 150 MiB file with 64 MiB chunks gives (150+63)/64 = 3 chunks. An
			// empty file still gets one chunk, of zero bytes.
			int chunkCount = (int) Math.max(1L, (plainSize + chunkSize - 1L) / chunkSize);
			String fileName = filePath.getFileName().toString();
			String contentType = Optional.ofNullable(Files.probeContentType(filePath))
					.orElse("application/octet-stream");
			ChunkedUploadInitRequest initRequest = new ChunkedUploadInitRequest(fileName, contentType, plainSize,
					chunkSize, chunkCount);
			String initializePath = fileId == null
					? appName+"/api/drive/folders/" + folderId + "/uploads"
					: appName+"/api/drive/files/" + fileId + "/uploads";
			ChunkedUploadInitResponse initResponse = postJson(
					initializePath,
					initRequest, ChunkedUploadInitResponse.class, true);

			MessageDigest plaintextDigest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = Files.newInputStream(filePath)) {
				for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
					// The last chunk holds the remainder: for 150 MiB that is 150 - 2*64 = 22 MiB.
					// The long cast keeps chunkIndex*chunkSize from overflowing int.
					int expectedLength = (int) Math.min(chunkSize, plainSize - ((long) chunkIndex * chunkSize));
					byte[] plainChunk = input.readNBytes(expectedLength);
					// readNBytes returns fewer bytes only at end of stream, which means the file
					// shrank after Files.size was read; the upload stops rather than send a count
					// that disagrees with the init request.
					if (plainChunk.length != expectedLength) {
						throw new IOException("Unexpected end of file while reading " + filePath);
					}
					// The digest covers plaintext in chunk order, so the hash sent at completion
					// is of the whole original file, not of the ciphertext.
					plaintextDigest.update(plainChunk);
					byte[] encryptedChunk = encryptChunk(plainChunk, chunkIndex, chunkCount, config);
					// Chunks are sent one after another; a failure partway leaves the upload
					// uncompleted, because the complete call is never reached.
					putBytes(appName+"/api/drive/uploads/" + initResponse.uploadId + "/chunks/" + chunkIndex,
							encryptedChunk,
							"application/octet-stream", true);
				}
			}

			String sha256Hex = HexFormat.of().formatHex(plaintextDigest.digest());
			return postJson(appName+"/api/drive/uploads/" + initResponse.uploadId + "/complete",
					new ChunkedUploadCompleteRequest(sha256Hex), FileDto.class, true);
		} catch (IOException e) {
			throw new RuntimeException("Could not upload file: " + filePath, e);
		} catch (Exception e) {
			throw new RuntimeException("BradaVex Drive chunked upload failed", e);
		}
	}

	/**
	 * Single-request multipart upload of the whole file wrapped in one encrypted envelope; the
	 * whole file and its ciphertext are held in memory.
	 */
	public FileDto uploadLegacyEncryptedFile(Long folderId, Path filePath) {
		String path = appName+"/api/drive/folders/" + folderId + "/files";
		// A random UUID in the boundary makes it very unlikely to appear inside the encrypted
		// bytes.
		String boundary = "----BradaVexDriveClient" + UUID.randomUUID();
		byte[] body = multipartBody(boundary, filePath, true);
		HttpRequest.Builder builder = baseRequest(path, true)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));
		return sendForJson(builder.build(), FileDto.class);
	}

	public FileDto uploadEncryptedFile(Long folderId, Path filePath) {
		return uploadFile(folderId, filePath, true);
	}

	public void renameFile(Long fileId, String newName) {
		putJson(appName+"/api/drive/files/" + fileId + "/rename", new RenameRequest(newName), true);
	}

	public FileDto moveFile(Long fileId, Long destinationFolderId) {
		return putJsonForJson(appName+"/api/drive/files/" + fileId + "/move", new MoveFilePayload(destinationFolderId),
				FileDto.class, true);
	}

	public List<FileDto> generateDocuments(Long fileId) {
		return postNoBody(appName+"/api/drive/files/generateDocuments/" + fileId, new TypeReference<List<FileDto>>() {
		}, true);
	}

	public void ocrFile(Long fileId) {
		HttpRequest request = baseRequest(appName+"/api/drive/files/ocrFile/" + fileId, true)
				.POST(HttpRequest.BodyPublishers.noBody())
				.build();
		sendForVoid(request);
	}

	/**
	 * Downloads a file by reconstructing it from encrypted chunks when a chunk
	 * manifest is available, otherwise through the legacy one-CTDE-envelope
	 * download.
	 */
	public DownloadedFile downloadFile(Long fileId) {
		// Any failure of the manifest lookup, not only its absence, routes the download to the
		// legacy endpoint.
		Optional<ChunkedFileManifest> manifest = getChunkedFileManifestIfAvailable(fileId);
		if (manifest.isPresent()) {
			return downloadChunkedFile(manifest.get());
		}
		return downloadLegacyFile(fileId);
	}

	public ChunkedFileManifest getChunkedFileManifest(Long fileId) {
		return getJson(appName+"/api/drive/files/" + fileId + "/manifest", new TypeReference<ChunkedFileManifest>() {
		}, true);
	}

	public DownloadedFile downloadChunkedFile(Long fileId) {
		return downloadChunkedFile(getChunkedFileManifest(fileId));
	}

	/**
	 * Fetches chunks 0..chunkCount-1 in order and appends each decrypted chunk, so the whole file
	 * is held in memory. decryptChunk rejects a chunk whose embedded index or count differs from
	 * the loop's, so misplaced chunks fail instead of being spliced in.
	 */
	private DownloadedFile downloadChunkedFile(ChunkedFileManifest manifest) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			ApplicationConfig config = getApplicationConfig();
			for (int chunkIndex = 0; chunkIndex < manifest.chunkCount; chunkIndex++) {
				HttpRequest request = baseRequest(appName+"/api/drive/files/" + manifest.fileId + "/chunks/" + chunkIndex, true)
						.header("Accept", "application/octet-stream")
						.GET()
						.build();
				byte[] encryptedChunk = sendForBytes(request);
				byte[] plainChunk = decryptChunk(encryptedChunk, chunkIndex, manifest.chunkCount, config);
				out.write(plainChunk);
			}
			return new DownloadedFile(manifest.fileName, manifest.contentType, out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("BradaVex Drive chunked file download failed", e);
		} catch (BradaVexDriveClientException | IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Could not decrypt downloaded chunks", e);
		}
	}

	private DownloadedFile downloadLegacyFile(Long fileId) {
		HttpRequest request = baseRequest(appName+"/api/drive/files/download/" + fileId, true)
				.header("Accept", "*/*")
				.GET()
				.build();
		try {
			HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			// The error body is decoded as UTF-8 text so the exception carries readable server
			// output; a null body becomes empty.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				String errorBody = new String(response.body() == null ? new byte[0] : response.body(),
						StandardCharsets.UTF_8);
				throw new BradaVexDriveClientException("BradaVex Drive API request failed",
						response.statusCode(), errorBody);
			}
			// Falls back to "application/octet-stream" without a Content-Type header, and to
			// "download-<id>" when Content-Disposition is absent or yields a blank name.
			String contentType = response.headers().firstValue("Content-Type").orElse("application/octet-stream");
			String fileName = response.headers().firstValue("Content-Disposition")
					.map(BradaVexDriveClient::filenameFromContentDisposition)
					.filter(value -> value != null && !value.isBlank())
					.orElse("download-" + fileId);
			// Only bodies starting with the envelope magic and version byte 1 are decrypted;
			// anything else is returned as received.
			byte[] bytes = decryptFileEnvelopeIfNeeded(response.body());
			return new DownloadedFile(fileName, contentType, bytes);
		} catch (IOException e) {
			throw new RuntimeException("BradaVex Drive file download failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("BradaVex Drive file download was interrupted", e);
		} catch (BradaVexDriveClientException | IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Could not decrypt downloaded file", e);
		}
	}

	/**
	 * If the target is an existing directory, the server-supplied name is resolved inside it;
	 * otherwise the target itself is the file path.
	 */
	public Path downloadFile(Long fileId, Path targetDirectoryOrFile) {
		DownloadedFile downloadedFile = downloadFile(fileId);
		try {
			boolean directoryTarget = Files.isDirectory(targetDirectoryOrFile);
			Path target = directoryTarget
					? targetDirectoryOrFile.resolve(downloadedFile.getFileName())
					: targetDirectoryOrFile;
			if (directoryTarget) {
				Path base = targetDirectoryOrFile.toAbsolutePath().normalize();
				Path resolved = target.toAbsolutePath().normalize();
				// Normalizing both paths rejects names that leave the directory, such as "../x",
				// and names that resolve to the directory itself, such as ".".
				if (!resolved.startsWith(base) || resolved.equals(base)) {
					throw new IOException("Downloaded file name is not a plain file name: "
							+ downloadedFile.getFileName());
				}
			}
			Path parent = target.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Files.write with default options creates the file or truncates an existing one.
			Files.write(target, downloadedFile.getBytes());
			return target;
		} catch (IOException e) {
			throw new RuntimeException("Could not write downloaded file to " + targetDirectoryOrFile, e);
		}
	}

	public String downloadFileAsString(Long fileId) {
		// Bytes that are not valid UTF-8 are replaced with the replacement character rather than
		// raising an error.
		return new String(downloadFile(fileId).getBytes(), StandardCharsets.UTF_8);
	}

	public String downloadFileForOCR(Long fileId) {
		return downloadFileAsString(fileId);
	}

	public void deleteFile(Long fileId) {
		HttpRequest request = baseRequest(appName+"/api/drive/files/" + fileId, true).DELETE().build();
		sendForVoid(request);
	}

	/**
	 * The JSON helpers below differ only in method and body; all share baseRequest for headers and
	 * sendForBody for status checks.
	 */
	private <T> T getJson(String path, TypeReference<T> type, boolean authenticated) {
		HttpRequest request = baseRequest(path, authenticated).GET().build();
		return sendForJson(request, type);
	}

	/**
	 * Serialization failures surface as IOException from Jackson and are wrapped; HTTP errors pass
	 * through from sendForJson unchanged.
	 */
	private <T> T postJson(String path, Object payload, Class<T> responseType, boolean authenticated) {
		try {
			HttpRequest request = baseRequest(path, authenticated)
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
					.build();
			return sendForJson(request, responseType);
		} catch (IOException e) {
			throw new RuntimeException("Could not serialize request payload", e);
		}
	}

	private <T> T postNoBody(String path, Class<T> responseType, boolean authenticated) {
		HttpRequest request = baseRequest(path, authenticated)
				.POST(HttpRequest.BodyPublishers.noBody())
				.build();
		return sendForJson(request, responseType);
	}

	private <T> T postNoBody(String path, TypeReference<T> responseType, boolean authenticated) {
		HttpRequest request = baseRequest(path, authenticated)
				.POST(HttpRequest.BodyPublishers.noBody())
				.build();
		return sendForJson(request, responseType);
	}

	private void putJson(String path, Object payload, boolean authenticated) {
		try {
			HttpRequest request = baseRequest(path, authenticated)
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
					.build();
			sendForVoid(request);
		} catch (IOException e) {
			throw new RuntimeException("Could not serialize request payload", e);
		}
	}

	private <T> T putJsonForJson(String path, Object payload, Class<T> responseType, boolean authenticated) {
		try {
			HttpRequest request = baseRequest(path, authenticated)
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
					.build();
			return sendForJson(request, responseType);
		} catch (IOException e) {
			throw new RuntimeException("Could not serialize request payload", e);
		}
	}

	private void putBytes(String path, byte[] payload, String contentType, boolean authenticated) {
		HttpRequest request = baseRequest(path, authenticated)
				.header("Content-Type", contentType)
				.PUT(HttpRequest.BodyPublishers.ofByteArray(payload))
				.build();
		sendForVoid(request);
	}

	/**
	 * Builds the request with an Accept of JSON by default; callers that need bytes add a second
	 * Accept value. With authenticated=true the token check happens here, so a missing token fails
	 * before any send.
	 */
	private HttpRequest.Builder baseRequest(String path, boolean authenticated) {
		// With a base path "/ctx" normalized to "/ctx/", the path "app/api/config" resolves to
		// "/ctx/app/api/config".
		HttpRequest.Builder builder = HttpRequest.newBuilder(baseUri.resolve(path))
				.timeout(Duration.ofSeconds(60))
				.header("Accept", "application/json");
		if (authenticated) {
			String token = Optional.ofNullable(bearerToken)
					.filter(value -> !value.isBlank())
					.orElseThrow(() -> new IllegalStateException(
							"Bearer token is missing. Call login(...) or setBearerToken(...) first."));
			builder.header("Authorization", "Bearer " + token);
		}
		// Read once into a local so the null check and the header use the same value if another
		// thread clears it meanwhile.
		String syncMetadata = desktopSyncMetadataJson;
		if (syncMetadata != null && !syncMetadata.isBlank()) {
			builder.header("X-TailorDrive-Sync-Metadata", syncMetadata);
		}
		return builder;
	}

	/**
	 * A body that cannot be mapped is included in the exception message to show what the server
	 * returned.
	 */
	private <T> T sendForJson(HttpRequest request, Class<T> responseType) {
		String body = sendForBody(request);
		try {
			return objectMapper.readValue(body, responseType);
		} catch (IOException e) {
			throw new RuntimeException("Could not deserialize response as " + responseType.getSimpleName() + ": " + body, e);
		}
	}

	private <T> T sendForJson(HttpRequest request, TypeReference<T> responseType) {
		String body = sendForBody(request);
		try {
			return objectMapper.readValue(body, responseType);
		} catch (IOException e) {
			throw new RuntimeException("Could not deserialize response: " + body, e);
		}
	}

	/**
	 * Still checks the status; only the body is discarded.
	 */
	private void sendForVoid(HttpRequest request) {
		sendForBody(request);
	}

	/**
	 * Byte variant of sendForBody for chunk downloads: same status rule, with the error body
	 * decoded as UTF-8 and a null body becoming empty.
	 */
	private byte[] sendForBytes(HttpRequest request) {
		try {
			HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				String errorBody = new String(response.body() == null ? new byte[0] : response.body(),
						StandardCharsets.UTF_8);
				throw new BradaVexDriveClientException("BradaVex Drive API request failed",
						response.statusCode(), errorBody);
			}
			return response.body() == null ? new byte[0] : response.body();
		} catch (IOException e) {
			throw new RuntimeException("BradaVex Drive API request failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("BradaVex Drive API request was interrupted", e);
		}
	}

	private String sendForBody(HttpRequest request) {
		try {
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any status outside 200-299 becomes BradaVexDriveClientException carrying the
			// status and raw body.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new BradaVexDriveClientException("BradaVex Drive API request failed",
						response.statusCode(), response.body());
			}
			// A null body maps to "", so JSON callers then fail in Jackson with that empty body in
			// the message.
			return response.body() == null ? "" : response.body();
		} catch (IOException e) {
			throw new RuntimeException("BradaVex Drive API request failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("BradaVex Drive API request was interrupted", e);
		}
	}

	/**
	 * Builds the multipart body by hand: a "crypted" text field, then a "file" part, then the
	 * closing boundary. Each part ends with CRLF and the final boundary carries the trailing "--".
	 */
	private byte[] multipartBody(String boundary, Path filePath, boolean crypted) {
		try {
			String fileName = filePath.getFileName().toString();
			String contentType = Files.probeContentType(filePath);
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			// File content is always wrapped in the encrypted envelope, whatever value the crypted
			// field carries.
			byte[] fileBytes = encryptFileEnvelope(Files.readAllBytes(filePath), getRequiredCryptPassword(),
					getRequiredCryptSalt());

			List<byte[]> parts = new ArrayList<>();
			parts.add(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"crypted\"\r\n\r\n"
					+ crypted + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
			parts.add(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + escapeFilename(fileName) + "\"\r\n"
					+ "Content-Type: " + contentType + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			parts.add(fileBytes);
			parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
			parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

			// The parts are copied into one array because the body publisher takes a single byte
			// array.
			int size = parts.stream().mapToInt(part -> part.length).sum();
			byte[] all = new byte[size];
			int offset = 0;
			for (byte[] part : parts) {
				System.arraycopy(part, 0, all, offset, part.length);
				offset += part.length;
			}
			return all;
		} catch (Exception e) {
			throw new RuntimeException("Could not read file for upload: " + filePath, e);
		}
	}

	/**
	 * Probes for a chunk manifest. Any non-2xx status, transport error or unparseable body gives
	 * empty, so the caller uses the legacy download. Interruption is not swallowed: the flag is
	 * restored and the call fails.
	 */
	private Optional<ChunkedFileManifest> getChunkedFileManifestIfAvailable(Long fileId) {
		HttpRequest request = baseRequest(appName+"/api/drive/files/" + fileId + "/manifest", true)
				.GET()
				.build();
		try {
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				return Optional.empty();
			}
			return Optional.of(objectMapper.readValue(response.body(), ChunkedFileManifest.class));
		} catch (IOException e) {
			return Optional.empty();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("BradaVex Drive API request was interrupted", e);
		}
	}

	/**
	 * Layout: 4 magic bytes, version byte 1, 12-byte IV, ciphertext with a 16-byte tag. A 100-byte
	 * file gives 4+1+12+100+16 = 133 bytes. No associated data is bound.
	 */
	private byte[] encryptFileEnvelope(byte[] plainBytes, String password, String salt) throws Exception {
		byte[] encryptedPayload = encryptAesGcm(plainBytes, password, salt, null, 0);
		byte[] magic = "CTDE".getBytes(StandardCharsets.US_ASCII);
		byte[] envelope = new byte[magic.length + 1 + encryptedPayload.length];
		System.arraycopy(magic, 0, envelope, 0, magic.length);
		envelope[magic.length] = 1;
		System.arraycopy(encryptedPayload, 0, envelope, magic.length + 1, encryptedPayload.length);
		return envelope;
	}

	private byte[] decryptFileEnvelopeIfNeeded(byte[] content) throws Exception {
		byte[] magic = "CTDE".getBytes(StandardCharsets.US_ASCII);
		// Requires at least the magic plus the version byte; shorter or non-matching content is
		// treated as unencrypted.
		if (content != null && content.length >= magic.length + 1 && startsWith(content, magic)
				&& content[magic.length] == 1) {
			byte[] encryptedPayload = Arrays.copyOfRange(content, magic.length + 1, content.length);
			return decryptAesGcmPayload(encryptedPayload, getRequiredCryptPassword(), getRequiredCryptSalt(), null, 0);
		}
		return content == null ? new byte[0] : content;
	}

	/**
	 * Layout: metadata (magic, version byte, then index, count and plaintext length as ints)
	 * followed by IV and ciphertext. With the default 4-byte magic, metadata is 4+1+12 = 17 bytes,
	 * so a 64 MiB chunk becomes 17+12+67108864+16 bytes.
	 */
	private byte[] encryptChunk(byte[] plainChunk, int chunkIndex, int chunkCount, ApplicationConfig config)
			throws Exception {
		byte[] magic = config.chunkMagic.getBytes(StandardCharsets.US_ASCII);
		int metadataLength = config.chunkMetadataLength > 0 ? config.chunkMetadataLength
				: magic.length + 1 + Integer.BYTES * 3;
		int ivLength = config.encryptionIvLength > 0 ? config.encryptionIvLength : 12;
		// ByteBuffer writes ints big-endian. A configured metadata length longer than the fields
		// leaves trailing zero bytes; a shorter one overflows the buffer on the puts.
		ByteBuffer metadata = ByteBuffer.allocate(metadataLength);
		metadata.put(magic);
		metadata.put((byte) config.chunkVersion);
		metadata.putInt(chunkIndex);
		metadata.putInt(chunkCount);
		metadata.putInt(plainChunk.length);
		byte[] metadataBytes = metadata.array();

		// The metadata is passed as associated data, so any change to it after encryption makes
		// decryption fail its tag check.
		byte[] encryptedPayload = encryptAesGcm(plainChunk, getRequiredCryptPassword(), getRequiredCryptSalt(),
				metadataBytes, ivLength);
		byte[] result = new byte[metadataBytes.length + encryptedPayload.length];
		System.arraycopy(metadataBytes, 0, result, 0, metadataBytes.length);
		System.arraycopy(encryptedPayload, 0, result, metadataBytes.length, encryptedPayload.length);
		return result;
	}

	/**
	 * Mirrors encryptChunk. It checks the plaintext header fields against the expected index and
	 * count, decrypts with the same metadata as associated data, then checks the decrypted length
	 * against the header.
	 */
	private byte[] decryptChunk(byte[] encryptedChunk, int expectedIndex, int expectedCount,
			ApplicationConfig config) throws Exception {
		byte[] magic = config.chunkMagic.getBytes(StandardCharsets.US_ASCII);
		int metadataLength = config.chunkMetadataLength > 0 ? config.chunkMetadataLength
				: magic.length + 1 + Integer.BYTES * 3;
		int ivLength = config.encryptionIvLength > 0 ? config.encryptionIvLength : 12;
		int headerLength = config.chunkHeaderLength > 0 ? config.chunkHeaderLength : metadataLength + ivLength;
		// The minimum is header plus the 16-byte tag: with defaults, 17+12+16 = 45 bytes, which is
		// exactly the size of an encrypted empty chunk.
		if (encryptedChunk == null || encryptedChunk.length < headerLength + 16) {
			throw new IllegalArgumentException("Encrypted chunk is too short.");
		}

		// The fields are read from fixed positions at the start of the chunk in the same order
		// encryptChunk writes them.
		ByteBuffer header = ByteBuffer.wrap(encryptedChunk, 0, headerLength);
		byte[] actualMagic = new byte[magic.length];
		header.get(actualMagic);
		byte version = header.get();
		int chunkIndex = header.getInt();
		int chunkCount = header.getInt();
		int plainLength = header.getInt();
		// These checks run before decryption, so a misordered chunk or one from a file with a
		// different chunk count is rejected with a clear message; a negative length is rejected
		// outright.
		if (!Arrays.equals(magic, actualMagic)
				|| version != (byte) config.chunkVersion
				|| chunkIndex != expectedIndex
				|| chunkCount != expectedCount
				|| plainLength < 0) {
			throw new IllegalArgumentException("Encrypted chunk metadata does not match.");
		}

		// The associated data must be the full metadata length, including any padding, exactly as
		// encryptChunk bound it.
		byte[] metadataBytes = Arrays.copyOfRange(encryptedChunk, 0, metadataLength);
		byte[] encryptedPayload = Arrays.copyOfRange(encryptedChunk, metadataLength, encryptedChunk.length);
		byte[] plain = decryptAesGcmPayload(encryptedPayload, getRequiredCryptPassword(), getRequiredCryptSalt(),
				metadataBytes, ivLength);
		if (plain.length != plainLength) {
			throw new IllegalArgumentException("Chunk plaintext length mismatch.");
		}
		return plain;
	}

	/**
	 * Returns the IV followed by the ciphertext and tag. A fresh random IV is drawn on every call
	 * because every chunk and envelope under one password and salt shares the same key.
	 */
	private byte[] encryptAesGcm(byte[] plainBytes, String password, String salt, byte[] aad, int ivLength)
			throws Exception {
		int actualIvLength = ivLength > 0 ? ivLength : 12;
		byte[] iv = new byte[actualIvLength];
		secureRandom.nextBytes(iv);
		Cipher cipher = createAesGcmCipher(Cipher.ENCRYPT_MODE, password, salt, iv);
		if (aad != null) {
			cipher.updateAAD(aad);
		}
		byte[] cipherText = cipher.doFinal(plainBytes);

		byte[] result = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
		return result;
	}

	private byte[] decryptAesGcmPayload(byte[] encryptedPayload, String password, String salt, byte[] aad,
			int configuredIvLength) throws Exception {
		// This reads the IV prefix with the length encryptAesGcm used: the configured one, or 12
		// when no other length is given.
		int ivLength = configuredIvLength > 0 ? configuredIvLength : 12;
		if (encryptedPayload == null || encryptedPayload.length <= ivLength) {
			throw new IllegalArgumentException("Encrypted payload is missing IV or ciphertext.");
		}
		byte[] iv = Arrays.copyOfRange(encryptedPayload, 0, ivLength);
		byte[] cipherText = Arrays.copyOfRange(encryptedPayload, ivLength, encryptedPayload.length);
		Cipher cipher = createAesGcmCipher(Cipher.DECRYPT_MODE, password, salt, iv);
		if (aad != null) {
			cipher.updateAAD(aad);
		}
		return cipher.doFinal(cipherText);
	}

	/**
	 * The key is SHA-256 of password followed by salt in UTF-8, giving 32 bytes and thus AES-256;
	 * the tag length is fixed at 128 bits.
	 */
	private Cipher createAesGcmCipher(int mode, String password, String salt, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256")
				.digest((password + salt).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * Null or blank both count as missing; the salt getter below follows the same rule.
	 */
	private String getRequiredCryptPassword() {
		return Optional.ofNullable(cryptPassword)
				.filter(value -> !value.isBlank())
				.orElseThrow(() -> new IllegalStateException(
						"Encryption password is missing. Call login(...) or setCryptPassword(...) first."));
	}

	private String getRequiredCryptSalt() {
		return Optional.ofNullable(cryptSalt)
				.filter(value -> !value.isBlank())
				.orElseThrow(() -> new IllegalStateException(
						"Encryption salt is missing. Call login(...) or setCryptSalt(...) first."));
	}

	/**
	 * Plain byte-by-byte prefix test; null or too-short content is never a match.
	 */
	private boolean startsWith(byte[] content, byte[] prefix) {
		if (content == null || content.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (content[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends a trailing slash when missing, so relative paths resolve beneath the base path
	 * instead of replacing its last segment.
	 */
	private URI normalizeBaseUri(String baseUrl) {
		Objects.requireNonNull(baseUrl, "baseUrl");
		String value = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		return URI.create(value);
	}

	/**
	 * Form encoding, so spaces become "+" rather than "%20".
	 */
	private String url(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Backslashes are escaped before quotes; the other order would double the backslashes added
	 * for quotes. For example, a"b becomes a\"b.
	 */
	private String escapeFilename(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * In-memory result of a download; a null byte array becomes empty, so getSizeBytes never
	 * fails.
	 */
	public static class DownloadedFile {
		private final String fileName;
		private final String contentType;
		private final byte[] bytes;

		public DownloadedFile(String fileName, String contentType, byte[] bytes) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes == null ? new byte[0] : bytes;
		}

		public String getFileName() {
			return fileName;
		}

		public String getContentType() {
			return contentType;
		}

		/**
		 * Returns the held array itself, so changes made by the caller are seen by later calls.
		 */
		public byte[] getBytes() {
			return bytes;
		}

		public long getSizeBytes() {
			return bytes.length;
		}
	}

	/**
	 * Server settings mapped by Jackson onto public fields. Zero values make the chunk code fall
	 * back to its defaults: 64 MiB chunks, a 12-byte IV, metadata length computed from the magic,
	 * header length = metadata + IV. Jackson's default mapper fails on unknown JSON properties, so
	 * server fields not declared here break config loading.
	 */
	public static class ApplicationConfig {
		public int chunkSize;
		public int maxChunks;
		public int maxEncryptedChunkOverhead;
		public int maxParallelUploads;
		public String encryptionAlgorithm;
		public String keyDerivationHashAlgorithm;
		public int encryptionIvLength;
		public int encryptionTagLengthBytes;
		public int encryptionTagLengthBits;
		/**
		 * These defaults apply when the server omits the field; an explicit null would set
		 * chunkMagic to null and the chunk code would then fail.
		 */
		public String chunkMagic = "CTDC";
		public int chunkVersion = 1;
		public int chunkVersionOffset;
		public int chunkIndexOffset;
		public int chunkCountOffset;
		public int chunkPlainLengthOffset;
		public int chunkMetadataLength;
		public int chunkHeaderLength;
		public int chunkMinimumEncryptedLength;
		public String encryptedFileMagic = "CTDE";
		public int encryptedFileVersion = 1;
		public int encryptedFileHeaderLength;
		public int encryptedFileMinimumLength;
	}

	/**
	 * Download plan from the manifest endpoint: chunkCount drives the fetch loop, fileId builds
	 * the chunk URLs, and fileName and contentType go into the DownloadedFile.
	 */
	public static class ChunkedFileManifest {
		public Long fileId;
		public String fileName;
		public String contentType;
		public long plainSize;
		public int chunkSize;
		public int chunkCount;
	}

	/**
	 * Announces the plaintext size and chunk layout before any chunk is sent; the no-arg
	 * constructor is there for Jackson.
	 */
	public static class ChunkedUploadInitRequest {
		public String fileName;
		public String contentType;
		public long plainSize;
		public int chunkSize;
		public int chunkCount;

		public ChunkedUploadInitRequest() {
		}

		public ChunkedUploadInitRequest(String fileName, String contentType, long plainSize, int chunkSize,
				int chunkCount) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.plainSize = plainSize;
			this.chunkSize = chunkSize;
			this.chunkCount = chunkCount;
		}
	}

	public static class ChunkedUploadInitResponse {
		public String uploadId;
		public int chunkSize;
		public int chunkCount;
	}

	/**
	 * Lowercase hex SHA-256 of the plaintext, as HexFormat.of() produces.
	 */
	public static class ChunkedUploadCompleteRequest {
		public String sha256Hex;

		public ChunkedUploadCompleteRequest() {
		}

		public ChunkedUploadCompleteRequest(String sha256Hex) {
			this.sha256Hex = sha256Hex;
		}
	}

	/**
	 * Serialized as {"folderId": ...} for both file and folder moves; a null destination is sent
	 * as JSON null.
	 */
	public static class MoveFilePayload {
		public Long folderId;

		public MoveFilePayload() {
		}

		public MoveFilePayload(Long folderId) {
			this.folderId = folderId;
		}
	}

	/**
	 * The encoded filename* form wins over filename= when both are present. Keys are found
	 * case-insensitively on a lowercased copy, and values are cut from the original at the first
	 * ';'.
	 */
	private static String filenameFromContentDisposition(String contentDisposition) {
		if (contentDisposition == null || contentDisposition.isBlank()) {
			return null;
		}
		String lower = contentDisposition.toLowerCase(Locale.ROOT);
		int encodedIndex = lower.indexOf("filename*=");
		if (encodedIndex >= 0) {
			String value = contentDisposition.substring(encodedIndex + "filename*=".length()).trim();
			int semicolon = value.indexOf(';');
			if (semicolon >= 0) {
				value = value.substring(0, semicolon).trim();
			}
			value = stripQuotes(value);
			// Drops the charset and language prefix, so UTF-8''r%C3%A9sum%C3%A9.pdf yields
			// "résumé.pdf". A "+" is literal in such values, so it is escaped before URLDecoder,
			// which would turn it into a space.
			int separator = value.indexOf("''");
			if (separator >= 0) {
				value = value.substring(separator + 2);
			}
			return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		// Example: attachment; filename="a b.txt" yields a b.txt. No percent-decoding happens in
		// this form.
		int index = lower.indexOf("filename=");
		if (index >= 0) {
			String value = contentDisposition.substring(index + "filename=".length()).trim();
			int semicolon = value.indexOf(';');
			if (semicolon >= 0) {
				value = value.substring(0, semicolon).trim();
			}
			return stripQuotes(value);
		}
		return null;
	}

	/**
	 * Removes one pair of surrounding double quotes only when both ends have one; a lone quote
	 * character is returned as is.
	 */
	private static String stripQuotes(String value) {
		if (value == null) {
			return null;
		}
		String result = value.trim();
		if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
			return result.substring(1, result.length() - 1);
		}
		return result;
	}
}
