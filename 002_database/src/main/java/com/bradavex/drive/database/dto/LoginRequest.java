package com.bradavex.drive.database.dto;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance per container lookup. ipAddress and userAgent may stay
 * null; the desktop app sends its version in userAgent.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class LoginRequest {
    public String username;
    public String password;
    public String ipAddress;
    public String userAgent;

    public LoginRequest() {
    }

    public LoginRequest(String username, String password, String ipAddress, String userAgent) {
        this.username = username;
        this.password = password;
        this.ipAddress = ipAddress;
        this.userAgent = userAgent;
    }
}
