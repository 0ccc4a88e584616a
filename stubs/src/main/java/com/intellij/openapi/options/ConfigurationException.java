// Stand-in for IntelliJ IDEA: a settings page's refusal.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
