/*
 * Reads, writes and removes the plugin's token as an application-wide property under the key
 * "obrolin_token", kept apart from the saved settings state; all three methods use one
 * PropertiesComponent, fetched when the class loads.
 */
package com.obrolin.intellij.common.utils;

import com.intellij.ide.util.PropertiesComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The token is kept in the application-wide PropertiesComponent under "obrolin_token", not in
 * ObrolinPersistentState.
 */
public class ObrolinProperties {
  private static final String TOKEN_PROPERTY_NAME = "obrolin_token";

  @SuppressWarnings("FieldCanBeLocal")
  private static boolean verboseLogging;
  private static final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();

  @Nullable
  public static String getToken() {
    // Null when no token has been stored or after unsetToken.
    return propertiesComponent.getValue(TOKEN_PROPERTY_NAME);
  }

  public static void setToken(String token) {
    propertiesComponent.setValue(TOKEN_PROPERTY_NAME, token);
  }

  public static void unsetToken() {
    propertiesComponent.unsetValue(TOKEN_PROPERTY_NAME);
  }
}
