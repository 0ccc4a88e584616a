/*
 * Holds a single message string as a public mutable field.
 */
package com.obrolin.intellij.lean.assistant.auth;

public class TokenNotificationResponse {
    public String message;
}
