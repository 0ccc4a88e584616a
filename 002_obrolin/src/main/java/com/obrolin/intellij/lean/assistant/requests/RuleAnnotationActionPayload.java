/*
 * Carries a rule annotation action: which tooltip change happened, the inspection it concerns as
 * raw JSON, and a screen point. kind is fixed at construction, while inspection and coordinates
 * stay null until set.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.Payload;
import com.google.gson.JsonElement;

import java.awt.Point;

public class RuleAnnotationActionPayload extends Payload {

  private final Kind kind;
  private JsonElement inspection;
  private Point coordinates;

  public RuleAnnotationActionPayload(Kind kind) {
    this.kind = kind;
  }

  public Kind getKind() {
    return kind;
  }

  public JsonElement getInspection() {
    return inspection;
  }

  public void setInspection(JsonElement inspection) {
    this.inspection = inspection;
  }

  public Point getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(Point coordinates) {
    this.coordinates = coordinates;
  }

  @Override
  public String toString() {
    return "RuleAnnotationActionPayload{" +
            "kind=" + kind +
            ", inspection=" + inspection +
            ", coordinates=" + coordinates +
            '}';
  }

  /**
   * The two kinds show or hide an inspection tooltip.
   */
  public enum Kind {
    showInspectionTooltip,
    hideInspectionTooltip
  }
}
