/*
 * Contract for reading, storing and clearing a token.
 */
package com.obrolin.intellij.auth;

import org.jetbrains.annotations.NotNull;

public interface ITokenSafe {

    String getSafeToken();
    void setSafeToken(@NotNull String token);
    void clearToken();
}
