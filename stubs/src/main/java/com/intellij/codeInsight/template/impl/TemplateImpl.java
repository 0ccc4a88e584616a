// Stand-in for IntelliJ IDEA: a live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;

public class TemplateImpl {
    private final String key;
    private String string;
    private final String group;
    private String description;

    public TemplateImpl(String key, String string, String group) {
        this.key = key;
        this.string = string;
        this.group = group;
    }

    public String getKey() {
        return key;
    }

    public String getString() {
        return string;
    }

    public String getGroupName() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Variables are dropped here, unlike IntelliJ, which adds them to the template.
     */
    public void addVariable(String name, Expression expression, Expression defaultValueExpression, boolean isAlwaysStopAt) {
    }

    public void addVariable(String name, Expression expression, boolean isAlwaysStopAt) {
    }
}
