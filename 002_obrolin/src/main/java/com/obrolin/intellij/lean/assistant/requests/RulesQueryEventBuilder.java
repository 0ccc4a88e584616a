/*
 * Builds a rules query event whose payload is created in the constructor; withFile attaches the
 * sanitized file tree before sending.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.obrolin.okhttp3.OkHttpClient;

import com.obrolin.intellij.common.requests.EventBuilder;

public class RulesQueryEventBuilder extends EventBuilder<RulesQueryEventBuilder> {
  public RulesQueryEventBuilder(OkHttpClient client, String baseUrl) {
    super(client, baseUrl);
    payload = new RulesQueryPayload();
  }

  public RulesQueryEventBuilder withFile(SanitizedFile file) {
    getOrCreatePayload().setFile(file);
    return this;
  }

  /**
   * The cast relies on the constructor having stored a RulesQueryPayload in payload.
   */
  @Override
  protected RulesQueryPayload getOrCreatePayload() {
    return (RulesQueryPayload) payload;
  }
}
