/*
 * Holds a single public message field for a token notification response.
 */
package com.obrolin.intellij.common.auth;

public class TokenNotificationResponse {

  public String message;
}
