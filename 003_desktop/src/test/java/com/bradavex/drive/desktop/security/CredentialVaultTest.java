/*
 * Checks that the vault returns a session saved with all fields set, and returns nothing after a
 * save that lacks the crypt salt or the organization id.
 */
package com.bradavex.drive.desktop.security;

import com.bradavex.drive.database.dto.LoginResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CredentialVaultTest {
    @Test
    void refusesAPartialSession() {
        CredentialVault vault = new CredentialVault();
        LoginResponse response = new LoginResponse();
        response.token = "token";
        response.cryptPassword = "password";
        response.cryptSalt = "salt";
        response.organizationId = 7L;
        vault.save("alice", response);
        assertEquals("salt", vault.load().orElseThrow().cryptSalt());

        // An empty load after each partial save also shows that the complete session saved above
        // did not survive it.
        response.cryptSalt = null;
        vault.save("alice", response);
        assertTrue(vault.load().isEmpty());
        response.cryptSalt = "salt";
        response.organizationId = null;
        vault.save("alice", response);
        assertTrue(vault.load().isEmpty());
    }
}
