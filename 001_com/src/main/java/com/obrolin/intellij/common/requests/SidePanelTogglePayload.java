/*
 * Full-details payload that also records which side-panel action happened, serialized as a fixed
 * string per action.
 */
package com.obrolin.intellij.common.requests;

import com.google.gson.annotations.SerializedName;

public class SidePanelTogglePayload extends FullDetailsPayload {
  private final Kind kind;
  public Kind getKind() {
    return kind;
  }

  public SidePanelTogglePayload(Kind kind) {
    this.kind = kind;
  }

  /**
   * Gson writes the annotated names, so EXPAND is sent as "side-panel-expand".
   */
  public enum Kind {
    @SerializedName("side-panel-expand")
    EXPAND,
    @SerializedName("side-panel-collapse")
    COLLAPSE,
    @SerializedName("side-panel-tab-stories")
    CHANGE_TAB_STORIES,
    @SerializedName("side-panel-tab-welcome")
    CHANGE_TAB_WELCOME
  }

  public static SidePanelTogglePayload create(Kind kind) {
    return new SidePanelTogglePayload(kind);
  }

}
