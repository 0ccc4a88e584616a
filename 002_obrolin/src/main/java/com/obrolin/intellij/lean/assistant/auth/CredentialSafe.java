package com.obrolin.intellij.lean.assistant.auth;

import com.obrolin.intellij.auth.ITokenSafe;

import org.jetbrains.annotations.NotNull;

public class CredentialSafe implements ITokenSafe {

    private static String OBROLIN_USER = "obrolin";

    // Tokens are not persisted here; nothing is ever stored or returned.
    @Override
    public String getSafeToken() {
        return null;
    }

    /**
     * The token is discarded, so getSafeToken still returns null afterwards.
     */
    @Override
    public void setSafeToken(@NotNull String token) {
    }

    @Override
    public void clearToken() {
    }
}
