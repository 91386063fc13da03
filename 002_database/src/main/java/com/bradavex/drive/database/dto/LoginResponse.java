/*
 * Result of a login: user identity, a consent flag, a crypt password and salt, a token with its
 * expiry, the organization id and a permission list. Prototype scope gives each container lookup
 * its own instance.
 */
package com.bradavex.drive.database.dto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class LoginResponse {
    public Long userId;
    public String username;
    public String email;
    public String displayName;
    public boolean gdprAccepted;
    public String cryptPassword;
    public String cryptSalt;
    public String token;
    /**
     * tokenExpiresAt is a string, not an Instant, so its format is set by whoever fills it.
     */
    public String tokenExpiresAt;
    public Long organizationId;
    /**
     * Starts empty, so a user with no permissions gets an empty list rather than null.
     */
    public List<String> permissions = new ArrayList<>();
}
