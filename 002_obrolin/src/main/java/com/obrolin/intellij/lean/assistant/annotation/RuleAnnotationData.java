/*
 * Mutable holder for one rule matched on a code element; the annotator uses the name as the
 * annotation message and tooltip, uses the severity to pick the annotation level and icon colour,
 * and collects the id into the element's user data.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.google.gson.JsonObject;

public class RuleAnnotationData {

    private String name;
    private int severity;//severity - 0 => INFO, 1 => WARNING, 2 => ERROR
    private String id;
    private int instanceIdentifier;
    /**
     * Raw rule object. The gutter click action reads its message and the owner's avatarUrl from it
     * to build the popup.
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
