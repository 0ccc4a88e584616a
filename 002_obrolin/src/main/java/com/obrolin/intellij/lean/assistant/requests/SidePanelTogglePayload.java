/*
 * Records a side panel expand or collapse action; the kind is fixed at construction, and create is
 * a shorthand for the constructor.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.google.gson.annotations.SerializedName;

public class SidePanelTogglePayload extends FullDetailsPayload {
  private final Kind kind;

  public Kind getKind() {
    return kind;
  }

  public SidePanelTogglePayload(Kind kind) {
    this.kind = kind;
  }

  public static SidePanelTogglePayload create(Kind kind) {
    return new SidePanelTogglePayload(kind);
  }

  /**
   * When Gson serializes these values, EXPAND becomes side-panel-expand and COLLAPSE becomes
   * side-panel-collapse.
   */
  public enum Kind {
    @SerializedName("side-panel-expand")
    EXPAND,
    @SerializedName("side-panel-collapse")
    COLLAPSE
  }
}
