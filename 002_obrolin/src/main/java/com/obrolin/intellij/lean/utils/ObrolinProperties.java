/*
 * Stores the plugin token as one application-level PropertiesComponent value under the key
 * obrolin_token. getToken returns null when nothing is set, and unsetToken removes the entry.
 */
package com.obrolin.intellij.lean.utils;

import com.intellij.ide.util.PropertiesComponent;

import org.jetbrains.annotations.Nullable;

public class ObrolinProperties {
  private static final String TOKEN_PROPERTY_NAME = "obrolin_token";
  private static boolean verboseLogging = false;
  private static PropertiesComponent pc = PropertiesComponent.getInstance();

  @Nullable
  public static String getToken() {
    return pc.getValue(TOKEN_PROPERTY_NAME);
  }

  public static void setToken(String token) {
    pc.setValue(TOKEN_PROPERTY_NAME, token);
  }

  public static void unsetToken() {
    pc.unsetValue(TOKEN_PROPERTY_NAME);
  }
}
