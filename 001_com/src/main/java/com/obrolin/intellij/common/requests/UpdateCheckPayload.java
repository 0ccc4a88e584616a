/*
 * Full-details payload that also carries the new plugin version being checked.
 */
package com.obrolin.intellij.common.requests;

public class UpdateCheckPayload extends FullDetailsPayload {
  final String newPluginVersion;

  UpdateCheckPayload(String newPluginVersion) {
    this.newPluginVersion = newPluginVersion;
  }
}
