// Stand-in for IntelliJ IDEA: the update settings.
package com.intellij.openapi.updateSettings.impl;

public class UpdateSettings {
    private static final UpdateSettings INSTANCE = new UpdateSettings();

    public static UpdateSettings getInstance() {
        return INSTANCE;
    }
}
