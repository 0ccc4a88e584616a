/*
 * Holds a parsed rules query reply made of a status string and an array of pairs. Each pair links
 * an instance identifier to raw inspection JSON objects. Calling getRules on a pair converts each
 * inspection into a RuleAnnotationData through the shared Gson, stamps it with that pair's
 * identifier and keeps the source JSON alongside it.
 */
package com.obrolin.intellij.lean.assistant.responses;

import com.obrolin.intellij.lean.assistant.annotation.RuleAnnotationData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

public class RulesQueryResponse {
  private static final Gson gson = new Gson();

  /**
   * The field name matches the JSON key msg that Gson fills by name, and getRules exposes it.
   */
  private RuleAnnotationPair[] msg;
  private String status;

  public RuleAnnotationPair[] getRules() {
    return msg;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return "RulesQueryResponse{" +
            "msg=" + Arrays.toString(msg) +
            ", status='" + status + '\'' +
            '}';
  }

  public static class RuleAnnotationPair {
    Integer instanceIdentifier;
    JsonObject[] inspections;

    public Integer getInstanceIdentifier() {
      return instanceIdentifier;
    }

    public void setInstanceIdentifier(Integer instanceIdentifier) {
      this.instanceIdentifier = instanceIdentifier;
    }

    public JsonObject[] getInspections() {
      return inspections;
    }

    public void setInspections(JsonObject[] inspections) {
      this.inspections = inspections;
    }

    /**
     * Yields one rule per inspection, in order. For example, two inspections in a pair with
     * identifier 7 give two rules, both set to 7. A null inspections array makes Arrays.stream
     * throw NullPointerException.
     */
    public RuleAnnotationData[] getRules() {
      return Arrays.stream(inspections).map(inspection -> {
        RuleAnnotationData rule = gson.fromJson(inspection, RuleAnnotationData.class);
        rule.setInstanceIdentifier(instanceIdentifier);
        rule.setRuleJson(inspection);
        return rule;
      }).toArray(RuleAnnotationData[]::new);
    }

    @Override
    public String toString() {
      return "RuleAnnotationPair{" +
              "instanceIdentifier=" + instanceIdentifier +
              ", inspections=" + Arrays.toString(inspections) +
              '}';
    }
  }
}
