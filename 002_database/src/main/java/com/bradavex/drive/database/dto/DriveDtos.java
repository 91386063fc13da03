/*
 * Groups several request and response shapes as static nested classes, so each can be built
 * without an outer instance. The login, folder, file, OCR, rename and consent types all use public
 * fields and have no methods.
 */
package com.bradavex.drive.database.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DriveDtos {
    public static class LoginRequest {
        public String username;
        public String password;
    }

    public static class LoginResponse {
        public Long userId;
        public String username;
        /**
         * gdprAccepted is a primitive boolean, so a response that never sets it reports false.
         */
        public boolean gdprAccepted;
        public String cryptPassword;
        public String cryptSalt;
        public String token;
        public String tokenExpiresAt;
    }

    public static class FolderDto {
        public Long folderId;
        public Long parentId;
        public String name;
        public String systemType;
        /**
         * Children start as an empty list, so a folder tree is built by adding nested FolderDto
         * nodes to each parent; leaves keep the empty list.
         */
        public List<FolderDto> children = new ArrayList<>();
    }

    /**
     * Compared with the top-level FileDto in this package, this nested version has no revision,
     * modification timestamps, last-modifying user or conflict flag.
     */
    public static class FileDto {
        public Long fileId;
        public Long folderId;
        public String name;
        public String contentType;
        public Long sizeBytes;
        /**
         * crypted defaults to false for any instance where it is not set.
         */
        public boolean crypted;
        public String sha256Hex;
        public Instant uploadedAt;
    }

    public static class OcrDto {
        public Long idOcr;
        public Long organizationId;
        public String processor;
        public Long fileId;
        public String status;
        public String type;
        public String rawText;
    }

    public static class RenameRequest {
        public String name;
    }

    public static class GdprConsentRequest {
        public String consentValue;
        public String consentVersion;
        public String consentedAt;
        public String pageUrl;
        public String referrer;
        public String browserLanguage;
        /**
         * browserLanguages and raw start as null rather than empty, unlike the list default on
         * FolderDto.children.
         */
        public List<String> browserLanguages;
        public String timezone;
        public String platform;
        public String vendor;
        public Integer screenWidth;
        public Integer screenHeight;
        public Integer colorDepth;
        public Double devicePixelRatio;
        public Boolean cookieEnabled;
        public String doNotTrack;
        public String geoPermission;
        public Double geoLatitude;
        public Double geoLongitude;
        public Double geoAccuracy;
        /**
         * raw holds arbitrary key/value data with Object values, so readers must check each
         * value's type before casting.
         */
        public Map<String, Object> raw;
    }

    public static class GdprConsentResponse {
        public Long id;
        public String status;
    }
}
