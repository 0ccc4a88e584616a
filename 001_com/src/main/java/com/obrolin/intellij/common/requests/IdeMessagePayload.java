/*
 * Payload for IDE messages tagged with a kind. It fills client details from the running IDE and
 * adds OS and completion-type properties. Whether it is sent depends on the telemetry setting and
 * on whether the kind is a telemetry kind.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.analytics.TelemetryEventKinds;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.MachineId;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.util.PlatformUtils;

public class IdeMessagePayload extends Payload {
  public final String kind;

  /**
   * Reassigns client fields already set by the Payload constructor, reading ApplicationInfo
   * directly without the null check used there.
   */
  public IdeMessagePayload(String kind) {
    this.kind = kind;
    this.clientVersion = ApplicationInfo.getInstance().getFullVersion();
    this.clientName = ApplicationInfo.getInstance().getVersionName();
    this.clientApiVersion = ApplicationInfo.getInstance().getApiVersion();
    this.clientIsUltimate = PlatformUtils.isIdeaUltimate();
    this.clientId = ObrolinPersistentState.getInstance().getState().getOrCreateID();
    this.machineId = MachineId.getOrCreate();
    this.pluginVersion = ObrolinUtils.getPluginVersion();
    setProperty("osName", System.getProperty("os.name"));
    setProperty("osVersion", System.getProperty("os.version"));
    setProperty("completionType", CompletionType.BASIC.toString());
  }

  @Override
  protected boolean lazyInitShouldBeSent() {
    boolean result = true;
    try {
      // Sending is blocked only when telemetry is disabled and the kind is listed among the
      // telemetry kinds. A disabled setting with an unlisted kind still sends. If the settings
      // cannot be read, the message is suppressed. Payload.shouldBeSent caches this answer.
      result = !ObrolinPersistentState.getInstance().getState().isTelemetryDisabled() || !TelemetryEventKinds.list().contains(kind);
    } catch (Exception e) {
      ObrolinUtils.LOG.warn("could not read telemetry settings from persistence, falling back to false", e);
      result = false;
    }
    return result;
  }
}
