/*
 * Carries the new plugin version; the package-private constructor limits creation to this package.
 */
package com.obrolin.intellij.lean.assistant.requests;

public class UpdateCheckPayload extends FullDetailsPayload {

  final String newPluginVersion;

  UpdateCheckPayload(String newPluginVersion) {
    this.newPluginVersion = newPluginVersion;
  }
}
