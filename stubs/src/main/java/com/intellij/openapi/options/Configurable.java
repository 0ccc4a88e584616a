// Stand-in for IntelliJ IDEA: a settings page.
package com.intellij.openapi.options;

public interface Configurable extends UnnamedConfigurable {
    String getDisplayName();
}
