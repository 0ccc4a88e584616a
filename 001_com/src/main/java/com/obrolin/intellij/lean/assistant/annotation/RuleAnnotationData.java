/*
 * Mutable holder for one rule hit returned by the backend for a sanitized element. It carries a
 * display name, an integer severity, a rule id, the instance identifier of the element it belongs
 * to, and the raw rule JSON. RulesExternalAnnotator reads these fields to choose the annotation
 * level and gutter icon and to build the click balloon.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.google.gson.JsonObject;

public class RuleAnnotationData {
    private String name;
    /**
     * RulesExternalAnnotator maps 0 to info, 1 to warning and 2 to error; it logs any other value,
     * such as 5, and shows it as a warning.
     */
    private int severity;
    private String id;
    private int instanceIdentifier;
    /**
     * The click balloon reads an "owner" object and a "message" string from this JSON, and fails
     * quietly without them.
     */
    private JsonObject ruleJson;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public void setInstanceIdentifier(int instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
    }

    public JsonObject getRuleJson() {
        return ruleJson;
    }

    public void setRuleJson(JsonObject ruleJson) {
        this.ruleJson = ruleJson;
    }

    @Override
    public String toString() {
        return "RuleAnnotationData{" +
                "name='" + name + '\'' +
                ", severity=" + severity +
                ", id='" + id + '\'' +
                ", instanceIdentifier=" + instanceIdentifier +
                ", ruleJson=" + ruleJson +
                '}';
    }
}
