/*
 * Snapshot of plugin usage taken at uninstall or disable time, filled from persistent state and
 * IDE helpers, that can be encoded as Base64 JSON. create is the only way to build one, since the
 * constructor is private. It records indexing project counts, used languages, the open projects'
 * JDKs and, for each feature flag ever used, whether it was on.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.statistics.PluginStatistics;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class UninstallInfoPayload extends FullDetailsPayload {
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private final static Base64.Encoder encoder = Base64.getEncoder();

  public enum Kind {
    @SerializedName("uninstall") UNINSTALL,
    @SerializedName("disable") DISABLE
  }

  /**
   * Serialized as "uninstall" or "disable" through the SerializedName values.
   */
  final Kind kind;

  private UninstallInfoPayload(Kind kind) {
    this.kind = kind;
  }

  public static UninstallInfoPayload create(Kind kind) {
    final UninstallInfoPayload uninstallInfo = new UninstallInfoPayload(kind);
    final ObrolinPersistentState state = ObrolinPersistentState.getInstance();
    uninstallInfo.setProperty("totalCompleteIndexingProjects", state.getTotalCompleteIndexingProjects());
    uninstallInfo.setProperty("totalIncompleteIndexingProjects", state.getTotalIncompleteIndexingProjects());
    uninstallInfo.setProperty("usedLanguages", PluginStatistics.toEasilySearchableString(state.getUsedLanguages().stream()));
    uninstallInfo.setProperty(CommonPayloadProperties.OPEN_PROJECTS_SDKS.getName(), IDEUtils.getOpenProjectsJdks());

    // Each flag becomes a property named "was-" plus the flag name, so the set of keys changes
    // with the flags that have been used.
    FeatureFlagService.getInstance().getEverUsedFlagNames().forEach(
      flagName -> uninstallInfo.setProperty("was-" + flagName, state.wasFeatureFlagOn(flagName))
    );
    return uninstallInfo;
  }

  /**
   * Serializes the whole object with Gson, with HTML escaping off, then Base64-encodes its UTF-8
   * bytes. If the encoding is unsupported, a warning is logged and "" is returned, so callers must
   * handle an empty result.
   */
  public String toBase64EncodedJson() {
    final String jsonStr = gson.toJson(this);
    String encoded = "";
    try {
      encoded = encoder.encodeToString(jsonStr.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      ObrolinUtils.LOG.warn("Error converting UninstallInfoPayload to base64 string. ", e);
    }
    return encoded;
  }

  public Kind getKind() {
    return kind;
  }
}
