// Stand-in for IntelliJ IDEA: a kind of usage.
package com.intellij.usages.impl.rules;

public class UsageType {
    private final String name;

    public UsageType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
