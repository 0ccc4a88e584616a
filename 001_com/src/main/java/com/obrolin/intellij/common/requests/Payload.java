/*
 * Base body for events: client identity fields plus a property map from SimplePropertiesContainer,
 * all serialized by Gson. The no-arg constructor gathers client details, settings and feature
 * flags, and setClient replaces the client fields with a project's. shouldBeSent asks the subclass
 * hook once and caches the answer in a transient field, which Gson leaves out of the JSON.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.SimplePropertiesContainer;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinProject;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.MachineId;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.util.PlatformUtils;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class Payload extends SimplePropertiesContainer {
  String clientId;
  String machineId;
  String clientName;
  String clientVersion;
  Boolean clientIsUltimate;
  String clientApiVersion;
  String pluginVersion;
  String activeProjectId;
  transient Optional<Boolean> shouldBeSent = Optional.empty();

  /**
   * Hook for subclasses; by default the payload is sent.
   */
  protected boolean lazyInitShouldBeSent() {
    return true;
  }

  /**
   * Evaluates the hook only on the first call, so later changes to settings do not alter the
   * answer for this instance.
   */
  public boolean shouldBeSent() {
    if (!shouldBeSent.isPresent()) {
      shouldBeSent = Optional.of(lazyInitShouldBeSent());
    }
    return shouldBeSent.get();
  }

  public Payload() {
    // Best-effort block. If one call throws, the fields after it stay null; for example, a failing
    // getOrCreateID leaves every client field null.
    try {
      this.clientId = ObrolinPersistentState.getInstance().getState().getOrCreateID();
      this.clientIsUltimate = PlatformUtils.isIdeaUltimate();
      this.pluginVersion = ObrolinUtils.getPluginVersion();
      this.machineId = MachineId.getOrCreate();
      final ApplicationInfo instance = ApplicationInfo.getInstance();
      if (instance != null) {
        clientName = instance.getVersionName();
        clientVersion = instance.getFullVersion();
        clientApiVersion = instance.getApiVersion();
      }
    } catch (Throwable ignored) {
      // client details are best-effort
    }
    // These calls sit outside the try, so a failure here propagates out of the constructor.
    setProperty("generation", ObrolinUtils.getGeneration());
    setProperty("isInJSBeta", ObrolinPersistentState.getInstance().getState().getIsInJSBeta());
    setProperty("isMethodCompletionPercentagesActive", ObrolinPersistentState.getInstance().getState().isMethodCompletionsPercentageActive());
    setProperty("isOverrideDoubleCtrl", ObrolinPersistentState.getInstance().getState().isOverrideDoubleCtrlOpenSearch());
    setProperty("isInlineCompletionsActive", ObrolinUtils.isInlineCompletionsActive());
    // Each feature flag becomes a boolean property under its own name. A flag named like an
    // earlier key overwrites that key, and "flavor", set afterwards, wins over a flag of that
    // name.
    FeatureFlagService.getInstance().getFeatureFlags().forEach(flag -> {
      setProperty(flag.name(), flag.isOn());
    });
    setProperty("flavor", ObrolinUtils.getCurrentFlavor());
  }

  /**
   * Copies the client fields and the property entries, but not activeProjectId or the cached send
   * decision. The no-arg initialization does not run, so properties come only from other, and the
   * values themselves are shared rather than copied.
   */
  public Payload(Payload other) {
    this.clientId = other.clientId;
    this.machineId = other.machineId;
    this.clientName = other.clientName;
    this.clientVersion = other.clientVersion;
    this.clientIsUltimate = other.clientIsUltimate;
    this.clientApiVersion = other.clientApiVersion;
    this.pluginVersion = other.pluginVersion;
    getProperties().putAll(other.getProperties());
  }

  public String getClient() {
    return clientId;
  }

  /**
   * Client identity comes from the project, while clientId and machineId come from the same global
   * stores the constructor uses; activeProjectId is set only here.
   */
  public Payload setClient(ObrolinProject project) {
    this.clientId = ObrolinPersistentState.getInstance().getState().getOrCreateID();
    this.clientName = project.getIdeName();
    this.clientVersion = project.getIdeVersion();
    this.clientIsUltimate = project.getIsUltimate();
    this.activeProjectId = project.getAnonymizedId();
    this.pluginVersion = project.getPluginVersion();
    this.clientApiVersion = project.getIdeApiVersion();
    this.machineId = MachineId.getOrCreate();
    return this;
  }

  /**
   * Leaves machineId and activeProjectId untouched.
   */
  void clearClientData() {
    this.clientId = null;
    this.clientName = null;
    this.clientVersion = null;
    this.clientIsUltimate = null;
    this.pluginVersion = null;
    this.clientApiVersion = null;
  }

  @Override
  public void setProperty(@NotNull String key, Object value) {
    // Replaces any value already stored under the same key.
    getProperties().put(key, value);
  }
}
